/*
 * Runs the command-line tools against an agent's data and context files. FileListTool lists read,
 * reading and unread files, copies what is left to send, and archives or deletes read files.
 * ResetTool archives read files, renames the agent id and calls bin/start with the place to
 * resume. VersionTool prints the build version and upgrades an agent directory from a local or
 * downloaded tar package. That upgrade keeps logagent.conf and the context file, and it refuses
 * while a pid file exists. tool returns a status code first and the output second.
 */
package com.sensorsdata.logagent;

import static com.sensorsdata.logagent.AgentHarness.read;
import static com.sensorsdata.logagent.AgentHarness.tool;
import static com.sensorsdata.logagent.AgentHarness.track;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sensorsdata.logagent.tool.FileListTool;
import com.sensorsdata.logagent.tool.ResetTool;
import com.sensorsdata.logagent.tool.VersionTool;
import com.sensorsdata.logagent.utils.VersionUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToolsTest {

    @TempDir
    Path home;

    /** An agent that read a.log and b.log to its end and stopped; then b.log grew by b3 and c.log came. */
    private AgentHarness stoppedAgentWithNewLines(String b1) throws Exception {
        AgentHarness agent = new AgentHarness(home);
        agent.write("a.log", track("a1"));
        agent.write("b.log", b1, track("b2"));
        agent.start();
        // Three records: a1, b1 and b2.
        agent.awaitRecords(3);
        agent.stop();
        // Both lines are written after the stop, so they are unsent. The tools are expected to
        // report b.log's offset as the length of b1 plus its newline, which is the start of b2.
        agent.write("b.log", track("b3"));
        agent.write("c.log", track("c1"));
        return agent;
    }

    @Test
    void fileListToolShowsCopiesAndOperatesOnFilesOnlyWhenAllowed() throws Exception {
        String b1 = track("b1");
        try (AgentHarness agent = stoppedAgentWithNewLines(b1)) {
            String context = home.resolve("logagent.pid.context").toString();
            // With -srf and -suf, the output has a.log as read, b.log as reading with its offset,
            // and c.log as unread.
            String out = tool(home, FileListTool.class, "-cf", context, "-srf", "-suf")[1];
            assertTrue(out.contains("read files: a.log\n"), out);
            assertTrue(out.contains("reading file: b.log, offset: " + (b1.length() + 1) + "\n"), out);
            assertTrue(out.contains("unread files: c.log\n"), out);

            // Without -n and with the agent stopped, -orf changes nothing, and a.log stays.
            out = tool(home, FileListTool.class, "-cf", context, "-orf", "1")[1];
            assertTrue(out.contains("LogAgent is not running, no file is changed."), out);
            assertTrue(Files.exists(agent.data.resolve("a.log")));

            Path copy = home.resolve("copy");
            // The copy holds what is left to send: all of c.log, and b.log from b2 onwards.
            tool(home, FileListTool.class, "-cf", context, "-n", "-cp", copy.toString());
            assertEquals(read(agent.data.resolve("c.log")), read(copy.resolve("c.log")));
            assertTrue(read(copy.resolve("b.log")).startsWith("{\"type\":\"track\",\"event\":\"E\",\"distinct_id\":\"b2\""));
            assertTrue(read(copy.resolve("b.log")).contains("\"b3\""));

            // -orf 0 together with -obd 0 and -ofp a* gzips the matching read file into old/ and
            // removes the original.
            tool(home, FileListTool.class, "-cf", context, "-n", "-orf", "0", "-obd", "0", "-ofp", "a*");
            assertTrue(Files.exists(agent.data.resolve("old/a.log.gzip")));
            assertFalse(Files.exists(agent.data.resolve("a.log")));

            // while the agent runs, read files are deleted without -n
            agent.start();
            agent.awaitRecords(5);
            // Waiting until the context names c.log ensures b.log counts as read before the tool
            // runs.
            agent.await(() -> read(home.resolve("logagent.pid.context")).contains("\"n\" : \"c.log\""), "progress in c.log");
            // With the agent running, -orf 1 deletes read files without -n. c.log, still being
            // read, is kept.
            tool(home, FileListTool.class, "-cf", context, "-orf", "1");
            agent.stop();
            assertFalse(Files.exists(agent.data.resolve("b.log")));
            assertTrue(Files.exists(agent.data.resolve("c.log")));
        }
    }

    /** A bin directory whose start script writes the arguments it was given to bin/started. */
    private Path bin() throws Exception {
        Path bin = Files.createDirectories(home.resolve("testbin"));
        // The script writes its arguments to a file called started next to itself.
        Path start = Files.write(bin.resolve("start"), "#!/bin/bash\necho \"$@\" > \"$(dirname \"$0\")/started\"\n".getBytes(StandardCharsets.UTF_8));
        // setExecutable returns false if the permission could not be changed.
        assertTrue(start.toFile().setExecutable(true));
        return bin;
    }

    @Test
    void resetToolArchivesReadFilesRenamesTheAgentAndRestartsItInsideTheReadingFile() throws Exception {
        String b1 = track("b1");
        try (AgentHarness agent = stoppedAgentWithNewLines(b1)) {
            Path bin = bin();
            String[] result = tool(home, ResetTool.class, "--context_file", home.resolve("logagent.pid.context").toString(),
                    "--new_logagent_id", "renamed", "--bin", bin.toString());
            assertEquals("0", result[0], result[1]);
            agent.await(() -> Files.exists(bin.resolve("started")), "start run");
            // Two lines, b2 and b3, remain after the saved offset. So b.log is kept, and start
            // gets --filename and --offset pointing at b2.
            assertEquals("--filename b.log --offset " + (b1.length() + 1) + "\n", read(bin.resolve("started")));
            assertTrue(Files.exists(agent.data.resolve("old/a.log.gzip")));
            assertTrue(Files.exists(agent.data.resolve("b.log")));
            assertTrue(read(home.resolve("logagent.conf")).contains("logagent_id=renamed"));
            // The old context file is removed.
            assertFalse(Files.exists(home.resolve("logagent.pid.context")));
        }
    }

    @Test
    void resetToolArchivesTheReadingFileWhenAtMostOneLineIsLeft() throws Exception {
        try (AgentHarness agent = new AgentHarness(home)) {
            agent.write("a.log", track("a1"), track("a2"));
            agent.start();
            agent.awaitRecords(2);
            agent.stop();
            Path bin = bin();
            tool(home, ResetTool.class, "--context_file", home.resolve("logagent.pid.context").toString(), "--bin", bin.toString());
            agent.await(() -> Files.exists(bin.resolve("started")), "start run");
            // The script wrote only a newline, so start got no arguments: no more than one line
            // was left after the offset, and a.log was archived.
            assertEquals("\n", read(bin.resolve("started")));
            assertTrue(Files.exists(agent.data.resolve("old/a.log.gzip")));
            assertFalse(Files.exists(agent.data.resolve("a.log")));
            // With no --new_logagent_id, a 13-digit id is written into the config.
            assertTrue(read(home.resolve("logagent.conf")).matches("(?s).*logagent_id=\\d{13}.*"));
        }
    }

    @Test
    void resetToolRefusals() throws Exception {
        try (AgentHarness agent = new AgentHarness(home)) {
            Path context = home.resolve("logagent.pid.context");
            Files.write(context, "not json".getBytes(StandardCharsets.UTF_8));
            // Each refusal is checked by the status code the tool returns. A context file that is
            // not JSON gives 8.
            assertEquals("8", tool(home, ResetTool.class, "--context_file", context.toString())[0]);

            // JSON that holds only context_file gives 6.
            Files.write(context, ("{\"context_file\":\"" + context + "\"}").getBytes(StandardCharsets.UTF_8));
            assertEquals("6", tool(home, ResetTool.class, "--context_file", context.toString())[0]);

            Files.delete(context);
            agent.write("a.log", track("a1"));
            agent.start();
            agent.awaitRecords(1);
            // Waits until progress is saved, so the tool reads a full context while the agent is
            // still running.
            agent.await(() -> read(context).contains("\"source_progress\" : {"), "progress in the context file");
            String[] running = tool(home, ResetTool.class, "--context_file", context.toString());
            assertEquals("5", running[0]);
            // The message asks to stop the agent process before resetting.
            assertTrue(running[1].contains("请先关闭 LogAgent 进程再使用重置操作"), running[1]);
            agent.stop();

            // A new id equal to the one in the config is refused, and the context file is left in
            // place.
            String[] sameId = tool(home, ResetTool.class, "--context_file", context.toString(), "--new_logagent_id", "test");
            assertEquals("2", sameId[0]);
            assertTrue(sameId[1].contains("新生成的 logagent_id 与配置文件中值相同"), sameId[1]);
            assertTrue(Files.exists(context));
        }
    }

    @Test
    void versionToolPrintsTheVersionTheBuildWrote() throws Exception {
        String version = VersionUtil.getCurrentVersion();
        assertFalse(version.equals("0.0"));
        String out = tool(home, VersionTool.class, "-v")[1];
        assertTrue(out.contains("当前 LogAgent 版本号为：" + version), out);
    }

    /** A package of the agent directory "agent" holding bin/start and VERSION, as tar packs a directory or its files. */
    private static byte[] packageTar(boolean directoryEntries) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(bytes)) {
            for (String name : directoryEntries ? new String[]{"agent/", "agent/bin/", "agent/bin/start", "agent/VERSION"}
                    : new String[]{"agent/bin/start", "agent/VERSION"}) {
                // Directory entries, whose names end in '/', are empty. Each file holds "new "
                // plus its own path, which assertUpgraded checks for VERSION.
                byte[] content = name.endsWith("/") ? new byte[0] : ("new " + name).getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry entry = new TarArchiveEntry(name);
                // The size must be set before putArchiveEntry, because the tar header written
                // there records it.
                entry.setSize(content.length);
                tar.putArchiveEntry(entry);
                tar.write(content);
                tar.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * After an upgrade, the new files are in place and start is executable. logagent.conf and the
     * context file are carried over, and files only the old directory had, such as old.txt, are
     * gone.
     */
    private static void assertUpgraded(Path agentDir) throws Exception {
        assertEquals("new agent/VERSION", read(agentDir.resolve("VERSION")));
        assertTrue(agentDir.resolve("bin/start").toFile().canExecute());
        assertEquals("logagent_id=kept\n", read(agentDir.resolve("logagent.conf")));
        assertTrue(Files.exists(agentDir.resolve("logagent.pid.context")));
        assertFalse(Files.exists(agentDir.resolve("old.txt")));
    }

    private static String[] backups(Path home) {
        // Backups are entries beside the agent directory whose names start with agent and end in
        // _bak.
        return home.toFile().list((dir, name) -> name.startsWith("agent") && name.endsWith("_bak"));
    }

    @Test
    void versionToolUpgradesFromALocalPackageOrADownloadButNotWhileTheAgentRuns() throws Exception {
        Path agentDir = Files.createDirectories(home.resolve("agent"));
        Files.write(agentDir.resolve("logagent.conf"), "logagent_id=kept\n".getBytes(StandardCharsets.UTF_8));
        Files.write(agentDir.resolve("logagent.pid.context"), "{}".getBytes(StandardCharsets.UTF_8));
        Files.write(agentDir.resolve("old.txt"), "old".getBytes(StandardCharsets.UTF_8));
        Path tar = Files.write(home.resolve("new.tar"), packageTar(true));

        // With a pid file present, the tool reports the agent as running and leaves the directory
        // untouched.
        Files.write(agentDir.resolve("logagent.pid"), "1".getBytes(StandardCharsets.UTF_8));
        String out = tool(home, VersionTool.class, "-l", tar.toString(), "-p", agentDir.toString())[1];
        assertTrue(out.contains("LogAgent 正在运行中"), out);
        assertTrue(Files.exists(agentDir.resolve("old.txt")));
        Files.delete(agentDir.resolve("logagent.pid"));

        // With -d, the upgrade leaves no backup directory behind.
        tool(home, VersionTool.class, "-l", tar.toString(), "-p", agentDir.toString(), "-d");
        assertUpgraded(agentDir);
        assertEquals(0, backups(home).length);

        // A loopback server on a free port serves the same tar, so the download path can be
        // tested.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/agent.tar", exchange -> {
            byte[] body = Files.readAllBytes(tar);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream response = exchange.getResponseBody()) {
                response.write(body);
            }
        });
        server.start();
        try {
            Files.write(agentDir.resolve("old.txt"), "old".getBytes(StandardCharsets.UTF_8));
            // The tool gets agentDir instead of home and no -p, and it still upgrades that
            // directory. Without -d, a backup holding old.txt remains.
            tool(agentDir, VersionTool.class, "-u", "http://127.0.0.1:" + server.getAddress().getPort() + "/agent.tar");
        } finally {
            server.stop(0);
        }
        assertUpgraded(agentDir);
        String[] backups = backups(home);
        assertEquals(1, backups.length);
        assertTrue(new File(home.toFile(), backups[0] + "/old.txt").exists());

        // Neither -u nor -l is given, so nothing is upgraded.
        out = tool(home, VersionTool.class, "-p", agentDir.toString())[1];
        assertTrue(out.contains("升级版本必须要指定 -u/-l 其中一个参数"), out);
    }

    @Test
    void versionToolUpgradesIntoTheTargetDirectoryButNotOverAFolderOfTheNewName() throws Exception {
        Path agentDir = Files.createDirectories(home.resolve("agent"));
        Files.write(agentDir.resolve("logagent.conf"), "logagent_id=kept\n".getBytes(StandardCharsets.UTF_8));
        Files.write(agentDir.resolve("logagent.pid.context"), "{}".getBytes(StandardCharsets.UTF_8));
        Path target = Files.createDirectories(home.resolve("target"));
        Path tar = Files.write(home.resolve("new.tar"), packageTar(false));

        // A folder named agent already in the target makes the tool refuse, and no backup is made.
        Files.createDirectories(target.resolve("agent"));
        String out = tool(home, VersionTool.class, "-l", tar.toString(), "-p", agentDir.toString(), "-n", target.toString())[1];
        assertTrue(out.contains("已经存在文件名 agent"), out);
        assertEquals(0, backups(home).length);
        Files.delete(target.resolve("agent"));

        // This package has no directory entries. With -n the new version goes into target/agent,
        // and with -d the old directory is removed.
        tool(home, VersionTool.class, "-l", tar.toString(), "-p", agentDir.toString(), "-n", target.toString(), "-d");
        assertUpgraded(target.resolve("agent"));
        assertFalse(Files.exists(agentDir));
    }
}
