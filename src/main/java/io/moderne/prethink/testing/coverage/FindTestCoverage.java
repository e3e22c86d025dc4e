package io.moderne.prethink.testing.coverage;

import io.moderne.prethink.ai.LanguageModelClient;
import io.moderne.prethink.ai.TestSummaryChat;
import io.moderne.prethink.ai.Timed;
import io.moderne.prethink.ai.TokenUsage;
import io.moderne.prethink.table.TestMapping;
import io.moderne.prethink.testing.TestDetection;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Option;
import org.openrewrite.Preconditions;
import org.openrewrite.ScanningRecipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Finds test coverage by mapping test methods to their corresponding implementation methods.
 * <p>
 * This recipe identifies which test methods exercise which implementation methods,
 * using JavaType.Method matching to determine coverage relationships.
 * <p>
 * Optionally generates AI summaries of what each test is verifying when an LLM provider is configured.
 * <p>
 * The recipe uses a two-step approach:
 * 1. First pass: Collect all implementation methods from source sets (skipping test sets)
 * 2. Second pass: For each test method, find which implementation methods it calls
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindTestCoverage extends ScanningRecipe<FindTestCoverage.Accumulator> {

    /**
     * Lombok leaves transient fields out of the generated equals and hashCode, so this data table
     * does not affect recipe equality.
     */
    transient TestMapping testMapping = new TestMapping(this).withGroup("architecture");

    @Option(displayName = "Provider",
            description = "LLM provider for generating test summaries: openai, gemini, or poolside.",
            required = false,
            example = "poolside")
    @Nullable
    String provider;

    @Option(displayName = "API key",
            description = "API key for the LLM provider.",
            required = false,
            example = "sk-...")
    @Nullable
    String apiKey;

    @Option(displayName = "Model",
            description = "Model name to use for generating test summaries.",
            required = false,
            example = "malibu")
    @Nullable
    String model;

    @Option(displayName = "Base URL",
            description = "Custom base URL for the LLM provider.",
            required = false,
            example = "https://divers.poolsi.de/openai/v1/")
    @Nullable
    String baseUrl;

    @Option(displayName = "Requests per minute",
            description = "Rate limit for LLM requests.",
            required = false,
            example = "60")
    @Nullable
    Integer requestsPerMinute;

    String displayName = "Find test coverage mapping";

    String description = "Map test methods to their corresponding implementation methods. " +
                        "Uses JavaType.Method matching to determine coverage relationships. " +
                        "Optionally generates AI summaries of what each test is verifying when LLM provider is configured.";

    /**
     * As ComprehendCode: the summaries of the first cycle stay in the table, so the model is not
     * asked again in the cycle the context files cause.
     */
    @Override
    public int maxCycles() {
        return 1;
    }

    @Override
    public Accumulator getInitialValue(ExecutionContext ctx) {
        // Starts with empty collections and no client. The client is created only when a summary
        // is first needed, and only if provider and API key are set.
        return new Accumulator(
                new HashMap<>(),
                new HashSet<>(),
                new HashMap<>(),
                null // LanguageModelClient is created lazily
        );
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Accumulator acc) {
        // First pass: Collect all implementation methods from source sets (skip test sets)
        return Preconditions.check(
                Preconditions.not(new org.openrewrite.java.search.HasSourceSet("test").getVisitor()),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                        // Without type attribution there is no fully qualified name to key on.
                        // Returning without calling super also skips every method declared in this
                        // class.
                        if (classDecl.getType() == null) {
                            return classDecl;
                        }

                        // Track implementation class path
                        String fqn = classDecl.getType().getFullyQualifiedName();
                        // Nested classes get the path of their enclosing file. A duplicate fully
                        // qualified name overwrites the earlier path.
                        String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                        acc.implementationClasses.put(fqn, sourcePath);

                        return super.visitClassDeclaration(classDecl, ctx);
                    }

                    @Override
                    public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                        // Returning without calling super means classes declared inside a method
                        // body are not scanned.
                        JavaType.Method methodType = method.getMethodType();
                        if (methodType != null) {
                            acc.implementationMethods.add(methodType);
                            // This string is the key later used to find the body for a summary. A
                            // second method with the same string replaces the earlier body.
                            String signature = methodType.toString();
                            String body = method.printTrimmed(getCursor());
                            acc.implementationMethodBodies.put(signature, body);
                        }
                        return method;
                    }
                }
        );
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(Accumulator acc) {
        // Second pass: Map test methods to implementation methods they call
        return Preconditions.check(
                new org.openrewrite.java.search.HasSourceSet("test").getVisitor(),
                new JavaIsoVisitor<ExecutionContext>() {

                    /**
                     * Get or create the LanguageModelClient lazily when first needed.
                     */
                    private @Nullable TestSummaryChat getTestSummaryChat() {
                        // Both values are required. Without them rows are still written, with a
                        // null summary and zero timing and token counts.
                        if (provider == null || apiKey == null) {
                            return null;
                        }

                        // The client is built once and kept in the accumulator, so every test file
                        // shares one client and its rate limiter.
                        if (acc.llmClient == null) {
                            acc.llmClient = new LanguageModelClient(
                                    provider,
                                    apiKey,
                                    model,
                                    baseUrl,
                                    requestsPerMinute != null ? requestsPerMinute : 60
                            );
                        }

                        return acc.llmClient.getChat(TestSummaryChat.class);
                    }

                    @Override
                    public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                        JavaType.Method methodType = method.getMethodType();
                        // Abstract and interface methods have no body and produce no rows.
                        if (methodType == null || method.getBody() == null) {
                            return method;
                        }

                        // Only test methods are mapped
                        if (!TestDetection.isTestMethod(method)) {
                            return method;
                        }

                        String testClassName = methodType.getDeclaringType().getFullyQualifiedName();
                        String testSourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                        String testMethodSig = methodType.toString();
                        // The printed test is used both as the prompt input and as the checksum
                        // source, so a formatting change alters the checksum.
                        String testCode = method.printTrimmed(getCursor());

                        // Find which implementation methods this test calls
                        Set<JavaType.Method> calledMethods = findCalledImplementationMethods(method, acc);

                        // Get the test summary chat bot (lazily created)
                        TestSummaryChat chat = getTestSummaryChat();

                        // Create a mapping for each implementation method called
                        for (JavaType.Method implMethod : calledMethods) {
                            String implClassName = implMethod.getDeclaringType().getFullyQualifiedName();
                            // Methods declared in classes the scanner never recorded (library
                            // types, or classes skipped for missing types) have no path and
                            // produce no row.
                            String implSourcePath = acc.implementationClasses.get(implClassName);
                            String implMethodSig = implMethod.toString();

                            if (implSourcePath != null) {
                                // Generate test summary if LLM is configured
                                String testSummary = null;
                                // These defaults stay in the row when no summary is produced.
                                long inferenceTimeMs = 0;
                                long inputTokens = 0;
                                long outputTokens = 0;

                                if (chat != null) {
                                    // If no body was recorded for this signature, the model is not
                                    // called, but the row is still written.
                                    String implCode = acc.implementationMethodBodies.get(implMethodSig);
                                    if (implCode != null) {
                                        try {
                                            // Timing starts inside the supplier, so latency
                                            // excludes any time spent waiting for a rate-limiter
                                            // permit.
                                            Timed<String> timed = acc.llmClient.getRateLimiter()
                                                    .executeSupplier(() -> recordWithTokenUsage(() ->
                                                            chat.summarizeTest(testCode, implCode)));
                                            testSummary = timed.getValue();
                                            inferenceTimeMs = timed.latencyMillis();
                                            inputTokens = timed.getInputTokens();
                                            outputTokens = timed.getOutputTokens();
                                        } catch (Exception e) {
                                            e.printStackTrace(System.err);
                                        }
                                    }
                                }

                                // One row is written per distinct pair of test method and called
                                // implementation method.
                                testMapping.insertRow(ctx, new TestMapping.Row(
                                        testSourcePath,
                                        testClassName,
                                        testMethodSig,
                                        implSourcePath,
                                        implClassName,
                                        implMethodSig,
                                        testSummary,
                                        computeChecksum(testCode),
                                        inferenceTimeMs,
                                        inputTokens,
                                        outputTokens
                                ));
                            }
                        }

                        return method;
                    }

                    private Set<JavaType.Method> findCalledImplementationMethods(
                            J.MethodDeclaration testMethod,
                            Accumulator acc
                    ) {
                        // Using a set means a method called several times in one test yields a
                        // single row. JavaType.Method has no hashCode of its own, so only insertion
                        // order keeps the rows of one test in the same order from run to run.
                        Set<JavaType.Method> calledMethods = new LinkedHashSet<>();

                        // Use a JavaIsoVisitor to traverse method invocations
                        new JavaIsoVisitor<Set<JavaType.Method>>() {
                            @Override
                            public J.MethodInvocation visitMethodInvocation(
                                    J.MethodInvocation method,
                                    Set<JavaType.Method> calledMethods
                            ) {
                                JavaType.Method invokedMethod = method.getMethodType();
                                if (invokedMethod != null) {
                                    // Check if this method is in our implementation set
                                    for (JavaType.Method implMethod : acc.implementationMethods) {
                                        if (TypeUtils.isOfType(invokedMethod, implMethod)) {
                                            calledMethods.add(implMethod);
                                            break;
                                        }
                                    }
                                }
                                // Calling super descends into arguments and chained calls, so
                                // `a.b(c.d())` records both b and d when they match.
                                return super.visitMethodInvocation(method, calledMethods);
                            }
                        }.visit(testMethod.getBody(), calledMethods);

                        return calledMethods;
                    }

                    /**
                     * Compute SHA-256 checksum of the given code.
                     */
                    private String computeChecksum(String code) {
                        try {
                            // The result is 64 lowercase hex characters for the 32-byte digest.
                            MessageDigest digest = MessageDigest.getInstance("SHA-256");
                            byte[] hash = digest.digest(code.getBytes(StandardCharsets.UTF_8));
                            return bytesToHex(hash);
                        } catch (NoSuchAlgorithmException e) {
                            // Fallback to simple hashCode if SHA-256 not available
                            return Integer.toHexString(code.hashCode());
                        }
                    }

                    private String bytesToHex(byte[] bytes) {
                        StringBuilder sb = new StringBuilder();
                        for (byte b : bytes) {
                            // For a byte, %x formats negative values as unsigned: -1 becomes "ff"
                            // and 10 becomes "0a". %02 pads each byte to two characters.
                            sb.append(String.format("%02x", b));
                        }
                        return sb.toString();
                    }

                    /**
                     * Record token usage and latency for an LLM query.
                     */
                    private <T> Timed<T> recordWithTokenUsage(java.util.function.Supplier<T> supplier) {
                        // Usage is cleared first so the counts read after the call belong to this
                        // call.
                        LanguageModelClient.clearTokenUsage();
                        long start = System.nanoTime();
                        T value = supplier.get();
                        // Elapsed monotonic time. For example, 1,500,000,000 ns gives a latency of
                        // 1500 ms.
                        Duration latency = Duration.ofNanos(System.nanoTime() - start);

                        TokenUsage tokens = LanguageModelClient.getLastTokenUsage();

                        return Timed.of(latency, value, tokens.getInputTokens(), tokens.getOutputTokens());
                    }
                }
        );
    }

    @Value
    public static class Accumulator {
        /**
         * Map of fully qualified implementation class name -> source file path
         */
        Map<String, String> implementationClasses;

        /**
         * Set of all implementation methods (from non-test source sets)
         */
        Set<JavaType.Method> implementationMethods;

        /**
         * Map of implementation method signature -> method body code
         */
        Map<String, String> implementationMethodBodies;

        /**
         * LLM client for generating test summaries (created lazily)
         */
        @NonFinal
        @Nullable LanguageModelClient llmClient;
    }
}
