/*
 * Drives end-to-end tests through child JVMs. The constructor picks a free port, starts
 * CollectionService.java from stubs/ on it, waits until the port accepts connections and fills a
 * default config. Tests adjust the config with set, then start, run or launch LogAgentMain in the
 * home directory, where its output is appended to agent.out. Records that the service stores as
 * JSON lines in records.jsonl are read back with records and ids. await polls a check for up to 40
 * s and fails with the agent's logs, and close kills both child processes.
 */
package com.sensorsdata.logagent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

/**
 * Runs LogAgent as a user does, a child JVM of LogAgentMain in an agent home directory, against
 * the stand-in collection service of stubs/ in another child JVM.
 */
class AgentHarness implements AutoCloseable {
    /**
     * The children run on the same java binary as the tests.
     */
    static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    /**
     * Passing the test classpath lets the children load the main classes and the test classes,
     * such as ProcessorTest.Rename.
     */
    static final String CLASSPATH = System.getProperty("java.class.path");
    static final ObjectMapper MAPPER = new ObjectMapper();

    final Path home;
    final Path data;
    final Path records;
    final int port;
    /**
     * Insertion order is kept, so logagent.conf lists the keys in the order they were first set.
     */
    final Map<String, String> conf = new LinkedHashMap<>();
    /** The agent's classpath; a folder put first holds resources that replace the jar's. */
    String classpath = CLASSPATH;
    private final Process service;
    /**
     * This holds the most recently started agent, which stop and close act on.
     */
    private Process agent;

