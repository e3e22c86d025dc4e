/*
 * Walks attributed Java sources and records, in the ErrorHandlingPatterns data table, how
 * exceptions are declared, caught and handled centrally. One anonymous visitor keeps mutable
 * state: the logging framework inferred from the current compilation unit's imports, plus the
 * class and method most recently entered. Class, method and try visits read that state when
 * writing rows for @ControllerAdvice or @RestControllerAdvice classes, throws clauses,
 * @ExceptionHandler methods and each catch clause. Catch clauses are classified by substring
 * matching on the lowercased printed text of their statements.
 */
package io.moderne.prethink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.prethink.table.ErrorHandlingPatterns;

@Value
@EqualsAndHashCode(callSuper = false)
public class ExtractErrorPatterns extends Recipe {

    /**
     * Every row from the visitor methods goes to this table, under the "architecture" group. Being
     * transient, Lombok leaves it out of the generated equals and hashCode.
     */
    transient ErrorHandlingPatterns errorHandlingPatterns = new ErrorHandlingPatterns(this).withGroup("architecture");

    /**
     * These sets are used as prefixes against the printed import name, not for exact equality. So
     * "org.slf4j.LoggerFactory" matches, but a wildcard import "org.slf4j.*" matches nothing,
     * because it does not start with either entry.
     */
    private static final Set<String> SLF4J_LOGGERS = new HashSet<>(Arrays.asList(
            "org.slf4j.Logger", "org.slf4j.LoggerFactory"
    ));

    private static final Set<String> LOG4J_LOGGERS = new HashSet<>(Arrays.asList(
            "org.apache.log4j.Logger", "org.apache.logging.log4j.Logger",
            "org.apache.logging.log4j.LogManager"
    ));

    private static final Set<String> JUL_LOGGERS = new HashSet<>(Arrays.asList(
            "java.util.logging.Logger"
    ));

    private static final Set<String> LOGBACK_LOGGERS = new HashSet<>(Arrays.asList(
            "ch.qos.logback.classic.Logger"
    ));

    String displayName = "Extract error handling patterns";

    String description = "Analyze the codebase to extract error handling patterns including exception types, " +
               "handling strategies, and logging frameworks used.";

    /**
     * A new visitor is built on each call, so the tracking fields below belong to that visitor
     * instance alone.
     */
    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {

            // These fields are set on entry to a class, method or compilation unit. They are not
            // restored on exit, so each row carries the most recently entered names.
            private @Nullable String currentClass;
            private @Nullable String currentMethod;
            private @Nullable String detectedLoggingFramework;

            @Override
            public J.CompilationUnit visitCompilationUnit(J.CompilationUnit cu, ExecutionContext ctx) {
                // Detect logging framework from imports
                detectedLoggingFramework = null;
                // A later matching import overwrites an earlier one, so the last match wins. For
                // example, importing org.slf4j.Logger and then java.util.logging.Logger leaves
                // "java.util.logging". An import that matches none of the sets leaves the value
                // unchanged.
                for (J.Import imp : cu.getImports()) {
                    String fqn = imp.getQualid().toString();
                    if (SLF4J_LOGGERS.stream().anyMatch(fqn::startsWith)) {
                        detectedLoggingFramework = "SLF4J";
                    } else if (LOG4J_LOGGERS.stream().anyMatch(fqn::startsWith)) {
                        detectedLoggingFramework = "Log4j";
                    } else if (JUL_LOGGERS.stream().anyMatch(fqn::startsWith)) {
                        detectedLoggingFramework = "java.util.logging";
                    } else if (LOGBACK_LOGGERS.stream().anyMatch(fqn::startsWith)) {
                        detectedLoggingFramework = "Logback";
                    }
                }
                // Detection finishes before descending, so every class, method and try row in this
                // unit sees the same framework value.
                return super.visitCompilationUnit(cu, ctx);
            }

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // Without type attribution, the simple name is used instead, so rows from
                // unattributed code carry an unqualified class name.
                currentClass = classDecl.getType() != null ?
                        classDecl.getType().getFullyQualifiedName() :
                        classDecl.getSimpleName();

                // Check for @ControllerAdvice, @RestControllerAdvice (global exception handler)
                boolean isExceptionHandler = classDecl.getLeadingAnnotations().stream()
                        .anyMatch(annotation ->
                                TypeUtils.asFullyQualified(annotation.getType()) != null &&
                                ("org.springframework.web.bind.annotation.ControllerAdvice".equals(TypeUtils.asFullyQualified(annotation.getType()).getFullyQualifiedName()) ||
                                 "org.springframework.web.bind.annotation.RestControllerAdvice".equals(TypeUtils.asFullyQualified(annotation.getType()).getFullyQualifiedName()))
                        );

                // The global-handler row has no method and a placeholder exception type; the
                // individual handler methods get their own rows when the class body is visited.
                if (isExceptionHandler) {
                    // This throws if no SourceFile encloses the cursor, which cannot happen when
                    // visiting starts from a compilation unit.
                    String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class)
                            .getSourcePath().toString();
                    errorHandlingPatterns.insertRow(ctx, new ErrorHandlingPatterns.Row(
                            sourcePath,
                            currentClass,
                            null,
                            "global-handler",
                            "Various (see methods)",
                            "centralized",
                            detectedLoggingFramework,
                        null
                    ));
                }

