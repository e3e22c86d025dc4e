package io.moderne.prethink.calm;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Resolves a Java field's wire name from the Jackson annotations and
 * class-level {@code @JsonNaming} strategy that the runtime would apply.
 *
 * <p>For fields where {@code @JsonProperty("...")} is set explicitly, the
 * override is returned verbatim. For fields where only a class-level
 * {@code @JsonNaming(SnakeCaseStrategy.class)} applies, the Java identifier
 * is transformed via the matching {@link NamingStrategy}. When neither is
 * present, the Java identifier is returned as-is. {@code null} is returned
 * for {@code @JsonIgnore} fields — they don't reach the wire.</p>
 */
public final class JacksonNameResolver {

    private static final String JSON_PROPERTY = "com.fasterxml.jackson.annotation.JsonProperty";
    private static final String JSON_IGNORE = "com.fasterxml.jackson.annotation.JsonIgnore";
    private static final String JSON_NAMING = "com.fasterxml.jackson.databind.annotation.JsonNaming";

    private JacksonNameResolver() {
    }

    /**
     * Convenience wrapper returning only the resolved name. Returns
     * {@code null} for {@code @JsonIgnore} fields.
     */
    public static @Nullable String resolve(String fieldName, List<J.Annotation> fieldAnnotations,
                                           @Nullable NamingStrategy classNaming) {
        // This wrapper always passes unknownStrategyDeclared = false, so it only yields the name,
        // never which rule applied; an unrecognized @JsonNaming still gives the Java name here.
        Resolved r = resolveWithSource(fieldName, fieldAnnotations, new ClassNaming(classNaming, false));
        return r == null ? null : r.serializedName;
    }

    /**
     * Full resolver. Returns {@code null} for {@code @JsonIgnore} fields
     * (same sentinel as {@link #resolve}). The {@link ClassNaming} carries
     * both the recognized strategy constant and an
     * {@code unknownStrategyDeclared} flag, so a class-level
     * {@code @JsonNaming(SomeUnknownStrategy.class)} is reported as
     * {@code unknown-strategy} rather than {@code java-name}.
     */
    public static @Nullable Resolved resolveWithSource(String fieldName,
                                                       List<J.Annotation> fieldAnnotations,
                                                       ClassNaming classNaming) {
        // 0. @JsonIgnore — the field never reaches the wire.
        for (J.Annotation annotation : fieldAnnotations) {
            // @JsonIgnore is checked in its own pass before @JsonProperty, so it wins even when
            // @JsonProperty is listed first on the field.
            JavaType.FullyQualified t = TypeUtils.asFullyQualified(annotation.getType());
            if (t != null && JSON_IGNORE.equals(t.getFullyQualifiedName())) {
                return null;
            }
        }

        // 1. Explicit @JsonProperty("name") wins.
        for (J.Annotation annotation : fieldAnnotations) {
            JavaType.FullyQualified t = TypeUtils.asFullyQualified(annotation.getType());
            if (t == null || !JSON_PROPERTY.equals(t.getFullyQualifiedName())) {
                continue;
            }
            String value = extractValueOrFirstLiteral(annotation);
            // An empty or missing value, as in @JsonProperty(required = true) alone, falls through
            // to the class strategy instead of stopping here.
            if (value != null && !value.isEmpty()) {
                return new Resolved(value, "json-property");
            }
        }

        // 2. Class-level @JsonNaming applies next.
        if (classNaming.strategy != null) {
            // The strategy applies only when no field-level name was found, e.g. SNAKE_CASE turns
            // "userId" into "user_id".
            return new Resolved(classNaming.strategy.transform(fieldName), "jackson-strategy");
        }
        // The name is unchanged, as with java-name, but the source label records that a strategy
        // was declared and could not be applied.
        if (classNaming.unknownStrategyDeclared) {
            return new Resolved(fieldName, "unknown-strategy");
        }

        // 3. Default: Java name as the wire name.
        return new Resolved(fieldName, "java-name");
    }

