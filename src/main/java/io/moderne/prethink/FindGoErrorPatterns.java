/*
 * Records one row per occurrence of a Go error-handling idiom, tagged with the path of the
 * enclosing source file. Method invocations are classified by the declaring type's fully qualified
 * name and the called name. Function declarations whose return type resolves to error add an
 * "error-return" row. Unlike the coding-conventions recipe, emit does no deduplication, so each
 * repeat of an idiom adds another row. Invocations and declarations without type information are
 * skipped.
 */
package io.moderne.prethink;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.golang.tree.Go;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.prethink.table.ErrorHandlingPatterns;

/**
 * Detect Go error-handling idioms. Stores rows in {@link ErrorHandlingPatterns}.
 */
@Getter
@ToString
@EqualsAndHashCode(callSuper = false)
public final class FindGoErrorPatterns extends Recipe {

    /**
     * Rows of this table are placed in the "architecture" group.
     */
    private final transient ErrorHandlingPatterns errorHandlingPatterns =
            new ErrorHandlingPatterns(this).withGroup("architecture");

    private final String displayName = "Find Go error handling patterns";

    private final String description = "Detect Go error-handling idioms: error returns, fmt.Errorf %w wrapping, " +
            "errors.Is/As, panic/recover, and sentinel error variables.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                return sourceFile instanceof Go.CompilationUnit;
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation inv, ExecutionContext ctx) {
                JavaType.Method type = inv.getMethodType();
                if (type != null) {
                    // asFullyQualified yields null for types that are not class-like, and such
                    // invocations are then ignored.
                    JavaType.FullyQualified declaring = TypeUtils.asFullyQualified(type.getDeclaringType());
                    if (declaring != null) {
                        String fqn = declaring.getFullyQualifiedName();
                        String method = inv.getSimpleName();
                        // The first matching branch wins. Matching uses contains, so any declaring
                        // name with "errors" in it qualifies; errors.New reaches the
                        // sentinel-error branch only because the earlier branches test other
                        // method names.
                        if (fqn.contains("errors") && "Is".equals(method)) {
                            emit(ctx, "errors-is", null);
                        } else if (fqn.contains("errors") && "As".equals(method)) {
                            emit(ctx, "errors-as", null);
                        } else if (fqn.contains("errors") && "Join".equals(method)) {
                            emit(ctx, "errors-join", null);
                        } else if (fqn.contains("fmt") && "Errorf".equals(method) && usesVerbW(inv)) {
                            emit(ctx, "error-wrap", null);
                        } else if ("recover".equals(method)) {
                            emit(ctx, "panic-recover", detectLoggingFramework(inv));
                        } else if ("panic".equals(method)) {
                            emit(ctx, "panic", null);
                        } else if (fqn.contains("errors") && "New".equals(method)) {
                            emit(ctx, "sentinel-error", null);
                        }
                    }
                }
                return super.visitMethodInvocation(inv, ctx);
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                if (returnsError(method)) {
                    emit(ctx, "error-return", null);
                }
                return super.visitMethodDeclaration(method, ctx);
            }

            private boolean returnsError(J.MethodDeclaration method) {
                JavaType.Method type = method.getMethodType();
                if (type == null) {
                    return false;
                }
                JavaType ret = type.getReturnType();
                JavaType.FullyQualified fq = TypeUtils.asFullyQualified(ret);
                // Accepts a fully qualified name that is exactly "error" or ends in ".error", such
                // as "pkg.error".
                return fq != null && ("error".equals(fq.getFullyQualifiedName())
                        || fq.getFullyQualifiedName().endsWith(".error"));
            }

            private boolean usesVerbW(J.MethodInvocation inv) {
                if (inv.getArguments().isEmpty()) {
                    return false;
                }
                Expression first = inv.getArguments().get(0);
                // Only a literal format string is inspected: fmt.Errorf("read: %w", err) counts,
                // but a format held in a variable returns false.
                if (first instanceof J.Literal) {
                    Object v = ((J.Literal) first).getValue();
                    return v instanceof String && ((String) v).contains("%w");
                }
                return false;
            }

            private @Nullable String detectLoggingFramework(J.MethodInvocation inv) {
                return null;
            }

            private void emit(ExecutionContext ctx, String pattern, @Nullable String loggingFramework) {
                // Throws if no SourceFile encloses the cursor. Otherwise it uses the path of the
                // file currently being visited.
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                // The pattern name fills both the fourth and sixth columns, with "error" between
                // them.
                errorHandlingPatterns.insertRow(ctx, new ErrorHandlingPatterns.Row(
                        sourcePath, null, null, pattern, "error", pattern,
                        loggingFramework, null));
            }
        };
    }
}
