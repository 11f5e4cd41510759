/*
 * Loads LogAgent settings from a PropertiesConfiguration into a mutable bean, then validates and
 * normalises them before the agent runs. loadConfigToBean copies each key, using the default named
 * beside it when the key is absent. assertConfParams must then be called on that bean. It checks
 * the source directory, pattern, endpoint, sender, file-operation type, cron and pid file, in that
 * order, and stops at the first failure. On the way it rewrites serviceUri into its final
 * /log_agent form, sets static debug switches on DebugSender and BadRecordProcessor, and finally
 * takes the pid-file instance lock. Other code reads the resulting values through the plain
 * getters.
 */
package com.sensorsdata.logagent;

import com.sensorsdata.logagent.common.Constants;
import com.sensorsdata.logagent.processor.BadRecordProcessor;
import com.sensorsdata.logagent.sender.DebugSender;
import com.sensorsdata.logagent.sender.SenderType;
import com.sensorsdata.logagent.utils.EnvUtils;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Paths;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.http.client.utils.URIBuilder;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bean to save LogAgent's config params.
 */
public class LogAgentConf {

    /**
     * Shared by the validation, which logs each failure in English and often again in Chinese
     * before returning.
     */
    private static final Logger log = LoggerFactory.getLogger(LogAgentConf.class);

    /**
     * Directory to read from; assertConfParams resolves it against the working directory and
     * requires that it exist as a directory.
     */
    private String filePath;
    /**
     * File-name pattern; validation only requires that it contain at least one '*'.
     */
    private String fileMatchPattern;
    private String host;
    /**
     * Kept as text and parsed only when service_uri is blank, so a non-numeric port goes unnoticed
     * while service_uri is set.
     */
    private String port;
    private String sender;
    private String target;
    /**
     * Starts as the configured service_uri, but after assertConfParams holds the final URL, either
     * rewritten from it or built from host and port, with any token appended.
     */
    private String serviceUri;
    private String processor;
    private String logAgentId;
    /**
     * Defaults to 0 when the key is absent.
     */
    private Integer speedLimit;
    private String pidFile;
    private String token;
    private Boolean reverseFileList;
    private String realTimeFileName;
    private String project;
    private Boolean debugNotImport;
    /**
     * Unlike the other flags this one has no false default, so null means "not set" and the DEBUG
     * sender branch falls back to debugNotImport.
     */
    private Boolean debugExitWithBadRecord;
    private Integer flushSenderInterval;
    private Integer batchSenderBuffer;
    private Boolean timeFree;
    private String operateReadFilesType;
    private Integer operateReadFilesBeforeDays;
    /**
     * Holds either a plain number, which validation accepts as is, or a Quartz cron expression,
     * which must parse.
     */
    private String operateReadFilesCron;
    private Integer httpRequestTimeoutMs;
    private Integer maxRetryTimes;
    private Integer retrySleepTimes;

    private Boolean enableServer;
    private Integer serverPort;

    /**
     * These four window settings are filled with defaults 5, 3, 2 and 1 but are not checked by
     * assertConfParams.
     */
    private Integer errorWindowTimeMin;
    private Integer errorWindowCount;
    private Integer abortWindowCount;
    private Integer normalWindowTimeMin;

