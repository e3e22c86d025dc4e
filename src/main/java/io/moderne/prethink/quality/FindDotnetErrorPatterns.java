/*
 * Scans C# syntax trees and adds one row to an error-handling data table for each catch clause,
 * recording the enclosing class and method, the caught exception type, a handling strategy and the
 * logging framework and level last seen. The class and method visitors save the context, replace
 * it while visiting their children, and restore it afterwards. Logging calls update the framework
 * and level as the walk reaches them. Each try reads that state before its own children are
 * visited, so it only reflects logging calls visited earlier in the same method.
 */
package io.moderne.prethink.quality;

import io.moderne.prethink.calm.CSharpAttributeAwareVisitor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.prethink.table.ErrorHandlingPatterns;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindDotnetErrorPatterns extends Recipe {

    /**
     * Lombok leaves transient fields out of the generated equals and hashCode, so two recipe
     * instances compare equal whatever this table holds.
     */
    transient ErrorHandlingPatterns errorHandlingPatterns =
            new ErrorHandlingPatterns(this).withGroup("architecture");

    String displayName = "Find .NET error patterns";

    String description = "Detect .NET logging frameworks (Microsoft.Extensions.Logging, Serilog, " +
               "NLog, log4net) and catch-block strategies (swallow, rethrow, log, wrap).";

    /**
     * These three sets are matched by exact declaring-type name. Microsoft.Extensions.Logging is
     * matched by prefix instead, so any type in that namespace counts, such as an extension-method
     * class.
     */
    private static final Set<String> SERILOG = new HashSet<>(Arrays.asList(
            "Serilog.Log", "Serilog.ILogger", "Serilog.Core.Logger"));
    private static final Set<String> NLOG = new HashSet<>(Arrays.asList(
            "NLog.ILogger", "NLog.Logger", "NLog.LogManager"));
    private static final Set<String> LOG4NET = new HashSet<>(Arrays.asList(
            "log4net.ILog", "log4net.LogManager"));
    private static final String MEL_PREFIX = "Microsoft.Extensions.Logging.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new CSharpAttributeAwareVisitor<ExecutionContext>() {
            // Mutable traversal context shared by the visit methods below; every field is null
            // outside any class or method.
            private @Nullable String currentClassFqn;
            private @Nullable String currentMethod;
            private @Nullable String currentLoggingFramework;
            private @Nullable String currentLogLevel;

            @Override
            protected J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, List<J.Annotation> attributes, ExecutionContext ctx) {
                // Keeping the outer value and restoring it in finally lets a nested class report
                // its own name and then hand the outer name back. When type attribution is
                // missing, the simple name is used instead.
                String prev = currentClassFqn;
                JavaType.FullyQualified t = TypeUtils.asFullyQualified(classDecl.getType());
                currentClassFqn = t == null ? classDecl.getSimpleName() : t.getFullyQualifiedName();
                try {
                    return super.visitClassDeclaration(classDecl, attributes, ctx);
                } finally {
                    currentClassFqn = prev;
                }
            }

            @Override
            protected J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, List<J.Annotation> attributes, ExecutionContext ctx) {
                // Framework and level are cleared on entry so that a logging call in one method is
                // never attributed to catches in another. All three values are restored on exit
                // for nested or local methods.
                String prevMethod = currentMethod;
                String prevFw = currentLoggingFramework;
                String prevLvl = currentLogLevel;
                currentMethod = method.getSimpleName();
                currentLoggingFramework = null;
                currentLogLevel = null;
                try {
                    return super.visitMethodDeclaration(method, attributes, ctx);
                } finally {
                    currentMethod = prevMethod;
                    currentLoggingFramework = prevFw;
                    currentLogLevel = prevLvl;
                }
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                // Without resolved type information nothing matches and the current framework and
                // level stay unchanged. Each match overwrites both, so the last call wins: a
                // LogWarning call followed by a Serilog Error call leaves Serilog and ERROR.
                JavaType.Method mt = method.getMethodType();
                if (mt != null && mt.getDeclaringType() != null) {
                    String declaringFqn = mt.getDeclaringType().getFullyQualifiedName();
                    String name = mt.getName();

                    if (declaringFqn.startsWith(MEL_PREFIX)) {
                        currentLoggingFramework = "Microsoft.Extensions.Logging";
                        currentLogLevel = melLevel(name);
                    } else if (SERILOG.contains(declaringFqn)) {
                        currentLoggingFramework = "Serilog";
                        currentLogLevel = serilogLevel(name);
                    } else if (NLOG.contains(declaringFqn)) {
                        currentLoggingFramework = "NLog";
                        // NLog and log4net levels are the raw method name, for example Warn, with
                        // no mapping to the common scale.
                        currentLogLevel = name;
                    } else if (LOG4NET.contains(declaringFqn)) {
                        currentLoggingFramework = "log4net";
                        currentLogLevel = name;
                    }
                }
                return super.visitMethodInvocation(method, ctx);
            }

            @Override
            public J.Try visitTry(J.Try tryStmt, ExecutionContext ctx) {
                for (J.Try.Catch c : tryStmt.getCatches()) {
                    // Only the first declared variable's type is read; if it cannot be resolved to
                    // a named type, System.Exception is recorded.
                    JavaType.FullyQualified exType = TypeUtils.asFullyQualified(c.getParameter().getTree().getVariables().get(0).getType());
                    String exFqn = exType == null ? "System.Exception" : exType.getFullyQualifiedName();
                    // Classify how the catch block handles the exception
                    String strategy;
                    // The order of the tests decides ties: a body that both logs and throws is
                    // classed as rethrow or wrap, never log. The throw tests look only at the
                    // body's direct statements, so a throw inside a nested if does not count.
                    if (c.getBody().getStatements().isEmpty()) {
                        strategy = "swallow";
                    } else if (containsThrow(c.getBody().getStatements())) {
                        // A direct throw whose operand is a constructor call, as in throw new
                        // InvalidOperationException("x", ex), counts as wrap. Any other throw
                        // operand counts as rethrow.
                        strategy = containsNewException(c.getBody().getStatements()) ? "wrap" : "rethrow";
                    } else if (containsLog(c.getBody().getStatements())) {
                        strategy = "log";
                    } else {
                        strategy = "recover";
                    }

                    // Rows are written before the try's children are visited, so logging calls
                    // inside this try or its catches do not affect these rows.
                    errorHandlingPatterns.insertRow(ctx, new ErrorHandlingPatterns.Row(
                            sourcePath(), currentClassFqn, currentMethod,
                            "try-catch", exFqn, strategy, currentLoggingFramework, currentLogLevel));
                }
                // Visiting the children lets nested try statements produce their own rows and lets
                // logging calls inside them update the state for later tries.
                return super.visitTry(tryStmt, ctx);
            }

            private boolean containsThrow(List<Statement> stmts) {
                for (Statement s : stmts) {
                    if (s instanceof J.Throw) {
                        return true;
                    }
                }
                return false;
            }

            private boolean containsNewException(List<Statement> stmts) {
                for (Statement s : stmts) {
                    if (s instanceof J.Throw) {
                        Expression e = ((J.Throw) s).getException();
                        if (e instanceof J.NewClass) {
                            return true;
                        }
                    }
                }
                return false;
            }

            private boolean containsLog(List<Statement> stmts) {
                // Unlike the throw checks, this search descends into nested statements and
                // expressions, so a logging call inside an if block still counts.
                LogSearch search = new LogSearch();
                for (Statement s : stmts) {
                    search.visit(s, search);
                }
                return search.found;
            }

            // Maps the standard method names to the common scale, for example LogInformation to
            // INFO. Other names that start with Log keep the rest of the name, so LogFoo gives
            // Foo; names without that prefix give null, while the framework is still set.
            private @Nullable String melLevel(String name) {
                switch (name) {
                    case "LogTrace": return "TRACE";
                    case "LogDebug": return "DEBUG";
                    case "LogInformation": return "INFO";
                    case "LogWarning": return "WARN";
                    case "LogError": return "ERROR";
                    case "LogCritical": return "CRITICAL";
                    default:
                        return name.startsWith("Log") ? name.substring(3) : null;
                }
            }

            // Only the six level-named Serilog methods map; anything else, such as Write, yields a
            // null level.
            private @Nullable String serilogLevel(String name) {
                switch (name) {
                    case "Verbose": return "TRACE";
                    case "Debug": return "DEBUG";
                    case "Information": return "INFO";
                    case "Warning": return "WARN";
                    case "Error": return "ERROR";
                    case "Fatal": return "CRITICAL";
                    default: return null;
                }
            }
        };
    }

    /**
     * Applies the same framework matching as the main visitor but only records whether any match
     * occurred. The visitor passes itself as the parameter, and each containsLog call uses a new
     * instance, so the flag starts false every time.
     */
    private static class LogSearch extends JavaIsoVisitor<LogSearch> {
        boolean found;

        @Override
        public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, LogSearch p) {
            JavaType.Method mt = method.getMethodType();
            if (mt != null && mt.getDeclaringType() != null) {
                String fqn = mt.getDeclaringType().getFullyQualifiedName();
                if (fqn.startsWith(MEL_PREFIX) || SERILOG.contains(fqn) ||
                    NLOG.contains(fqn) || LOG4NET.contains(fqn)) {
                    // The flag only ever goes from false to true, and traversal continues after a
                    // match rather than stopping early.
                    p.found = true;
                }
            }
            return super.visitMethodInvocation(method, p);
        }
    }
}
