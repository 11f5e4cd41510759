/*
 * Checks that the agent sends every record across two runs stopped by SIGTERM, and that the second
 * run sends only lines added after the first. The service stays up throughout, so records.jsonl
 * collects both runs.
 */
package com.sensorsdata.logagent;

import static com.sensorsdata.logagent.AgentHarness.track;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogAgentRunTest {

    @TempDir
    Path home;

    @Test
    void sendsTwoFilesStopsOnSigtermAndResumesWithOnlyNewLines() throws Exception {
        try (AgentHarness agent = new AgentHarness(home)) {
            agent.write("a.log", track("a1"), track("a2"));
            // One line holding a JSON array of two records, which must arrive as two separate
            // records.
            agent.write("b.log", "[" + track("b1") + "," + track("b2") + "]");
            agent.start();
            agent.awaitRecords(4);
            agent.stop();

            // b3 is appended to a file the first run already read, and c1 goes into a new file.
            agent.write("b.log", track("b3"));
            agent.write("c.log", track("c1"));
            agent.start();
            agent.awaitRecords(6);
            agent.stop();

            // Exactly six ids in this order show that nothing from the first run was sent twice.
            assertEquals(Arrays.asList("a1", "a2", "b1", "b2", "b3", "c1"), agent.ids());
            for (JsonNode record : agent.records()) {
                assertEquals("LogAgent", record.path("lib").path("$lib").asText());
                // "test" is the logagent_id set by the harness, and data is the directory it
                // reads.
                assertTrue(record.path("lib").path("$lib_detail").asText().startsWith("test##" + agent.data));
                assertTrue(record.path("la").has("o"), record.toString());
            }
        }
    }
}