    /**
     * To load config file content into Conf Bean.
     * For easy to get property.
     *
     * @param configuration PropertiesConfiguration to load.
     * @return LogAgentConf to save properties.
     */
    public static LogAgentConf loadConfigToBean(PropertiesConfiguration configuration) {
        LogAgentConf logAgentConf = new LogAgentConf();
        logAgentConf.setFilePath(configuration.getString("path", null));
        logAgentConf.setFileMatchPattern(configuration.getString("pattern", null));
        logAgentConf.setHost(configuration.getString("host", null));
        // Port falls back to "8106" as text, so only a blank host usually trips the host/port
        // requirement.
        logAgentConf.setPort(configuration.getString("port", "8106"));
        logAgentConf.setSender(configuration.getString("sender", SenderType.BATCH.getName()));
        logAgentConf.setTarget(configuration.getString("target", null));
        logAgentConf.setServiceUri(configuration.getString("service_uri", null));
        logAgentConf.setProcessor(configuration.getString("processor", null));
        logAgentConf.setLogAgentId(configuration.getString("logagent_id", null));
        logAgentConf.setSpeedLimit(configuration.getInteger("speed_limit", 0));
        // Uses the SA_LOG_AGENT_PID_FILE environment variable when pid_file is absent; if both are
        // missing the value is null and validation rejects it.
        logAgentConf.setPidFile(configuration.getString("pid_file", System.getenv("SA_LOG_AGENT_PID_FILE")));
        logAgentConf.setToken(configuration.getString("token", null));
        logAgentConf.setReverseFileList(configuration.getBoolean("reverse_file_list", false));
        logAgentConf.setRealTimeFileName(configuration.getString("real_time_file_name", null));
        logAgentConf.setProject(configuration.getString("project", null));
        logAgentConf.setDebugNotImport(configuration.getBoolean("debug_not_import", false));
        // Default null keeps "unset" apart from false; see the DEBUG branch of assertConfParams.
        logAgentConf.setDebugExitWithBadRecord(configuration.getBoolean("debug_exit_with_bad_record", null));
        logAgentConf.setFlushSenderInterval(configuration.getInteger("flush_sender_interval", 10));
        logAgentConf.setBatchSenderBuffer(configuration.getInteger("batch_sender_buffer", 150));
        logAgentConf.setTimeFree(configuration.getBoolean("time_free", false));
        logAgentConf.setOperateReadFilesType(configuration.getString("operate_read_files_type", null));
        logAgentConf.setOperateReadFilesBeforeDays(configuration.getInteger("operate_read_files_before_days", 30));
        // The default "24" is numeric, so the cron check skips it without trying to parse it as a
        // cron expression.
        logAgentConf.setOperateReadFilesCron(configuration.getString("operate_read_files_cron", "24"));
        logAgentConf.setHttpRequestTimeoutMs(configuration.getInteger("http_request_timeout_ms", 10000));
        logAgentConf.setMaxRetryTimes(configuration.getInteger("max_retry_times", 60));
        logAgentConf.setRetrySleepTimes(configuration.getInteger("retry_sleep_times", 30));
        logAgentConf.setEnableServer(configuration.getBoolean("enable_server", false));
        logAgentConf.setServerPort(configuration.getInteger("server_port", 30000));
        logAgentConf.setErrorWindowCount(configuration.getInteger("error_window_count", 3));
        logAgentConf.setErrorWindowTimeMin(configuration.getInteger("error_window_time_min", 5));
        logAgentConf.setAbortWindowCount(configuration.getInteger("abort_window_count", 2));
        logAgentConf.setNormalWindowTimeMin(configuration.getInteger("normal_window_time_min", 1));
        return logAgentConf;
    }