    /**
     * Names used by the wire. {@link #transform(String)} renders a Java
     * identifier under the strategy.
     */
    public enum NamingStrategy {
        SNAKE_CASE {
            @Override
            public String transform(String name) {
                // The extra 4 chars only size the buffer up front; StringBuilder grows if more
                // separators are needed.
                StringBuilder sb = new StringBuilder(name.length() + 4);
                for (int i = 0; i < name.length(); i++) {
                    char c = name.charAt(i);
                    // As Jackson's SnakeCaseStrategy, only an uppercase letter after a non-uppercase
                    // one gets a separator, so a run stays one word: "userId" becomes "user_id",
                    // "userURL" becomes "user_url" and "URLValue" becomes "urlvalue".
                    if (Character.isUpperCase(c) && i > 0 && !Character.isUpperCase(name.charAt(i - 1))) {
                        sb.append('_');
                    }
                    sb.append(Character.toLowerCase(c));
                }
                return sb.toString();
            }
        },
        KEBAB_CASE {
            @Override
            public String transform(String name) {
                StringBuilder sb = new StringBuilder(name.length() + 4);
                for (int i = 0; i < name.length(); i++) {
                    char c = name.charAt(i);
                    // As Jackson's KebabCaseStrategy, a run of uppercase letters is one word, except
                    // that its last letter starts the next word when a lowercase one follows:
                    // "userId" becomes "user-id" and "URLValue" becomes "url-value".
                    if (Character.isUpperCase(c) && i > 0 && !Character.isUpperCase(name.charAt(i - 1))) {
                        sb.append('-');
                    } else if (!Character.isUpperCase(c) && i > 1 && Character.isUpperCase(name.charAt(i - 1))
                            && Character.isUpperCase(name.charAt(i - 2))) {
                        sb.insert(sb.length() - 1, '-');
                    }
                    sb.append(Character.toLowerCase(c));
                }
                return sb.toString();
            }
        },
        LOWER_CAMEL_CASE {
            @Override
            public String transform(String name) {
                // The empty check keeps charAt(0) from throwing on an empty name.
                if (name.isEmpty()) {
                    return name;
                }
                // Only the first char changes: "URL" becomes "uRL".
                return Character.toLowerCase(name.charAt(0)) + name.substring(1);
            }
        },
        UPPER_CAMEL_CASE {
            @Override
            public String transform(String name) {
                if (name.isEmpty()) {
                    return name;
                }
                return Character.toUpperCase(name.charAt(0)) + name.substring(1);
            }
        },
        LOWER_CASE {
            @Override
            public String transform(String name) {
                // No separators: "userId" becomes "userid".
                return name.toLowerCase();
            }
        },
        LOWER_DOT_CASE {
            @Override
            public String transform(String name) {
                StringBuilder sb = new StringBuilder(name.length() + 4);
                for (int i = 0; i < name.length(); i++) {
                    char c = name.charAt(i);
                    // Same splitting as KEBAB_CASE with '.': "userId" becomes "user.id".
                    if (Character.isUpperCase(c) && i > 0 && !Character.isUpperCase(name.charAt(i - 1))) {
                        sb.append('.');
                    } else if (!Character.isUpperCase(c) && i > 1 && Character.isUpperCase(name.charAt(i - 1))
                            && Character.isUpperCase(name.charAt(i - 2))) {
                        sb.insert(sb.length() - 1, '.');
                    }
                    sb.append(Character.toLowerCase(c));
                }
                return sb.toString();
            }
        };

        public abstract String transform(String name);
    }

    /**
     * Returns the class-level {@code @JsonNaming} constant, or {@code null}
     * if absent or unrecognized. {@link #classNaming(List)} also exposes the
     * {@code unknownStrategyDeclared} flag.
     */
    public static @Nullable NamingStrategy classNamingStrategy(List<J.Annotation> classAnnotations) {
        return classNaming(classAnnotations).strategy;
    }

