/*
 * Checks that FindDotnetScheduledTasks writes ScheduledTasks rows for four kinds of background or
 * timed work. Each row names a class, a method, a framework and, where there is one, a schedule
 * expression.
 */
package io.moderne.prethink.calm;

import io.moderne.prethink.table.ScheduledTasks;

import org.junit.jupiter.api.Test;

import static io.moderne.prethink.calm.CSharpTrees.cs;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static org.assertj.core.api.Assertions.assertThat;

class FindDotnetScheduledTasksTest {

    @Test
    void findsHostedServicesJobsTimerTriggersAndHangfire() {
        // Worker and CleanupJob declare no methods, yet they report ExecuteAsync and Execute from
        // their base types BackgroundService and IJob, with expression null. The TimerTrigger on a
        // parameter reports the enclosing method Nightly, with the attribute's cron string. The
        // Hangfire RecurringJob.AddOrUpdate row names the calling class Startup and the called
        // method. Its expression is the second argument, and the job id "cleanup" does not appear.
        assertThat(rows(new FindDotnetScheduledTasks(), ScheduledTasks.class, cs("src/Jobs/Jobs.cs", """
                package Shop.Jobs;
                import Microsoft.Extensions.Hosting.BackgroundService;
                import Quartz.IJob;
                import Hangfire.RecurringJob;
                class Worker extends BackgroundService { }
                class CleanupJob implements IJob { }
                class Functions { void Nightly(@TimerTrigger("0 0 2 * * *") Object timer) { } }
                class Startup { void Configure() { RecurringJob.AddOrUpdate("cleanup", "0 3 * * *"); } }
                """,
                "package Microsoft.Extensions.Hosting; public class BackgroundService {}",
                "package Quartz; public interface IJob {}",
                "package Hangfire; public class RecurringJob { public static void AddOrUpdate(String id, String cron) {} }"))
        ).extracting(r -> r.getClassName() + "." + r.getMethodName() + " " + r.getFramework() + " " + r.getExpression())
                .containsExactly(
                        "Shop.Jobs.Worker.ExecuteAsync ASP.NET Core BackgroundService null",
                        "Shop.Jobs.CleanupJob.Execute Quartz.NET null",
                        "Shop.Jobs.Functions.Nightly Azure Functions 0 0 2 * * *",
                        "Shop.Jobs.Startup.AddOrUpdate Hangfire 0 3 * * *");
    }
}
