/*
 * Runs the agent with a custom Processor class and checks that rewritten lines are sent, that
 * lines it turns into "" are dropped without a trace, and that lines it throws on go to the
 * invalid_records log. It also checks that a processor class that cannot be loaded ends the run
 * with exit code 1 and a last_error entry, and that nothing is sent.
 */
package com.sensorsdata.logagent;

import static com.sensorsdata.logagent.AgentHarness.track;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ProcessorTest {

    /** Renames "raw" ids, drops lines naming "drop" and fails on lines naming "boom". */
    public static class Rename implements Processor {
        @Override
        public String process(String line) throws Exception {
            // A thrown exception keeps the line from being sent. The test expects it to appear in
            // the invalid_records log.
            if (line.contains("boom")) {
                throw new Exception("boom");
            }
            // Returning "" drops the line, and the test expects it to be missing from
            // invalid_records as well. replace changes every "raw" in the line, so distinct_id
            // raw1 becomes done1.
            return line.contains("drop") ? "" : line.replace("raw", "done");
        }
    }

    @TempDir
    Path home;

    @Test
    void replacesDropsAndKeepsFailingLinesApart() throws Exception {
        try (AgentHarness agent = new AgentHarness(home)) {
            // getName gives the binary name, ProcessorTest$Rename, which the agent's child JVM
            // finds on the test classpath passed to it.
            agent.set("processor=" + Rename.class.getName());
            agent.write("a.log", track("raw1"), track("drop"), track("boom"), track("raw2"));
            agent.start();
            agent.awaitRecords(2);
            agent.stop();
            // Only the two rewritten lines arrive, in file order.
            assertEquals(Arrays.asList("done1", "done2"), agent.ids());
            String invalid = agent.logFiles("invalid_records");
            assertTrue(invalid.contains("boom"), invalid);
            assertFalse(invalid.contains("drop"), invalid);
        }
    }

    @Test
    void aProcessorThatCannotBeCreatedStopsTheAgentWithLastError() throws Exception {
        try (AgentHarness agent = new AgentHarness(home)) {
            agent.set("processor=com.example.Missing");
            agent.write("a.log", track("raw1"));
            // run waits for the agent to exit by itself. Exit code 1 is the failure expected when
            // the processor cannot be created.
            assertEquals(1, agent.run());
            assertTrue(agent.logFiles("last_error.").contains("Fail to create custom processor. [processorClassName=com.example.Missing]"));
            // The failure comes before any record is sent.
            assertTrue(agent.records().isEmpty());
        }
    }
}
