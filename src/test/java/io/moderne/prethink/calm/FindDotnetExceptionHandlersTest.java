/*
 * Checks that FindDotnetExceptionHandlers finds three ways of handling exceptions in ASP.NET Core.
 * It expects one ExceptionHandlers row per handling class, with its scope kind, exception type,
 * handler method, HTTP status, the source of that status and any response body type.
 */
package io.moderne.prethink.calm;

import io.moderne.prethink.table.ExceptionHandlers;

import org.junit.jupiter.api.Test;

import static io.moderne.prethink.calm.CSharpTrees.cs;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static org.assertj.core.api.Assertions.assertThat;

class FindDotnetExceptionHandlersTest {

    @Test
    void findsFiltersHandlersAndTheStatusTheySet() {
        // ConflictFilter implements IExceptionFilter, so its kind is "filter". Its exception
        // defaults to System.Exception, and 409 comes from assigning context.StatusCode.
        // NotFoundHandler implements IExceptionHandler, so its kind is "handler". Its exception
        // type comes from the KeyNotFoundException parameter, which needs the System.Exception
        // stub to resolve, and Results.NotFound gives 404. ProblemAttribute extends
        // ExceptionFilterAttribute, so its kind is "filter-attribute". Results.Problem gives 500
        // with body ProblemDetails, although no ProblemDetails stub is supplied. Plain has a
        // matching OnException but no such base type, so it has no row.
        assertThat(rows(new FindDotnetExceptionHandlers(), ExceptionHandlers.class, cs("src/Api/Errors.cs", """
                package Shop.Api;
                import Microsoft.AspNetCore.Mvc.Filters.IExceptionFilter;
                import Microsoft.AspNetCore.Mvc.Filters.ExceptionContext;
                import Microsoft.AspNetCore.Mvc.Filters.ExceptionFilterAttribute;
                import Microsoft.AspNetCore.Diagnostics.IExceptionHandler;
                import Microsoft.AspNetCore.Http.Results;
                import System.Collections.Generic.KeyNotFoundException;
                class ConflictFilter implements IExceptionFilter {
                    public void OnException(ExceptionContext context) { context.StatusCode = 409; }
                }
                class NotFoundHandler implements IExceptionHandler {
                    public Object TryHandleAsync(Object http, KeyNotFoundException exception) { return Results.NotFound(); }
                }
                class ProblemAttribute extends ExceptionFilterAttribute {
                    public void OnException(ExceptionContext context) { Results.Problem(); }
                }
                class Plain { public void OnException(ExceptionContext context) { } }
                """,
                "package Microsoft.AspNetCore.Mvc.Filters; public interface IExceptionFilter {}",
                "package Microsoft.AspNetCore.Mvc.Filters; public class ExceptionContext { public int StatusCode; }",
                "package Microsoft.AspNetCore.Mvc.Filters; public class ExceptionFilterAttribute {}",
                "package Microsoft.AspNetCore.Diagnostics; public interface IExceptionHandler {}",
                "package Microsoft.AspNetCore.Http; public class Results { public static Object NotFound() { return null; } " +
                "public static Object Problem() { return null; } }",
                "package System; public class Exception {}",
                "package System.Collections.Generic; import System.Exception; public class KeyNotFoundException extends Exception {}"))
        ).extracting(r -> r.getScopeClassFqn() + " " + r.getScopeKind() + " " + r.getExceptionFqn() + " " + r.getHandlerMethod() +
                          " " + r.getStatus() + " (" + r.getStatusSource() + ") " + r.getResponseBodyFqn())
                .containsExactly(
                        "Shop.Api.ConflictFilter filter System.Exception OnException 409 (Response.StatusCode assignment) null",
                        "Shop.Api.NotFoundHandler handler System.Collections.Generic.KeyNotFoundException TryHandleAsync 404 (Results.NotFound) null",
                        "Shop.Api.ProblemAttribute filter-attribute System.Exception OnException 500 (Results.Problem) " +
                        "Microsoft.AspNetCore.Mvc.ProblemDetails");
    }
}
