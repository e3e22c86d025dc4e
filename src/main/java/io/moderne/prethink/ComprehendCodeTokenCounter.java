/*
 * Estimates the prompt tokens of each method without calling a model. It uses the same scanner,
 * main-source filter and choice of methods as ComprehendCode. For each method it fills the method
 * or Go function template with the same variables and counts the system and user messages with an
 * OpenAI token estimator. The table rows share ComprehendCode's format, but only input tokens
 * carry a value.
 */
package io.moderne.prethink;

import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.input.PromptTemplate;
import dev.langchain4j.model.openai.OpenAiChatModelName;
import dev.langchain4j.model.openai.OpenAiTokenCountEstimator;

import io.moderne.prethink.ai.ComprehensionService;
import io.moderne.prethink.table.MethodDescriptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.ScanningRecipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;

/**
 * Estimates the input tokens ComprehendCode would send for each method, without asking a model:
 * the same methods, and the same prompt rendered from the same inputs.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class ComprehendCodeTokenCounter extends ScanningRecipe<Map<String, List<ComprehensionInputs.UnitTest>>> {

    /**
     * Transient, so Lombok's equals and hashCode leave the table out.
     */
    transient MethodDescriptions methodDescriptions = new MethodDescriptions(this);

    String displayName = "Estimate code comprehension tokens";

    String description = "Estimate the input tokens that AI code comprehension would send for each method. " +
            "Descriptions and techniques are left blank.";

    @Override
    public Map<String, List<ComprehensionInputs.UnitTest>> getInitialValue(ExecutionContext ctx) {
        // The scanner fills this map, and the visitor only reads it.
        return new HashMap<>();
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Map<String, List<ComprehensionInputs.UnitTest>> testsByCalledName) {
        return ComprehensionInputs.unitTestScanner(testsByCalledName);
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(Map<String, List<ComprehensionInputs.UnitTest>> testsByCalledName) {
        // Made here rather than with the recipe, as it loads its encodings; gpt-4.1 is
        // LanguageModelClient's default OpenAI model.
        OpenAiTokenCountEstimator estimator = new OpenAiTokenCountEstimator(OpenAiChatModelName.GPT_4_1);
        // Read once per getVisitor call. A missing resource throws rather than counting an empty
        // prompt.
        String system = resource("prompts/comprehension-system.txt");
        PromptTemplate method = PromptTemplate.from(resource("prompts/comprehend-method.txt"));
        PromptTemplate goFunction = PromptTemplate.from(resource("prompts/comprehend-go-func.txt"));
        return ComprehensionInputs.inMainSources(new ComprehensionInputs.MethodsToComprehend() {
            @Override
            void comprehend(J.MethodDeclaration m, JavaType.Method methodType, ExecutionContext ctx) {
                // The variables of ComprehensionChat.comprehendMethod, filled as ComprehensionService fills them
                Map<String, Object> variables = new HashMap<>();
                // Unlike ComprehendCode's signature, this prints the whole method, body included,
                // as the code variable.
                variables.put("code", m.printTrimmed(getCursor()));
                variables.put("types", ComprehensionService.typesInUse(getCursor()));
                variables.put("unitTests", ComprehensionInputs.unitTests(methodType, testsByCalledName));
                variables.put("architecturalContext", ComprehensionInputs.architecturalContext(getCursor()));
                // Go sources get the Go function template and all others the method template, so
                // the count follows the prompt that would be sent.
                String prompt = (ComprehensionService.isGoSource(getCursor()) ? goFunction : method).apply(variables).text();

                // No request is made, so the description columns are null and latency and output
                // tokens are zero.
                methodDescriptions.insertRow(ctx, new MethodDescriptions.Row(
                        getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString(),
                        methodType.getDeclaringType().getFullyQualifiedName(),
                        methodType.getName(),
                        methodType.toString(),
                        null,
                        null,
                        null,
                        0,
                        estimator.estimateTokenCountInMessages(Arrays.asList(SystemMessage.from(system), UserMessage.from(prompt))),
                        0
                ));
            }
        });
    }

    private static String resource(String name) {
        // Try-with-resources closes the stream; getResourceAsStream returns null when the resource
        // is absent.
        try (InputStream in = ComprehendCodeTokenCounter.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("Missing resource " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Rethrown unchecked because getVisitor, where resource is called, declares no checked
            // exceptions.
            throw new UncheckedIOException(e);
        }
    }
}