                return super.visitClassDeclaration(classDecl, ctx);
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                // The name is set before descending, so try rows inside this method's body record
                // it.
                currentMethod = method.getSimpleName();

                // Check for throws declarations
                if (method.getThrows() != null && !method.getThrows().isEmpty()) {
                    // Types are joined in declaration order. For example, "throws IOException,
                    // SQLException" gives "IOException, SQLException". A type without attribution
                    // falls back to its printed source text.
                    String exceptionTypes = method.getThrows().stream()
                            .map(exception -> {
                                JavaType.FullyQualified fullyQualified = TypeUtils.asFullyQualified(exception.getType());
                                return fullyQualified != null ? fullyQualified.getClassName() : exception.toString();
                            })
                            .collect(Collectors.joining(", "));

                    String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class)
                            .getSourcePath().toString();
                    errorHandlingPatterns.insertRow(ctx, new ErrorHandlingPatterns.Row(
                            sourcePath,
                            currentClass,
                            currentMethod,
                            "throws-declaration",
                            exceptionTypes,
                            "propagate",
                            null,
                        null
                    ));
                }

                // Check for @ExceptionHandler annotation
                boolean hasExceptionHandler = method.getLeadingAnnotations().stream()
                        .anyMatch(annotation ->
                                TypeUtils.asFullyQualified(annotation.getType()) != null &&
                                "org.springframework.web.bind.annotation.ExceptionHandler".equals(TypeUtils.asFullyQualified(annotation.getType()).getFullyQualifiedName())
                        );

                // The handled types are read from the parameters' declared types rather than from
                // the annotation's arguments.
                if (hasExceptionHandler) {
                    // Every parameter with a fully qualified type is listed, whether or not it is
                    // an exception. Parameters with other types are dropped, and if none remain
                    // the row reports "Exception".
                    String handledTypes = method.getParameters().stream()
                            .filter(param -> param instanceof J.VariableDeclarations)
                            .map(param -> (J.VariableDeclarations) param)
                            .flatMap(varDecl -> {
                                JavaType type = varDecl.getType();
                                if (type instanceof JavaType.FullyQualified) {
                                    return Stream.of(((JavaType.FullyQualified) type).getClassName());
                                }
                                return Stream.empty();
                            })
                            .collect(Collectors.joining(", "));

                    String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class)
                            .getSourcePath().toString();
                    errorHandlingPatterns.insertRow(ctx, new ErrorHandlingPatterns.Row(
                            sourcePath,
                            currentClass,
                            currentMethod,
                            "exception-handler-method",
                            handledTypes.isEmpty() ? "Exception" : handledTypes,
                            "handle",
                            detectedLoggingFramework,
                        null
                    ));
                }

                return super.visitMethodDeclaration(method, ctx);
            }

            @Override
            public J.Try visitTry(J.Try tryBlock, ExecutionContext ctx) {
                // The path is resolved once per try statement and shared by all of its catch rows.
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class)
                        .getSourcePath().toString();

                // Each catch clause yields its own row, so a try with two catches writes two rows.
                for (J.Try.Catch catchClause : tryBlock.getCatches()) {
                    J.VariableDeclarations param = catchClause.getParameter().getTree();
                    String exceptionType = "Exception";

                    // A parameter type that is not fully qualified, such as a multi-catch union,
                    // falls back to the printed type expression, for example "IOException |
                    // SQLException".
                    if (param.getType() instanceof JavaType.FullyQualified) {
                        exceptionType = ((JavaType.FullyQualified) param.getType()).getClassName();
                    } else if (param.getTypeExpression() != null) {
                        exceptionType = param.getTypeExpression().toString();
                    }

                    // Analyze handling strategy
                    String strategy = analyzeHandlingStrategy(catchClause.getBody());

                    // Detect log level if logging
                    String logLevel = detectLogLevel(catchClause.getBody());

                    errorHandlingPatterns.insertRow(ctx, new ErrorHandlingPatterns.Row(
                            sourcePath,
                            currentClass,
                            currentMethod,
                            "try-catch",
                            exceptionType,
                            strategy,
                            detectedLoggingFramework,
                            logLevel
                    ));
                }

                // Descending after the rows are written lets nested try statements, including
                // those inside catch bodies, add their own rows.
                return super.visitTry(tryBlock, ctx);
            }

            // Only top-level statements of the catch body are tested with instanceof. A throw
            // nested inside an if adds no wrap or rethrow tag, though the substring checks still
            // see its text.
            private String analyzeHandlingStrategy(J.Block body) {
                if (body.getStatements().isEmpty()) {
                    return "ignore";
                }

                List<String> strategies = new ArrayList<>();

                for (Statement stmt : body.getStatements()) {
                    // Lowercasing makes the logging checks case-insensitive, so "LOG.error(" and
                    // "Logger.warn(" both count as "log".
                    String stmtStr = stmt.toString().toLowerCase();

                    if (stmtStr.contains("log.") || stmtStr.contains("logger.") ||
                        stmtStr.contains("logging.")) {
                        strategies.add("log");
                    }
                    // Throwing a freshly constructed exception counts as wrapping. For example,
                    // "throw new RuntimeException(e)" gives "wrap", while "throw e" gives
                    // "rethrow".
                    if (stmt instanceof J.Throw) {
                        J.Throw throwStmt = (J.Throw) stmt;
                        if (throwStmt.getException() instanceof J.NewClass) {
                            strategies.add("wrap");
                        } else {
                            strategies.add("rethrow");
                        }
                    }
                    if (stmt instanceof J.Return) {
                        strategies.add("recover");
                    }
                    if (stmtStr.contains("printstacktrace")) {
                        strategies.add("printStackTrace");
                    }
                }

                // A non-empty body that matched no rule is reported as "custom" rather than
                // "ignore".
                if (strategies.isEmpty()) {
                    return "custom";
                }

                // Tags keep statement order and are not deduplicated. For example, {
                // logger.error("x", e); throw new IllegalStateException(e); } gives "log+wrap",
                // and two logging statements give "log+log".
                return String.join("+", strategies);
            }

            // The first statement containing any level call decides the result. Within that
            // statement, levels are checked from ERROR down to TRACE, so text containing both
            // ".warn(" and ".error(" gives "ERROR". If no statement matches, null is returned and
            // the row's level column stays empty.
            private @Nullable String detectLogLevel(J.Block body) {
                for (Statement stmt : body.getStatements()) {
                    String stmtStr = stmt.toString().toLowerCase();

                    if (stmtStr.contains(".error(")) {
                        return "ERROR";
                    }
                    if (stmtStr.contains(".warn(")) {
                        return "WARN";
                    }
                    if (stmtStr.contains(".info(")) {
                        return "INFO";
                    }
                    if (stmtStr.contains(".debug(")) {
                        return "DEBUG";
                    }
                    if (stmtStr.contains(".trace(")) {
                        return "TRACE";
                    }
                }
                return null;
            }
        };
    }
}
