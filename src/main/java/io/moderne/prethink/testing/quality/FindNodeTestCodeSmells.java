package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;
import io.moderne.prethink.testing.TestDetection;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.tree.J;
import org.openrewrite.javascript.JavaScriptIsoVisitor;

/**
 * Reports empty catch blocks and listed magic numbers in JavaScript/TypeScript test files, one
 * "low" severity row per finding, with the file path used as both path and class name.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindNodeTestCodeSmells extends Recipe {

    /**
     * Being transient, the table is left out of Lombok's generated equals/hashCode and out of Java
     * serialization.
     */
    @Getter
    transient TestQualityIssues testQualityIssues = new TestQualityIssues(this);

    String displayName = "Find Node.js test code smells";

    String description = "Detect code smells in JavaScript and TypeScript test files " +
                         "including empty catch blocks and magic numbers.";

    // Common suspicious values in tests that should be named constants
    private static final Set<Long> SUSPICIOUS_VALUES = new HashSet<>(Arrays.asList(
            86400L,   // Seconds in a day
            3600L,    // Seconds in an hour
            1800L,    // Seconds in 30 minutes
            900L,     // Seconds in 15 minutes
            8080L,    // Common dev server port
            8443L,    // Common HTTPS dev port
            3000L,    // Common dev server port (Node.js)
            5432L,    // PostgreSQL default port
            27017L,   // MongoDB default port
            6379L,    // Redis default port
            9200L,    // Elasticsearch default port
            9300L,    // Elasticsearch transport port
            5672L,    // RabbitMQ default port
            15672L    // RabbitMQ management port
    ));

    /**
     * Its keys should match SUSPICIOUS_VALUES. A value in the set with no entry here is reported
     * as "well-known constant".
     */
    private static final Map<Long, String> MAGIC_NUMBER_MEANINGS = new LinkedHashMap<>();

    static {
        MAGIC_NUMBER_MEANINGS.put(86400L, "seconds-in-a-day");
        MAGIC_NUMBER_MEANINGS.put(3600L, "seconds-in-an-hour");
        MAGIC_NUMBER_MEANINGS.put(1800L, "seconds-in-30-minutes");
        MAGIC_NUMBER_MEANINGS.put(900L, "seconds-in-15-minutes");
        MAGIC_NUMBER_MEANINGS.put(8080L, "HTTP port");
        MAGIC_NUMBER_MEANINGS.put(8443L, "HTTPS port");
        MAGIC_NUMBER_MEANINGS.put(3000L, "dev server port");
        MAGIC_NUMBER_MEANINGS.put(5432L, "PostgreSQL port");
        MAGIC_NUMBER_MEANINGS.put(27017L, "MongoDB port");
        MAGIC_NUMBER_MEANINGS.put(6379L, "Redis port");
        MAGIC_NUMBER_MEANINGS.put(9200L, "Elasticsearch HTTP port");
        MAGIC_NUMBER_MEANINGS.put(9300L, "Elasticsearch transport port");
        MAGIC_NUMBER_MEANINGS.put(5672L, "RabbitMQ port");
        MAGIC_NUMBER_MEANINGS.put(15672L, "RabbitMQ management port");
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaScriptIsoVisitor<ExecutionContext>() {
            @Override
            public J.Try.Catch visitCatch(J.Try.Catch catchBlock, ExecutionContext ctx) {
                // This throws if no SourceFile encloses the cursor. The test-file check runs again
                // for every catch visited.
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                if (!TestDetection.isJsTestFile(sourcePath)) {
                    return catchBlock;
                }

                // Detect empty catch blocks
                if (catchBlock.getBody().getStatements().isEmpty()) {
                    testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                            sourcePath,
                            sourcePath, // className is the file path for JS tests
                            null,
                            "ignored error",
                            "low",
                            "javascript",
                            "Empty catch block in test file. Errors are silently ignored, which may mask " +
                            "test failures. Handle the exception or add a fail() call."
                    ));
                }

                // Super visits the catch's children, so nested catches and literals in the body
                // are checked too.
                return super.visitCatch(catchBlock, ctx);
            }

            @Override
            public J.Literal visitLiteral(J.Literal literal, ExecutionContext ctx) {
                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                if (!TestDetection.isJsTestFile(sourcePath)) {
                    return literal;
                }

                // Detect numeric literals that are likely magic numbers
                Object value = literal.getValue();
                // Only Integer and Long literal values are considered. Doubles such as 3600.0 and
                // strings such as "8080" are never reported.
                if (value instanceof Integer || value instanceof Long) {
                    long numValue = ((Number) value).longValue();

                    if (SUSPICIOUS_VALUES.contains(numValue)) {
                        // The default only applies if the two collections drift apart, since
                        // membership in SUSPICIOUS_VALUES was checked just above.
                        String meaning = MAGIC_NUMBER_MEANINGS.getOrDefault(numValue, "well-known constant");

                        testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                                sourcePath,
                                sourcePath, // className is the file path for JS tests
                                null, // We don't track method context in this visitor
                                "magic number",
                                "low",
                                "javascript",
                                "Magic number " + numValue + " in test (likely " + meaning + "). " +
                                "Extract to a named constant for clarity."
                        ));
                    }
                }

                return literal;
            }
        };
    }
}
