package io.moderne.prethink.calm;

import java.util.HashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.openrewrite.java.tree.JavaType;

/**
 * Unwraps generic wrapper types (Optional, List, Mono, ResponseEntity, etc.)
 * to extract the inner type FQN.
 */
public final class TypeUnwrapper {

    /**
     * Entries are raw type FQNs, compared against Parameterized.getFullyQualifiedName, which
     * carries no type arguments.
     */
    private static final Set<String> ASYNC_WRAPPERS = new HashSet<>();
    private static final Set<String> OPTIONAL_WRAPPERS = new HashSet<>();
    private static final Set<String> RESPONSE_WRAPPERS = new HashSet<>();
    private static final Set<String> COLLECTION_WRAPPERS = new HashSet<>();
    private static final Set<String> MAP_WRAPPERS = new HashSet<>();

    static {
        ASYNC_WRAPPERS.add("reactor.core.publisher.Mono");
        ASYNC_WRAPPERS.add("reactor.core.publisher.Flux");
        ASYNC_WRAPPERS.add("io.reactivex.rxjava3.core.Single");
        ASYNC_WRAPPERS.add("io.reactivex.rxjava3.core.Maybe");
        ASYNC_WRAPPERS.add("io.reactivex.rxjava3.core.Observable");
        ASYNC_WRAPPERS.add("io.reactivex.Single");
        ASYNC_WRAPPERS.add("io.reactivex.Maybe");
        ASYNC_WRAPPERS.add("io.reactivex.Observable");
        ASYNC_WRAPPERS.add("java.util.concurrent.CompletableFuture");
        ASYNC_WRAPPERS.add("java.util.concurrent.CompletionStage");
        ASYNC_WRAPPERS.add("java.util.concurrent.Callable");
        ASYNC_WRAPPERS.add("org.springframework.web.context.request.async.DeferredResult");
        ASYNC_WRAPPERS.add("org.springframework.util.concurrent.ListenableFuture");

        OPTIONAL_WRAPPERS.add("java.util.Optional");

        RESPONSE_WRAPPERS.add("org.springframework.http.ResponseEntity");
        RESPONSE_WRAPPERS.add("org.springframework.http.HttpEntity");
        RESPONSE_WRAPPERS.add("jakarta.ws.rs.core.Response");
        RESPONSE_WRAPPERS.add("javax.ws.rs.core.Response");
        RESPONSE_WRAPPERS.add("io.micronaut.http.HttpResponse");
        RESPONSE_WRAPPERS.add("io.micronaut.http.MutableHttpResponse");

        COLLECTION_WRAPPERS.add("java.util.List");
        COLLECTION_WRAPPERS.add("java.util.Set");
        COLLECTION_WRAPPERS.add("java.util.Collection");
        COLLECTION_WRAPPERS.add("java.util.Iterable");
        COLLECTION_WRAPPERS.add("java.lang.Iterable");
        COLLECTION_WRAPPERS.add("org.springframework.data.domain.Page");
        COLLECTION_WRAPPERS.add("org.springframework.data.domain.Slice");
        COLLECTION_WRAPPERS.add("reactor.core.publisher.Flux");

        MAP_WRAPPERS.add("java.util.Map");
    }

    private TypeUnwrapper() {
    }

    /**
     * Result of unwrapping a type through one or more generic wrappers.
     */
    public static final class Unwrapped {
        /** The innermost type, or null if no type was given. */
        public final @Nullable JavaType innerType;
        /** True if any wrapper was a collection (List, Set, Collection, array). */
        public final boolean isCollection;
        /** True if any wrapper was a Map (value type extracted). */
        public final boolean isMap;
        /** True if any wrapper was Optional. */
        public final boolean isOptional;

        /**
         * The flags accumulate over every peeled layer and are never reset by an inner one.
         */
        Unwrapped(@Nullable JavaType innerType, boolean isCollection, boolean isMap, boolean isOptional) {
            this.innerType = innerType;
            this.isCollection = isCollection;
            this.isMap = isMap;
            this.isOptional = isOptional;
        }

        /**
         * Returns the FQN of the inner type, or null if unresolved.
         */
        public @Nullable String innerFqn() {
            if (innerType instanceof JavaType.FullyQualified) {
                return ((JavaType.FullyQualified) innerType).getFullyQualifiedName();
            }
            // Primitives are reported by keyword, e.g. "int".
            if (innerType instanceof JavaType.Primitive) {
                return ((JavaType.Primitive) innerType).getKeyword();
            }
            return null;
        }

