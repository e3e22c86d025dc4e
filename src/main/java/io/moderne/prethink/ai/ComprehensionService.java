package io.moderne.prethink.ai;

import io.github.resilience4j.ratelimiter.RateLimiter;

import java.time.Duration;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.openrewrite.Cursor;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.golang.tree.Go;
import org.openrewrite.java.internal.TypesInUse;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Service for AI-powered code comprehension using LangChain4j.
 */
public class ComprehensionService {

    private final ComprehensionChat chat;
    private final RateLimiter rateLimiter;

    public ComprehensionService(LanguageModelClient client) {
        this.chat = client.getChat(ComprehensionChat.class);
        this.rateLimiter = client.getRateLimiter();
    }

    /**
     * Package-private constructor that injects a pre-built chat and rate limiter.
     */
    ComprehensionService(ComprehensionChat chat, RateLimiter rateLimiter) {
        this.chat = chat;
        this.rateLimiter = rateLimiter;
    }

    /**
     * Printing the method and collecting its types happen inside the rate-limited block, so this
     * work also waits for a permit.
     */
    public Timed<MethodDescription> comprehendMethod(Cursor methodCursor, String unitTestExamples, String architecturalContext) {
        // This only runs with assertions enabled; otherwise a non-method value fails with a
        // ClassCastException when it is printed.
        assert methodCursor.getValue() instanceof J.MethodDeclaration;

        // Blocks until a permit is free, up to the limiter's timeout, then resilience4j throws
        // RequestNotPermitted.
        return rateLimiter.executeSupplier(() -> {
            String code = methodCursor.<J.MethodDeclaration>getValue().printTrimmed(methodCursor);
            String typesInUse = typesInUse(methodCursor);

            boolean isGo = isGoSource(methodCursor);
            return recordWithTokenUsage(() -> isGo
                    ? chat.comprehendGoFunction(code, typesInUse, unitTestExamples, architecturalContext)
                    : chat.comprehendMethod(code, typesInUse, unitTestExamples, architecturalContext)
            );
        });
    }

    /**
     * The types list of the method prompt. Public so that ComprehendCodeTokenCounter estimates
     * the same prompt the model would be sent.
     */
    public static String typesInUse(Cursor methodCursor) {
        TypesInUse.FindTypesInUse findTypesInUse = new TypesInUse.FindTypesInUse();
        findTypesInUse.visitNonNull(methodCursor.<Tree>getValue(), 0, methodCursor.getParentOrThrow());
        // Drops java.* types and non-class types, which asFullyQualified maps to null.
        // Example: List, a.b.Foo and a.c.Bar give "* a.b.Foo\n* a.c.Bar".
        String types = findTypesInUse.getTypes().stream()
                .map(TypeUtils::asFullyQualified)
                .filter(Objects::nonNull)
                .map(JavaType.FullyQualified::getFullyQualifiedName)
                .filter(n -> !n.startsWith("java."))
                .collect(Collectors.joining("\n* ", "* ", ""));
        // With no names left, joining still emits the "* " prefix, so that exact string means
        // no types were found.
        return "* ".equals(types) ? "No other types used." : types;
    }

    /**
     * A cursor with no enclosing source file gets null here and is treated as Java. Public so
     * that ComprehendCodeTokenCounter picks the same prompt.
     */
    public static boolean isGoSource(Cursor cursor) {
        SourceFile sf = cursor.firstEnclosing(SourceFile.class);
        return sf instanceof Go.CompilationUnit;
    }

    public Timed<ClassDescription> comprehendClass(String pseudoCode, String architecturalContext) {
        return rateLimiter.executeSupplier(() -> recordWithTokenUsage(() -> chat.comprehendClass(pseudoCode, architecturalContext)));
    }

    public Timed<ClassDescription> comprehendGoType(String pseudoCode, String architecturalContext) {
        return rateLimiter.executeSupplier(() -> recordWithTokenUsage(() -> chat.comprehendGoType(pseudoCode, architecturalContext)));
    }

    /**
     * Measures latency and reads the token usage recorded on the current thread
     * by {@link LanguageModelClient}, which is cleared before the call.
     */
    private <T> Timed<T> recordWithTokenUsage(Supplier<T> supplier) {
        // Clearing first stops a call that reports no usage from returning the previous call's
        // counts.
        LanguageModelClient.clearTokenUsage();
        long start = System.nanoTime();
        // Latency covers the model call and reply parsing, but not the wait for a rate-limit
        // permit.
        T value = supplier.get();
        Duration latency = Duration.ofNanos(System.nanoTime() - start);
        TokenUsage tokens = LanguageModelClient.getLastTokenUsage();
        return Timed.of(latency, value, tokens.getInputTokens(), tokens.getOutputTokens());
    }

}
