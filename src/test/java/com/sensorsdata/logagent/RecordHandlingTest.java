/*
 * Runs the agent as its own process through AgentHarness and checks how each input line is
 * handled. Lines that fail parsing or validation go to the invalid_records log, and some of them
 * carry an error type. A JSON array line becomes one record per element, and a time given in
 * seconds is sent in milliseconds. Every sent record gets project, lib and la fields. With
 * time_free, an expired record is let through and marked.
 */
package com.sensorsdata.logagent;

import static com.sensorsdata.logagent.AgentHarness.track;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordHandlingTest {

    /**
     * About three years back in milliseconds (3 × 365 × 24 × 3600 × 1000). The long literal makes
     * the product long arithmetic, so it does not overflow int.
     */
    private static final long THREE_YEARS_AGO = System.currentTimeMillis() - 3L * 365 * 24 * 3600 * 1000;
    private static final String EXPIRED = "{\"type\":\"track\",\"event\":\"E\",\"distinct_id\":\"old\",\"time\":" + THREE_YEARS_AGO + "}";

    @TempDir
    Path home;

    @Test
    void keepsBadLinesApartSplitsArraysAndMarksWhatItSends() throws Exception {
        try (AgentHarness agent = new AgentHarness(home)) {
            agent.set("project=shop");
            // Seconds since the epoch. The later time assertion expects this value times 1000.
            long seconds = System.currentTimeMillis() / 1000;
            agent.write("a.log",
                    "not json",
                    "{\"distinct_id\":\"no-type\"}",
                    "{\"type\":\"profile_set\",\"distinct_id\":\"text-time\",\"time\":\"abc\"}",
                    "{\"type\":\"profile_set\",\"distinct_id\":\"small-time\",\"time\":123}",
                    EXPIRED,
                    "[" + track("a1") + "," + track("a2") + "]",
                    "{\"type\":\"track\",\"event\":\"E\",\"distinct_id\":\"seconds\",\"time\":" + seconds + "}");
            agent.start();
            // Of the seven lines written, only three records should arrive: a1 and a2 from the
            // array, plus the seconds record.
            List<JsonNode> records = agent.awaitRecords(3);
            agent.stop();

            assertEquals(Arrays.asList("a1", "a2", "seconds"), agent.ids());
            assertEquals(seconds * 1000, records.get(2).get("time").asLong());
            for (JsonNode record : records) {
                assertEquals("shop", record.path("project").asText());
                assertTrue(record.has("lib") && record.has("la"), record.toString());
            }
            String invalid = agent.logFiles("invalid_records");
            assertTrue(invalid.contains("not json"), invalid);
            assertTrue(invalid.contains("\"error_type\":\"TYPE_IS_NULL\""), invalid);
            // The raw line is logged, so the string time appears still quoted.
            assertTrue(invalid.contains("\"distinct_id\":\"text-time\",\"time\":\"abc\""), invalid);
            assertTrue(invalid.contains("\"error_type\":\"TIME_IS_INVALID\""), invalid);
            assertTrue(invalid.contains("\"distinct_id\":\"old\"") && invalid.contains("EXPIRED_RECORD"), invalid);
        }
    }

    @Test
    void timeFreeMarksRecordsAndLetsAnyTimeThrough() throws Exception {
        try (AgentHarness agent = new AgentHarness(home)) {
            agent.set("time_free=true");
            agent.write("a.log", EXPIRED);
            agent.start();
            JsonNode record = agent.awaitRecords(1).get(0);
            agent.stop();
            assertEquals("old", record.path("distinct_id").asText());
            assertTrue(record.path("time_free").asBoolean());
        }
    }
}
