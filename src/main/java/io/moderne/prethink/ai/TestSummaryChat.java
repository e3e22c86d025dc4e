/*
 * Declares a LangChain4j prompt that takes test code and the implementation it exercises and
 * returns the model's summary as plain text, reusing the comprehension system prompt.
 */
package io.moderne.prethink.ai;

import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;
import dev.langchain4j.service.V;

public interface TestSummaryChat {
    @SystemMessage(fromResource = "prompts/comprehension-system.txt")
    @UserMessage(fromResource = "prompts/summarize-test.txt")
    String summarizeTest(
            @V("testCode") String testCode,
            @V("implementationCode") String implementationCode);
}
