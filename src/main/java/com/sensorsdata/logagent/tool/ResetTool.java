/*
 * Resets a stopped log agent from the command line. It loads the serialized context from the given
 * path, refuses to run while the pid file beside it exists or when no progress is recorded,
 * compresses the files already read into an "old" folder under the source path, and writes a new
 * logagent_id into the config file. It then deletes the context file and relaunches the start
 * script. main runs these steps in order and exits with a separate status code for each failure;
 * operateCurrReadFile reads the same static context, so it only works after main has loaded it.
 */
package com.sensorsdata.logagent.tool;

import com.beust.jcommander.JCommander;
import com.sensorsdata.logagent.LogAgentContext;
import com.sensorsdata.logagent.common.Constants;
import com.sensorsdata.logagent.reader.LogAgentSourceFileReader;
import com.sensorsdata.logagent.reader.SourceFile;
import com.sensorsdata.logagent.utils.CliUtils;
import com.sensorsdata.logagent.utils.SourceFilesUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * logagent 恢复性工具集
 * 存在的条件(1.生成 logagent.context 文件，2.logagent.context progress 非空)
 * 可以恢复(1.配置文件 logagent_id 重置 2.依据之前读的文件位点，将已读文件压缩至 old 文件夹 3.删除进度文件 4.重启 logagent 服务)
 */
public class ResetTool {

    private static final Logger log = LoggerFactory.getLogger(ResetTool.class);
    /**
     * Replaced in main by the instance read from the context file; operateCurrReadFile reads the
     * saved progress from that instance.
     */
    private static LogAgentContext context = new LogAgentContext();

