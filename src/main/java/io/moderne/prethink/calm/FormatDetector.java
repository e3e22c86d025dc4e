/*
 * Maps a Java type, together with its annotations, to an OpenAPI-style format string such as
 * int32, date-time or uuid, or to null when no format applies. Primitives, byte arrays and a fixed
 * set of boxed, date/time, UUID and URI types are matched by kind and by exact fully qualified
 * name. String gets "email" only when a Jakarta or javax @Email annotation is present.
 */
package io.moderne.prethink.calm;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

public final class FormatDetector {

    private static final String JAKARTA_EMAIL = "jakarta.validation.constraints.Email";
    private static final String JAVAX_EMAIL = "javax.validation.constraints.Email";
    private static final String STRING_FQN = "java.lang.String";

    private FormatDetector() {
    }

    public static @Nullable String detect(@Nullable JavaType type,
                                          List<J.Annotation> annotations) {
        if (type == null) {
            return null;
        }
        if (type instanceof JavaType.Primitive) {
            JavaType.Primitive p = (JavaType.Primitive) type;
            // boolean, byte, short, char and the other primitives fall to the default and get no
            // format.
            switch (p) {
                case Int:
                    return "int32";
                case Long:
                    return "int64";
                case Float:
                    return "float";
                case Double:
                    return "double";
                default:
                    return null;
            }
        }
        if (type instanceof JavaType.Array) {
            JavaType elem = ((JavaType.Array) type).getElemType();
            // Only a primitive byte[] maps to "binary"; a Byte[] has a fully qualified element
            // type and gets null, as do all other arrays.
            if (elem instanceof JavaType.Primitive && elem == JavaType.Primitive.Byte) {
                return "binary";
            }
            return null;
        }
        if (type instanceof JavaType.FullyQualified) {
            // Matching is by exact name, so subclasses of these types get null.
            String fqn = ((JavaType.FullyQualified) type).getFullyQualifiedName();
            switch (fqn) {
                case "java.lang.Integer":
                    return "int32";
                case "java.lang.Long":
                    return "int64";
                case "java.lang.Float":
                    return "float";
                case "java.lang.Double":
                    return "double";
                case "java.time.Instant":
                case "java.time.OffsetDateTime":
                case "java.time.ZonedDateTime":
                case "java.time.LocalDateTime":
                case "java.util.Date":
                case "java.sql.Timestamp":
                    return "date-time";
                case "java.time.LocalDate":
                case "java.sql.Date":
                    return "date";
                case "java.time.LocalTime":
                case "java.sql.Time":
                    return "time";
                case "java.util.UUID":
                    return "uuid";
                case "java.net.URI":
                case "java.net.URL":
                    return "uri";
                case STRING_FQN:
                    // A String annotated @Email gives "email"; an unannotated String gives null.
                    return hasEmailAnnotation(annotations) ? "email" : null;
                default:
                    return null;
            }
        }
        return null;
    }

    private static boolean hasEmailAnnotation(List<J.Annotation> annotations) {
        for (J.Annotation annotation : annotations) {
            // Annotations whose type does not resolve are skipped, so an unresolved @Email counts
            // as absent.
            JavaType.FullyQualified t = TypeUtils.asFullyQualified(annotation.getType());
            if (t == null) {
                continue;
            }
            String fqn = t.getFullyQualifiedName();
            if (JAKARTA_EMAIL.equals(fqn) || JAVAX_EMAIL.equals(fqn)) {
                return true;
            }
        }
        return false;
    }
}