    /**
     * Returns the parsed class-level naming info, carrying both the
     * recognized {@link NamingStrategy} and whether an
     * {@code unknownStrategyDeclared} sentinel is in effect (i.e. a
     * {@code @JsonNaming} attached but the strategy constant isn't one
     * we know how to transform). Callers should propagate that flag into
     * {@link #resolveWithSource}.
     */
    public static ClassNaming classNaming(List<J.Annotation> classAnnotations) {
        // The first @JsonNaming that has an argument list decides the result. One written without
        // parentheses has null arguments and is skipped, and if none other follows the result is
        // "no naming".
        for (J.Annotation annotation : classAnnotations) {
            JavaType.FullyQualified t = TypeUtils.asFullyQualified(annotation.getType());
            if (t == null || !JSON_NAMING.equals(t.getFullyQualifiedName())) {
                continue;
            }
            // Walk the argument list; the strategy is the class-literal in
            // `value = SomeStrategy.class`. Recognize the common forms.
            if (annotation.getArguments() != null) {
                for (Expression arg : annotation.getArguments()) {
                    Expression valueExpr = arg;
                    // Accepts both `value = X.class` and positional `X.class`.
                    if (arg instanceof J.Assignment) {
                        valueExpr = ((J.Assignment) arg).getAssignment();
                    }
                    if (valueExpr instanceof J.FieldAccess) {
                        J.FieldAccess fa = (J.FieldAccess) valueExpr;
                        Expression target = fa.getTarget();
                        // Form `SnakeCaseStrategy.class`: the strategy name is the target
                        // identifier.
                        if (target instanceof J.Identifier) {
                            NamingStrategy s = fromSimpleName(((J.Identifier) target).getSimpleName());
                            if (s != null) {
                                return new ClassNaming(s, false);
                            }
                        }
                        // Form `PropertyNamingStrategies.SnakeCaseStrategy.class`: the strategy
                        // name is the last segment of the qualified target.
                        if (target instanceof J.FieldAccess) {
                            NamingStrategy s = fromSimpleName(((J.FieldAccess) target).getSimpleName());
                            if (s != null) {
                                return new ClassNaming(s, false);
                            }
                        }
                        // Constant form, e.g. `PropertyNamingStrategies.SNAKE_CASE`.
                        NamingStrategy s = fromSimpleName(fa.getSimpleName());
                        if (s != null) {
                            return new ClassNaming(s, false);
                        }
                    }
                }
                // @JsonNaming present but we did not recognize the strategy.
                return new ClassNaming(null, true);
            }
        }
        return new ClassNaming(null, false);
    }

    /**
     * Class-level Jackson naming info. {@code strategy} is the recognized
     * constant ({@link NamingStrategy}); {@code unknownStrategyDeclared}
     * is {@code true} when {@code @JsonNaming} is present but the strategy
     * constant is one we don't transform.
     */
    public static final class ClassNaming {
        public final @Nullable NamingStrategy strategy;
        public final boolean unknownStrategyDeclared;

        public ClassNaming(@Nullable NamingStrategy strategy, boolean unknownStrategyDeclared) {
            this.strategy = strategy;
            this.unknownStrategyDeclared = unknownStrategyDeclared;
        }
    }

    /**
     * Resolved wire-name + which rule won ({@link #source}).
     */
    public static final class Resolved {
        public final String serializedName;
        public final String source;

        public Resolved(String serializedName, String source) {
            this.serializedName = serializedName;
            this.source = source;
        }
    }

    /**
     * Matches on simple names only, so the declaring package is not checked. Both the nested
     * strategy class names and the constant names are accepted, and "PascalCaseStrategy" is an
     * alias for UPPER_CAMEL_CASE.
     */
    static @Nullable NamingStrategy fromSimpleName(String simpleName) {
        switch (simpleName) {
            case "SnakeCaseStrategy":
            case "SNAKE_CASE":
                return NamingStrategy.SNAKE_CASE;
            case "KebabCaseStrategy":
            case "KEBAB_CASE":
                return NamingStrategy.KEBAB_CASE;
            case "LowerCamelCaseStrategy":
            case "LOWER_CAMEL_CASE":
                return NamingStrategy.LOWER_CAMEL_CASE;
            case "UpperCamelCaseStrategy":
            case "UPPER_CAMEL_CASE":
            case "PascalCaseStrategy":
                return NamingStrategy.UPPER_CAMEL_CASE;
            case "LowerCaseStrategy":
            case "LOWER_CASE":
                return NamingStrategy.LOWER_CASE;
            case "LowerDotCaseStrategy":
            case "LOWER_DOT_CASE":
                return NamingStrategy.LOWER_DOT_CASE;
            default:
                return null;
        }
    }

    private static @Nullable String extractValueOrFirstLiteral(J.Annotation annotation) {
        if (annotation.getArguments() == null) {
            return null;
        }
        for (Expression arg : annotation.getArguments()) {
            // The first positional literal ends the scan, even if its value is null. Non-string
            // literals are turned into text with toString.
            if (arg instanceof J.Literal) {
                Object v = ((J.Literal) arg).getValue();
                return v == null ? null : v.toString();
            }
            if (arg instanceof J.Assignment) {
                J.Assignment assignment = (J.Assignment) arg;
                String name = assignment.getVariable() instanceof J.Identifier
                        ? ((J.Identifier) assignment.getVariable()).getSimpleName()
                        : "";
                // Named arguments other than value, such as required or access, are skipped. A
                // value given as a constant instead of a literal yields null.
                if ("value".equals(name) && assignment.getAssignment() instanceof J.Literal) {
                    Object v = ((J.Literal) assignment.getAssignment()).getValue();
                    return v == null ? null : v.toString();
                }
            }
        }
        return null;
    }
}
