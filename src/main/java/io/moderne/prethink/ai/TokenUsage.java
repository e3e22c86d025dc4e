/*
 * Immutable token counts; ZERO is the cleared per-thread default.
 */
package io.moderne.prethink.ai;

import lombok.Value;

@Value
public class TokenUsage {
    long inputTokens;
    long outputTokens;

    public static final TokenUsage ZERO = new TokenUsage(0, 0);
}
