/*
 * Holds an immutable record for one parameter, whose public final fields are set once by the
 * constructor and then read directly, with ParamKind giving each binding kind a text label.
 */
package io.moderne.prethink.calm;

import org.jspecify.annotations.Nullable;

/**
 * Classification result for one MethodDeclaration parameter.
 * Captures the parameter's wire binding (kind + wire name), resolved Java
 * type, and how that type was resolved.
 */
public final class ParamClassification {

    public enum ParamKind {
        BODY("body"),
        PATH("path"),
        QUERY("query"),
        HEADER("header"),
        FORM("form"),
        FORM_OBJECT("form-object"),
        PART("part");

        /**
         * Text label for the kind, which differs from the constant's name(): FORM_OBJECT gives
         * "form-object".
         */
        public final String csv;

        ParamKind(String csv) {
            this.csv = csv;
        }
    }

    public final ParamKind kind;
    public final String wireName;
    /**
     * May be null, so readers must check it before use; typeResolution records how the type was
     * found.
     */
    public final @Nullable String typeFqn;
    public final String typeResolution;
    public final @Nullable String format;
    public final boolean required;
    public final @Nullable String defaultValue;

    /**
     * Stores each argument as given, with no null checks, so callers must supply kind, wireName
     * and typeResolution themselves.
     */
    public ParamClassification(ParamKind kind, String wireName, @Nullable String typeFqn,
                               String typeResolution, @Nullable String format,
                               boolean required, @Nullable String defaultValue) {
        this.kind = kind;
        this.wireName = wireName;
        this.typeFqn = typeFqn;
        this.typeResolution = typeResolution;
        this.format = format;
        this.required = required;
        this.defaultValue = defaultValue;
    }
}
