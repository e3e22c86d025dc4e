/*
 * Describes code with a language model in two phases. The scanner indexes the test methods of test
 * sources by the simple names of the methods they call. The visitor sees only main sources. For
 * each typed method with a body, it sends the tests that call the method and the context of its
 * class, records a method row, and adds the description and signature to a map kept as a cursor
 * message on the enclosing class or Go file. A Java class is described from that map right after
 * its members are visited, while Go types wait until the whole file has been visited. One lazily
 * built client in the accumulator serves every file, and a failed request is printed and skipped.
 */
package io.moderne.prethink;

import io.moderne.prethink.ai.ClassDescription;
import io.moderne.prethink.ai.ComprehensionService;
import io.moderne.prethink.ai.LanguageModelClient;
import io.moderne.prethink.ai.MethodDescription;
import io.moderne.prethink.ai.Timed;
import io.moderne.prethink.table.ClassDescriptions;
import io.moderne.prethink.table.MethodDescriptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Cursor;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Option;
import org.openrewrite.ScanningRecipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.openrewrite.golang.tree.Go;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Asks a language model to describe each method, then each class and Go type from the
 * descriptions of its methods.
 * <p>
 * The scanner gathers the unit tests that call each method, so they go into its prompt; the
 * descriptions are asked for while the main sources are visited.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class ComprehendCode extends ScanningRecipe<ComprehendCode.Accumulator> {

    /**
     * Holds the descriptions of a class's methods, by declaring type, on the cursor of the class
     * or Go file.
     */
    private static final String METHOD_LINES = "METHOD_LINES";

    /**
     * Holds the cursors of a Go file's type declarations, in file order, on the cursor of the
     * compilation unit; preVisit fills the list and postVisit describes each entry.
     */
    private static final String GO_TYPES = "GO_TYPES";

    /**
     * Transient, so Lombok's generated equals and hashCode leave the table out and only the
     * options compare.
     */
    transient MethodDescriptions methodDescriptions = new MethodDescriptions(this);

    /**
     * Filled by comprehendType, with one row per class or Go type whose description request
     * succeeded.
     */
    transient ClassDescriptions classDescriptions = new ClassDescriptions(this);

    @Option(displayName = "Provider",
            description = "LLM provider for generating code descriptions: openai, gemini, or poolside.",
            example = "poolside")
    String provider;

    @Option(displayName = "API key",
            description = "API key for the LLM provider. Without one, no descriptions are generated.",
            required = false,
            example = "sk-...")
    @Nullable
    String apiKey;

    @Option(displayName = "Model",
            description = "Model name to use for generating code descriptions.",
            example = "malibu")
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

    String displayName = "Comprehend code";

    String description = "Generate AI descriptions of classes and methods, with the unit tests that call each method " +
            "and the architectural context of its class as input.";

    /**
     * The context files cause another cycle; the descriptions of the first stay in the tables, so
     * the model is not asked again.
     */
    @Override
    public int maxCycles() {
        return 1;
    }

    @Override
    public Accumulator getInitialValue(ExecutionContext ctx) {
        // Starts with an empty test index and no client; getService creates the client on first
        // use.
        return new Accumulator(new HashMap<>(), null);
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Accumulator acc) {
        // The scanner fills acc.testsByCalledName before any main source is visited, so each
        // method prompt can use every test in the repository.
        return ComprehensionInputs.unitTestScanner(acc.testsByCalledName);
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(Accumulator acc) {
        // Wrapped so that test source sets and Go files ending in _test.go are not described.
        return ComprehensionInputs.inMainSources(new ComprehensionInputs.MethodsToComprehend() {

            // Belongs to this visitor instance, but it wraps the client shared through the
            // accumulator.
            @Nullable
            ComprehensionService service;

            /**
             * Nothing is asked of the model without a provider and an API key. The client is
             * made once and kept in the accumulator, so all files share its rate limiter.
             */
            private @Nullable ComprehensionService getService() {
                if (StringUtils.isBlank(provider) || StringUtils.isBlank(apiKey)) {
                    return null;
                }
                if (acc.llmClient == null) {
                    // A null requestsPerMinute falls back to 60; the other options are passed as
                    // they stand.
                    acc.llmClient = new LanguageModelClient(
                            provider,
                            apiKey,
                            model,
                            baseUrl,
                            requestsPerMinute != null ? requestsPerMinute : 60
                    );
                }
                if (service == null) {
                    service = new ComprehensionService(acc.llmClient);
                }
                return service;
            }

            @Override
            public boolean isAcceptable(SourceFile sourceFile, ExecutionContext ctx) {
                // Without a service the whole file is skipped, so no cursor messages are set and
                // no method is visited.
                return getService() != null && super.isAcceptable(sourceFile, ctx);
            }

            @Override
            public @Nullable J preVisit(J tree, ExecutionContext ctx) {
                if (tree instanceof Go.CompilationUnit) {
                    // A Go method lies outside its type, so the file itself holds the map of
                    // method lines, keyed by receiver type, for postVisit to read.
                    getCursor().putMessage(METHOD_LINES, new HashMap<String, List<String>>());
                    getCursor().putMessage(GO_TYPES, new ArrayList<Cursor>());
                } else if (tree instanceof Go.TypeDecl) {
                    // getNearestMessage finds the list on the compilation unit; the default list
                    // is used only when no Go file put one, and what it gets is lost.
                    getCursor().<List<Cursor>>getNearestMessage(GO_TYPES, new ArrayList<>()).add(getCursor());
                }
                return tree;
            }

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                ComprehensionService service = getService();
                // An untyped class has no name to key its methods by, so neither it nor its
                // methods are visited.
                if (service == null || classDecl.getType() == null) {
                    return classDecl;
                }
                Map<String, List<String>> methodLines = new HashMap<>();
                // Put before super so that each method inside adds its line here. A nested class
                // puts its own map on its own cursor, so its methods do not reach this one.
                getCursor().putMessage(METHOD_LINES, methodLines);
                // Visiting the members first runs comprehend on each method, so every method
                // description is in methodLines before the class prompt is built.
                J.ClassDeclaration c = super.visitClassDeclaration(classDecl, ctx);

                // Pseudocode: the header without its body, the fields, and each method signature
                // under its description.
                StringBuilder pseudocode = new StringBuilder(print(classDecl.withBody(null))).append(" {\n");
                // Only field declarations are copied from the body; methods come from methodLines,
                // and other members are left out.
                for (Statement statement : classDecl.getBody().getStatements()) {
                    if (statement instanceof J.VariableDeclarations) {
                        // The enclosing block prints a statement's semicolon, not the statement
                        pseudocode.append(indent(print(statement))).append(";\n");
                    }
                }
                // Serves both as the key into methodLines and as the class name in the table row.
                String fqn = classDecl.getType().getFullyQualifiedName();
                // Lines come in visit order; indent shifts every line by four spaces, so a
                // description comment stays aligned with its signature.
                for (String line : methodLines.getOrDefault(fqn, new ArrayList<>())) {
                    pseudocode.append('\n').append(indent(line)).append('\n');
                }
                pseudocode.append('}');

                // A failed request is printed inside comprehendType and does not stop the visit.
                comprehendType(service::comprehendClass, pseudocode.toString(), fqn,
                        ComprehensionInputs.architecturalContext(getCursor()), ctx);
                return c;
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                // Bodiless methods (an interface's) get no description but still show in the
                // pseudocode of their class.
                if (method.getBody() == null && method.getMethodType() != null) {
                    // Printed whole, because without a body the whole declaration is the
                    // signature.
                    addMethodLine(method.getMethodType(), print(method));
                }
                // Calls the base visitor, which describes only methods that have a body and a
                // type.
                return super.visitMethodDeclaration(method, ctx);
            }

            @Override
            void comprehend(J.MethodDeclaration method, JavaType.Method methodType, ExecutionContext ctx) {
                ComprehensionService service = getService();
                if (service == null) {
                    return;
                }
                // Removing the body leaves the declaration alone, to follow the description in the
                // class pseudocode.
                String signature = print(method.withBody(null));
                try {
                    // unitTests never returns null; with no matching test, it returns a sentence
                    // saying so.
                    Timed<MethodDescription> timed = service.comprehendMethod(getCursor(),
                            ComprehensionInputs.unitTests(methodType, acc.testsByCalledName),
                            ComprehensionInputs.architecturalContext(getCursor()));
                    MethodDescription d = timed.getValue();
                    // The techniques become one comma-separated string, or null when the model
                    // gives none. Latency and token counts come from the timed call.
                    methodDescriptions.insertRow(ctx, new MethodDescriptions.Row(
                            sourcePath(),
                            methodType.getDeclaringType().getFullyQualifiedName(),
                            methodType.getName(),
                            methodType.toString(),
                            d.getDescription(),
                            d.getDescriptionOfReturnedValue(),
                            names(d.getTechniquesInUse(), MethodDescription.Technique::getNameOrShortDescription),
                            timed.latencyMillis(),
                            timed.getInputTokens(),
                            timed.getOutputTokens()
                    ));
                    // Two lines: the description as a comment, then the signature. An example is
                    // "// Adds two numbers" followed by "int add(int a, int b)".
                    addMethodLine(methodType, "// " + d.getDescription() + "\n" + signature);
                } catch (Exception e) {
                    // Reported, and the run goes on; the class still shows the signature.
                    e.printStackTrace(System.err);
                    // The class prompt still lists the method, just without a description.
                    addMethodLine(methodType, signature);
                }
            }

            @Override
            public @Nullable J postVisit(J tree, ExecutionContext ctx) {
                // A Go type's methods may come after it in the file, so types are described
                // once the whole file has been visited.
                if (tree instanceof Go.CompilationUnit) {
                    ComprehensionService service = getService();
                    // These are the messages preVisit put on this same compilation-unit cursor;
                    // they are null only if preVisit did not run there.
                    List<Cursor> types = getCursor().getMessage(GO_TYPES);
                    Map<String, List<String>> methodLines = getCursor().getMessage(METHOD_LINES);
                    if (service != null && types != null && methodLines != null) {
                        for (Cursor typeCursor : types) {
                            // Each type is described separately, with its own request and row.
                            comprehendGoType(service, typeCursor, methodLines, ctx);
                        }
                    }
                }
                return tree;
            }

            private void comprehendGoType(ComprehensionService service, Cursor typeCursor,
                                          Map<String, List<String>> methodLines, ExecutionContext ctx) {
                Go.TypeDecl typeDecl = typeCursor.getValue();
                JavaType.FullyQualified type = TypeUtils.asFullyQualified(typeDecl.getName().getType());
                // When the name has no resolved type, the simple name is used. It finds method
                // lines only if a receiver's declaring type has that same name.
                String fqn = type == null ? typeDecl.getName().getSimpleName() : type.getFullyQualifiedName();

                J definition = typeDecl.getDefinition();
                // Only struct and interface bodies are listed line by line. Any other definition
                // is printed whole, so "type Id string" becomes "type Id " plus "string".
                J.Block body = definition instanceof Go.StructType ? ((Go.StructType) definition).getBody() :
                        definition instanceof Go.InterfaceType ? ((Go.InterfaceType) definition).getBody() : null;
                StringBuilder pseudocode = new StringBuilder("type ").append(typeDecl.getName().getSimpleName()).append(' ');
                if (body == null) {
                    pseudocode.append(print(definition));
                } else {
                    // Go statements print without semicolons, so each one just ends its line.
                    pseudocode.append(definition instanceof Go.StructType ? "struct" : "interface").append(" {\n");
                    for (Statement statement : body.getStatements()) {
                        pseudocode.append(indent(print(statement))).append('\n');
                    }
                    pseudocode.append('}');
                }
                for (String line : methodLines.getOrDefault(fqn, new ArrayList<>())) {
                    // Go methods are declared outside the type, so they follow it unindented and
                    // separated by blank lines.
                    pseudocode.append("\n\n").append(line);
                }

                comprehendType(service::comprehendGoType, pseudocode.toString(), fqn,
                        ComprehensionInputs.architecturalContext(typeCursor), ctx);
            }

            private void comprehendType(BiFunction<String, String, Timed<ClassDescription>> comprehension,
                                        String pseudocode, String className, String architecturalContext, ExecutionContext ctx) {
                try {
                    // comprehension is either comprehendClass or comprehendGoType, so Java and Go
                    // share the row-writing code.
                    Timed<ClassDescription> timed = comprehension.apply(pseudocode, architecturalContext);
                    ClassDescription d = timed.getValue();
                    classDescriptions.insertRow(ctx, new ClassDescriptions.Row(
                            sourcePath(),
                            className,
                            d.getDescription(),
                            d.getResponsibility(),
                            names(d.getArchitecturalPatterns(), ClassDescription.ArchitecturalPattern::getNameOrShortDescription),
                            timed.latencyMillis(),
                            timed.getInputTokens(),
                            timed.getOutputTokens()
                    ));
                } catch (Exception e) {
                    // No row is written for this type; the run goes on with the next one.
                    e.printStackTrace(System.err);
                }
            }

            private void addMethodLine(JavaType.Method methodType, String line) {
                // Finds the map of the innermost class or Go file; when there is none, the line is
                // dropped.
                Map<String, List<String>> methodLines = getCursor().getNearestMessage(METHOD_LINES);
                if (methodLines != null) {
                    // Keyed by declaring type, which for a Go method is its receiver's type, the
                    // same key that postVisit looks up.
                    methodLines.computeIfAbsent(methodType.getDeclaringType().getFullyQualifiedName(), k -> new ArrayList<>()).add(line);
                }
            }

            private String sourcePath() {
                // Every visited tree lies in a source file, so this throws only if the cursor is
                // detached.
                return getCursor().firstEnclosingOrThrow(SourceFile.class).getSourcePath().toString();
            }

            /**
             * Without its prefix, so a Javadoc comment is not printed with the declaration.
             */
            private String print(J j) {
                return j.withPrefix(Space.EMPTY).printTrimmed(getCursor());
            }
        });
    }

    private static String indent(String text) {
        // Indents every line, so "a\nb" becomes "    a\n    b".
        return "    " + text.replace("\n", "\n    ");
    }

    private static <T> @Nullable String names(@Nullable List<T> items, Function<T, String> name) {
        // A null list gives a null column, while an empty list gives an empty string.
        return items == null ? null : items.stream().map(name).collect(Collectors.joining(", "));
    }

    /**
     * Lombok makes testsByCalledName final; only llmClient can be reassigned, by getService.
     */
    @Value
    public static class Accumulator {
        /**
         * Test methods by the simple names of the methods they call.
         */
        Map<String, List<ComprehensionInputs.UnitTest>> testsByCalledName;

        /**
         * Created lazily, on the first description asked for.
         */
        @NonFinal
        @Nullable
        LanguageModelClient llmClient;
    }
}
