/*
 * Writes a small Express project to a temporary directory and runs the example host on it twice.
 * After the first run it checks that CLAUDE.md keeps its heading and that each context file holds
 * the expected row. After the second run it checks that CLAUDE.md is unchanged.
 */
package io.moderne.prethink;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The no-AI starter on a small Express + TypeScript project, run by the README's example host:
 * the Node recipes' rows reach .moderne/context/ and CLAUDE.md gets its block; a second run
 * changes nothing.
 */
class RunOnNodeProjectTest {

    @Test
    void writesContextOfAnExpressProject(@TempDir Path dir) throws Exception {
        // Only writes the files and the node_modules link; RunOnNodeProject.main does its own
        // parsing.
        NodeProjects.write(dir,
          "CLAUDE.md", "# Orders API\n",
          "src/app.ts", """
            import express from 'express';
            import axios from 'axios';
            export const app = express();
            app.get('/orders', async (req, res) => res.json((await axios.get('https://stock.example.com/levels')).data));
            """,
          "src/app.test.ts", """
            import { app } from './app';
            describe('orders', () => {
              it('starts', () => { expect(app).toBeDefined(); });
              it.skip('lists orders', () => { expect(app).toBeDefined(); });
            });
            """);
        // Runs the default starter, and main writes every generated or changed file back into dir.
        RunOnNodeProject.main(new String[]{dir.toString()});
        // Saved so the second run can be compared against it.
        String claude = Files.readString(dir.resolve("CLAUDE.md"));
        Path context = dir.resolve(".moderne/context");

        assertThat(claude).startsWith("# Orders API\n").contains("`.moderne/context/service-endpoints.csv`");
        assertThat(context.resolve("service-endpoints.csv")).content().contains("endpoint:src/app.ts#GET:/orders");
        assertThat(context.resolve("external-service-calls.csv")).content().contains("https://stock.example.com/levels");
        assertThat(context.resolve("project-metadata.csv")).content().contains("package.json,orders-api");
        // The version is express's entry in the shared package.json.
        assertThat(context.resolve("node-js-dependencies-in-use.csv")).content().contains("orders-api,package.json,express,4.22.3");
        assertThat(context.resolve("test-mapping.csv")).content().contains("src/app.test.ts,orders,orders > starts");
        // The it.skip call has no reason argument, which is what this row reports.
        assertThat(context.resolve("test-quality-issues.csv")).content().contains("lists orders,skipped without reason");
        assertThat(context.resolve("calm-architecture.md")).content().contains("GET /orders");
        // package.json only receives search results. Printed with sanitized markers it matches its
        // old text, so it must not be rewritten with the marker text.
        assertThat(dir.resolve("package.json")).content().doesNotContain("~~>");

        RunOnNodeProject.main(new String[]{dir.toString()});
        // The context block is already present, so the second run must leave CLAUDE.md byte for
        // byte the same.
        assertThat(dir.resolve("CLAUDE.md")).content().isEqualTo(claude);
    }
}
