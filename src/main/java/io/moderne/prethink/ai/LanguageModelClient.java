package io.moderne.prethink.ai;

import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.listener.ChatModelResponseContext;
import dev.langchain4j.model.googleai.GoogleAiGeminiChatModel;
import dev.langchain4j.model.openai.OpenAiChatModel;
import dev.langchain4j.service.AiServices;

import io.github.resilience4j.ratelimiter.RateLimiter;
import io.github.resilience4j.ratelimiter.RateLimiterConfig;
import io.github.resilience4j.ratelimiter.RateLimiterRegistry;

import java.time.Duration;
import java.util.Collections;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * Provider-agnostic LangChain4j client supporting multiple LLM providers.
 */
public class LanguageModelClient {
    private final ChatModel chatModel;

    @Getter
    private final RateLimiter rateLimiter;

    /**
     * Stores token usage from the most recent model call on the current thread:
     * clear before call, read after.
     */
    private static final ThreadLocal<TokenUsage> lastTokenUsage = ThreadLocal.withInitial(() -> TokenUsage.ZERO);

    /**
     * Creates a new provider-agnostic client.
     *
     * @param provider "openai", "gemini" (or "google"), or "poolside"
     * @param apiKey API key for the provider
     * @param model Model name (defaults: gpt-4.1, gemini-2.0-flash, Malibu-v2.2)
     * @param baseUrl Base URL override (null for provider default)
     * @param requestsPerMinute Desired requests per minute
     */
    public LanguageModelClient(String provider, String apiKey, @Nullable String model, @Nullable String baseUrl, int requestsPerMinute) {
        // An unknown provider throws IllegalArgumentException here, before any rate limiter is
        // built.
        this.chatModel = createChatModel(provider, apiKey, model, baseUrl);

        // Allows at most requestsPerMinute calls per one-minute window, and a caller waits up to
        // two minutes for a permit. resilience4j rejects values below 1.
        RateLimiterConfig config = RateLimiterConfig.custom()
                .limitRefreshPeriod(Duration.ofMinutes(1))
                .limitForPeriod(requestsPerMinute)
                .timeoutDuration(Duration.ofMinutes(2))
                .build();
        // Each client gets its own registry, so two clients keep separate budgets even though
        // their limiters share a name.
        RateLimiterRegistry registry = RateLimiterRegistry.of(config);
        this.rateLimiter = registry.rateLimiter("context-llm");
    }

    /**
     * Writes to the static thread-local, so counts land on the thread the listener runs on.
     * Missing input or output counts become 0.
     */
    private ChatModelListener createTokenUsageListener() {
        return new ChatModelListener() {
            @Override
            public void onResponse(ChatModelResponseContext context) {
                dev.langchain4j.model.output.TokenUsage usage = context.chatResponse().tokenUsage();
                if (usage != null) {
                    lastTokenUsage.set(new TokenUsage(
                            usage.inputTokenCount() != null ? usage.inputTokenCount() : 0,
                            usage.outputTokenCount() != null ? usage.outputTokenCount() : 0));
                } else {
                    // Storing ZERO rather than skipping keeps an earlier call's counts from
                    // showing through.
                    lastTokenUsage.set(TokenUsage.ZERO);
                }
            }
        };
    }

    private ChatModel createChatModel(String provider, String apiKey, @Nullable String model, @Nullable String baseUrl) {
        // One listener serves every provider, so token usage is recorded the same way for all of
        // them.
        ChatModelListener tokenListener = createTokenUsageListener();

        switch (provider.toLowerCase()) {
            case "openai":
                OpenAiChatModel.OpenAiChatModelBuilder openAiBuilder = OpenAiChatModel.builder()
                        .apiKey(apiKey)
                        .modelName(model != null ? model : "gpt-4.1")
                        .listeners(Collections.singletonList(tokenListener));
                // Without an override, the builder's default endpoint is used.
                if (baseUrl != null) {
                    openAiBuilder.baseUrl(baseUrl);
                }
                return openAiBuilder.build();

            case "gemini":
            case "google":
                // baseUrl is ignored for this provider.
                return GoogleAiGeminiChatModel.builder()
                        .apiKey(apiKey)
                        .modelName(model != null ? model : "gemini-2.0-flash")
                        .listeners(Collections.singletonList(tokenListener))
                        .build();

            case "poolside":
                // Poolside exposes an OpenAI-compatible endpoint
                String poolsideUrl = baseUrl != null ? baseUrl : "https://divers.poolsi.de/openai/v1/";
                return OpenAiChatModel.builder()
                        .apiKey(apiKey)
                        .baseUrl(poolsideUrl)
                        .modelName(model != null ? model : "Malibu-v2.2")
                        .listeners(Collections.singletonList(tokenListener))
                        .build();

            default:
                throw new IllegalArgumentException("Unsupported provider: " + provider +
                        ". Supported: openai, gemini, poolside");
        }
    }

    /**
     * Builds a new proxy over the shared model on every call. The proxy does not rate limit;
     * callers take permits from getRateLimiter.
     */
    public <C> C getChat(Class<C> chatClass) {
        return AiServices.builder(chatClass)
                .chatModel(chatModel)
                .build();
    }

    /**
     * Returns the token usage from the most recent model call on this thread.
     */
    public static TokenUsage getLastTokenUsage() {
        return lastTokenUsage.get();
    }

    /**
     * Clears the thread-local token usage. Call before each model invocation
     * so that {@link #getLastTokenUsage()} only reflects the current call.
     */
    public static void clearTokenUsage() {
        lastTokenUsage.set(TokenUsage.ZERO);
    }

}
