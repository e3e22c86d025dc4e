/*
 * Records scheduled or background work in C# code as ScheduledTasks rows, found in three places. A
 * class declaration whose resolved type extends BackgroundService, or directly implements
 * IHostedService or Quartz.IJob, yields one row naming its entry method. A method with a parameter
 * carrying an Azure Functions TimerTrigger attribute yields a row with the attribute's first
 * string argument as the cron text. A resolved call to RecurringJob.AddOrUpdate yields a row with
 * its last string-literal argument as the cron text. Each override calls super, so traversal
 * continues into nested classes, members and expressions.
 */
package io.moderne.prethink.calm;

import io.moderne.prethink.table.ScheduledTasks;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeTree;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Scheduled / background work — Hangfire RecurringJob, Quartz IJob,
 * generic BackgroundService/IHostedService hosted services, Azure Functions TimerTrigger.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindDotnetScheduledTasks extends Recipe {

    /**
     * Transient, so Lombok leaves it out of the generated equals and hashCode.
     */
    transient ScheduledTasks scheduledTasks = new ScheduledTasks(this);

    private static final String HANGFIRE_RECURRING_JOB = "Hangfire.RecurringJob";
    private static final String QUARTZ_IJOB = "Quartz.IJob";
    private static final String BACKGROUND_SERVICE = "Microsoft.Extensions.Hosting.BackgroundService";
    private static final String I_HOSTED_SERVICE = "Microsoft.Extensions.Hosting.IHostedService";
    /**
     * Two attribute names are matched so that both the in-process and the isolated-worker forms of
     * Azure Functions are detected.
     */
    private static final String TIMER_TRIGGER_INPROC =
            "Microsoft.Azure.WebJobs.TimerTriggerAttribute";
    private static final String TIMER_TRIGGER_ISOLATED =
            "Microsoft.Azure.Functions.Worker.TimerTriggerAttribute";

    String displayName = "Find .NET scheduled tasks";

    String description = "Detect Hangfire RecurringJob.AddOrUpdate, Quartz.IJob implementations, " +
            "BackgroundService/IHostedService classes, and Azure Functions TimerTrigger methods.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new CSharpAttributeAwareVisitor<ExecutionContext>() {
            @Override
            protected J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl,
                                                               List<J.Annotation> attributes,
                                                               ExecutionContext ctx) {
                // When the class type does not resolve to a fully qualified type, no row is
                // written, but its members are still visited.
                JavaType.FullyQualified type = TypeUtils.asFullyQualified(classDecl.getType());
                if (type != null) {
                    String fqn = type.getFullyQualifiedName();
                    // The branches are exclusive, so a class gets at most one row, with the
                    // BackgroundService check taking precedence over the two interface checks.
                    if (extendsAny(type, BACKGROUND_SERVICE)) {
                        scheduledTasks.insertRow(ctx, new ScheduledTasks.Row(
                                sourcePath(), fqn, "ExecuteAsync", "ExecuteAsync(CancellationToken)",
                                "ASP.NET Core BackgroundService", "trigger", null, null));
                    } else if (implementsAny(classDecl, I_HOSTED_SERVICE)) {
                        scheduledTasks.insertRow(ctx, new ScheduledTasks.Row(
                                sourcePath(), fqn, "StartAsync", "StartAsync(CancellationToken)",
                                "ASP.NET Core IHostedService", "trigger", null, null));
                    } else if (implementsAny(classDecl, QUARTZ_IJOB)) {
                        scheduledTasks.insertRow(ctx, new ScheduledTasks.Row(
                                sourcePath(), fqn, "Execute", "Execute(IJobExecutionContext)",
                                "Quartz.NET", "trigger", null, null));
                    }
                }
                return super.visitClassDeclaration(classDecl, attributes, ctx);
            }

            @Override
            protected J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method,
                                                                 List<J.Annotation> attributes,
                                                                 ExecutionContext ctx) {
                // Without a resolved method type the declaring class and signature cannot be
                // reported, so such methods are skipped.
                if (method.getMethodType() != null && method.getParameters() != null) {
                    for (Statement p : method.getParameters()) {
                        // Parameters that are not variable declarations carry no attributes to
                        // inspect.
                        if (!(p instanceof J.VariableDeclarations)) {
                            continue;
                        }
                        J.VariableDeclarations vd = (J.VariableDeclarations) p;
                        // On a parameter, C# attributes show up as its leading annotations.
                        for (J.Annotation a : vd.getLeadingAnnotations()) {
                            String typeFqn = CSharpAttributes.fqn(a);
                            if (TIMER_TRIGGER_INPROC.equals(typeFqn) ||
                                    TIMER_TRIGGER_ISOLATED.equals(typeFqn)) {
                                // The cron text is whatever CSharpAttributes.firstStringArg
                                // extracts from the attribute.
                                String cron = CSharpAttributes.firstStringArg(a);
                                // "?" stands in for the class name when the method type has no
                                // declaring type.
                                String classFqn = method.getMethodType().getDeclaringType() == null
                                        ? "?"
                                        : method.getMethodType().getDeclaringType().getFullyQualifiedName();
                                // One row is inserted per matching attribute, so a method with two
                                // timer-triggered parameters produces two rows.
                                scheduledTasks.insertRow(ctx, new ScheduledTasks.Row(
                                        sourcePath(), classFqn, method.getSimpleName(),
                                        method.getMethodType().toString(),
                                        "Azure Functions", "cron", cron, null));
                            }
                        }
                    }
                }
                return super.visitMethodDeclaration(method, attributes, ctx);
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method,
                                                            ExecutionContext ctx) {
                // The match uses the resolved declaring type and method name only, so every
                // AddOrUpdate overload qualifies.
                JavaType.Method mt = method.getMethodType();
                if (mt != null && mt.getDeclaringType() != null &&
                        HANGFIRE_RECURRING_JOB.equals(mt.getDeclaringType().getFullyQualifiedName()) &&
                        "AddOrUpdate".equals(mt.getName())) {
                    // For AddOrUpdate("job-id", () => Run(), "0 * * * *"), the scan starts at the
                    // last argument and returns "0 * * * *".
                    String cron = lastStringArg(method.getArguments());
                    scheduledTasks.insertRow(ctx, new ScheduledTasks.Row(
                            sourcePath(), enclosingClassFqn(), method.getSimpleName(),
                            mt.toString(), "Hangfire", "cron", cron, null));
                }
                return super.visitMethodInvocation(method, ctx);
            }

            // The walk starts at the supertype, so the class itself never matches, and it follows
            // getSupertype until it reaches null.
            private boolean extendsAny(JavaType.FullyQualified type, String wantedFqn) {
                JavaType.FullyQualified t = type.getSupertype();
                while (t != null) {
                    if (wantedFqn.equals(t.getFullyQualifiedName())) {
                        return true;
                    }
                    t = t.getSupertype();
                }
                return false;
            }

            // Only the interfaces written in this declaration's own implements list are checked,
            // not ones inherited through a base class; entries whose types do not resolve are
            // skipped.
            private boolean implementsAny(J.ClassDeclaration cd, String wantedFqn) {
                if (cd.getImplements() != null) {
                    for (TypeTree impl : cd.getImplements()) {
                        JavaType.FullyQualified i = TypeUtils.asFullyQualified(impl.getType());
                        if (i != null && wantedFqn.equals(i.getFullyQualifiedName())) {
                            return true;
                        }
                    }
                }
                return false;
            }

            // Returns null for a null list, or when no argument yields a string from
            // CSharpAttributes.stringLiteral; otherwise it returns the one nearest the end.
            private @Nullable String lastStringArg(@Nullable List<Expression> args) {
                if (args == null) {
                    return null;
                }
                for (int i = args.size() - 1; i >= 0; i--) {
                    String s = CSharpAttributes.stringLiteral(args.get(i));
                    if (s != null) {
                        return s;
                    }
                }
                return null;
            }
        };
    }
}
