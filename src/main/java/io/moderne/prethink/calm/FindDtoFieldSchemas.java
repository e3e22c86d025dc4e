package io.moderne.prethink.calm;

import io.moderne.prethink.table.DtoFieldSchemas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.Flag;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Emit one row per field of every DTO-shaped class. "DTO-shaped" is heuristic:
 * any of {is a record, class name ends in DTO/Dto/Request/Response/Command/Query/Event/Message,
 * has @Entity, has @Document}.
 *
 * <p>Each row carries the wire name, type, required flag, format, validation
 * constraints and schema example of the field, along with the resolution
 * provenance of the field's type.
 */
@EqualsAndHashCode(callSuper = false)
@Value
public class FindDtoFieldSchemas extends Recipe {

    /**
     * Being transient, this table is left out of the Lombok-generated equals and hashCode.
     */
    transient DtoFieldSchemas dtoFieldSchemas = new DtoFieldSchemas(this)
            .withGroup("architecture");

    /** Annotations that mark a class as DTO-shaped regardless of its name. */
    private static final String JPA_ENTITY = "javax.persistence.Entity";
    private static final String JAKARTA_ENTITY = "jakarta.persistence.Entity";
    private static final String MONGO_DOCUMENT = "org.springframework.data.mongodb.core.mapping.Document";
    private static final String SWAGGER_SCHEMA = "io.swagger.v3.oas.annotations.media.Schema";

    /** Class-name suffixes that mark a class as DTO-shaped. */
    private static final String[] DTO_SUFFIXES = new String[] {
            "DTO", "Dto", "Request", "Response", "Command", "Query", "Event", "Message"
    };

    /**
     * JSR-303 / Bean Validation packages. Any annotation declared directly in one
     * of these packages is harvested as a constraint, including Hibernate Validator
     * extensions alongside the standard set.
     */
    private static final Set<String> VALIDATION_PACKAGES = new HashSet<>();
    static {
        VALIDATION_PACKAGES.add("jakarta.validation.constraints");
        VALIDATION_PACKAGES.add("javax.validation.constraints");
        VALIDATION_PACKAGES.add("org.hibernate.validator.constraints");
    }

    /** JSON's number grammar, the only values rendered unquoted besides true and false. */
    private static final Pattern JSON_NUMBER = Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");

    String displayName = "Find DTO field schemas";

    String description = "Emit per-field rows for request/response DTO classes: wire name, type, required flag, " +
               "OpenAPI format, validation constraints, and @Schema(example = ...) values. " +
               "Supports OpenAPI 3.0.3 generation by providing the full field schema for each DTO " +
               "an endpoint references.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // Classes without type attribution produce no rows, but their nested classes are
                // still visited.
                if (classDecl.getType() == null || !isDto(classDecl)) {
                    return super.visitClassDeclaration(classDecl, ctx);
                }

                JacksonNameResolver.ClassNaming classNaming = JacksonNameResolver.classNaming(classDecl.getLeadingAnnotations());
                String ownerFqn = classDecl.getType().getFullyQualifiedName();
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();

                // Regular (non-record) field declarations in the body.
                for (Statement s : classDecl.getBody().getStatements()) {
                    if (!(s instanceof J.VariableDeclarations)) {
                        continue;
                    }
                    J.VariableDeclarations vd = (J.VariableDeclarations) s;
                    if (shouldSkipFieldDeclaration(vd)) {
                        continue;
                    }
                    for (J.VariableDeclarations.NamedVariable var : vd.getVariables()) {
                        // Each variable in a multi-variable declaration gets its own row, sharing
                        // the declaration's type and annotations.
                        emitField(ctx, sourcePath, ownerFqn, classNaming,
                                var.getSimpleName(), vd.getType(), vd.getLeadingAnnotations());
                    }
                }

