package com.sensorsdata.logagent;

import static com.sensorsdata.logagent.AgentHarness.get;
import static com.sensorsdata.logagent.AgentHarness.track;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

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
            agent.await(() -> get(server + "/progress").startsWith("{\"reading_file\":a.log,"), "progress of a.log");
            String info = get(server + "/info");
            agent.stop();
            assertTrue(info.startsWith("{\"log_agent_id\":test,\"read_source_path\":" + agent.data + ",\"pattern\":*.log,"
                    + "\"sender_type\":com.sensorsdata.logagent.sender.BatchSender,\"service_uri\":http://localhost:" + agent.port
                    + "/log_agent,\"target_uri\":http://localhost:" + agent.port + "/sa,"), info);
        }
    }

    @Test
    void healthFollowsTheFailureWindowsAndTheServerDoesNotOutliveTheAgent() throws Exception {
        try (AgentHarness agent = new AgentHarness(home)) {
            int port = AgentHarness.freePort();
            agent.set("enable_server=true", "server_port=" + port, "service_uri=http://localhost:" + AgentHarness.freePort() + "/sa",
                    "retry_sleep_times=2", "max_retry_times=4", "normal_window_time_min=0", "abort_window_count=2", "error_window_count=3");
            Process process = agent.start();
            String health = "http://localhost:" + port + "/health";
            agent.await(() -> get(health).startsWith("NORMAL|在异常统计窗口内，程序存在重试操作，目前已恢复正常"), "NORMAL after one failure");
            agent.await(() -> get(health).startsWith("ABORT|"), "ABORT after two failures");
            agent.await(() -> get(health).startsWith("ERROR|"), "ERROR after three failures");
            agent.exit(process);
        }
    }
}
