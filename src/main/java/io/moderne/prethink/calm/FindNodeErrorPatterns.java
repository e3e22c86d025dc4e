/*
 * Walks JavaScript and TypeScript trees and writes one ErrorHandlingPatterns row for each catch
 * clause of each try statement. The enclosing class name is kept in a field that is saved and
 * restored around each class visit. The method name is taken from the nearest enclosing method
 * declaration. inferStrategy classifies each catch body as ignore, rethrow, log or handle, using
 * isLoggingCall for the log case. extractCatchParamType reads the caught type from the catch
 * parameter's annotation and defaults to "Error".
 */
package io.moderne.prethink.calm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.javascript.JavaScriptIsoVisitor;
import org.openrewrite.javascript.tree.JS;
import org.openrewrite.prethink.table.ErrorHandlingPatterns;

/**
 * Detects Node.js error handling patterns and populates the ErrorHandlingPatterns data table.
 * Identifies try-catch blocks and logging framework usage (console.log, winston, etc.).
 * Designed to work with both TypeScript and JavaScript codebases.
 * <p>
 * Example Node.js code:
 * <pre>
 * try {
 *     await database.query(sql);
 * } catch (error) {
 *     console.error('Database error:', error);
 *     res.status(500).send('Internal server error');
 * }
 * </pre>
 * <p>
 * Populates ErrorHandlingPatterns table with catch blocks and logging patterns.
 */
@Getter
@ToString
@EqualsAndHashCode(callSuper = false)
public final class FindNodeErrorPatterns extends Recipe {

    /**
     * Table to populate with discovered error handling patterns.
     */
    private final transient ErrorHandlingPatterns errorHandlingPatterns = new ErrorHandlingPatterns(this)
            .withGroup("architecture");

    /**
     * Set of console logging methods
     */
    private static final Set<String> CONSOLE_LOG_METHODS = new HashSet<>(Arrays.asList(
            "log", "error", "warn", "info", "debug", "trace"
    ));

    /**
     * Lombok's getter for this field supplies the recipe's display name, as the description field
     * does for the description.
     */
    private final String displayName = "Find Node.js error patterns";

    private final String description = "Identify error handling patterns in Node.js applications. " +
            "Detects try/catch blocks and identifies logging frameworks used.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaScriptIsoVisitor<ExecutionContext>() {

            // Stays null outside any class, and then the row's class column falls back to the
            // source path.
            private @Nullable String currentClassName;

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // The previous name is restored after the visit, so a nested class does not leave
                // its name on the rest of the outer class.
                String prev = currentClassName;
                currentClassName = classDecl.getSimpleName();
                J.ClassDeclaration result = super.visitClassDeclaration(classDecl, ctx);
                currentClassName = prev;
                return result;
            }

            @Override
            public J.Try visitTry(J.Try tryBlock, ExecutionContext ctx) {
                // A try statement with only a finally block writes no row but is still visited, so
                // tries nested inside it are found.
                if (tryBlock.getCatches().isEmpty()) {
                    return super.visitTry(tryBlock, ctx);
                }

                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class)
                        .getSourcePath().toString();

                String methodName = null;
                // The method name stays null when the try has no enclosing method declaration, for
                // example at module top level.
                J.MethodDeclaration enclosingMethod = getCursor().firstEnclosing(J.MethodDeclaration.class);
                if (enclosingMethod != null) {
                    methodName = enclosingMethod.getSimpleName();
                }

                // The tree allows a list of catch clauses, and each clause gets its own row.
                for (J.Try.Catch catchClause : tryBlock.getCatches()) {
                    String strategy = inferStrategy(catchClause);
                    String exceptionType = extractCatchParamType(catchClause);

                    errorHandlingPatterns.insertRow(ctx, new ErrorHandlingPatterns.Row(
                            sourcePath,
                            currentClassName != null ? currentClassName : sourcePath,
                            methodName,
                            "try-catch",
                            exceptionType,
                            strategy,
                            null,
                            null
                    ));
                }

                // Calling super after the rows are written lets try statements nested inside the
                // try or catch bodies produce their own rows.
                return super.visitTry(tryBlock, ctx);
            }

            private String inferStrategy(J.Try.Catch catchClause) {
                // A missing or empty catch body, such as catch (e) {}, is classified as swallowing
                // the error.
                if (catchClause.getBody() == null || catchClause.getBody().getStatements().isEmpty()) {
                    return "ignore";
                }

                // Check for throw (rethrow pattern)
                for (Object stmt : catchClause.getBody().getStatements()) {
                    // Only direct statements of the body are scanned, in order, and the first
                    // throw or logging call decides. A console.error followed by a throw gives
                    // "log", and a throw nested inside an if is not seen.
                    if (stmt instanceof J.Throw) {
                        return "rethrow";
                    }
                    // Check for console.log/error or logger calls
                    if (stmt instanceof J.MethodInvocation) {
                        J.MethodInvocation method = (J.MethodInvocation) stmt;
                        if (isLoggingCall(method)) {
                            return "log";
                        }
                    }
                }

                // Reached when no direct statement is a throw or a recognised logging call.
                return "handle";
            }

            private boolean isLoggingCall(J.MethodInvocation method) {
                String name = method.getSimpleName();
                Expression select = method.getSelect();

                // Check for console.log, console.error, etc.
                if (select instanceof J.Identifier) {
                    J.Identifier ident = (J.Identifier) select;
                    // Matched on the receiver's name rather than its type, so any identifier
                    // called console counts, as long as the method is one of the six console
                    // names.
                    if ("console".equals(ident.getSimpleName()) && CONSOLE_LOG_METHODS.contains(name)) {
                        return true;
                    }
                }

                // Check for logger.log, logger.error, etc.
                if (select != null) {
                    JavaType selectType = select.getType();
                    // Typed loggers need type attribution. The method must still be one of the
                    // console names, so logger.error counts but a method outside that set does
                    // not.
                    if (TypeUtils.isOfClassType(selectType, "winston.Logger") ||
                        TypeUtils.isOfClassType(selectType, "pino.Logger") ||
                        TypeUtils.isOfClassType(selectType, "bunyan.Logger")) {
                        return CONSOLE_LOG_METHODS.contains(name);
                    }
                }

                return false;
            }

            private @Nullable String extractCatchParamType(J.Try.Catch catchClause) {
                // An untyped catch (e) has no type expression, and a catch with no parameter has
                // no tree; both fall through to the default "Error".
                if (catchClause.getParameter() != null && catchClause.getParameter().getTree() != null) {
                    J tree = catchClause.getParameter().getTree();
                    if (tree instanceof J.VariableDeclarations) {
                        J.VariableDeclarations vars = (J.VariableDeclarations) tree;
                        // The annotation is a JS.TypeInfo (": unknown"), whose toString() is not
                        // the source; print the type it holds.
                        if (vars.getTypeExpression() instanceof JS.TypeInfo) {
                            return ((JS.TypeInfo) vars.getTypeExpression()).getTypeIdentifier().printTrimmed(getCursor());
                        }
                        if (vars.getTypeExpression() != null) {
                            // Other type expressions are reported through their toString form.
                            return vars.getTypeExpression().toString();
                        }
                    }
                }
                // Default used when no annotated catch parameter is present.
                return "Error";
            }
        };
    }
}
