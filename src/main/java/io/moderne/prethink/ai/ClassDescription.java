/*
 * Immutable value that LangChain4j fills from the model's reply to comprehendClass or
 * comprehendGoType.
 */
package io.moderne.prethink.ai;

import java.util.List;

import lombok.Value;

@Value
public class ClassDescription {
    String description;
    String responsibility;
    List<ArchitecturalPattern> architecturalPatterns;

    @Value
    public static class ArchitecturalPattern {
        String nameOrShortDescription;
    }
}
