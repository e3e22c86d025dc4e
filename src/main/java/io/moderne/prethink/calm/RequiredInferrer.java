package io.moderne.prethink.calm;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Infers whether a Java field/record component is "required".
 *
 * <p>Primitive types (other than {@code String}) are treated as required.
 * Otherwise a field is required when it carries one of the explicitly listed
 * not-null validation annotations, or {@code @JsonProperty(required = true)}.</p>
 */
public final class RequiredInferrer {

    /**
     * Matching uses exact fully qualified names. Not-null annotations from other packages are not
     * counted. The set is filled only in the static block below.
     */
    private static final Set<String> NOT_NULL_ANNOTATIONS = new HashSet<>();

    static {
        NOT_NULL_ANNOTATIONS.add("jakarta.validation.constraints.NotNull");
        NOT_NULL_ANNOTATIONS.add("jakarta.validation.constraints.NotBlank");
        NOT_NULL_ANNOTATIONS.add("jakarta.validation.constraints.NotEmpty");
        NOT_NULL_ANNOTATIONS.add("javax.validation.constraints.NotNull");
        NOT_NULL_ANNOTATIONS.add("javax.validation.constraints.NotBlank");
        NOT_NULL_ANNOTATIONS.add("javax.validation.constraints.NotEmpty");
    }

    private static final String JSON_PROPERTY = "com.fasterxml.jackson.annotation.JsonProperty";

    private RequiredInferrer() {
    }

    /**
     * Returns {@code true} if the field is inferred to be required.
     *
     * @param fieldType the field's type, may be {@code null}
     * @param annotations annotations on the field
     */
    public static boolean isRequired(@Nullable JavaType fieldType, List<J.Annotation> annotations) {
        // In OpenRewrite's type model String is a JavaType.Primitive, so without this exclusion
        // every String field would count as required. A null fieldType skips this check and is
        // decided by its annotations alone.
        if (fieldType instanceof JavaType.Primitive && fieldType != JavaType.Primitive.String) {
            return true;
        }
        for (J.Annotation annotation : annotations) {
            JavaType.FullyQualified t = TypeUtils.asFullyQualified(annotation.getType());
            // Annotations whose type did not resolve are skipped, so they never mark a field as
            // required.
            if (t == null) {
                continue;
            }
            String fqn = t.getFullyQualifiedName();
            if (NOT_NULL_ANNOTATIONS.contains(fqn)) {
                return true;
            }
            // A @JsonProperty without required = true, for example one giving only a name, does
            // not make the field required.
            if (JSON_PROPERTY.equals(fqn) && jsonPropertyMarksRequired(annotation)) {
                return true;
            }
        }
        return false;
    }

    private static boolean jsonPropertyMarksRequired(J.Annotation annotation) {
        if (annotation.getArguments() == null) {
            return false;
        }
        for (Expression arg : annotation.getArguments()) {
            if (!(arg instanceof J.Assignment)) {
                continue;
            }
            J.Assignment assignment = (J.Assignment) arg;
            String name = assignment.getVariable() instanceof J.Identifier
                    ? ((J.Identifier) assignment.getVariable()).getSimpleName()
                    : "";
            if ("required".equals(name)) {
                Expression value = assignment.getAssignment();
                // Only a literal true counts. `required = false`, or a constant reference, does
                // not mark the field. A non-literal value lets the scan go on to later arguments.
                if (value instanceof J.Literal) {
                    Object v = ((J.Literal) value).getValue();
                    return Boolean.TRUE.equals(v);
                }
            }
        }
        return false;
    }
}