    AgentHarness(Path home) throws Exception {
        this.home = home;
        this.data = Files.createDirectories(home.resolve("data"));
        this.records = home.resolve("records.jsonl");
        // ServerSocket(0) makes the OS pick a free port. The socket is closed again so that the
        // service can bind that port.
        this.port = freePort();
        // Giving java a .java file runs it straight from source. The service gets its port and the
        // path it writes records to.
        service = new ProcessBuilder(JAVA, "-cp", CLASSPATH, Paths.get("stubs/CollectionService.java").toAbsolutePath().toString(),
                String.valueOf(port), records.toString())
                .redirectErrorStream(true).redirectOutput(home.resolve("service.out").toFile()).start();
        // The constructor returns only once the service accepts TCP connections, so an agent
        // started right after can reach it.
        await(() -> {
            try (Socket ignored = new Socket("localhost", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, "stand-in service up");
        conf.put("logagent_id", "test");
        conf.put("path", data.toString());
        conf.put("pattern", "*.log");
        conf.put("service_uri", "http://localhost:" + port + "/sa");
        conf.put("pid_file", home.resolve("logagent.pid").toString());
        conf.put("flush_sender_interval", "1");
        conf.put("retry_sleep_times", "1");
        conf.put("max_retry_times", "3");
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Sets config keys, "key=value" each; "key=" removes the key. */
    AgentHarness set(String... entries) {
        for (String entry : entries) {
            // The limit of 2 keeps any later '=' in the value, so "a=b=c" sets a to "b=c". An
            // entry with no '=' has no kv[1] and throws.
            String[] kv = entry.split("=", 2);
            if (kv[1].isEmpty()) {
                conf.remove(kv[0]);
            } else {
                conf.put(kv[0], kv[1]);
            }
        }
        return this;
    }

    Path writeConf() throws IOException {
        StringBuilder text = new StringBuilder();
        // Each entry is written as a raw key=value line, with no escaping.
        conf.forEach((key, value) -> text.append(key).append('=').append(value).append('\n'));
        return Files.write(home.resolve("logagent.conf"), text.toString().getBytes(StandardCharsets.UTF_8));
    }

    Process start(String... args) throws IOException {
        // --conf and the written file always come first, followed by any extra arguments.
        List<String> command = new ArrayList<>(Arrays.asList("--conf", writeConf().toString()));
        command.addAll(Arrays.asList(args));
        agent = launch(command);
        return agent;
    }

    /** LogAgentMain with exactly these arguments, in the agent home. */
    Process launch(List<String> args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-cp", classpath, LogAgentMain.class.getName()));
        command.addAll(args);
        ProcessBuilder builder = new ProcessBuilder(command).directory(home.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(home.resolve("agent.out").toFile()));
        // These variables are removed, so the child does not inherit them from the environment
        // running the tests.
        builder.environment().remove("SA_LOG_AGENT_CONFIG_FILE");
        builder.environment().remove("SA_LOG_AGENT_PID_FILE");
        return builder.start();
    }

    /** Runs a command-line tool in dir to its end; returns its exit code and output. */
    static String[] tool(Path dir, Class<?> tool, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-cp", CLASSPATH, tool.getName()));
        command.addAll(Arrays.asList(args));
        Path out = Files.createTempFile("tool", ".out");
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(out.toFile()).start();
        // A tool still running after 60 s fails the test and shows what it printed so far.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            throw new AssertionError("tool did not exit: " + read(out));
        }
        // Index 0 holds the exit code as text and index 1 holds the combined stdout and stderr.
        return new String[]{String.valueOf(process.exitValue()), read(out)};
    }

    /** Runs the agent to its end and returns its exit code. */
    int run(String... args) throws Exception {
        return exit(start(args));
    }

    int exit(Process process) throws Exception {
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            throw new AssertionError("agent did not exit:\n" + log());
        }
        return process.exitValue();
    }

    /** SIGTERM, as kill does, and waits for the agent to save its progress and exit. */
    void stop() throws Exception {
        // On Unix, Process.destroy sends SIGTERM, unlike destroyForcibly in close.
        agent.destroy();
        if (!agent.waitFor(60, TimeUnit.SECONDS)) {
            throw new AssertionError("agent did not stop:\n" + log());
        }
    }

    Path write(String file, String... lines) throws IOException {
        // Lines are joined with '\n' and end with one. The file is created if absent and appended
        // to otherwise, so repeated calls add lines.
        return Files.write(data.resolve(file), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** A track record of distinct_id id, timed now. */
    static String track(String id) {
        return "{\"type\":\"track\",\"event\":\"E\",\"distinct_id\":\"" + id + "\",\"time\":" + System.currentTimeMillis() + "}";
    }

    /** The distinct_id of each record sent, in order. */
    List<String> ids() throws IOException {
        List<String> ids = new ArrayList<>();
        for (JsonNode record : records()) {
            // A record without distinct_id yields "" here.
            ids.add(record.path("distinct_id").asText());
        }
        return ids;
    }

    List<JsonNode> records() throws IOException {
        List<JsonNode> list = new ArrayList<>();
        // Before the service stores anything the file may not exist, and that counts as no
        // records.
        if (Files.exists(records)) {
            for (String line : Files.readAllLines(records)) {
                list.add(MAPPER.readTree(line));
            }
        }
        return list;
    }

    List<JsonNode> awaitRecords(int count) throws Exception {
        // It waits for at least count records and returns all of them, which may be more.
        await(() -> records().size() >= count, count + " records");
        return records();
    }

    String log() throws IOException {
        // A missing file reads as "", so this works before the agent has logged anything.
        return read(home.resolve("log/logagent.log")) + read(home.resolve("agent.out"));
    }

    void awaitLog(String text) throws Exception {
        await(() -> log().contains(text), "log line: " + text);
    }

    /** Files of the log directory whose names start with prefix, joined. */
    String logFiles(String prefix) throws IOException {
        StringBuilder text = new StringBuilder();
        File[] files = home.resolve("log").toFile().listFiles((dir, name) -> name.startsWith(prefix));
        // listFiles returns null when the log directory does not exist, and that is treated as no
        // files.
        for (File file : files == null ? new File[0] : files) {
            text.append(read(file.toPath()));
        }
        return text.toString();
    }

    static String read(Path file) throws IOException {
        return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
    }

    interface Check {
        boolean test() throws Exception;
    }

    void await(Check check, String what) throws Exception {
        // The check runs right away, then every 200 ms until 40 s have passed.
        for (long end = System.currentTimeMillis() + 40_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            if (check.test()) {
                return;
            }
        }
        throw new AssertionError("timed out waiting for " + what + "\n" + log());
    }

    /** The stand-in service goes away, as a service that can't be reached. */
    void stopService() throws Exception {
        // Waiting for exit makes sure the port is closed before the test goes on.
        service.destroyForcibly().waitFor();
    }

    /** The body of a GET, or the exception's text when it fails. */
    static String get(String url) {
        try {
            return IOUtils.toString(new URL(url), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Failures come back as text, so a test can assert on the result of a request that
            // failed.
            return e.toString();
        }
    }

    @Override
    public void close() throws Exception {
        // agent stays null when no start was made.
        if (agent != null) {
            agent.destroyForcibly().waitFor();
        }
        service.destroyForcibly().waitFor();
    }
}
