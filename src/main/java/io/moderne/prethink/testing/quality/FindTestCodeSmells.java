/*
 * Flags smells in test sources and records each as a low-severity TestQualityIssues row: empty
 * catch clauses, new java.util.Date built from integer literals, JUnit 4 @Test in a class that
 * also has JUnit 5 @Test methods, int or long literals from a fixed list of well-known numbers,
 * and test methods with non-descriptive names. HasSourceSet("test") gates the visitor, so only
 * files in the test source set are searched. Each visit method reads its context from the cursor
 * through getClassName and getMethodName. visitCatch and visitAnnotation return without calling
 * super, so nothing inside a catch clause or inside an annotation's arguments is examined by the
 * other checks.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.table.TestQualityIssues;
import io.moderne.prethink.testing.TestDetection;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.search.HasSourceSet;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

@Value
@EqualsAndHashCode(callSuper = false)
public class FindTestCodeSmells extends Recipe {

    /**
     * Being transient keeps this data table out of the generated equals and hashCode.
     */
    transient TestQualityIssues testQualityIssues =
            new TestQualityIssues(this);

    String displayName = "Find test code smells";

    String description = "Detect code smells in test files including empty catch blocks, " +
            "deprecated test APIs, magic numbers, and poorly named test methods.";

    // Well-known constants that are suspicious when used as raw values in tests
    private static final Set<Long> SUSPICIOUS_VALUES = new HashSet<>(Arrays.asList(
            86400L,   // seconds in a day
            3600L,    // seconds in an hour
            1800L,    // seconds in 30 minutes
            900L,     // seconds in 15 minutes
            8080L, 8443L, 3000L,   // common ports
            5432L,    // PostgreSQL
            27017L,   // MongoDB
            6379L,    // Redis
            9200L, 9300L,  // Elasticsearch
            5672L, 15672L  // RabbitMQ
    ));

    /**
     * Holds the label for each number in SUSPICIOUS_VALUES, used in the message; both collections
     * list the same 14 numbers, so a number added to one must be added to the other or the message
     * falls back to "well-known constant".
     */
    private static final Map<Long, String> MAGIC_NUMBER_MEANINGS = new LinkedHashMap<>();

    // Test method names consisting only of "test" followed by digits, e.g. "test1"
    private static final Pattern TEST_DIGIT_PATTERN;

    static {
        // The map and the pattern are filled during class initialization, which completes before
        // getVisitor can run, so every lookup sees the full map.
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
        // The pattern is used with matches(), so it must cover the whole name: "test123456"
        // matches but "test1Login" does not.
        TEST_DIGIT_PATTERN = Pattern.compile(
                "test\\d+");
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                new HasSourceSet("test").getVisitor(),
                new JavaIsoVisitor<ExecutionContext>() {

                    // Reports only a catch whose body has no statements; a catch that merely logs
                    // the exception has a statement and is not reported here.
                    @Override
                    public J.Try.Catch visitCatch(J.Try.Catch catchBlock, ExecutionContext ctx) {
                        // Check for empty catch blocks or catch blocks containing only comments
                        if (catchBlock.getBody().getStatements().isEmpty() ||
                            isOnlyComments(catchBlock.getBody())) {
                            String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                            // The language comes from the cursor here, while the Date and
                            // annotation rows hard-code "java".
                            String language = TestDetection.sourceLanguage(getCursor());
                            String className = getClassName();

                            testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                                    sourcePath,
                                    className,
                                    getMethodName(),
                                    "ignored error",
                                    "low",
                                    language,
                                    "Empty catch block in test file. Errors are silently ignored, " +
                                    "which may mask test failures. Handle the exception or add a fail() call."
                            ));
                        }
                        // Returning the clause without calling super means nothing inside it, such
                        // as a listed literal or a new Date(...), is visited.
                        return catchBlock;
                    }

                    @Override
                    public J.NewClass visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                        JavaType type = newClass.getType();
                        if (TypeUtils.isOfClassType(type, "java.util.Date")) {
                            // Check if the constructor has the (int, int, int) signature
                            List<Expression> args = newClass.getArguments();
                            // Only the first three arguments are checked, so new Date(2020, 1, 1)
                            // and the five-argument new Date(2020, 1, 1, 10, 30) are both
                            // reported, while new Date(year, 1, 1) with a variable is not.
                            if (args.size() >= 3 && areAllIntegerArguments(args)) {
                                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                                String className = getClassName();

                                testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                                        sourcePath,
                                        className,
                                        getMethodName(),
                                        "deprecated test api",
                                        "low",
                                        "java",
                                        "Deprecated Date(int, int, int) constructor. " +
                                        "Use java.time.LocalDate.of() instead."
                                ));
                            }
                        }
                        // super visits the arguments, so a listed literal among them is reported
                        // again by visitLiteral; new Date(3000, 0, 1) yields two rows.
                        return super.visitNewClass(newClass, ctx);
                    }

                    @Override
                    public J.Annotation visitAnnotation(J.Annotation annotation, ExecutionContext ctx) {
                        // An annotation without resolved type information gives null here, and the
                        // check is skipped.
                        JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getType());
                        if (annoType != null && "org.junit.Test".equals(annoType.getFullyQualifiedName())) {
                            // JUnit 4 @Test annotation - check if the class also uses JUnit 5 @Test
                            J.ClassDeclaration classDecl = getCursor().firstEnclosing(J.ClassDeclaration.class);
                            if (classDecl != null && classDecl.getType() != null) {
                                // Each JUnit 4 @Test in such a class gets its own row, attributed
                                // through getMethodName to the method it annotates.
                                boolean hasJunit5 = hasJunit5TestMethod(classDecl.getType());
                                if (hasJunit5) {
                                    String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                                    String className = getClassName();

                                    testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                                            sourcePath,
                                            className,
                                            getMethodName(),
                                            "deprecated test api",
                                            "low",
                                            "java",
                                            "JUnit 4 @Test used alongside JUnit 5. " +
                                            "Migrate to org.junit.jupiter.api.Test."
                                    ));
                                }
                            }
                        }
                        // Returning without calling super leaves the annotation's arguments
                        // unvisited, so 3600 in @Test(timeout = 3600) is not reported as a magic
                        // number.
                        return annotation;
                    }

                    @Override
                    public J.Literal visitLiteral(J.Literal literal, ExecutionContext ctx) {
                        Object value = literal.getValue();
                        // Only int and long literals qualify; a double 3600.0 or a String "8080"
                        // is ignored.
                        if (value instanceof Integer || value instanceof Long) {
                            // The value is widened to long because the set holds Long keys, and an
                            // Integer 8080 would not equal a Long 8080 under contains.
                            long numValue = ((Number) value).longValue();
                            if (SUSPICIOUS_VALUES.contains(numValue)) {
                                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                                String language = TestDetection.sourceLanguage(getCursor());
                                String className = getClassName();
                                String meaning = MAGIC_NUMBER_MEANINGS.getOrDefault(numValue, "well-known constant");

                                testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                                        sourcePath,
                                        className,
                                        getMethodName(),
                                        "magic number",
                                        "low",
                                        language,
                                        "Magic number " + numValue + " in test (likely " + meaning + "). " +
                                        "Extract to a named constant for clarity."
                                ));
                            }
                        }
                        return literal;
                    }

                    @Override
                    public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                        if (TestDetection.isTestMethod(method)) {
                            String name = method.getSimpleName();
                            // A null result means the name passed every rule in checkPoorTestName.
                            String evidence = checkPoorTestName(method, name);
                            if (evidence != null) {
                                String sourcePath = getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
                                String language = TestDetection.sourceLanguage(getCursor());
                                String className = getClassName();

                                testQualityIssues.insertRow(ctx, new TestQualityIssues.Row(
                                        sourcePath,
                                        className,
                                        name,
                                        "poor test name",
                                        "low",
                                        language,
                                        evidence
                                ));
                            }
                        }
                        return super.visitMethodDeclaration(method, ctx);
                    }

                    // Returns the enclosing class's fully qualified name, or an empty string when
                    // no class encloses the cursor or its type is unattributed.
                    private String getClassName() {
                        J.ClassDeclaration classDecl = getCursor().firstEnclosing(J.ClassDeclaration.class);
                        if (classDecl != null && classDecl.getType() != null) {
                            return classDecl.getType().getFullyQualifiedName();
                        }
                        return "";
                    }

                    // Returns null outside any method; for example, 8080 in a field initializer
                    // such as static final int PORT = 8080 yields a row with no method name.
                    private String getMethodName() {
                        J.MethodDeclaration method = getCursor().firstEnclosing(J.MethodDeclaration.class);
                        return method != null ? method.getSimpleName() : null;
                    }

                    // Comments are not statements in the tree, so a catch holding only comments
                    // already has an empty statement list, and this gives the same result as the
                    // emptiness test before it.
                    private boolean isOnlyComments(J.Block block) {
                        // A block with no statements is only comments at the AST level
                        return block.getStatements().isEmpty();
                    }

                    // Examines at most the first three arguments, since the caller has already
                    // required at least three; any argument that is not an int or long literal,
                    // such as a variable, a call or a char literal, makes the result false.
                    private boolean areAllIntegerArguments(List<Expression> args) {
                        for (int i = 0; i < Math.min(args.size(), 3); i++) {
                            Expression arg = args.get(i);
                            if (!(arg instanceof J.Literal) ||
                                !(((J.Literal) arg).getValue() instanceof Integer) &&
                                !(((J.Literal) arg).getValue() instanceof Long)) {
                                return false;
                            }
                        }
                        return true;
                    }

                    // Scans the methods recorded on the class's type for a JUnit 5 @Test
                    // annotation; one such method is enough.
                    private boolean hasJunit5TestMethod(JavaType.FullyQualified classType) {
                        for (JavaType.Method method : classType.getMethods()) {
                            for (JavaType.FullyQualified anno : method.getAnnotations()) {
                                if ("org.junit.jupiter.api.Test".equals(anno.getFullyQualifiedName())) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    }

                    // The rules run in order and the first hit returns; all three produce the same
                    // evidence text, so the row does not say which rule fired.
                    private String checkPoorTestName(J.MethodDeclaration method, String name) {
                        // Too short: less than 10 chars
                        if (name.length() < 10) {
                            // "testLogin" has 9 characters and is flagged, while "testLogins" has
                            // 10 and passes this rule.
                            return testNameEvidence(name);
                        }
                        // Generic numeric suffix pattern
                        if (TEST_DIGIT_PATTERN.matcher(name).matches()) {
                            // Names of up to 9 characters were already caught above, so this rule
                            // only adds "test" followed by six or more digits, e.g. "test123456".
                            return testNameEvidence(name);
                        }
                        // Name just repeats the class name
                        J.ClassDeclaration classDecl = getCursor().firstEnclosing(J.ClassDeclaration.class);
                        if (classDecl != null) {
                            // The comparison is case-sensitive and uses the simple name of the
                            // nearest enclosing class, so for a nested class only the inner class
                            // name counts; in class OrderService, "testOrderService" is flagged.
                            String className = classDecl.getSimpleName();
                            // e.g., test method named "testMyService" inside class "MyService"
                            String expectedName = "test" + className;
                            if (name.equals(expectedName)) {
                                return testNameEvidence(name);
                            }
                        }
                        return null;
                    }

                    // Builds the same message for every rule, and only the method name changes
                    // from row to row.
                    private String testNameEvidence(String methodName) {
                        return "Test method " + methodName + "() has a non-descriptive name. " +
                               "Good test names describe what is being verified, e.g., " +
                               "testUserLoginReturns403WhenPasswordExpired().";
                    }
                }
        );
    }
}
