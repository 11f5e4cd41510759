/*
 * Checks each sender type against the records the harness collects. BatchSender posts a full
 * buffer at once and the remainder when the agent stops. DefaultSender posts each record.
 * DebugSender checks records and then either sends the ones that pass, stops at the first failure,
 * or only checks and saves no progress. ConsoleSender logs records without sending them or saving
 * progress. Every test gets a fresh harness, which tearDown closes.
 */
package com.sensorsdata.logagent;

import static com.sensorsdata.logagent.AgentHarness.track;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SenderTest {

    /**
     * A track record with no event field, which the debug check reports as missing.
     */
    private static final String NO_EVENT = "{\"type\":\"track\",\"distinct_id\":\"no-event\"}";

    @TempDir
    Path home;
    AgentHarness agent;

    @BeforeEach
    void setUp() throws Exception {
        agent = new AgentHarness(home);
    }

    @AfterEach
    void tearDown() throws Exception {
        agent.close();
    }

    @Test
    void batchSenderPostsFullBuffersAtOnceAndTheRestOnFlush() throws Exception {
        // With a buffer of two and a long flush interval, the third record should arrive only
        // through the flush done on stop.
        agent.set("batch_sender_buffer=2", "flush_sender_interval=600");
        agent.write("a.log", track("1"), track("2"), track("3"));
        agent.start();
        agent.awaitRecords(2);
        // Gives a third record time to arrive if it were sent early, so the next check can catch
        // it.
        Thread.sleep(1500);
        assertEquals(Arrays.asList("1", "2"), agent.ids());
        agent.stop();
        assertEquals(Arrays.asList("1", "2", "3"), agent.ids());
    }

    @Test
    void defaultSenderPostsEachRecordAtOnce() throws Exception {
        agent.set("sender=DefaultSender", "flush_sender_interval=600");
        agent.write("a.log", track("1"), track("2"), track("3"));
        agent.start();
        agent.awaitRecords(3);
        agent.stop();
        assertEquals(Arrays.asList("1", "2", "3"), agent.ids());
    }

    @Test
    void debugSenderSendsTheRecordsItsCheckPasses() throws Exception {
        agent.set("sender=DebugSender", "debug_not_import=false");
        agent.write("a.log", track("1"), NO_EVENT, track("3"));
        agent.start();
        agent.awaitRecords(2);
        // The refused record is only logged, and sending goes on with record 3.
        agent.awaitLog("missing field: event");
        agent.stop();
        assertEquals(Arrays.asList("1", "3"), agent.ids());
    }

    @Test
    void debugSenderStopsAtTheFirstRefusedRecordWhenDebugExitWithBadRecordIsSet() throws Exception {
        // With debug_exit_with_bad_record=true, the first failed check ends the run.
        agent.set("sender=DebugSender", "debug_not_import=false", "debug_exit_with_bad_record=true", "max_retry_times=1");
        agent.write("a.log", track("1"), NO_EVENT, track("3"));
        agent.run();
        assertTrue(agent.log().contains("DebugService check failed"), agent.log());
        // Only the record before the refused one was sent.
        assertEquals(Arrays.asList("1"), agent.ids());
    }

    @Test
    void debugSenderOnlyChecksSavesNoProgressAndStopsAtTheFirstRefusedRecord() throws Exception {
        agent.set("sender=DebugSender", "debug_not_import=true");
        agent.write("a.log", track("1"), NO_EVENT, track("3"));
        agent.run();
        assertTrue(agent.log().contains("DebugService check failed"), agent.log());
        assertTrue(agent.records().isEmpty());
        // No context file exists, so no progress was stored.
        assertFalse(Files.exists(home.resolve("logagent.pid.context")));

        // nothing was saved as sent, so a real import afterwards sends every record
        agent.set("sender=BatchSender", "debug_not_import=");
        agent.start();
        agent.awaitRecords(3);
        agent.stop();
        // The batch import does not apply the debug check, so no-event is sent as well.
        assertEquals(Arrays.asList("1", "no-event", "3"), agent.ids());
    }

    @Test
    void consoleSenderLogsEachRecordAndSavesNoProgress() throws Exception {
        agent.set("sender=ConsoleSender");
        agent.write("a.log", track("1"));
        agent.start();
        agent.awaitLog("record: {\"type\":\"track\",\"event\":\"E\",\"distinct_id\":\"1\"");
        agent.stop();
        assertTrue(agent.records().isEmpty());
        assertFalse(Files.exists(home.resolve("logagent.pid.context")));
    }
}
