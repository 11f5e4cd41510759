/*
 * Parses the command-line arguments, loads the properties file into a LogAgentConf bean, validates
 * the agent ID, pid file and context file, optionally starts the HTTP server, and then hands
 * control to a Supervisor. Each check method returns true to mean "stop startup", and main then
 * returns without error. checkWriteContextFile fills the shared LogAgent context and merges state
 * from an existing context file. checkNeedRewriteConfigFile then reads that context's source path,
 * so the order of the checks matters. Static fields expose the show-progress flag and the
 * supervisor to other code.
 */
package com.sensorsdata.logagent;

import com.beust.jcommander.JCommander;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ext.Java7SupportImpl;
import com.sensorsdata.logagent.common.Configuration;
import com.sensorsdata.logagent.common.Constants;
import com.sensorsdata.logagent.dataflow.Supervisor;
import com.sensorsdata.logagent.server.HttpServer;
import com.sensorsdata.logagent.utils.EnvUtils;
import com.sensorsdata.logagent.utils.VersionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.nio.file.Paths;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogAgentMain {
    private static final Logger logger = LoggerFactory.getLogger(LogAgentMain.class);
    /**
     * Null until main copies the command-line flag into it, after all startup checks have passed.
     */
    private static Boolean showProgress;
    private static Supervisor supervisor;
    private static final String VERSION = VersionUtil.getCurrentVersion();

    static {
        // Runs before main: Jackson's Java 7 support is initialised and log4j is configured from
        // the classpath log4j.properties. Any exception is only logged as a warning, so startup
        // continues.
        Java7SupportImpl.instance();
        try (InputStream is = LogAgentMain.class.getClassLoader().getResourceAsStream("log4j.properties")) {
            PropertyConfigurator.configure(is);
        } catch (Exception e) {
            logger.warn("Can't init log4j", e);
        }
    }

    public static String getVersion() {
        return VERSION;
    }

    public static void main(String[] args) {
        logger.info("LogAgent version: {}", VERSION);
        LogAgentArgs logAgentArgs = new LogAgentArgs();
        JCommander commander = JCommander.newBuilder()
                .addObject(logAgentArgs)
                .build();
        commander.parse(args);

        // 打印帮助
        if (logAgentArgs.getHelp()) {
            commander.usage();
            return;
        }
        // 检测参数
        if (LogAgentArgs.assertArgs(logAgentArgs)) {
            return;
        }

        // 获取配置文件
        File configFile = Paths.get(logAgentArgs.getConf()).toAbsolutePath().normalize().toFile();
        PropertiesConfiguration configs = new PropertiesConfiguration();
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(configFile))) {
            configs.read(reader);
        } catch (Exception e) {
            logger.error("Load config from configFile failed.[configFile:{}]", configFile, e);
            return;
        }
        LogAgentConf logAgentConf = LogAgentConf.loadConfigToBean(configs);

        // A true result means either a check failed or the run was only for showing the
        // configuration.
        if (checkLogAgentParams(configFile, configs, logAgentArgs, logAgentConf)) {
            return;
        }

        setShowProgress(logAgentArgs.getShowProgress());

        // 启动LogAgent提供的HTTP服务
        if (Boolean.TRUE.equals(logAgentConf.getEnableServer())) {
            HttpServer logAgentServer = new HttpServer(logAgentConf.getServerPort());
            try {
                logAgentServer.start();
            } catch (Exception e) {
                logger.error("start log agent server fail", e);
            }
        } else {
            logger.info("not init logAgent server.");
        }
        LogAgent.LogAgentFactory logAgentFactory = new LogAgent.LogAgentFactory();

        // 初始化守护线程，检测LogAgent任务失效
        supervisor = new Supervisor(logAgentFactory, logAgentConf.getMaxRetryTimes(), logAgentConf.getRetrySleepTimes());
        supervisor.run();
    }

    /**
     * Returns true to abort. The ID is stored in Configuration before assertConfParams reads it.
     * The pid-file override is applied before the context path is derived from it. The context
     * check fills the shared context before the rewrite check reads that context.
     */
    private static boolean checkLogAgentParams(File configFile, PropertiesConfiguration configs, LogAgentArgs args, LogAgentConf logAgentConf) {
        // 优先使用命令行指定的ID，否则使用配置文件中的ID
        String logAgentId = args.getLogAgentId() == null ? logAgentConf.getLogAgentId() : args.getLogAgentId();
        if (checkLogAgentId(logAgentId)) {
            return true;
        }
        logger.info("LogAgent ID:{}", logAgentId);
        // 命令行指定的 pid 文件优先，锁、上下文文件都使用它
        if (StringUtils.isNotBlank(args.getPidFile())) {
            logAgentConf.setPidFile(args.getPidFile());
        }

        if (LogAgentConf.assertConfParams(logAgentConf, Configuration.getExtractorId())) {
            return true;
        }

        // 检测记录上下文的文件配置合法性
        File contextFile = Paths.get(logAgentConf.getPidFile() + ".context").toAbsolutePath().normalize().toFile();
        // 对比记录上下文与当前配置是否相同
        if (checkWriteContextFile(contextFile, args, logAgentConf)) {
            return true;
        }

        // 打印配置信息
        if (args.getShowConf()) {
            return true;
        }

        // 检测是否需要重新写配置
        if (checkNeedRewriteConfigFile(configs, args, logAgentConf)) {
            // The whole file is written from configs, which checkNeedRewriteConfigFile has already
            // updated in place.
            try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(configFile))) {
                configs.write(writer);
            } catch (Exception e) {
                logger.error("Can't rewrite config file", e);
                return true;
            }
        }

        return false;
    }

    /**
     * Copies the arguments and the bean into the shared context. The agent ID is taken from
     * Configuration, which checkLogAgentId has already set. Target, processor, project and
     * read-files type only overwrite the context when they have a value.
     */
    private static void convertParamsToContext(LogAgentContext context, LogAgentArgs args, LogAgentConf conf) {
        // 设置上下文
        context.setVersion(VERSION);
        context.setCmdArgs(args.toString());
        context.setConfigFile(args.getConf());
        context.setManualStartFileName(args.getFileName());
        // A manual start is flagged whenever a file name was given on the command line.
        context.setNeedDealWithManualStart(args.getFileName() != null);
        context.setManualStartFileOffset(args.getOffset());
        context.setLogAgentId(Configuration.getExtractorId());
        // This absolute, normalized path is the value that checkNeedRewriteConfigFile compares
        // with the configured path.
        context.setSourcePath(Paths.get(conf.getFilePath()).toAbsolutePath().normalize().toString());
        context.setFileMatchPattern(conf.getFileMatchPattern());
        context.setRealTimeFileName(conf.getRealTimeFileName());
        // URI.create throws IllegalArgumentException on a malformed service URI; the host key below
        // parses it again.
        context.setServiceUri(URI.create(conf.getServiceUri()));
        // The sender name becomes a class name in the sender package. For example, "Foo" becomes
        // com.sensorsdata.logagent.sender.Foo.
        context.setSenderType("com.sensorsdata.logagent.sender." + conf.getSender());
        context.setReverseFileList(conf.getReverseFileList());
        context.setBatchSenderBuffer(conf.getBatchSenderBuffer());
        context.setFlushSenderInterval(conf.getFlushSenderInterval());
        context.setSendingSpeedLimit(conf.getSpeedLimit());
        if (StringUtils.isNotBlank(conf.getTarget())) {
            context.setTargetUri(URI.create(conf.getTarget()));
        }
        if (StringUtils.isNotBlank(conf.getProcessor())) {
            context.setProcessorClassName(conf.getProcessor());
        }
        if (StringUtils.isNotBlank(conf.getProject())) {
            context.setProject(conf.getProject());
        }
        if (conf.getOperateReadFilesType() != null) {
            context.setOperateReadFilesType(conf.getOperateReadFilesType());
        }
        context.setTimeFree(conf.getTimeFree());
        context.setOperateReadFilesCron(conf.getOperateReadFilesCron());
        context.setOperateReadFilesBeforeDays(conf.getOperateReadFilesBeforeDays());
        context.setHostName(EnvUtils.getCanonicalHostName("unknown"));
        // The host key is derived using the host part of the service URI.
        context.setHostKey(EnvUtils.getHostKeyFromMacAddress(URI.create(conf.getServiceUri()).getHost()));
        context.setPid(EnvUtils.getMyPid());
        // pid_file+'.context' 作为上下文的文件名
        context.setContextFile(Paths.get(conf.getPidFile() + ".context").toAbsolutePath().normalize().toString());
        context.setSendDataTimeoutMs(conf.getHttpRequestTimeoutMs());
        context.setMaxRetryTimes(conf.getMaxRetryTimes());
        context.setRetrySleepTimes(conf.getRetrySleepTimes());
        context.setErrorWindowTimeMin(conf.getErrorWindowTimeMin());
        context.setErrorWindowCount(conf.getErrorWindowCount());
        context.setAbortWindowCount(conf.getAbortWindowCount());
        context.setNormalWindowTimeMin(conf.getNormalWindowTimeMin());
    }


    /**
     * Updates both the bean and the PropertiesConfiguration for logagent_id, pid_file and path.
     * Returns true if any of the three changed.
     */
    private static boolean checkNeedRewriteConfigFile(PropertiesConfiguration config, LogAgentArgs args, LogAgentConf conf) {
        boolean flag = false;
        // 从命令行输入参数获取配置
        // 如果有指定logagent_id，且logagent_id与conf中不同则更新
        if (StringUtils.isNotBlank(args.getLogAgentId()) && !StringUtils.equals(args.getLogAgentId(), conf.getLogAgentId())) {
            logger.info("Will rewrite 'logagent_id' from '{}' to '{}'(from args).", conf.getLogAgentId(), args.getLogAgentId());
            conf.setLogAgentId(args.getLogAgentId());
            config.setProperty("logagent_id", args.getLogAgentId());
            flag = true;
        }
        // 如果有指定PidFile，且PidFile与配置文件中不同则更新
        String confPidFile = config.getString("pid_file", System.getenv("SA_LOG_AGENT_PID_FILE"));
        if (StringUtils.isNotBlank(args.getPidFile()) && !StringUtils.equals(args.getPidFile(), confPidFile)) {
            logger.info("Will rewrite 'pid_file' from '{}' to '{}'(from args).", confPidFile, args.getPidFile());
            conf.setPidFile(args.getPidFile());
            config.setProperty("pid_file", args.getPidFile());
            flag = true;
        }
        // Relies on the context filled by checkWriteContextFile. A relative path such as "logs"
        // differs from its absolute source path, so the absolute form is written back.
        LogAgentContext context = LogAgent.getContext();
        if (!StringUtils.equals(conf.getFilePath(), context.getSourcePath())) {
            logger.info("Will rewrite 'path' from '{}' to '{}'(from args).", conf.getFilePath(), context.getSourcePath());
            conf.setFilePath(context.getSourcePath());
            config.setProperty("path", context.getSourcePath());
            flag = true;
        }
        return flag;
    }

    /**
     * Returns true when no usable ID exists. With a blank ID, whatever extractor ID Configuration
     * already holds is used. Null or "localhost" aborts startup.
     */
    private static boolean checkLogAgentId(String logAgentId) {
        // 如果指定了logAgentId，则在Configuration中直接设置extractorId
        if (StringUtils.isNotBlank(logAgentId)) {
            Configuration.setExtractorId(logAgentId);
            logger.info("Use LogAgentID from conf");
        } else {
            logger.info("Use FQDN as LogAgentID");
        }
        // 未获取到 logAgentId，退出
        if (Configuration.getExtractorId() == null) {
            logger.error("Can't get long host name(FQDN), please set 'logagent_id' explicitly.");
            return true;
        }
        // logAgentId = localhost 不允许
        if (StringUtils.equals("localhost", Configuration.getExtractorId())) {
            logger.error("'logagent_id' should not be 'localhost', please set 'logagent_id' explicitly");
            logger.error("未指定 logagent_id 时将使用 FQDN 作为 logagent_id，但当前 FQDN 取值为 'localhost' 时不可用，因为这个值不能用来区别机器。请显式设置 logagent_id。");
            return true;
        }
        return false;
    }

    /**
     * Returns true to abort. The method reads any existing context file, proves the file is
     * writable, builds the current context and compares it with the old one. A false result from
     * checkContextValid lets startup continue, carrying over the cookies and, if missing, the
     * progress.
     */
    private static boolean checkWriteContextFile(File contextFile, LogAgentArgs args, LogAgentConf conf) {
        // 读取上下文文件内容
        String contextStr = null;
        if (contextFile.exists()) {
            try {
                contextStr = FileUtils.readFileToString(contextFile);
            } catch (IOException e) {
                logger.error("Can't read File.[contextPath:{}]", contextFile, e);
                return true;
            }
        }

        // 尝试写文件，测试权限是否正常
        String writeContext = contextStr == null ? "TEST" : contextStr;
        try {
            FileUtils.writeStringToFile(contextFile, writeContext);
            if (contextStr == null) {
                FileUtils.deleteQuietly(contextFile);
            }
        } catch (IOException e) {
            logger.error("Can't write context file:{} ", contextFile, e);
            logger.error("不能写上下文文件: {}, 请检查 LogAgent 运行的帐号对该目录和文件是否可以写入", contextFile);
            return true;
        }

        // 从参数、配置转换成上下文
        LogAgentContext context = LogAgent.getContext();
        convertParamsToContext(context, args, conf);

        // 如果上下文已存在，则与命令行中的上下文对比，存在的属性必须相同，否则启动失败
        if (StringUtils.isNotBlank(contextStr)) {
            try {
                LogAgentContext oldContext = Constants.DEFAULT_OBJECT_MAPPER.readValue(contextStr, LogAgentContext.class);

                // 对比上下文文件中的字段与当前conf配置是否相同, 不同返回true
                if (!LogAgentContext.checkContextValid(context, oldContext)) {
                    // Progress from the old file is used only when the current context has none.
                    if (context.getSourceProgress() == null) {
                        context.setSourceProgress(oldContext.getSourceProgress());
                    }
                    context.setCookieStore(oldContext.getCookieStore());
                    if (oldContext.getInstanceId() == null) {
                        logger.info("Old context file is broken, use new local context.");
                    }
                } else {
                    logger.error("对比上下文文件 {} 与当前使用配置的上下文不匹配！如果确定该文件不是在本地运行时产生的，可以删掉再尝试启动。", contextFile);
                    return true;
                }
            } catch (JsonProcessingException e) {
                logger.error("检查上下文文件失败，如果你想更改 'logagent_id'、'path' 或 'pattern' 的值，你可以删掉上下文文件 {} 再启动。但请注意这将导致进度失效，即将从头开始读取所有文件。", contextFile);
                return true;
            }
        }
        return false;
    }

    public static Boolean getShowProgress() {
        return showProgress;
    }

    public static void setShowProgress(Boolean showProgress) {
        LogAgentMain.showProgress = showProgress;
    }

    /**
     * Null until main creates the supervisor.
     */
    public static Supervisor getSupervisor() {
        return supervisor;
    }
}
