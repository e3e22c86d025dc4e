/*
 * Turns JSON and YAML files whose normalized path contains src/test/resources/ into rows of the
 * FieldExamples table, one per scalar leaf and one per empty object or array. The visit override
 * checks each tree's type and path, then passes the root value to a recursive walker: emit for
 * JSON, emitYaml for YAML. Each walker builds a dotted path with [n] indexes as it descends. Both
 * walkers share pathOrRoot and valueType, and every tree is returned unchanged, so the recipe only
 * collects data.
 */
package io.moderne.prethink.calm;

import io.moderne.prethink.table.FieldExamples;

import java.nio.file.Path;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.json.tree.Json;
import org.openrewrite.json.tree.JsonKey;
import org.openrewrite.json.tree.JsonValue;
import org.openrewrite.yaml.tree.Yaml;

/**
 * Walks JSON and YAML fixture files under {@code src/test/resources/}
 * and emits one row per leaf value (and per empty object or array)
 * into {@link FieldExamples}.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindFieldExamplesFromFixtures extends Recipe {

    @Getter
    transient FieldExamples fieldExamples = new FieldExamples(this).withGroup("architecture");

    String displayName = "Find field examples from JSON fixtures";

    String description = "Walk JSON and YAML fixture files under src/test/resources and emit raw " +
            "(fixturePath, jsonPath, value, valueType) rows so that an LLM can mine " +
            "realistic example values for OpenAPI specs and contract tests.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                // No super call is made, so this visitor never descends on its own; the recursive
                // helpers below do all the walking, and other source types pass through untouched.
                if (tree instanceof Json.Document) {
                    Json.Document doc = (Json.Document) tree;
                    if (!isTestFixture(doc.getSourcePath(), ".json")) {
                        return tree;
                    }
                    emit(ctx, doc.getSourcePath().toString(), "", doc.getValue());
                    return tree;
                }
                if (tree instanceof Yaml.Documents) {
                    Yaml.Documents docs = (Yaml.Documents) tree;
                    if (!isTestFixture(docs.getSourcePath(), ".yml", ".yaml")) {
                        return tree;
                    }
                    String fixturePath = docs.getSourcePath().toString();
                    // A YAML file can hold several documents, and each is walked from an empty
                    // path, so their rows share one fixture path and can repeat the same field
                    // paths.
                    for (Yaml.Document doc : docs.getDocuments()) {
                        emitYaml(ctx, fixturePath, "", doc.getBlock());
                    }
                    return tree;
                }
                return tree;
            }

            private boolean isTestFixture(Path path, String... extensions) {
                // Backslashes become slashes so Windows paths match too, and the directory may
                // appear anywhere: module/src/test/resources/a.json passes,
                // src/main/resources/a.json does not.
                String s = path.toString().replace('\\', '/');
                if (!s.contains("src/test/resources/")) {
                    return false;
                }
                for (String ext : extensions) {
                    if (s.endsWith(ext)) {
                        return true;
                    }
                }
                return false;
            }

            private void emitYaml(ExecutionContext ctx, String fixturePath, String path, Yaml.@Nullable Block block) {
                // Only mappings, sequences and scalars produce rows; a null block or any other
                // block kind falls through every branch and is skipped.
                if (block instanceof Yaml.Mapping) {
                    Yaml.Mapping mapping = (Yaml.Mapping) block;
                    if (mapping.getEntries().isEmpty()) {
                        fieldExamples.insertRow(ctx,
                                new FieldExamples.Row(fixturePath, pathOrRoot(path), "{}", "object"));
                        return;
                    }
                    for (Yaml.Mapping.Entry entry : mapping.getEntries()) {
                        // Any non-scalar key is recorded as ?, so its subtree still gets rows
                        // under that placeholder.
                        String key = entry.getKey() instanceof Yaml.Scalar
                                ? ((Yaml.Scalar) entry.getKey()).getValue()
                                : "?";
                        // Top-level keys get no leading dot, e.g. key a holding b gives a.b, and a
                        // list under it gives a.b[0], a.b[1].
                        String childPath = path.isEmpty() ? key : path + "." + key;
                        emitYaml(ctx, fixturePath, childPath, entry.getValue());
                    }
                } else if (block instanceof Yaml.Sequence) {
                    Yaml.Sequence seq = (Yaml.Sequence) block;
                    if (seq.getEntries().isEmpty()) {
                        fieldExamples.insertRow(ctx,
                                new FieldExamples.Row(fixturePath, pathOrRoot(path), "[]", "array"));
                        return;
                    }
                    int idx = 0;
                    for (Yaml.Sequence.Entry el : seq.getEntries()) {
                        // The index is appended without a dot, so a sequence at the document root
                        // yields paths [0], [1] rather than $[0].
                        emitYaml(ctx, fixturePath, path + "[" + idx + "]", el.getBlock());
                        idx++;
                    }
                } else if (block instanceof Yaml.Scalar) {
                    Yaml.Scalar scalar = (Yaml.Scalar) block;
                    String raw = scalar.getValue();
                    fieldExamples.insertRow(ctx, new FieldExamples.Row(
                            fixturePath,
                            pathOrRoot(path),
                            raw,
                            valueType(raw)
                    ));
                }
            }

            private void emit(ExecutionContext ctx, String fixturePath, String jsonPath, @Nullable JsonValue value) {
                if (value instanceof Json.JsonObject) {
                    Json.JsonObject obj = (Json.JsonObject) value;
                    // The JSON parser holds "{}" and "[]" as a single Json.Empty element, not as no elements.
                    if (obj.getMembers().isEmpty() || obj.getMembers().get(0) instanceof Json.Empty) {
                        fieldExamples.insertRow(ctx, new FieldExamples.Row(fixturePath, pathOrRoot(jsonPath), "{}", "object"));
                        return;
                    }
                    // Entries that are not Json.Member are skipped, and each member's key is
                    // joined with a dot unless it sits at the root.
                    for (Json member : obj.getMembers()) {
                        if (member instanceof Json.Member) {
                            Json.Member m = (Json.Member) member;
                            String key = keyText(m.getKey());
                            String childPath = jsonPath.isEmpty() ? key : jsonPath + "." + key;
                            emit(ctx, fixturePath, childPath, m.getValue());
                        }
                    }
                } else if (value instanceof Json.Array) {
                    Json.Array arr = (Json.Array) value;
                    if (arr.getValues().isEmpty() || arr.getValues().get(0) instanceof Json.Empty) {
                        fieldExamples.insertRow(ctx, new FieldExamples.Row(fixturePath, pathOrRoot(jsonPath), "[]", "array"));
                        return;
                    }
                    int idx = 0;
                    for (JsonValue el : arr.getValues()) {
                        String childPath = jsonPath + "[" + idx + "]";
                        emit(ctx, fixturePath, childPath, el);
                        idx++;
                    }
                } else if (value instanceof Json.Literal) {
                    Json.Literal lit = (Json.Literal) value;
                    // The type is judged from the source text, which keeps quotes, while the
                    // stored example comes from valueOf, so the text "42" is stored as 42 but
                    // typed string, while a bare 42 is typed number.
                    String raw = lit.getSource();
                    fieldExamples.insertRow(ctx, new FieldExamples.Row(
                            fixturePath,
                            pathOrRoot(jsonPath),
                            valueOf(lit),
                            valueType(raw)
                    ));
                }
            }

            private String pathOrRoot(String path) {
                // An empty path means the value is the root itself, e.g. a fixture whose whole
                // content is {} gets path $.
                return path.isEmpty() ? "$" : path;
            }

            // Quoted keys arrive as literals whose value is the unquoted text, and unquoted
            // identifiers keep their name. Any other key kind, or a literal with a null value,
            // gives an empty key.
            private String keyText(JsonKey key) {
                if (key instanceof Json.Literal) {
                    Object v = ((Json.Literal) key).getValue();
                    return v == null ? "" : v.toString();
                }
                if (key instanceof Json.Identifier) {
                    return ((Json.Identifier) key).getName();
                }
                return "";
            }

            private String valueOf(Json.Literal literal) {
                Object v = literal.getValue();
                return v == null ? "null" : v.toString();
            }

            // Classifies by text alone. Blank or null gives null, and true or false gives boolean.
            // A leading double quote gives string, and anything Double.parseDouble accepts gives
            // number: 3.5, -1e3 and also NaN. Everything else, such as hello, is a string.
            private String valueType(String raw) {
                String trimmed = raw.trim();
                if (trimmed.isEmpty()) return "null";
                if ("null".equals(trimmed)) return "null";
                if ("true".equals(trimmed) || "false".equals(trimmed)) return "boolean";
                if (trimmed.startsWith("\"")) return "string";
                try {
                    Double.parseDouble(trimmed);
                    return "number";
                } catch (NumberFormatException e) {
                    return "string";
                }
            }
        };
    }
}
