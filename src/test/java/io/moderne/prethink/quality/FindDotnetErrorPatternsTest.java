/*
 * Runs FindDotnetErrorPatterns over one C# source, written Java-shaped and built by
 * CSharpTrees.cs, and checks the ErrorHandlingPatterns rows in the order of the catch blocks. Each
 * row's strategy comes from what the catch body does. Its logging framework and level come from
 * the logging call seen before that catch block, not from any logging inside it.
 */
package io.moderne.prethink.quality;

import org.junit.jupiter.api.Test;
import org.openrewrite.prethink.table.ErrorHandlingPatterns;

import static io.moderne.prethink.calm.CSharpTrees.cs;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static org.assertj.core.api.Assertions.assertThat;

class FindDotnetErrorPatternsTest {

    /**
     * Save logs a warning before all three of its try blocks, so each of its rows carries that
     * framework and WARN. In Load, the first catch is itself the first logging call, so it is
     * classified as log with null framework and level. The second catch comes after that
     * Log.Error, so it gets Serilog and ERROR.
     */
    @Test
    void classifiesCatchBlocksWithTheLoggingSeenBeforeThem() {
        // The two trailing strings declare ILogger and Log, so the logging calls in the source
        // resolve to the Microsoft.Extensions.Logging and Serilog packages.
        assertThat(rows(new FindDotnetErrorPatterns(), ErrorHandlingPatterns.class, cs("src/Services/OrderService.cs", """
                package Shop.Services;
                import Microsoft.Extensions.Logging.ILogger;
                import Serilog.Log;
                class OrderService {
                    ILogger logger;
                    void Save() {
                        logger.LogWarning("saving");
                        try { Write(); } catch (IllegalStateException e) { }
                        try { Write(); } catch (RuntimeException e) { throw new IllegalStateException(); }
                        try { Write(); } catch (RuntimeException e) { throw e; }
                    }
                    void Load() {
                        try { Write(); } catch (RuntimeException e) { Log.Error("failed"); }
                        try { Write(); } catch (RuntimeException e) { Write(); }
                    }
                    void Write() { }
                }
                """,
                "package Microsoft.Extensions.Logging; public interface ILogger { void LogWarning(String message); }",
                "package Serilog; public class Log { public static void Error(String message) {} }"))
        ).extracting(r -> r.getMethodName() + " " + r.getHandlingStrategy() + " " + r.getExceptionTypes() + " " +
                          r.getLoggingFramework() + " " + r.getLogLevel())
                .containsExactly(
                        "Save swallow java.lang.IllegalStateException Microsoft.Extensions.Logging WARN",
                        "Save wrap java.lang.RuntimeException Microsoft.Extensions.Logging WARN",
                        "Save rethrow java.lang.RuntimeException Microsoft.Extensions.Logging WARN",
                        "Load log java.lang.RuntimeException null null",
                        "Load recover java.lang.RuntimeException Serilog ERROR");
    }
}
