/*
 * Immutable value LangChain4j maps the model's method or Go function reply into.
 */
package io.moderne.prethink.ai;

import java.util.List;

import lombok.Value;

@Value
public class MethodDescription {
    String description;
    String descriptionOfReturnedValue;
    List<Technique> techniquesInUse;

    @Value
    public static class Technique {
        String nameOrShortDescription;
    }
}