        /**
         * Returns the resolution method based on the inner type.
         */
        public String resolution() {
            if (innerType instanceof JavaType.FullyQualified) {
                String fqn = ((JavaType.FullyQualified) innerType).getFullyQualifiedName();
                // A name without a dot, such as a default-package class, counts as "simple-name".
                return fqn.contains(".") ? "resolved" : "simple-name";
            }
            if (innerType instanceof JavaType.Primitive) {
                return "resolved";
            }
            // Non-null types that are neither fully qualified nor primitive, such as type
            // variables, count as "simple-name".
            if (innerType != null) {
                return "simple-name";
            }
            // Only reached when innerType is null.
            return "unresolved";
        }

    }

    /**
     * Fully unwrap a type through any chain of generic wrappers.
     * Peels all applicable wrapper layers (Mono, List, Optional, etc.) until
     * the innermost domain type is reached.
     * <p>
     * For example: {@code Mono<List<ArticleDto>>} → inner=ArticleDto, isCollection=true
     * and {@code ResponseEntity<Optional<BuildStatus>>} → inner=BuildStatus, isOptional=true
     *
     * @return an Unwrapped result with the inner type and any collection/map/optional hints,
     * or an Unwrapped with null innerType if the type is null
     */
    public static Unwrapped unwrap(@Nullable JavaType type) {
        if (type == null) {
            return new Unwrapped(null, false, false, false);
        }

        boolean isCollection = false;
        boolean isMap = false;
        boolean isOptional = false;
        JavaType current = type;

        // Peel wrappers in a loop until we reach a non-wrapper type
        for (int i = 0; i < 16; i++) {
            if (current instanceof JavaType.Array) {
                isCollection = true;
                current = ((JavaType.Array) current).getElemType();
            } else if (current instanceof JavaType.Parameterized) {
                JavaType.Parameterized parameterized = (JavaType.Parameterized) current;
                String fqn = parameterized.getFullyQualifiedName();
                // Async, Optional and response wrappers all take their first type argument. Optional
                // raises isOptional, and a multi-item stream such as Flux, listed as a collection
                // too, raises isCollection. ResponseEntity<Foo> gives Foo with every flag false.
                if (ASYNC_WRAPPERS.contains(fqn) || OPTIONAL_WRAPPERS.contains(fqn) || RESPONSE_WRAPPERS.contains(fqn)) {
                    if (OPTIONAL_WRAPPERS.contains(fqn)) {
                        isOptional = true;
                    }
                    if (COLLECTION_WRAPPERS.contains(fqn)) {
                        isCollection = true;
                    }
                    // A wrapper without type arguments is returned itself, while flags set so far
                    // stay set.
                    if (parameterized.getTypeParameters().isEmpty()) {
                        break;
                    }
                    current = parameterized.getTypeParameters().get(0);
                } else if (COLLECTION_WRAPPERS.contains(fqn)) {
                    isCollection = true;
                    if (parameterized.getTypeParameters().isEmpty()) {
                        break;
                    }
                    current = parameterized.getTypeParameters().get(0);
                } else if (MAP_WRAPPERS.contains(fqn)) {
                    isMap = true;
                    // Map needs both a key and a value type. The value at index 1 is followed, so
                    // Map<String, List<Foo>> gives Foo with isMap and isCollection true.
                    if (parameterized.getTypeParameters().size() < 2) {
                        break;
                    }
                    current = parameterized.getTypeParameters().get(1);
                } else {
                    // Unknown parameterized type (e.g., a user's custom generic class)
                    // Use it as-is
                    break;
                }
            } else {
                // FullyQualified, Primitive, GenericTypeVariable, etc. — this is the leaf
                break;
            }
        }

        return new Unwrapped(current, isCollection, isMap, isOptional);
    }

    /**
     * Convenience: unwrap and return just the inner FQN string, or null.
     */
    public static @Nullable String unwrapToFqn(@Nullable JavaType type) {
        // Gives the same result as innerFqn on the unwrapped value.
        Unwrapped result = unwrap(type);
        JavaType inner = result.innerType;
        if (inner instanceof JavaType.FullyQualified) {
            return ((JavaType.FullyQualified) inner).getFullyQualifiedName();
        }
        if (inner instanceof JavaType.Primitive) {
            return ((JavaType.Primitive) inner).getKeyword();
        }
        // Type variables, unresolved types and null input give null.
        return null;
    }
}
