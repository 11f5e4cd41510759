/*
 * End-to-end runs of the agent that cover a failed run being restarted, scheduled gzip and delete
 * of read files, reading a rotating real-time file, reversed file order and a send speed limit.
 * Each test writes log lines into the data directory, starts the agent through AgentHarness and
 * checks what reached the service and what happened to the files.
 */
package com.sensorsdata.logagent;

import static com.sensorsdata.logagent.AgentHarness.track;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OverTimeTest {

    @TempDir
    Path home;

    @Test
    void aFailedRunIsFollowedByOneThatResumesWithoutLossOrDuplicates() throws Exception {
        try (AgentHarness agent = new AgentHarness(home)) {
            // The cron fires only at 03:00, so the read-file job is set up but does not run during
            // the test.
            agent.set("max_retry_times=10", "operate_read_files_type=0", "operate_read_files_cron=0 0 3 * * ?");
            agent.write("a.log", track("1"), track("2"));
            agent.start();
            agent.awaitRecords(2);
            // The ids are copied now because the records file is about to be deleted.
            List<String> ids = new ArrayList<>(agent.ids());

            // the service can't store records while its records file is a directory
            Files.delete(agent.records);
            Files.createDirectory(agent.records);
            agent.write("a.log", track("3"), track("4"));
            // Records 3 and 4 are held back until this line appears in the agent's log.
            agent.awaitLog("Executor lifecycle-2 started");
            Files.delete(agent.records);
            // The service starts a new records file, so these two records are 3 and 4 only.
            agent.awaitRecords(2);
            agent.stop();
            ids.addAll(agent.ids());
            // Joined with the first two, exactly 1 to 4 in order shows that the restart lost
            // nothing and repeated nothing.
            assertEquals(Arrays.asList("1", "2", "3", "4"), ids);
            assertFalse(agent.log().contains("Init workers instance failed"));
        }
    }

    @Test
    void gzipsReadFilesIntoOldEveryGivenHours() throws Exception {
        try (AgentHarness agent = new AgentHarness(home)) {
            // With 0 days, a.log qualifies as soon as it has been read, even though it was just
            // written.
            agent.set("operate_read_files_type=0", "operate_read_files_cron=0", "operate_read_files_before_days=0");
            agent.write("a.log", track("a1"));
            agent.write("b.log", track("b1"));
            agent.start();
            agent.awaitRecords(2);
            // a.log has been read and is gzipped into data/old and removed. b.log is the file
            // under progress and stays.
            agent.await(() -> Files.exists(agent.data.resolve("old/a.log.gzip")), "a.log gzipped into old/");
            agent.stop();
            assertFalse(Files.exists(agent.data.resolve("a.log")));
            assertTrue(Files.exists(agent.data.resolve("b.log")));
        }
    }

    @Test
    void deletesReadFilesOnACronAndEndsAfterItsLastRun() throws Exception {
        try (AgentHarness agent = new AgentHarness(home)) {
            // The cron runs every second. With max_retry_times=1 the first failed run is also the
            // last.
            agent.set("pattern=app_*.log", "operate_read_files_type=1", "operate_read_files_cron=* * * * * ?",
                    "operate_read_files_before_days=0", "max_retry_times=1");
            agent.write("app_1.log", track("a1"));
            agent.write("app_2.log", track("b1"));
            Process process = agent.start();
            agent.awaitRecords(2);
            // app_1.log has been read and is deleted. app_2.log is the file under progress and is
            // kept.
            agent.await(() -> !Files.exists(agent.data.resolve("app_1.log")), "app_1.log deleted");
            assertTrue(Files.exists(agent.data.resolve("app_2.log")));

            // sending fails, the only run ends, and the scheduler's threads don't keep the process alive
            agent.stopService();
            agent.write("app_2.log", track("b2"));
            // The process has to end by itself here. A thread still running would leave exit to
            // time out after 60 s.
            agent.exit(process);
            assertTrue(agent.log().contains("Reach max restart times 1"));
        }
    }

    @Test
    void readsByNameTheRealTimeFileLastAndFollowsItsRotation() throws Exception {
        try (AgentHarness agent = new AgentHarness(home)) {
            // The pattern "app.log.*" does not match app.log, which is read through
            // real_time_file_name instead.
            agent.set("pattern=app.log.*", "real_time_file_name=app.log");
            agent.write("app.log", track("now1"));
            agent.write("app.log.2", track("old2"));
            agent.write("app.log.1", track("old1"));
            agent.start();
            // Although app.log was written first, the expected order is old1, old2, now1, so
            // rotated files are read by name and the real-time file comes last.
            agent.awaitRecords(3);

            agent.write("app.log", track("now2"));
            // now2 goes in before the rename and now3 after it, into the renamed file, so both
            // must be read from app.log.3 before new1 from the new app.log.
            Files.move(agent.data.resolve("app.log"), agent.data.resolve("app.log.3"));
            agent.write("app.log.3", track("now3"));
            agent.write("app.log", track("new1"));
            agent.awaitRecords(6);
            agent.stop();
            assertEquals(Arrays.asList("old1", "old2", "now1", "now2", "now3", "new1"), agent.ids());
        }
    }

    @Test
    void reverseFileListReadsTheLastNameFirst() throws Exception {
        try (AgentHarness agent = new AgentHarness(home)) {
            agent.set("reverse_file_list=true");
            agent.write("1.log", track("1"));
            agent.write("2.log", track("2"));
            agent.start();
            agent.awaitRecords(2);
            agent.stop();
            // With reverse_file_list=true, 2.log is read before 1.log.
            assertEquals(Arrays.asList("2", "1"), agent.ids());
        }
    }

    @Test
    void speedLimitHoldsSendingToAboutThatManyRecordsASecond() throws Exception {
        try (AgentHarness agent = new AgentHarness(home)) {
            agent.set("speed_limit=50", "sender=DefaultSender");
            String[] lines = new String[250];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = track(String.valueOf(i));
            }
            agent.write("a.log", lines);
            agent.start();
            // Timing starts at the first record, so the agent's start-up time is not counted.
            agent.awaitRecords(1);
            long start = System.currentTimeMillis();
            agent.awaitRecords(250);
            long millis = System.currentTimeMillis() - start;
            agent.stop();
            // 250 records at 50 a second: the first 100 pass at once, the rest take about 4 s
            assertTrue(millis >= 2500 && millis <= 8000, millis + " ms");
        }
    }
}
