/*
 * Declares the class, method, Go type and Go function prompts that LangChain4j turns into model
 * calls. The proxy fills each user prompt's variables from the @V arguments and maps the reply
 * into a ClassDescription or MethodDescription. All four methods share one system prompt resource
 * and differ only in the user prompt.
 */
package io.moderne.prethink.ai;

import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;
import dev.langchain4j.service.V;

/**
 * LangChain4j AI Service interface for comprehension operations.
 * Methods are implemented as JDK Proxies by LangChain4j's AiServices.
 */
public interface ComprehensionChat {

    /**
     * Takes class pseudocode rather than source; ComprehensionService passes its pseudoCode
     * argument through unchanged.
     */
    @SystemMessage(fromResource = "prompts/comprehension-system.txt")
    @UserMessage(fromResource = "prompts/comprehend-class.txt")
    ClassDescription comprehendClass(
            @V("pseudocode") String pseudocode,
            @V("architecturalContext") String architecturalContext);

    /**
     * Here code is the trimmed printed method, and types is a "* "-bulleted list of non-java fully
     * qualified names, or "No other types used." when that list is empty.
     */
    @SystemMessage(fromResource = "prompts/comprehension-system.txt")
    @UserMessage(fromResource = "prompts/comprehend-method.txt")
    MethodDescription comprehendMethod(
            @V("code") String code,
            @V("types") String types,
            @V("unitTests") String unitTests,
            @V("architecturalContext") String architecturalContext);

    /**
     * Same inputs and result type as comprehendClass; only the user prompt resource differs.
     */
    @SystemMessage(fromResource = "prompts/comprehension-system.txt")
    @UserMessage(fromResource = "prompts/comprehend-go-type.txt")
    ClassDescription comprehendGoType(
            @V("pseudocode") String pseudocode,
            @V("architecturalContext") String architecturalContext);

    /**
     * Called instead of comprehendMethod when the cursor's enclosing source file is a Go
     * compilation unit.
     */
    @SystemMessage(fromResource = "prompts/comprehension-system.txt")
    @UserMessage(fromResource = "prompts/comprehend-go-func.txt")
    MethodDescription comprehendGoFunction(
            @V("code") String code,
            @V("types") String types,
            @V("unitTests") String unitTests,
            @V("architecturalContext") String architecturalContext);

}
