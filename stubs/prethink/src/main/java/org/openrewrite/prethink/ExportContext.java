package org.openrewrite.prethink;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.DataTableExecutionContextView;
import org.openrewrite.DataTableStore;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Option;
import org.openrewrite.ScanningRecipe;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.text.PlainText;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Stand-in for the org.openrewrite.prethink package, which is not served: written from this
 * library's callers (the two starters).
 * <p>
 * Writes the rows of the listed data tables under {@code .moderne/context/}: one CSV per table and
 * one Markdown file that describes the export and its CSVs.
 * <p>
 * Producers insert most rows while visiting, so the tables are complete only once every recipe has
 * visited every original source file. Files returned from generate() are appended to the source set
 * and visited after all of them, so generate() returns empty files and the visitor fills them. A
 * generated file whose path already exists is dropped, so existing targets are rewritten by the
 * visitor where they are met, without the rows of files visited after them. A change causes another
 * cycle, in which the tables still hold every row of the first and the targets are written whole.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class ExportContext extends ScanningRecipe<ExportContext.Accumulator> {

    public static final String CONTEXT_DIRECTORY = ".moderne/context";

    private static final String EXPORTS_MESSAGE = ExportContext.class.getName() + ".exports";

    @Option(displayName = "Display name",
            description = "The title of the export; its Markdown file is named after it.",
            example = "Test Coverage")
    String displayName;

    @Option(displayName = "Short description",
            description = "One line about the export, listed in the agent config files.",
            example = "Maps test methods to implementation methods they verify")
    String shortDescription;

    @Option(displayName = "Long description",
            description = "What the export holds and how to use it, written into its Markdown file.")
    String longDescription;

    @Option(displayName = "Data tables",
            description = "Fully qualified class names of the data tables to export.",
            example = "io.moderne.prethink.table.TestMapping")
    List<String> dataTableClassNames;

    @Override
    public String getDescription() {
        return "Export the data tables of \"" + displayName + "\" as CSV and Markdown files under `" +
               CONTEXT_DIRECTORY + "`.";
    }

    /**
     * What an export wrote, as UpdatePrethinkContext lists it. Files are paths from the repository
     * root.
     */
    @Value
    public static class Export {
        String displayName;
        String shortDescription;
        List<String> files;
    }

    public static class Accumulator {
        final Map<Path, @Nullable String> targets;
        final Set<Path> existing = Collections.synchronizedSet(new HashSet<>());

        Accumulator(Map<Path, @Nullable String> targets) {
            this.targets = targets;
        }
    }

    @Override
    public boolean causesAnotherCycle() {
        return true;
    }

    @Override
    public Accumulator getInitialValue(ExecutionContext ctx) {
        return new Accumulator(targets());
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Accumulator acc) {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                if (tree instanceof SourceFile) {
                    acc.existing.add(((SourceFile) tree).getSourcePath());
                }
                return tree;
            }
        };
    }

    @Override
    public Collection<? extends SourceFile> generate(Accumulator acc, ExecutionContext ctx) {
        List<String> files = acc.targets.keySet().stream().map(ExportContext::slashes).collect(Collectors.toList());
        recordExport(ctx, new Export(displayName, shortDescription, files));

        List<SourceFile> generated = new ArrayList<>();
        for (Path target : acc.targets.keySet()) {
            if (!acc.existing.contains(target)) {
                generated.add(PlainText.builder().sourcePath(target).text("").build());
            }
        }
        return generated;
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(Accumulator acc) {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                if (!(tree instanceof SourceFile)) {
                    return tree;
                }
                SourceFile sourceFile = (SourceFile) tree;
                if (!acc.targets.containsKey(sourceFile.getSourcePath())) {
                    return tree;
                }
                String tableClassName = acc.targets.get(sourceFile.getSourcePath());
                String text = tableClassName == null ? markdown(ctx) : csv(table(ctx, tableClassName), ctx);
                if (sourceFile instanceof PlainText) {
                    PlainText plainText = (PlainText) sourceFile;
                    return text.equals(plainText.getText()) ? plainText : plainText.withText(text);
                }
                // A target parsed as something else (a CSV is a Quark to rewrite-maven-plugin) is
                // replaced whole: none of its old content is kept.
                return PlainText.builder()
                        .id(sourceFile.getId())
                        .sourcePath(sourceFile.getSourcePath())
                        .fileAttributes(sourceFile.getFileAttributes())
                        .markers(sourceFile.getMarkers())
                        .text(text)
                        .build();
            }
        };
    }

    /**
     * The files of this export: the Markdown file (mapped to null), then one CSV per table, keyed by
     * path. A table whose class cannot be loaded has no file name and is left out.
     */
    private Map<Path, @Nullable String> targets() {
        Map<Path, @Nullable String> targets = new LinkedHashMap<>();
        targets.put(Paths.get(CONTEXT_DIRECTORY, fileName(displayName) + ".md"), null);
        for (String className : dataTableClassNames) {
            DataTable<?> table = newTable(className);
            if (table != null) {
                targets.put(Paths.get(CONTEXT_DIRECTORY, fileName(table.getDisplayName()) + ".csv"), className);
            }
        }
        return targets;
    }

    private String markdown(ExecutionContext ctx) {
        StringBuilder md = new StringBuilder("# ").append(displayName).append("\n\n")
                .append(longDescription).append("\n");
        for (String className : dataTableClassNames) {
            DataTable<?> table = table(ctx, className);
            if (table == null) {
                continue;
            }
            md.append("\n## ").append(fileName(table.getDisplayName())).append(".csv\n\n")
                    .append(table.getDescription()).append("\n\n")
                    .append("| Column | Description |\n")
                    .append("| --- | --- |\n");
            for (Field field : columns(table.getType())) {
                Column column = field.getAnnotation(Column.class);
                md.append("| ").append(cell(column.displayName())).append(" | ")
                        .append(cell(column.description())).append(" |\n");
            }
        }
        return md.toString();
    }

    private static String csv(@Nullable DataTable<?> table, ExecutionContext ctx) {
        if (table == null) {
            return "";
        }
        List<Field> columns = columns(table.getType());
        StringBuilder csv = new StringBuilder();
        csv.append(columns.stream()
                .map(f -> quote(f.getAnnotation(Column.class).displayName()))
                .collect(Collectors.joining(","))).append("\n");
        for (Object row : rows(ctx, table.getName())) {
            List<String> cells = new ArrayList<>(columns.size());
            for (Field field : columns) {
                try {
                    Object value = field.get(row);
                    cells.add(value == null ? "" : quote(value.toString()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            csv.append(String.join(",", cells)).append("\n");
        }
        return csv.toString();
    }

    /**
     * Every row of a table in this run, across all of its groups (the rows of no group first), in the
     * order they were inserted. Complete only once every recipe has visited every original source
     * file, that is in the visitor of a file generated in this cycle, or in a later cycle.
     */
    public static <R> List<R> rows(ExecutionContext ctx, Class<? extends DataTable<R>> tableClass) {
        //noinspection unchecked
        return (List<R>) rows(ctx, tableClass.getName());
    }

    static List<?> rows(ExecutionContext ctx, String tableClassName) {
        DataTableStore store = DataTableExecutionContextView.view(ctx).getDataTableStore();
        // getRows answers one group; TestMapping and others are filled under no group and
        // "architecture" by different recipes.
        Set<@Nullable String> groups = new LinkedHashSet<>();
        for (DataTable<?> table : store.getDataTables()) {
            if (table.getName().equals(tableClassName)) {
                groups.add(table.getGroup());
            }
        }
        List<Object> rows = new ArrayList<>();
        groups.stream()
                .sorted((a, b) -> a == null ? (b == null ? 0 : -1) : (b == null ? 1 : a.compareTo(b)))
                .forEach(group -> store.getRows(tableClassName, group).forEach(rows::add));
        return rows;
    }

    /**
     * The table as the run knows it, or an instance made without a recipe when nothing filled it.
     */
    private static @Nullable DataTable<?> table(ExecutionContext ctx, String className) {
        for (DataTable<?> table : DataTableExecutionContextView.view(ctx).getDataTableStore().getDataTables()) {
            if (table.getName().equals(className)) {
                return table;
            }
        }
        return newTable(className);
    }

    private static @Nullable DataTable<?> newTable(String className) {
        try {
            Class<?> tableClass = Class.forName(className, true, ExportContext.class.getClassLoader());
            return (DataTable<?>) tableClass.getConstructor(org.openrewrite.Recipe.class)
                    .newInstance((org.openrewrite.Recipe) null);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    private static List<Field> columns(Class<?> rowType) {
        List<Field> columns = new ArrayList<>();
        for (Field field : rowType.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                field.setAccessible(true);
                columns.add(field);
            }
        }
        return columns;
    }

    /**
     * "Endpoint request/response schemas" gives endpoint-request-response-schemas.
     */
    static String fileName(String displayName) {
        return displayName.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    private static String quote(String value) {
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    private static String cell(String value) {
        return value.replace("|", "\\|").replace("\n", " ");
    }

    private static String slashes(Path path) {
        return path.toString().replace('\\', '/');
    }

    /**
     * Tells UpdatePrethinkContext, which runs later in the same cycle, what was written. Another
     * recipe that writes context files records them the same way.
     */
    public static void recordExport(ExecutionContext ctx, Export export) {
        Map<String, Export> exports = ctx.computeMessageIfAbsent(EXPORTS_MESSAGE,
                k -> Collections.synchronizedMap(new LinkedHashMap<>()));
        exports.put(export.getDisplayName(), export);
    }

    static List<Export> exports(ExecutionContext ctx) {
        Map<String, Export> exports = ctx.getMessage(EXPORTS_MESSAGE);
        if (exports == null) {
            return Collections.emptyList();
        }
        synchronized (exports) {
            return new ArrayList<>(exports.values());
        }
    }
}
