/*
 * Parses one Jest test twice as a Node project in a temporary directory, once at a unit-test path
 * and once under test/integration. It runs FindNodeUnmockedExternalCalls on both copies and
 * expects rows only for the unit-test copy.
 */
package io.moderne.prethink.testing.quality;

import io.moderne.prethink.NodeProjects;
import io.moderne.prethink.table.TestQualityIssues;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static io.moderne.prethink.calm.CSharpTrees.job;
import static io.moderne.prethink.calm.CSharpTrees.rows;
import static io.moderne.prethink.calm.CSharpTrees.run;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

class FindNodeUnmockedExternalCallsTest {

    @Test
    void typedClientsInUnitTestsButNotInIntegrationTests(@TempDir Path dir) {
        // Each external client is used once. Promise.resolve is the awaited call that must not be
        // reported.
        String calls = """
          import axios from 'axios';
          import http from 'http';
          import { Pool } from 'pg';
          import mongoose from 'mongoose';
          it('calls out', async () => {
            await axios.get('/a');
            await axios.create().post('/b');
            http.request('http://example.com');
            await new Pool().query('select 1');
            await mongoose.connect('mongodb://db/test');
            await fetch('/c');
            await Promise.resolve(1);
          });
          """;
        // Evidence is cut at " in test" so only its leading description is compared. The chained
        // axios.create().post is reported as axios.post(), and new Pool() from pg as pg.Pool
        // usage. HTTP and database calls get separate issue types.
        assertThat(rows(run(job(new FindNodeUnmockedExternalCalls()),
            NodeProjects.parse(dir, "src/calls.test.ts", calls, "test/integration/calls.test.ts", calls)), TestQualityIssues.class))
          .extracting(r -> tuple(r.getSourcePath(), r.getIssueType(), r.getEvidence().split(" in test")[0]))
          .containsExactlyInAnyOrder(
            tuple("src/calls.test.ts", "unmocked http", "Direct axios.get() call"),
            tuple("src/calls.test.ts", "unmocked http", "Direct axios.post() call"),
            tuple("src/calls.test.ts", "unmocked http", "Direct http.request() call"),
            tuple("src/calls.test.ts", "unmocked db", "Direct pg.Pool usage"),
            tuple("src/calls.test.ts", "unmocked db", "Direct mongoose.connect() call"),
            tuple("src/calls.test.ts", "unmocked http", "Direct fetch() call"));
    }
}
