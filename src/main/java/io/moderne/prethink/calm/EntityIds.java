package io.moderne.prethink.calm;

import org.jspecify.annotations.Nullable;
import org.openrewrite.java.tree.JavaType;

import java.util.List;

/**
 * Entity IDs shared by the recipes that describe the same endpoint. The endpoint ID is the join key
 * between the 'Entity ID' of service-endpoints.csv and the 'Endpoint ID' of the Api Contracts tables,
 * so every recipe must build it here, from the resolved method, to give the same method the same ID.
 */
public final class EntityIds {

    private EntityIds() {
    }

    /**
     * For example endpoint:com.a.OrderController#get(long,java.lang.String).
     */
    public static String endpointId(@Nullable String classFqn, JavaType.Method m) {
        return "endpoint:" + classFqn + "#" + formatMethodSignature(m);
    }

    /**
     * The method's name and parameter types without its class, e.g. bar(int,java.lang.String), so
     * overloads stay apart. FindCalmRelationships puts the class and '#' in front of the same form.
     */
    public static String formatMethodSignature(JavaType.Method m) {
        StringBuilder sig = new StringBuilder(m.getName()).append("(");
        List<JavaType> paramTypes = m.getParameterTypes();
        for (int i = 0; i < paramTypes.size(); i++) {
            if (i > 0) sig.append(",");
            sig.append(formatType(paramTypes.get(i)));
        }
        return sig.append(")").toString();
    }

    // Sample outputs: int; int[][]; java.util.List for List<String>, because a parameterized type
    // prints its raw name; T for a type variable. Any other kind falls back to toString.
    static String formatType(JavaType type) {
        if (type instanceof JavaType.Primitive) {
            return ((JavaType.Primitive) type).getKeyword();
        } else if (type instanceof JavaType.Array) {
            return formatType(((JavaType.Array) type).getElemType()) + "[]";
        } else if (type instanceof JavaType.FullyQualified) {
            return ((JavaType.FullyQualified) type).getFullyQualifiedName();
        } else if (type instanceof JavaType.GenericTypeVariable) {
            return ((JavaType.GenericTypeVariable) type).getName();
        }
        return type.toString();
    }
}