    public static void main(String[] args) {

        ResetArgs resetArgs = new ResetArgs();
        JCommander commander = JCommander.newBuilder().addObject(resetArgs).build();
        commander.parse(args);
        if (resetArgs.getHelp()) {
            commander.usage();
            return;
        }
        /*
        step 1.
        依据 logagent.context 文件里序列化的 LogAgentContext
        反向序列化拿到 sourceProgress 和 contextFilePath
         */
        try {
            // A read failure exits with status 8, so every later step can rely on a loaded
            // context.
            context = Constants.DEFAULT_OBJECT_MAPPER.readValue(new File(resetArgs.getContextFilePath()), LogAgentContext.class);
        } catch (IOException e) {
            CliUtils.printToScreen("解析 LogAgent 进度文件失败！请检查进度文件是否已损坏！", e);
            System.exit(8);
        }

        /*
        step 2.
        检查 pid 文件（进度文件路径去掉 .context 后缀）是否存在，存在不允许恢复，并表明文件路径
        不存在可以开始后面恢复
         */
        File file = new File(StringUtils.substringBefore(context.getContextFile(), ".context"));
        // The pid path is the context path cut before its first ".context", e.g.
        // "/data/agent.pid.context" gives "/data/agent.pid"; an existing pid file means the agent
        // still runs, so the reset stops with status 5.
        if (file.exists()) {
            CliUtils.printToScreen("LogAgent 进程信息已存在，请先关闭 LogAgent 进程再使用重置操作！LogAgent Pid 文件路径：" + file.getAbsolutePath());
            System.exit(5);
        }

        /*
        step 3.
        检查 SourceProgress 是否为空，为空则无进度信息可供恢复
         */
        if (context.getSourceProgress() == null) {
            CliUtils.printToScreen("Context 文件中进度信息为空，无法进行重置操作！");
            System.exit(6);
        }

        /*
        step 4.
        依据进度(sourceProgress 和 contextFilePath)信息，复现进度情况，将已读文件压缩至 old 文件夹
        */
        LogAgentSourceFileReader logAgentSourceFileReader = FileListTool.initLogAgentFileReader(context);
        // The right value is the index of the file being read in the left list; -1 means no
        // current file, so no offset is computed and start is launched without arguments.
        Pair<List<SourceFile>, Integer> filesInfoPair = logAgentSourceFileReader.getFileListInfoByProgress(context.getSourceProgress());
        List<SourceFile> allFilesList = filesInfoPair.getLeft();
        Integer readFileIndex = filesInfoPair.getRight();
        Pair<List<SourceFile>, List<SourceFile>> filesPair = FileListTool.getReadAndUnreadFileListByIndex(allFilesList, readFileIndex, context.getSourceProgress().getLogFileName(), context.getReverseFileList());
        //将文件位点之前的已读文件压缩后存入 old 文件夹
        try {
            // The left list holds the files before the saved position; they go to sourcePath/old,
            // which a restarted agent does not rescan.
            SourceFilesUtils.compressFiles(filesPair.getLeft(), 0, context.getFileMatchPattern(), context.getSourcePath() + File.separator + "old");
        } catch (IOException e) {
            CliUtils.printToScreen("压缩已读文件至 old 文件夹出现异常，详情请查看 log 目录下异常记录信息！", e);
            System.exit(7);
        }

        //操作当前读文件，得到重启后开始读的偏移量
        long offset = -1;
        String filename = "";
        if (readFileIndex != -1) {
            try {
                filename = allFilesList.get(readFileIndex).getFileName();
                // Returns -1 when the current file itself was moved to old, which also drops the
                // filename and offset from the restart command.
                offset = operateCurrReadFile(allFilesList.get(readFileIndex));
            } catch (IOException e) {
                CliUtils.printToScreen(String.format("LogAgent 正在读文件信息（%s）查询不到，请检查该文件是否已被删除或损坏！", context.getSourceProgress().getLogFileName()), e);
                System.exit(6);
            }
        }
        log.info("compress read files list success.");

        /*
        step 5.
        将配置文件 logagent_id 修改，重启 LogAgent
        */
        //修改配置文件 logagent_id
        File configFile = new File(context.getConfigFile());
        PropertiesConfiguration configs = new PropertiesConfiguration();
        try {
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(configFile))) {
                configs.read(reader);
            }
        } catch (Exception e) {
            CliUtils.printToScreen("加载 LogAgent 配置文件出现异常，请检查 logagent.conf 文件是否被删除或损坏！", e);
            System.exit(4);
        }

        // Without an explicit id, the current time in milliseconds is used.
        String logAgentId = StringUtils.isNotBlank(resetArgs.getNewLogAgentId()) ? resetArgs.getNewLogAgentId() : String.valueOf(System.currentTimeMillis());

        // An unchanged id would not reset the agent, so the tool exits with status 2 before
        // writing anything.
        if (StringUtils.equals(logAgentId, configs.getString("logagent_id"))) {
            CliUtils.printToScreen("新生成的 logagent_id 与配置文件中值相同，请重新设置 logagent_id 值！");
            System.exit(2);
        }

        configs.setProperty("logagent_id", logAgentId);

        try {
            // Rewrites the whole file from the properties read above plus the new logagent_id.
            try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(configFile))) {
                configs.write(writer);
            }
        } catch (Exception e) {
            CliUtils.printToScreen("修改 LogAgent 配置文件 logagent_id 信息失败，详情请查看 log 目录下异常记录信息！", e);
            System.exit(3);
        }
        log.info("modify logAgentId from logagent.conf success.");


        //删除进度文件
        FileUtils.deleteQuietly(new File(resetArgs.getContextFilePath()));
        log.info("reset LogAgent,delete context file success.");

        CliUtils.printToScreen(String.format("重置操作成功，已读文件已压缩至读取路径 old 文件夹下，配置文件中 logagent_id 已重置为：%s，" +
                "自动执行 bin/start 命令重新启动！%n" +
                "请勿解压 old 文件夹内容至读取路径，避免重复读取！", logAgentId));

        //自动重启 LogAgent
        try {
            String cmd;
            // A non-negative offset means the current file stays in the source path, so start
            // resumes at that file and position.
            if (offset != -1) {
                //文件名作为位置参数 $1 传入，避免被 shell 解析
                cmd = resetArgs.getBin() + "/start --filename \"$1\" --offset " + offset;
            } else {
                cmd = resetArgs.getBin() + "/start";
            }
            // cmd runs as the -c script; "start" becomes $0 and filename becomes $1, so the
            // filename is never spliced into the command text. The process is not awaited, and a
            // launch failure is only printed.
            ProcessBuilder processBuilder = new ProcessBuilder("/bin/bash", "-l", "-c", cmd, "start", filename);
            processBuilder.start();
        } catch (IOException e) {
            CliUtils.printToScreen("bin/start 命令重新启动失败！", e);
        }

    }

    /**
     * 依据已读位点信息处理当前读文件，必要时压缩移动到 old 文件夹
     *
     * @param readFile 读文件操作对象
     * @return 当前读文件在原目录开始读的偏移量，文件已移至 old 目录时为 -1
     */
    private static long operateCurrReadFile(SourceFile readFile) throws IOException {
        // The boolean result picks the branch below; the offset returned on either kept-file path
        // is the saved one.
        boolean offsetWithinFile = readFile.setBeginOffset(context.getSourceProgress().getOffset());
        long nowOffset = context.getSourceProgress().getOffset();

        if (offsetWithinFile) {
            long count = SourceFilesUtils.shouldWriteFileCount(readFile);
            // When shouldWriteFileCount gives 1 or less, the file is compressed and moved to old,
            // so the restart ignores it and returns -1.
            if (count <= 1) {
                //<= 1 移动此文件到 old 目录
                String path = context.getSourcePath() + File.separator + "old";
                File file = new File(path);
                FileUtils.moveFileToDirectory(SourceFilesUtils.compressFile(readFile), file, true);
                return -1;
            }
            return nowOffset;
        }
        return nowOffset;
    }

}