    /**
     * Returns true when the configuration is unusable and the caller should stop, false when every
     * check passed. It mutates the bean's serviceUri, may flip static flags on DebugSender and
     * BadRecordProcessor, and acquires the instance lock last. logAgentId serves only as the seed
     * for Constants.chooseOneBySeed when the URL is built from host.
     */
    public static boolean assertConfParams(LogAgentConf logAgentConf, String logAgentId) {

        if (StringUtils.isBlank(logAgentConf.getFilePath()) || StringUtils.isBlank(logAgentConf.getFileMatchPattern())) {
            log.error("Property 'path', 'pattern' must be set.");
            log.error("需要指定数据路径 'path'，以及数据文件匹配模式 'pattern'.");
            return true;
        }

        // Normalising first means a relative value such as "data/../logs" is checked as "<working
        // dir>/logs".
        File sourceFilePath = Paths.get(logAgentConf.getFilePath()).toAbsolutePath().normalize().toFile();
        if (!sourceFilePath.exists() || !sourceFilePath.isDirectory()) {
            log.error("Invalid property 'path': {}, not exists or isn't directory.", sourceFilePath);
            log.error("设置的数据读取目录是: {}，但路径不存在或这不是一个目录，或某一级父目录没有权限，请在当前帐号使用 'ls {}' 测试目录是否可以访问。", sourceFilePath, sourceFilePath);
            return true;
        }

        // "access.log.*" passes; "access.log" fails, since the pattern must match both the file
        // being read and the ones already read.
        if (!StringUtils.contains(logAgentConf.getFileMatchPattern(), "*")) {
            log.error("File match pattern does not contain '*', pattern: {}", logAgentConf.getFileMatchPattern());
            log.error("匹配文件的 pattern 没有包含 '*'，pattern 用来匹配所有正在读取和已经读取的文件名，文件会变动部分需用 '*' 匹配");
            return true;
        }

        // Any non-blank real_time_file_name is rejected on Windows, whatever the other settings
        // are.
        if (StringUtils.isNotBlank(logAgentConf.getRealTimeFileName()) && SystemUtils.IS_OS_WINDOWS) {
            log.error("Windows 下不能使用 real_time_file_name, 请参考文档《3.5 在 Windows 下使用 LogAgent》");
            return true;
        }

        // A non-blank service_uri takes precedence, and host and port are then ignored entirely.
        if (StringUtils.isNotBlank(logAgentConf.getServiceUri())) {
            try {
                URIBuilder uriBuilder = new URIBuilder(logAgentConf.getServiceUri());
                if (StringUtils.equals("/sa", uriBuilder.getPath())) {
                    uriBuilder.setPath("/log_agent");
                    if (StringUtils.isNotBlank(logAgentConf.getToken())) {
                        uriBuilder.setParameter("token", logAgentConf.getToken());
                    }
                    logAgentConf.setServiceUri(uriBuilder.toString());
                } else if (StringUtils.equals("/log_agent", uriBuilder.getPath())) {
                    if (StringUtils.isNotBlank(logAgentConf.getToken())) {
                        uriBuilder.setParameter("token", logAgentConf.getToken());
                    }
                    logAgentConf.setServiceUri(uriBuilder.toString());
                } else {
                    log.error("'service_uri' must be end with '/log_agent', but now: {}", logAgentConf.getServiceUri());
                    log.error("当前设置的 service_uri 是 {}，正确的值应以 log_agent 结尾", logAgentConf.getServiceUri());
                    return true;
                }
            } catch (URISyntaxException e) {
                log.error("Invalid serviceUri.[serviceUri:{}]", logAgentConf.getServiceUri());
                return true;
            }
        } else {
            // Fallback path: both host and port must be non-blank to build the URL.
            if (StringUtils.isBlank(logAgentConf.getHost()) || StringUtils.isBlank(logAgentConf.getPort())) {
                log.error("Required field ('host' and 'port') or ('service_uri') must be set.");
                log.error("需要配置 ('host' and 'port') 或 ('service_uri') 中的至少一个");
                return true;
            }
            try {
                URIBuilder uriBuilder = new URIBuilder();
                // A non-numeric port throws NumberFormatException, which the generic catch below
                // reports as an invalid host or port.
                int port = Integer.parseInt(logAgentConf.getPort());
                // Accepts 1 through 65535; "0" or "70000" fail here.
                if (port <= 0 || port > 65535) {
                    log.error("Invalid port.[port:{}]", logAgentConf.getPort());
                    return true;
                }
                uriBuilder.setScheme("http");
                uriBuilder.setHost(Constants.chooseOneBySeed(logAgentConf.getHost(), logAgentId));
                uriBuilder.setPort(port);
                uriBuilder.setPath("/log_agent");
                if (StringUtils.isNotBlank(logAgentConf.getToken())) {
                    uriBuilder.setParameter("token", logAgentConf.getToken());
                }
                logAgentConf.setServiceUri(uriBuilder.build().toString());
            } catch (Exception e) {
                log.error("Invalid host or port type.[host:{},port:{}]", logAgentConf.getHost(), logAgentConf.getPort());
                return true;
            }
        }

        // Sender defaults to the BATCH name in loadConfigToBean, so this block is skipped only
        // when sender is set explicitly to a blank value.
        if (StringUtils.isNotBlank(logAgentConf.getSender())) {
            SenderType type = SenderType.getSenderTypeByName(logAgentConf.getSender());
            switch (type) {
                case DEBUG:
                    log.warn("DebugSender 仅供调试使用，不保证性能，不能用于生产模式环境！");
                    // Null here is possible only if the bean was filled by a setter, because
                    // loadConfigToBean defaults the flag to false.
                    if (logAgentConf.getDebugNotImport() == null) {
                        log.info("使用 DebugSender 必须配置 debug_not_import 参数。");
                        return true;
                    }
                    // Passes the flag through to DebugSender's static state, so it affects every
                    // DebugSender in the process.
                    DebugSender.setOnlyCheck(logAgentConf.getDebugNotImport());
                    // When debug_exit_with_bad_record is true, or unset and debug_not_import is true,
                    // both DebugSender and BadRecordProcessor are switched to exit on the first bad record.
                    if (logAgentConf.getDebugExitWithBadRecord() != null ? logAgentConf.getDebugExitWithBadRecord() : logAgentConf.getDebugNotImport()) {
                        DebugSender.setExitWhenMetBadRecord(true);
                        BadRecordProcessor.setExitWithBadRecord(true);
                    }
                    break;
                // These sender types need no extra settings here.
                case DEFAULT:
                case BATCH:
                case CONSOLE:
                    break;
                // Any other sender value reaches this branch and fails validation.
                default:
                    log.error("Error sender type. BatchSender/DefaultSender/ConsoleSender/DebugSender.");
                    return true;
            }
        }

        // A blank type means no operation is configured; a non-blank one must be an element of
        // Constants.FILES_OPERATE_TYPE.
        if (StringUtils.isNotBlank(logAgentConf.getOperateReadFilesType()) && !Constants.FILES_OPERATE_TYPE.contains(logAgentConf.getOperateReadFilesType())) {
            log.error("operate read files type invalid,please set 0(compress) or 1(clean).");
            return true;
        }

        // Required because the lock taken at the end of this method is held on this path.
        if (StringUtils.isBlank(logAgentConf.getPidFile())) {
            log.error("Pid file must be specified.");
            log.error("必须指定 pid 文件路径，请在配置文件中指定");
            return true;
        }

        if (StringUtils.isNotBlank(logAgentConf.getOperateReadFilesCron())) {
            // Values made only of digits skip cron parsing. Others must be valid Quartz
            // expressions: "0 0 2 * * ?" passes, while a five-field Unix-style "0 2 * * *" fails.
            if (!StringUtils.isNumeric(logAgentConf.getOperateReadFilesCron())) {
                if (!CronExpression.isValidExpression(logAgentConf.getOperateReadFilesCron())) {
                    log.error("当前 cron 表达式不合法，需要设置正确的 cron 表达式！cron:{}", logAgentConf.getOperateReadFilesCron());
                    return true;
                }
            }
        }

        // Done last so that a configuration failing any earlier check never takes the lock. A
        // false result is reported as another instance already running.
        if (!EnvUtils.lockInstance(logAgentConf.getPidFile())) {
            log.error("LogAgent is already running. pid: {}", logAgentConf.getPidFile());
            log.error("LogAgent 已经在运行");
            return true;
        }

        log.info("Source config,path:{},pattern:{}", logAgentConf.getFilePath(), logAgentConf.getFileMatchPattern());
        // Logs the URL after rewriting, not the raw configured value.
        log.info("Service Uri:{}", logAgentConf.getServiceUri());
        log.info("Sender Type:{}", logAgentConf.getSender());
        log.info("Pid file:{}", logAgentConf.getPidFile());
        // false signals that all checks passed and the instance lock is held.
        return false;
    }

