package io.moderne.prethink.calm;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.ScanningRecipe;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.prethink.ExportContext;
import org.openrewrite.prethink.UpdatePrethinkContext;
import org.openrewrite.prethink.table.CalmRelationships;
import org.openrewrite.prethink.table.DatabaseConnections;
import org.openrewrite.prethink.table.ExternalServiceCalls;
import org.openrewrite.prethink.table.MessagingConnections;
import org.openrewrite.prethink.table.ServiceComponents;
import org.openrewrite.prethink.table.ServiceEndpoints;
import org.openrewrite.text.PlainText;

/**
 * Writes {@code .moderne/context/calm-architecture.md}, a Mermaid flowchart of the architecture
 * the discovery recipes of the same run found.
 * <p>
 * Nodes: every class the tables name (services and components, controllers, and the classes
 * behind database, external-call and messaging rows), endpoints, databases, external systems and
 * message destinations. Edges: endpoint to its class, class to database, class to external
 * system, producer to destination to consumer, and the class-to-class calls of
 * {@link CalmRelationships}. Those rows carry no CALM ids (FindCalmRelationships leaves them
 * null), so they are resolved here from the class names to the class nodes; a call with an end
 * outside the diagram is not drawn.
 * <p>
 * The rows are read when the visitor reaches the diagram file, which generate() appends after
 * every original file, so every recipe of the run has inserted its rows by then. A diagram that
 * already exists is rewritten where it is met, without the rows of files visited after it; as with
 * ExportContext's files, the change causes another cycle, which draws it from every row.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class GenerateCalmMermaidDiagram extends ScanningRecipe<AtomicBoolean> {

    static final Path DIAGRAM = Paths.get(UpdatePrethinkContext.CALM_DIAGRAM);

    String displayName = "Generate CALM architecture diagram";

    String description = "Write `.moderne/context/calm-architecture.md`, a Mermaid flowchart of the services, endpoints, " +
            "databases, external systems and message destinations found by the architecture discovery recipes, " +
            "joined by the calls between them.";

    @Override
    public boolean causesAnotherCycle() {
        return true;
    }

    /**
     * The accumulator tells whether the diagram file already exists, so that it is edited in place
     * rather than generated again.
     */
    @Override
    public AtomicBoolean getInitialValue(ExecutionContext ctx) {
        return new AtomicBoolean();
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(AtomicBoolean exists) {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                if (tree instanceof SourceFile && DIAGRAM.equals(((SourceFile) tree).getSourcePath())) {
                    exists.set(true);
                }
                return tree;
            }
        };
    }

    @Override
    public Collection<? extends SourceFile> generate(AtomicBoolean exists, ExecutionContext ctx) {
        // Recorded here because UpdatePrethinkContext comes before this recipe in the starters.
        ExportContext.recordExport(ctx, new ExportContext.Export("CALM architecture",
                "Mermaid diagram of services, databases, external systems and messaging",
                Collections.singletonList(UpdatePrethinkContext.CALM_DIAGRAM)));
        // Empty for now: the tables are still empty at generate(), the visitor fills the text.
        return exists.get() ? Collections.emptyList() :
                Collections.singletonList(PlainText.builder().sourcePath(DIAGRAM).text("").build());
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(AtomicBoolean exists) {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                // An existing diagram parsed as anything but plain text carries no text to replace.
                if (tree instanceof PlainText && DIAGRAM.equals(((PlainText) tree).getSourcePath())) {
                    PlainText text = (PlainText) tree;
                    String markdown = render(ctx);
                    return markdown.equals(text.getText()) ? text : text.withText(markdown);
                }
                return tree;
            }
        };
    }

    static String render(ExecutionContext ctx) {
        Diagram diagram = new Diagram();
        for (ServiceComponents.Row row : ExportContext.rows(ctx, ServiceComponents.class)) {
            diagram.component(row.getClassFqn());
        }
        for (ServiceEndpoints.Row row : ExportContext.rows(ctx, ServiceEndpoints.class)) {
            diagram.edge(diagram.node(Kind.ENDPOINT, row.getEntityId(), endpointLabel(row)),
                    diagram.component(row.getServiceClass()));
        }
        for (DatabaseConnections.Row row : ExportContext.rows(ctx, DatabaseConnections.class)) {
            String store = row.getDatabaseType() != null ? row.getDatabaseType() : row.getFramework();
            String database = diagram.node(Kind.DATABASE, row.getEntityId(),
                    row.getTableName() == null ? store : row.getTableName() + " (" + store + ")");
            // An entity row names no repository; the entity class is then the one on the database.
            String cls = row.getRepositoryClass() != null ? row.getRepositoryClass() : row.getEntityClass();
            if (cls != null) {
                diagram.edge(diagram.component(cls), database);
            }
        }
        for (ExternalServiceCalls.Row row : ExportContext.rows(ctx, ExternalServiceCalls.class)) {
            // Keyed by the target, so two clients of one service meet at one node; a call to an
            // unnamed service keeps a node of its own.
            String target = row.getTargetService();
            diagram.edge(diagram.component(row.getSourceClass()), target == null ?
                    diagram.node(Kind.EXTERNAL, row.getEntityId(), row.getClientType()) :
                    diagram.node(Kind.EXTERNAL, "external:" + target, target));
        }
        for (MessagingConnections.Row row : ExportContext.rows(ctx, MessagingConnections.class)) {
            String destination = diagram.node(Kind.DESTINATION, row.getBroker() + ":" + row.getDestination(),
                    row.getDestination() + " (" + row.getBroker() + ")");
            String cls = diagram.component(row.getClassName());
            if ("consumer".equals(row.getRole())) {
                diagram.edge(destination, cls);
            } else {
                diagram.edge(cls, destination);
            }
        }
        for (CalmRelationships.Row row : ExportContext.rows(ctx, CalmRelationships.class)) {
            String sourceCalmId = diagram.calmId(row.getSourceClass());
            String targetCalmId = diagram.calmId(row.getTargetClass());
            // Calls within one class would only draw a loop.
            if (sourceCalmId != null && targetCalmId != null && !sourceCalmId.equals(targetCalmId)) {
                diagram.edge(sourceCalmId, targetCalmId);
            }
        }
        return diagram.toMarkdown();
    }

    private static String endpointLabel(ServiceEndpoints.Row row) {
        // Django and FastAPI views may give no path; the method name then tells the endpoint apart.
        return row.getHttpMethod() + " " + (row.getPath() != null ? row.getPath() : row.getMethodName());
    }

    /**
     * The order of the kinds is the order of the nodes in the file; each kind has its Mermaid
     * shape, the label going between the two halves.
     */
    private enum Kind {
        COMPONENT("[\"", "\"]"),
        ENDPOINT("([\"", "\"])"),
        DATABASE("[(\"", "\")]"),
        EXTERNAL("{{\"", "\"}}"),
        DESTINATION(">\"", "\"]");

        final String open;
        final String close;

        Kind(String open, String close) {
            this.open = open;
            this.close = close;
        }
    }

    /**
     * Nodes are keyed by kind and CALM id (a class's is "service:" and its name, as
     * FindServiceComponents gives); Mermaid ids are only given when writing, in key order, so the
     * same findings always give the same file.
     */
    private static final class Diagram {
        final Map<String, String> labels = new TreeMap<>();
        final Set<String> edges = new TreeSet<>();

        String component(String className) {
            return node(Kind.COMPONENT, "service:" + className, className);
        }

        @Nullable String calmId(String className) {
            String key = Kind.COMPONENT.ordinal() + "service:" + className;
            return labels.containsKey(key) ? key : null;
        }

        String node(Kind kind, String calmId, String label) {
            String key = kind.ordinal() + calmId;
            labels.put(key, label);
            return key;
        }

        void edge(String from, String to) {
            edges.add(from + '\n' + to);
        }

        String toMarkdown() {
            Map<String, String> ids = new TreeMap<>();
            StringBuilder md = new StringBuilder("# CALM architecture\n\n")
                    .append("Services and components with their endpoints, databases, external systems and message " +
                            "destinations found in this repository, joined by the calls between them.\n\n")
                    .append("```mermaid\nflowchart LR\n");
            for (Map.Entry<String, String> node : labels.entrySet()) {
                String id = "n" + (ids.size() + 1);
                ids.put(node.getKey(), id);
                Kind kind = Kind.values()[node.getKey().charAt(0) - '0'];
                md.append("    ").append(id).append(kind.open).append(escape(node.getValue())).append(kind.close).append('\n');
            }
            for (String edge : edges) {
                String[] ends = edge.split("\n");
                md.append("    ").append(ids.get(ends[0])).append(" --> ").append(ids.get(ends[1])).append('\n');
            }
            return md.append("```\n").toString();
        }

        /**
         * Quotes and angle brackets would end the quoted label or read as HTML; Mermaid takes
         * them as entity codes.
         */
        private static String escape(String label) {
            return label.replace("\"", "#quot;").replace("<", "#lt;").replace(">", "#gt;");
        }
    }
}