                // Java record components come from the record header (primary constructor).
                // Names already declared as fields in the body are skipped to avoid duplicates.
                if (classDecl.getKind() == J.ClassDeclaration.Kind.Type.Record &&
                        classDecl.getPrimaryConstructor() != null) {
                    Set<String> alreadyEmitted = new HashSet<>();
                    for (Statement s : classDecl.getBody().getStatements()) {
                        if (s instanceof J.VariableDeclarations) {
                            for (J.VariableDeclarations.NamedVariable var : ((J.VariableDeclarations) s).getVariables()) {
                                alreadyEmitted.add(var.getSimpleName());
                            }
                        }
                    }
                    for (J recordParam : classDecl.getPrimaryConstructor()) {
                        if (!(recordParam instanceof J.VariableDeclarations)) {
                            continue;
                        }
                        J.VariableDeclarations vd = (J.VariableDeclarations) recordParam;
                        for (J.VariableDeclarations.NamedVariable var : vd.getVariables()) {
                            // add() returns false for a name already seen, so this skips record
                            // components that match any body declaration (static and transient
                            // ones included, since the set was filled before any skip check) and
                            // also repeated component names.
                            if (!alreadyEmitted.add(var.getSimpleName())) {
                                continue;
                            }
                            emitField(ctx, sourcePath, ownerFqn, classNaming,
                                    var.getSimpleName(), vd.getType(), vd.getLeadingAnnotations());
                        }
                    }
                }

