/*
 * Checks the start options. --filename, with or without --offset, sets where reading begins.
 * --pid_file moves the lock and the context file and is written into logagent.conf. -h, -c and
 * --show_progress print their output and exit without sending.
 */
package com.sensorsdata.logagent;

import static com.sensorsdata.logagent.AgentHarness.track;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartOptionsTest {

    @TempDir
    Path home;

    @Test
    void filenameAndOffsetStartReadingThere() throws Exception {
        try (AgentHarness agent = new AgentHarness(home)) {
            String first = track("a1");
            agent.write("a.log", first, track("a2"));
            agent.write("b.log", track("b1"));
            // The offset is the first line's length plus its newline; for a 60-character ASCII
            // line it is 61. Reading therefore begins at a2, and b.log is read after a.log.
            agent.start("--filename", "a.log", "--offset", String.valueOf(first.length() + 1));
            agent.awaitRecords(2);
            agent.stop();
            assertEquals(Arrays.asList("a2", "b1"), agent.ids());
        }
    }

    @Test
    void filenameAloneStartsAtTheBeginningOfThatFile() throws Exception {
        try (AgentHarness agent = new AgentHarness(home)) {
            agent.write("a.log", track("a1"));
            agent.write("b.log", track("b1"), track("b2"));
            // With no --offset, reading starts at the top of b.log, and a1 is never sent.
            agent.start("--filename", "b.log");
            agent.awaitRecords(2);
            agent.stop();
            assertEquals(Arrays.asList("b1", "b2"), agent.ids());
        }
    }

    @Test
    void pidFileOptionHoldsTheLockAndTheContextAndIsWrittenIntoTheConfig() throws Exception {
        try (AgentHarness agent = new AgentHarness(home)) {
            agent.write("a.log", track("a1"));
            Path pidFile = home.resolve("other.pid");
            agent.start("--pid_file", pidFile.toString());
            agent.awaitRecords(1);
            // The pid file exists while the agent runs.
            assertTrue(Files.exists(pidFile));
            agent.stop();
            assertTrue(Files.exists(home.resolve("other.pid.context")));
            // The default context file next to logagent.pid is not used.
            assertFalse(Files.exists(home.resolve("logagent.pid.context")));
            // The option is saved into the config as a pid_file entry.
            assertTrue(AgentHarness.read(home.resolve("logagent.conf")).contains("pid_file=" + pidFile), agent.log());
        }
    }

    @Test
    void helpShowConfAndShowProgressExitWithoutSending() throws Exception {
        try (AgentHarness agent = new AgentHarness(home)) {
            agent.write("a.log", track("a1"));
            agent.run("-h");
            assertTrue(agent.log().contains("--show_progress"), agent.log());

            agent.run("-c");
            assertTrue(agent.log().contains("Source config,path:"), agent.log());
            assertTrue(agent.records().isEmpty());

            agent.start();
            agent.awaitRecords(1);
            agent.stop();
            // a2 is appended after the stop. --show_progress must only report, so the ids stay at
            // a1 alone.
            agent.write("a.log", track("a2"));
            agent.run("--show_progress");
            assertTrue(agent.log().contains("Service progress. [progress=[ fileKey: "), agent.log());
            assertEquals(Arrays.asList("a1"), agent.ids());
        }
    }
}
