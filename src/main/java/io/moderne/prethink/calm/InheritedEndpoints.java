/*
 * Remembers the REST handler details recorded for declared methods, so that a lookup for an
 * overriding method can find what was recorded for a method it overrides. Entries are keyed by
 * declaring type and formatted signature. Callers record entries first and later call
 * lookupOverride, which follows the override chain upward.
 */
package io.moderne.prethink.calm;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.openrewrite.java.tree.JavaType;

public final class InheritedEndpoints {

    /**
     * Keyed as the declaring type's name, "#" and the formatted signature; recording the same
     * method twice replaces the earlier entry.
     */
    private final Map<String, Inherited> declared = new HashMap<>();

    public void record(JavaType.Method declaring, RestEndpointDetector.ControllerInfo controller, RestEndpointDetector.HandlerInfo handler) {
        // Without a contract the entry carries an empty parameter list, no request body type and a
        // required flag of true.
        declared.put(key(declaring), new Inherited(controller, handler, Collections.emptyList(), null, true));
    }

    public void recordWithContract(JavaType.Method declaring, RestEndpointDetector.ControllerInfo controller, RestEndpointDetector.HandlerInfo handler, List<ParamClassification> parameters, @Nullable String requestBodyFqn, boolean requestBodyRequired) {
        declared.put(key(declaring), new Inherited(controller, handler, parameters, requestBodyFqn, requestBodyRequired));
    }

    /**
     * Walks the override chain of {@code methodType} (at most 8 levels) and returns the first
     * ancestor with a recorded handler.
     */
    public @Nullable Inherited lookupOverride(JavaType.@Nullable Method methodType) {
        if (methodType == null) {
            return null;
        }
        // The walk starts from the overridden method, not methodType itself, so an entry recorded
        // for the same method is never returned.
        JavaType.@Nullable Method m = methodType.getOverride();
        int depth = 0;
        // The cap of 8 bounds the walk; an ancestor recorded more than 8 levels up is not found,
        // and the result is null.
        while (m != null && depth < 8) {
            Inherited info = declared.get(key(m));
            if (info != null) {
                return info;
            }
            m = m.getOverride();
            depth++;
        }
        return null;
    }

    private static String key(JavaType.Method m) {
        JavaType.FullyQualified declaring = m.getDeclaringType();
        if (declaring == null) {
            // Methods with no declaring type share the "?" prefix, so two such methods with equal
            // signatures map to one key.
            return "?#" + EntityIds.formatMethodSignature(m);
        }
        return declaring.getFullyQualifiedName() + "#" + EntityIds.formatMethodSignature(m);
    }

    /**
     * Immutable holder for the recorded controller, handler and contract details; the parameter
     * list is stored as passed.
     */
    public static final class Inherited {
        public final RestEndpointDetector.ControllerInfo controllerInfo;
        public final RestEndpointDetector.HandlerInfo handlerInfo;
        public final List<ParamClassification> parameters;
        public final @Nullable String requestBodyFqn;
        public final boolean requestBodyRequired;

        Inherited(RestEndpointDetector.ControllerInfo controllerInfo, RestEndpointDetector.HandlerInfo handlerInfo,
                  List<ParamClassification> parameters, @Nullable String requestBodyFqn, boolean requestBodyRequired) {
            this.controllerInfo = controllerInfo;
            this.handlerInfo = handlerInfo;
            this.parameters = parameters;
            this.requestBodyFqn = requestBodyFqn;
            this.requestBodyRequired = requestBodyRequired;
        }
    }
}
