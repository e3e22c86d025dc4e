/*
 * Defines a data table of exception-to-response mappings, where each row pairs one exception type
 * with one handler method, and the table is built with its owning recipe. Rows from advice classes
 * and rows from controllers share one shape and are told apart by Scope kind. Base packages only
 * applies to advice rows.
 */
package io.moderne.prethink.table;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

/**
 * Spring {@code @ExceptionHandler} and {@code @ControllerAdvice} bindings:
 * exception type, mapped status and response body type per handler.
 * Captures both controller-local handlers and advice-level handlers,
 * so the LLM can complete the non-2xx branches of the OpenAPI responses
 * alongside the schemas captured by {@link EndpointSchemas}.
 */
public class ExceptionHandlers extends DataTable<ExceptionHandlers.Row> {

    public ExceptionHandlers(Recipe recipe) {
        super(recipe,
                "Exception handlers",
                "Spring @ExceptionHandler and @ControllerAdvice bindings: exception type -> HTTP status " +
                        "-> response body FQN. Used to complete the 'responses' section of an OpenAPI spec " +
                        "with non-2xx branches.");
    }

    @Value
    @SuppressWarnings("NotNullFieldNotInitialized")
    public static class Row {
        @Column(displayName = "Source path",
                description = "The path to the source file containing the handler.")
        String sourcePath;

        @Column(displayName = "Scope class FQN",
                description = "Fully qualified name of the @ControllerAdvice class OR the " +
                        "controller class hosting the local handler.")
        String scopeClassFqn;

        @Column(displayName = "Scope kind",
                description = "'advice' when the handler lives on a @ControllerAdvice class, " +
                        "'controller' for controller-local handlers.")
        String scopeKind;

        @Column(displayName = "Base packages",
                description = "Comma-separated basePackages from @ControllerAdvice narrowing scope, else null.")
        @Nullable
        String basePackages;

        @Column(displayName = "Exception FQN",
                description = "Fully qualified name of the exception type handled by this method.")
        String exceptionFqn;

        @Column(displayName = "Handler method",
                description = "The handler method name.")
        String handlerMethod;

        /**
         * Boxed Integer, unlike the primitive status in EndpointSchemas, so an unknown status can
         * be stored as null. Such rows carry 'unresolved' in Status source.
         */
        @Column(displayName = "Status",
                description = "HTTP status code returned (e.g. 400, 500), or null when it could not be resolved.")
        @Nullable
        Integer status;

        @Column(displayName = "Status source",
                description = "Where the status came from: '@ResponseStatus', 'ResponseEntity.status', or 'unresolved'.")
        String statusSource;

        @Column(displayName = "Response body FQN",
                description = "Fully qualified name of the response body DTO for this handler, or null if no body.")
        @Nullable
        String responseBodyFqn;
    }
}
