/*
 * Finds ASP.NET Core exception-handling classes and writes one ExceptionHandlers row per handling
 * method. Each class with a resolved type is classified as "filter", "handler" or
 * "filter-attribute" from its interfaces and supertype chain, and that marker then selects methods
 * by name among the class body's direct members. For each selected method, the row records the
 * first parameter whose type descends from System.Exception, or System.Exception by default, and a
 * status inferred by scanning the method body with StatusFinder. Classes without a marker are only
 * traversed.
 */
package io.moderne.prethink.calm;

import io.moderne.prethink.table.ExceptionHandlers;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.csharp.tree.Cs;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeTree;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Detects exception handlers — implementations of {@code IExceptionFilter},
 * {@code IAsyncExceptionFilter}, {@code IExceptionHandler} — and classes that
 * subclass {@code ExceptionFilterAttribute}.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindDotnetExceptionHandlers extends Recipe {
    transient ExceptionHandlers exceptionHandlers = new ExceptionHandlers(this).withGroup("architecture");
    String displayName = "Find .NET exception handlers";
    String description = "Detect IExceptionFilter / IAsyncExceptionFilter / IExceptionHandler implementations and ExceptionFilterAttribute-derived classes in ASP.NET Core projects.";

    private static final String IEXCEPTION_FILTER       = "Microsoft.AspNetCore.Mvc.Filters.IExceptionFilter";
    private static final String IASYNC_EXCEPTION_FILTER = "Microsoft.AspNetCore.Mvc.Filters.IAsyncExceptionFilter";
    private static final String IEXCEPTION_HANDLER      = "Microsoft.AspNetCore.Diagnostics.IExceptionHandler";
    private static final String EXCEPTION_FILTER_ATTR   = "Microsoft.AspNetCore.Mvc.Filters.ExceptionFilterAttribute";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new CSharpAttributeAwareVisitor<ExecutionContext>() {

            @Override
            protected J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl,
                                                               List<J.Annotation> attributes,
                                                               ExecutionContext ctx) {
                JavaType.FullyQualified type = TypeUtils.asFullyQualified(classDecl.getType());
                if (type == null) return super.visitClassDeclaration(classDecl, attributes, ctx);
                String classFqn = type.getFullyQualifiedName();
                // Classification must come before method selection because the marker picks the
                // method names: OnException or OnExceptionAsync for both filter kinds, and
                // TryHandleAsync for "handler".
                String marker = classifyHandler(classDecl, type);
                if (marker == null) return super.visitClassDeclaration(classDecl, attributes, ctx);

                for (J.MethodDeclaration md : findHandlerMethods(classDecl, marker)) {
                    if (md.getMethodType() == null) continue;
                    // If no parameter's supertype chain reaches System.Exception, as with a
                    // signature taking only a context object, the row reports System.Exception;
                    // otherwise the first such parameter wins.
                    String exceptionFqn = "System.Exception";
                    for (JavaType p : md.getMethodType().getParameterTypes()) {
                        JavaType.FullyQualified pfq = TypeUtils.asFullyQualified(p);
                        if (pfq != null && isExceptionType(pfq)) { exceptionFqn = pfq.getFullyQualifiedName(); break; }
                    }
                    StatusInfo status = inferStatus(md);
                    exceptionHandlers.insertRow(ctx, new ExceptionHandlers.Row(
                            sourcePath(), classFqn, marker, null, exceptionFqn,
                            md.getSimpleName(), status.status, status.source, status.bodyFqn));
                }
                // Nested classes inside a handler are still visited and classified on their own.
                return super.visitClassDeclaration(classDecl, attributes, ctx);
            }

            private StatusInfo inferStatus(J.MethodDeclaration md) {
                // A method without a body cannot be scanned, so it reports no status with source
                // "unresolved", the same result as a scanned body with no match.
                if (md.getBody() == null) return new StatusInfo(null, "unresolved", null);
                StatusFinder f = new StatusFinder();
                // The finder serves as both visitor and parameter; its results accumulate in its
                // own fields and are then copied into a StatusInfo.
                f.visit(md.getBody(), f);
                return new StatusInfo(f.status, f.source, f.bodyFqn);
            }

            private @Nullable String classifyHandler(J.ClassDeclaration cd, JavaType.FullyQualified classType) {
                // Collect the declared base class and implemented interfaces.
                List<JavaType.FullyQualified> bases = new ArrayList<>();
                // Bases are checked in order: the extends clause, the implements clause, then the
                // resolved type's interfaces. The first filter or handler interface found decides,
                // so a class implementing both IExceptionHandler and IExceptionFilter is
                // classified by whichever comes first, and duplicates across the lists do no harm.
                if (cd.getExtends() != null) {
                    JavaType.FullyQualified e = TypeUtils.asFullyQualified(cd.getExtends().getType());
                    if (e != null) bases.add(e);
                }
                if (cd.getImplements() != null) {
                    for (TypeTree impl : cd.getImplements()) {
                        JavaType.FullyQualified i = TypeUtils.asFullyQualified(impl.getType());
                        if (i != null) bases.add(i);
                    }
                }
                // Also include the interfaces of the resolved class type.
                for (JavaType.FullyQualified iface : classType.getInterfaces()) bases.add(iface);

                // Only interfaces named on the class or on its resolved type are checked; an
                // interface that comes only from a base class is not found by this loop.
                for (JavaType.FullyQualified i : bases) {
                    String fqn = i.getFullyQualifiedName();
                    if (IEXCEPTION_FILTER.equals(fqn) || IASYNC_EXCEPTION_FILTER.equals(fqn)) return "filter";
                    if (IEXCEPTION_HANDLER.equals(fqn)) return "handler";
                }
                // Walk the supertype chain for ExceptionFilterAttribute.
                JavaType.FullyQualified sup = classType.getSupertype();
                while (sup != null) {
                    if (EXCEPTION_FILTER_ATTR.equals(sup.getFullyQualifiedName())) return "filter-attribute";
                    sup = sup.getSupertype();
                }
                return null;
            }

            private List<J.MethodDeclaration> findHandlerMethods(J.ClassDeclaration cd, String marker) {
                List<J.MethodDeclaration> result = new ArrayList<>();
                // Only direct members of the class body are inspected, and methods without a
                // resolved type are skipped.
                for (Statement stmt : cd.getBody().getStatements()) {
                    J.MethodDeclaration md = unwrap(stmt);
                    if (md == null || md.getMethodType() == null) continue;
                    String name = md.getSimpleName();
                    if ("filter".equals(marker)
                            && ("OnException".equals(name) || "OnExceptionAsync".equals(name))) {
                        result.add(md);
                    } else if ("handler".equals(marker) && "TryHandleAsync".equals(name)) {
                        result.add(md);
                    } else if ("filter-attribute".equals(marker)
                            && ("OnException".equals(name) || "OnExceptionAsync".equals(name))) {
                        result.add(md);
                    }
                }
                return result;
            }

            private J.@Nullable MethodDeclaration unwrap(Statement s) {
                if (s instanceof J.MethodDeclaration) return (J.MethodDeclaration) s;
                // Methods that carry C# attributes arrive wrapped in Cs.AnnotatedStatement;
                // unwrapping them lets an attributed OnException still be found.
                if (s instanceof Cs.AnnotatedStatement) {
                    Statement inner = ((Cs.AnnotatedStatement) s).getStatement();
                    return inner instanceof J.MethodDeclaration ? (J.MethodDeclaration) inner : null;
                }
                return null;
            }

            private boolean isExceptionType(JavaType.FullyQualified t) {
                JavaType.FullyQualified cur = t;
                // Walks up superclasses, so a parameter typed ArgumentException matches through
                // its chain to System.Exception, and the walk ends with false when the chain runs
                // out.
                while (cur != null) {
                    if ("System.Exception".equals(cur.getFullyQualifiedName())) return true;
                    cur = cur.getSupertype();
                }
                return false;
            }
        };
    }

    /**
     * Collects the first HTTP status written in a method body, plus ProblemDetails as the body
     * type when one is constructed or Results.Problem is called. Every status branch checks that
     * status is still null, so the earliest match in visit order wins and later matches are
     * ignored.
     */
    private static class StatusFinder extends JavaIsoVisitor<StatusFinder> {
        @Nullable Integer status;
        /**
         * Names the pattern that produced the status, and stays "unresolved" when nothing matched.
         */
        String source = "unresolved";
        @Nullable String bodyFqn;

        @Override
        public J.Assignment visitAssignment(J.Assignment a, StatusFinder p) {
            // Only member-access targets are checked: context.HttpContext.Response.StatusCode =
            // 404 sets 404 with source "Response.StatusCode assignment", but a bare StatusCode =
            // 404 is not matched.
            if (a.getVariable() instanceof J.FieldAccess) {
                J.FieldAccess fa = (J.FieldAccess) a.getVariable();
                // Context.HttpContext.Response.StatusCode = N
                if ("StatusCode".equals(fa.getSimpleName()) && status == null) {
                    Integer i = intLiteral(a.getAssignment());
                    if (i != null) { status = i; source = "Response.StatusCode assignment"; }
                }
                // problem.Status = N
                if ("Status".equals(fa.getSimpleName()) && status == null) {
                    Integer i = intLiteral(a.getAssignment());
                    if (i != null) { status = i; source = "ProblemDetails.Status"; }
                }
            }
            // Calling super keeps the scan going into the assigned expression and any nested
            // nodes.
            return super.visitAssignment(a, p);
        }

        @Override
        public J.MethodInvocation visitMethodInvocation(J.MethodInvocation m, StatusFinder p) {
            JavaType.Method mt = m.getMethodType();
            if (mt != null && mt.getDeclaringType() != null) {
                String fqn = mt.getDeclaringType().getFullyQualifiedName();
                // Only helpers declared on Microsoft.AspNetCore.Http.Results are recognized;
                // Problem, BadRequest and NotFound carry the fixed codes 500, 400 and 404, while
                // StatusCode needs an integer literal as its first argument.
                if ("Microsoft.AspNetCore.Http.Results".equals(fqn)) {
                    if ("StatusCode".equals(mt.getName()) && status == null) {
                        Integer i = m.getArguments().isEmpty() ? null : intLiteral(m.getArguments().get(0));
                        if (i != null) { status = i; source = "Results.StatusCode"; }
                    } else if ("Problem".equals(mt.getName()) && status == null) {
                        // Results.Problem also records ProblemDetails as the body type, whatever
                        // was recorded before.
                        status = 500; source = "Results.Problem";
                        bodyFqn = "Microsoft.AspNetCore.Mvc.ProblemDetails";
                    } else if ("BadRequest".equals(mt.getName()) && status == null) {
                        status = 400; source = "Results.BadRequest";
                    } else if ("NotFound".equals(mt.getName()) && status == null) {
                        status = 404; source = "Results.NotFound";
                    }
                }
            }
            return super.visitMethodInvocation(m, p);
        }

        @Override
        public J.NewClass visitNewClass(J.NewClass n, StatusFinder p) {
            JavaType.FullyQualified t = TypeUtils.asFullyQualified(n.getType());
            if (t != null) {
                String fqn = t.getFullyQualifiedName();
                // Constructing a ProblemDetails sets the body type independently of the status, so
                // a body can be reported alongside a status from another pattern or with no status
                // at all.
                if ("Microsoft.AspNetCore.Mvc.ProblemDetails".equals(fqn) && bodyFqn == null) bodyFqn = fqn;
            }
            return super.visitNewClass(n, p);
        }

        private static @Nullable Integer intLiteral(Expression e) {
            // Integer literals pass through unchanged; other numeric literals are truncated by
            // intValue, so 404L gives 404 and 404.9 also gives 404.
            if (e instanceof J.Literal) {
                Object v = ((J.Literal) e).getValue();
                if (v instanceof Integer) return (Integer) v;
                if (v instanceof Number) return ((Number) v).intValue();
            }
            return null;
        }
    }

    /**
     * Holds a StatusFinder's result for one method in final fields.
     */
    private static class StatusInfo {
        final @Nullable Integer status;
        final String source;
        final @Nullable String bodyFqn;
        StatusInfo(@Nullable Integer status, String source, @Nullable String bodyFqn) {
            this.status = status; this.source = source; this.bodyFqn = bodyFqn;
        }
    }
}
