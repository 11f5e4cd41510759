/*
 * Checks that the agent stops without sending on a range of bad input: bad command-line arguments,
 * bad config entries, a second running instance, a context file saved under another id or host
 * key, and a service that binds the id to another host. When the service cannot be reached, it
 * must write the error to a last_error log. Each case runs the agent until it ends and then
 * searches its log for the expected message.
 */
package com.sensorsdata.logagent;

import static com.sensorsdata.logagent.AgentHarness.track;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RefusalTest {

    @TempDir
    Path home;

    /** Runs the agent with these config changes and arguments and expects it to refuse with message. */
    private static void refuses(AgentHarness agent, String message, String[] conf, String... args) throws Exception {
        agent.set(conf).run(args);
        assertTrue(agent.log().contains(message), "expected '" + message + "' in\n" + agent.log());
        assertTrue(agent.records().isEmpty());
    }

    /**
     * Packs config entries into an array, so that in refuses calls they stay apart from the
     * trailing agent arguments.
     */
    private static String[] conf(String... entries) {
        return entries;
    }

    @Test
    void refusesBadArguments() throws Exception {
        try (AgentHarness agent = new AgentHarness(home)) {
            agent.write("a.log", track("a1"));
            // With no arguments at all, the agent must say it has no config file path.
            agent.exit(agent.launch(Arrays.asList()));
            assertTrue(agent.log().contains("Can't get config file path."));
            agent.exit(agent.launch(Arrays.asList("--conf", "missing.conf")));
            assertTrue(agent.log().contains("missing.conf' not exists."));
            // The message says --offset may only be used together with --filename.
            refuses(agent, "参数 --offset 必须必须与参数 --filename 一起使用", conf(), "--offset", "3");
            // --filename must be a bare file name under the configured path, so a name with a
            // directory part is refused.
            refuses(agent, "在使用参数 --filename 时请直接使用配置中指定路径下的文件名", conf(), "--filename", "x/a.log");
        }
    }

    @Test
    void refusesBadConfig() throws Exception {
        try (AgentHarness agent = new AgentHarness(home)) {
            agent.write("a.log", track("a1"));
            String path = agent.data.toString();
            String uri = agent.conf.get("service_uri");
            // Config changes stay in effect for later cases. Each case therefore resets what the
            // previous one broke. For example, pattern=*.log undoes pattern=a.log before
            // service_uri is tested, and host, port and service_uri are restored before the sender
            // check.
            refuses(agent, "Property 'path', 'pattern' must be set.", conf("path="));
            refuses(agent, "not exists or isn't directory", conf("path=" + path + "/none"));
            refuses(agent, "File match pattern does not contain '*'", conf("path=" + path, "pattern=a.log"));
            refuses(agent, "'service_uri' must be end with '/log_agent'", conf("pattern=*.log", "service_uri=http://localhost:1/other"));
            refuses(agent, "Required field ('host' and 'port') or ('service_uri') must be set.", conf("service_uri="));
            refuses(agent, "Invalid host or port type.", conf("host=localhost", "port=abc"));
            refuses(agent, "Invalid port.", conf("port=70000"));
            refuses(agent, "Error sender type.", conf("host=", "port=", "service_uri=" + uri, "sender=FooSender"));
            // BatchSender makes the sender valid again, so the read-files type of 2 is the first
            // check to fail.
            refuses(agent, "operate read files type invalid", conf("sender=BatchSender", "operate_read_files_type=2"));
            refuses(agent, "Pid file must be specified.", conf("operate_read_files_type=", "pid_file="));
            // The message says the cron expression is not valid.
            refuses(agent, "当前 cron 表达式不合法", conf("pid_file=" + home.resolve("logagent.pid"), "operate_read_files_cron=every day"));

            // With the config valid again, the first instance keeps running. A second launch with
            // the same config must then report that an agent is already running.
            agent.set("operate_read_files_cron=").start();
            agent.awaitLog("WorkerManager start...");
            Process second = agent.launch(Arrays.asList("--conf", home.resolve("logagent.conf").toString()));
            agent.exit(second);
            agent.awaitLog("LogAgent is already running.");
            agent.stop();
        }
    }

    @Test
    void refusesAContextFileOfAnotherAgent() throws Exception {
        try (AgentHarness agent = new AgentHarness(home)) {
            agent.write("a.log", track("a1"));
            agent.start();
            agent.awaitRecords(1);
            agent.stop();
            Path context = home.resolve("logagent.pid.context");
            // Kept so that a context which is valid apart from one field can be written back
            // later.
            String saved = new String(Files.readAllBytes(context), StandardCharsets.UTF_8);

            agent.write("a.log", track("a2"));
            // Same context, but a different logagent_id.
            agent.set("logagent_id=other").run();
            assertTrue(agent.log().contains("LogAgent ID of current context file not match local context."));

            // Writes back the saved context with only host_key replaced. The id returns to test,
            // the value the first run used.
            Files.write(context, saved.replaceFirst("\"host_key\" : \"[^\"]*\"", "\"host_key\" : \"AA:AA\"").getBytes(StandardCharsets.UTF_8));
            agent.set("logagent_id=test").run();
            assertTrue(agent.log().contains("Host key of current context file not match local context."));
            // Neither refused run sent a2.
            assertTrue(agent.ids().equals(Arrays.asList("a1")), agent.ids().toString());
        }
    }

    @Test
    void refusesWhenTheServiceBindsTheIdToAnotherHost() throws Exception {
        try (AgentHarness agent = new AgentHarness(home)) {
            agent.write("a.log", track("a1"));
            // Posts straight to the harness's /log_agent endpoint, before the agent runs. The body
            // registers a context for this agent's id, data path and pattern under another host
            // key.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + agent.port + "/log_agent").openConnection();
            connection.setDoOutput(true);
            connection.getOutputStream().write(("{\"original_id\":\"test//" + agent.data + "//*.log\",\"context\":{\"host_key\":\"AA:AA\"}}")
                    .getBytes(StandardCharsets.UTF_8));
            assertTrue(connection.getResponseCode() == 200);
            agent.run();
            // The message says the service actively refused this progress request.
            assertTrue(agent.log().contains("服务端主动拒绝本次进度请求"), agent.log());
            assertTrue(agent.records().isEmpty());
        }
    }

    @Test
    void writesLastErrorWhenTheServiceCannotBeReached() throws Exception {
        try (AgentHarness agent = new AgentHarness(home)) {
            agent.write("a.log", track("a1"));
            // Nothing listens on a free port, so every call to the service fails.
            // max_retry_times=1 limits the retries.
            agent.set("service_uri=http://localhost:" + AgentHarness.freePort() + "/sa", "max_retry_times=1").run();
            String lastError = agent.logFiles("last_error.");
            assertTrue(lastError.contains("Fail to get LogAgent progress from server"), lastError);
            assertTrue(lastError.contains("Connection refused"), lastError);
        }
    }
}
