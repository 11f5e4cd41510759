/*
 * Checks the optional HTTP status server that enable_server turns on. /progress reports the
 * reading file, offset and count. /info reports config values. /health moves from NORMAL through
 * ABORT to ERROR as failed calls build up within the windows set in the config. A last test
 * confirms the agent still logs when the file appender's Capacity is zero.
 */
package com.sensorsdata.logagent;

import static com.sensorsdata.logagent.AgentHarness.MAPPER;
import static com.sensorsdata.logagent.AgentHarness.get;
import static com.sensorsdata.logagent.AgentHarness.track;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatusServerTest {

    @TempDir
    Path home;

    @Test
    void answersInfoAndProgress() throws Exception {
        try (AgentHarness agent = new AgentHarness(home)) {
            int port = AgentHarness.freePort();
            agent.set("enable_server=true", "server_port=" + port);
            agent.write("a.log", track("a1"));
            agent.start();
            agent.awaitRecords(1);
            String server = "http://localhost:" + port;
            // Polls because early /progress answers may not yet start with reading_file.
            agent.await(() -> get(server + "/progress").startsWith("{\"reading_file\":"), "progress");
            JsonNode progress = MAPPER.readTree(get(server + "/progress"));
            JsonNode info = MAPPER.readTree(get(server + "/info"));
            agent.stop();
            assertEquals("a.log", progress.path("reading_file").asText());
            assertTrue(progress.path("offset").isNumber() && progress.path("count").isNumber(), progress.toString());
            assertEquals("test", info.path("log_agent_id").asText());
            assertEquals(agent.data.toString(), info.path("read_source_path").asText());
            assertEquals("*.log", info.path("pattern").asText());
            assertEquals("com.sensorsdata.logagent.sender.BatchSender", info.path("sender_type").asText());
            assertEquals("http://localhost:" + agent.port + "/log_agent", info.path("service_uri").asText());
            assertEquals("http://localhost:" + agent.port + "/sa", info.path("target_uri").asText());
            // project is never set in the config, so /info returns JSON null for it.
            assertTrue(info.path("project").isNull(), info.toString());
        }
    }

    @Test
    void healthFollowsTheFailureWindowsAndTheServerDoesNotOutliveTheAgent() throws Exception {
        try (AgentHarness agent = new AgentHarness(home)) {
            int port = AgentHarness.freePort();
            // The target is a free port, so every call fails. abort_window_count=2 and
            // error_window_count=3 set the failure counts for ABORT and ERROR, and the waits below
            // follow those steps in order.
            agent.set("enable_server=true", "server_port=" + port, "service_uri=http://localhost:" + AgentHarness.freePort() + "/sa",
                    "retry_sleep_times=2", "max_retry_times=4", "normal_window_time_min=0", "abort_window_count=2", "error_window_count=3");
            Process process = agent.start();
            String health = "http://localhost:" + port + "/health";
            // The message says the program retried within the error window and has since
            // recovered.
            agent.await(() -> get(health).startsWith("NORMAL|在异常统计窗口内，程序存在重试操作，目前已恢复正常"), "NORMAL after one failure");
            agent.await(() -> get(health).startsWith("ABORT|"), "ABORT after two failures");
            agent.await(() -> get(health).startsWith("ERROR|"), "ERROR after three failures");
            agent.exit(process);
        }
    }

    @Test
    void logsWithARecentEventsCapacityOfZero() throws Exception {
        try (AgentHarness agent = new AgentHarness(home)) {
            Path classes = Files.createDirectories(home.resolve("classes"));
            // The path is relative, so the test needs the project root as its working directory.
            String properties = AgentHarness.read(Paths.get("src/main/resources/log4j.properties"));
            Files.write(classes.resolve("log4j.properties"), (properties + "log4j.appender.file.Capacity=0\n").getBytes(StandardCharsets.UTF_8));
            // Putting this directory first on the classpath makes the agent load the altered
            // log4j.properties ahead of any copy after it.
            agent.classpath = classes + File.pathSeparator + AgentHarness.CLASSPATH;
            agent.write("a.log", track("a1"));
            agent.start();
            agent.awaitRecords(1);
            agent.stop();
            assertTrue(agent.log().contains("LogAgent ID:test"), agent.log());
        }
    }
}