    /**
     * The accessors below store and return values as given, with no validation; checks happen only
     * in assertConfParams.
     */
    public String getFilePath() {
        return filePath;
    }

    public String getFileMatchPattern() {
        return fileMatchPattern;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getSender() {
        return sender;
    }

    public String getTarget() {
        return target;
    }

    public String getServiceUri() {
        return serviceUri;
    }

    public String getProcessor() {
        return processor;
    }

    public String getLogAgentId() {
        return logAgentId;
    }

    public Integer getSpeedLimit() {
        return speedLimit;
    }

    public String getPidFile() {
        return pidFile;
    }

    public String getToken() {
        return token;
    }

    public Boolean getReverseFileList() {
        return reverseFileList;
    }

    public String getRealTimeFileName() {
        return realTimeFileName;
    }

    public String getProject() {
        return project;
    }

    public Boolean getDebugNotImport() {
        return debugNotImport;
    }

    public Boolean getDebugExitWithBadRecord() {
        return debugExitWithBadRecord;
    }

    public Integer getFlushSenderInterval() {
        return flushSenderInterval;
    }

    public Integer getBatchSenderBuffer() {
        return batchSenderBuffer;
    }

    public Boolean getTimeFree() {
        return timeFree;
    }

    public String getOperateReadFilesType() {
        return operateReadFilesType;
    }

    public Integer getOperateReadFilesBeforeDays() {
        return operateReadFilesBeforeDays;
    }

    public String getOperateReadFilesCron() {
        return operateReadFilesCron;
    }

    public Integer getHttpRequestTimeoutMs() {
        return httpRequestTimeoutMs;
    }

    public Integer getMaxRetryTimes() {
        return maxRetryTimes;
    }

    public Integer getRetrySleepTimes() {
        return retrySleepTimes;
    }

    public Boolean getEnableServer() {
        return enableServer;
    }

    public Integer getServerPort() {
        return serverPort;
    }

    public Integer getErrorWindowTimeMin() {
        return errorWindowTimeMin;
    }

    public Integer getErrorWindowCount() {
        return errorWindowCount;
    }

    public Integer getAbortWindowCount() {
        return abortWindowCount;
    }

    public Integer getNormalWindowTimeMin() {
        return normalWindowTimeMin;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileMatchPattern(String fileMatchPattern) {
        this.fileMatchPattern = fileMatchPattern;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Accepts any text; whether it is a valid number is decided only in assertConfParams.
     */
    public void setPort(String port) {
        this.port = port;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * assertConfParams calls this to store the rewritten or built URL, so values read before and
     * after validation can differ.
     */
    public void setServiceUri(String serviceUri) {
        this.serviceUri = serviceUri;
    }

    public void setProcessor(String processor) {
        this.processor = processor;
    }

    public void setLogAgentId(String logAgentId) {
        this.logAgentId = logAgentId;
    }

    public void setSpeedLimit(Integer speedLimit) {
        this.speedLimit = speedLimit;
    }

    /**
     * Null or blank is allowed here but makes assertConfParams fail.
     */
    public void setPidFile(String pidFile) {
        this.pidFile = pidFile;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setReverseFileList(Boolean reverseFileList) {
        this.reverseFileList = reverseFileList;
    }

    public void setRealTimeFileName(String realTimeFileName) {
        this.realTimeFileName = realTimeFileName;
    }

    public void setProject(String project) {
        this.project = project;
    }

    /**
     * Setting null here makes the DEBUG sender check in assertConfParams fail.
     */
    public void setDebugNotImport(Boolean debugNotImport) {
        this.debugNotImport = debugNotImport;
    }

    /**
     * Null means the exit-on-bad-record behaviour follows debugNotImport.
     */
    public void setDebugExitWithBadRecord(Boolean debugExitWithBadRecord) {
        this.debugExitWithBadRecord = debugExitWithBadRecord;
    }

    public void setFlushSenderInterval(Integer flushSenderInterval) {
        this.flushSenderInterval = flushSenderInterval;
    }

    public void setBatchSenderBuffer(Integer batchSenderBuffer) {
        this.batchSenderBuffer = batchSenderBuffer;
    }

    public void setTimeFree(Boolean timeFree) {
        this.timeFree = timeFree;
    }

    public void setOperateReadFilesType(String operateReadFilesType) {
        this.operateReadFilesType = operateReadFilesType;
    }

    public void setOperateReadFilesBeforeDays(Integer operateReadFilesBeforeDays) {
        this.operateReadFilesBeforeDays = operateReadFilesBeforeDays;
    }

    /**
     * Either digits or a Quartz cron expression, as checked in assertConfParams.
     */
    public void setOperateReadFilesCron(String operateReadFilesCron) {
        this.operateReadFilesCron = operateReadFilesCron;
    }

    public void setHttpRequestTimeoutMs(Integer httpRequestTimeoutMs) {
        this.httpRequestTimeoutMs = httpRequestTimeoutMs;
    }

    public void setMaxRetryTimes(Integer maxRetryTimes) {
        this.maxRetryTimes = maxRetryTimes;
    }

    public void setRetrySleepTimes(Integer retrySleepTimes) {
        this.retrySleepTimes = retrySleepTimes;
    }

    public void setEnableServer(Boolean enableServer) {
        this.enableServer = enableServer;
    }

    public void setServerPort(Integer serverPort) {
        this.serverPort = serverPort;
    }

    public void setErrorWindowTimeMin(Integer errorWindowTimeMin) {
        this.errorWindowTimeMin = errorWindowTimeMin;
    }

    public void setErrorWindowCount(Integer errorWindowCount) {
        this.errorWindowCount = errorWindowCount;
    }

    public void setAbortWindowCount(Integer abortWindowCount) {
        this.abortWindowCount = abortWindowCount;
    }

    public void setNormalWindowTimeMin(Integer normalWindowTimeMin) {
        this.normalWindowTimeMin = normalWindowTimeMin;
    }
}