                // Delegating to super still visits the body, so nested classes are checked and
                // emitted too, after the enclosing class's rows.
                return super.visitClassDeclaration(classDecl, ctx);
            }

            private void emitField(ExecutionContext ctx,
                                    String sourcePath, String ownerFqn,
                                    JacksonNameResolver.ClassNaming classNaming,
                                    String fieldName,
                                    @Nullable JavaType fieldType,
                                    List<J.Annotation> annotations) {
                JacksonNameResolver.Resolved name = JacksonNameResolver.resolveWithSource(
                        fieldName, annotations, classNaming);
                // A null resolution means no row is written for this field at all.
                if (name == null) {
                    return;
                }
                TypeUnwrapper.Unwrapped unwrapped = TypeUnwrapper.unwrap(fieldType);
                String typeFqn = unwrapped.innerFqn();
                // Format is detected on the unwrapped element type, while required below is judged
                // on the declared type, wrapper included.
                String format = FormatDetector.detect(unwrapped.innerType, annotations);
                boolean required = RequiredInferrer.isRequired(fieldType, annotations);
                String validationsJson = buildValidationsJson(annotations);
                String exampleValue = extractSchemaExample(annotations);

                String resolution = unwrapped.resolution();

                dtoFieldSchemas.insertRow(ctx, new DtoFieldSchemas.Row(
                        sourcePath,
                        ownerFqn,
                        fieldName,
                        name.serializedName,
                        name.source,
                        typeFqn, resolution, unwrapped.isCollection, unwrapped.isMap, unwrapped.isOptional,
                        format,
                        required,
                        validationsJson,
                        exampleValue
                ));
            }
        };
    }

    /**
     * Static and transient fields are not part of a DTO's serialized shape, so
     * they are skipped. Transience is detected both from the declared modifiers
     * and from the variable type's flags.
     */
    static boolean shouldSkipFieldDeclaration(J.VariableDeclarations vd) {
        if (vd.hasModifier(J.Modifier.Type.Static)) {
            return true;
        }
        if (vd.hasModifier(J.Modifier.Type.Transient)) {
            return true;
        }
        for (J.VariableDeclarations.NamedVariable var : vd.getVariables()) {
            JavaType.Variable varType = var.getVariableType();
            // Also catches transience known only through type attribution, not through a modifier
            // in the source.
            if (varType != null && varType.getFlags().contains(Flag.Transient)) {
                return true;
            }
        }
        return false;
    }

    static boolean isDto(J.ClassDeclaration classDecl) {
        if (classDecl.getKind() == J.ClassDeclaration.Kind.Type.Record) {
            return true;
        }
        for (J.Annotation annotation : classDecl.getLeadingAnnotations()) {
            // Unresolved annotations are ignored, so an unattributed @Entity does not qualify the
            // class, although a matching name suffix still can.
            JavaType.FullyQualified t = TypeUtils.asFullyQualified(annotation.getType());
            if (t == null) {
                continue;
            }
            String fqn = t.getFullyQualifiedName();
            if (JPA_ENTITY.equals(fqn) || JAKARTA_ENTITY.equals(fqn) || MONGO_DOCUMENT.equals(fqn)) {
                return true;
            }
        }
        String simpleName = classDecl.getSimpleName();
        for (String suffix : DTO_SUFFIXES) {
            // Matching is case-sensitive and suffix-only: "OrderDto" and a class named just
            // "Event" qualify, "OrderDtos" and "Orderdto" do not.
            if (simpleName.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects every JSR-303 constraint annotation on the field as
     * {@code {"<ConstraintSimpleName>": {<arg>: <value>}}}, where the args map is
     * populated from the annotation's literal arguments. When the annotation is
     * shorthand ({@code @Min(1)}) the args map contains {@code {"value": "1"}};
     * when named ({@code @Size(min = 1, max = 100)}) it contains both. EnumRef
     * arguments are emitted as the simple enum-constant name.
     */
    static String buildValidationsJson(List<J.Annotation> annotations) {
        Map<String, Map<String, String>> constraints = new LinkedHashMap<>();
        for (J.Annotation annotation : annotations) {
            JavaType.FullyQualified t = TypeUtils.asFullyQualified(annotation.getType());
            if (t == null) {
                continue;
            }
            String fqn = t.getFullyQualifiedName();
            int lastDot = fqn.lastIndexOf('.');
            if (lastDot < 0) {
                continue;
            }
            String pkg = fqn.substring(0, lastDot);
            // Exact package match only, so constraints declared in sub-packages of these are not
            // harvested.
            if (!VALIDATION_PACKAGES.contains(pkg)) {
                continue;
            }
            String simpleName = fqn.substring(lastDot + 1);
            // put() replaces, so a repeated constraint simple name keeps only the last occurrence.
            // That includes the same constraint from both the javax and the jakarta package.
            // LinkedHashMap keeps annotation order otherwise.
            constraints.put(simpleName, extractAnnotationArgs(annotation));
        }
        return renderJsonObject(constraints);
    }

    /**
     * Reads the literal/enum-ref arguments of an annotation into a string-keyed
     * map. The key {@code "value"} is used for unnamed (shorthand) arguments,
     * e.g. {@code @Min(1)} → {@code {value: 1}}. Literal values are stored as the
     * {@code toString()} of their value (empty for null); enum references render
     * as the simple constant name.
     */
    static Map<String, String> extractAnnotationArgs(J.Annotation annotation) {
        Map<String, String> args = new LinkedHashMap<>();
        // Annotations written without parentheses, such as @NotNull, still produce an entry with
        // an empty args map, rendered as {"NotNull":{}}.
        if (annotation.getArguments() == null) {
            return args;
        }
        for (Expression arg : annotation.getArguments()) {
            if (arg instanceof J.Literal) {
                // Shorthand: @Min(10) → key "value"
                Object v = ((J.Literal) arg).getValue();
                // Every unnamed literal maps to "value", so a later one overwrites an earlier one.
                // A shorthand argument that is not a literal, such as a constant reference or an
                // array, is dropped.
                args.put("value", v == null ? "" : v.toString());
                continue;
            }
            if (negatedLiteral(arg) != null) {
                // A negative shorthand bound such as @Min(-5) parses as a minus applied to 5.
                args.put("value", negatedLiteral(arg));
                continue;
            }
            if (arg instanceof J.Assignment) {
                J.Assignment a = (J.Assignment) arg;
                // An assignment whose target is not a plain identifier is stored under the empty
                // key.
                String name = a.getVariable() instanceof J.Identifier
                        ? ((J.Identifier) a.getVariable()).getSimpleName() : "";
                Expression value = a.getAssignment();
                if (value instanceof J.Literal) {
                    Object v = ((J.Literal) value).getValue();
                    args.put(name, v == null ? "" : v.toString());
                } else if (negatedLiteral(value) != null) {
                    args.put(name, negatedLiteral(value));
                } else if (value instanceof J.FieldAccess) {
                    // Enum reference: simple constant name, class prefix dropped.
                    args.put(name, ((J.FieldAccess) value).getSimpleName());
                } else if (value instanceof J.Identifier) {
                    // Bare identifier reference
                    args.put(name, ((J.Identifier) value).getSimpleName());
                }
            }
        }
        return args;
    }

    /** The text of a negative literal such as {@code -5}, or null for any other expression. */
    private static @Nullable String negatedLiteral(Expression e) {
        if (e instanceof J.Unary && ((J.Unary) e).getOperator() == J.Unary.Type.Negative &&
                ((J.Unary) e).getExpression() instanceof J.Literal) {
            return "-" + ((J.Literal) ((J.Unary) e).getExpression()).getValue();
        }
        return null;
    }

    /**
     * Returns the {@code example} value from a {@code @Schema(example = "…")}
     * annotation among the given annotations, as a string.
     *
     * <p>Returns null when no literal example is set.
     */
    static @Nullable String extractSchemaExample(List<J.Annotation> annotations) {
        for (J.Annotation annotation : annotations) {
            JavaType.FullyQualified t = TypeUtils.asFullyQualified(annotation.getType());
            if (t == null || !SWAGGER_SCHEMA.equals(t.getFullyQualifiedName())) {
                continue;
            }
            if (annotation.getArguments() == null) {
                continue;
            }
            for (Expression arg : annotation.getArguments()) {
                if (!(arg instanceof J.Assignment)) {
                    continue;
                }
                J.Assignment a = (J.Assignment) arg;
                String name = a.getVariable() instanceof J.Identifier
                        ? ((J.Identifier) a.getVariable()).getSimpleName() : "";
                // Only a literal example counts. example = SOME_CONSTANT is passed over and the
                // search continues with later arguments and annotations.
                if ("example".equals(name) && a.getAssignment() instanceof J.Literal) {
                    Object v = ((J.Literal) a.getAssignment()).getValue();
                    // The first literal example wins. A null literal returns null without checking
                    // further annotations.
                    return v == null ? null : v.toString();
                }
            }
        }
        return null;
    }

    /** Renders a 2-level map {outer: {inner: scalar}} as minimal JSON. */
    private static String renderJsonObject(Map<String, Map<String, String>> entries) {
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Map<String, String>> e : entries.entrySet()) {
            // With no constraints the result is "{}", never null or empty.
            if (!first) sb.append(',');
            first = false;
            sb.append('"').append(escape(e.getKey())).append('"').append(':');
            sb.append(renderArgs(e.getValue()));
        }
        sb.append('}');
        return sb.toString();
    }

    private static String renderArgs(Map<String, String> args) {
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        List<String> keys = new ArrayList<>(args.keySet());
        // Sorting makes output independent of argument order, so @Size(max = 5, min = 1) and
        // @Size(min = 1, max = 5) give identical JSON.
        Collections.sort(keys);
        for (String k : keys) {
            if (!first) sb.append(',');
            first = false;
            String v = args.get(k);
            sb.append('"').append(escape(k)).append('"').append(':');
            // Numeric and boolean values render unquoted.
            if (isNumericLiteral(v)) {
                sb.append(v);
            } else if ("true".equals(v) || "false".equals(v)) {
                sb.append(v);
            } else {
                sb.append('"').append(escape(v)).append('"');
            }
        }
        sb.append('}');
        return sb.toString();
    }

    private static boolean isNumericLiteral(String v) {
        // Empty text, which comes from a null literal, is quoted as "".
        if (v.isEmpty()) return false;
        // Only JSON's number grammar is unquoted; text that Java parses but JSON does not, such
        // as "Infinity", "1d" or "0x1p3", is quoted.
        return JSON_NUMBER.matcher(v).matches();
    }

    private static String escape(String s) {
        // Backslashes are escaped before quotes so the backslashes added for quotes are not
        // doubled again. Control characters may not appear raw in a JSON string, so they are
        // written as JSON unicode escapes.
        String escaped = s.replace("\\", "\\\\").replace("\"", "\\\"");
        StringBuilder sb = new StringBuilder(escaped.length());
        for (char c : escaped.toCharArray()) {
            sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return sb.toString();
    }
}
