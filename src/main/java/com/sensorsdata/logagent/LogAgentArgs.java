/*
 * Holds the command-line options that JCommander binds through the @Parameter annotations.
 * assertArgs checks them for consistency: it logs the reason and returns true when they are
 * unusable, and returns false when they pass. toString writes the options that carry values back
 * in command-line form.
 */
package com.sensorsdata.logagent;

import com.beust.jcommander.Parameter;

import java.io.File;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogAgentArgs {

    private static final Logger log = LoggerFactory.getLogger(LogAgentArgs.class);

    @Parameter(names = "--logagent_id", description = "LogAgentID, will use current long host name(FQDN) if not set explicitly.")
    private String logAgentId;

    @Parameter(names = "--conf", description = "LogAgent config file path.")
    private String conf = System.getenv("SA_LOG_AGENT_CONFIG_FILE");

    @Parameter(names = "--show_progress", description = "Get progress from server then exit. DO NOT START IMPORT!")
    private Boolean showProgress = false;

    @Parameter(names = {"-c", "--show_conf"}, description = "Parse config then exit. DO NOT START IMPORT!")
    private Boolean showConf = false;

    @Parameter(names = {"-p", "--pid_file"}, description = "Pid file path, default: logagent.pid.")
    private String pidFile;

    @Parameter(names = {"-f", "--filename"}, description = "Specified file name.")
    private String fileName;

    /**
     * Boxed so that null means no offset was given, which assertArgs uses to tell whether --offset
     * was passed.
     */
    @Parameter(names = {"-o", "--offset"}, description = "Specified file offset.")
    private Long offset;

    /**
     * help = true marks this as the JCommander help option.
     */
    @Parameter(names = {"-h", "--help"}, description = "Print help.", help = true)
    private Boolean help = false;

    /**
     * Stops at the first failed check and returns true. The checks run in this order: a config
     * path is present, --offset comes with --filename, the file name holds no slash, and the
     * config file exists once made absolute and normalized, so a relative path such as conf/a.conf
     * is resolved against the working directory.
     */
    public static boolean assertArgs(LogAgentArgs logAgentArgs) {
        if (StringUtils.isBlank(logAgentArgs.getConf())) {
            log.error("Can't get config file path.");
            return true;
        }

        if (logAgentArgs.getOffset() != null && StringUtils.isBlank(logAgentArgs.getFileName())) {
            log.error("参数 --offset 必须必须与参数 --filename 一起使用!");
            return true;
        }

        // A name such as logs/a.log is rejected; only a bare file name from the configured source
        // path is accepted.
        if (StringUtils.isNotBlank(logAgentArgs.getFileName()) && StringUtils.contains(logAgentArgs.getFileName(),
                "/")) {
            log.error("在使用参数 --filename 时请直接使用配置中指定路径下的文件名，并不需要包含路径。");
            return true;
        }

        File configFile = Paths.get(logAgentArgs.getConf()).toAbsolutePath().normalize().toFile();
        if (!configFile.exists()) {
            log.error("Config file '{}' not exists.", configFile);
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // Only the options that carry a value are rendered, separated by spaces. showProgress,
        // showConf and help are left out.
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(logAgentId)) {
            sb.append("--logagent_id ").append(logAgentId);
        }
        if (StringUtils.isNotBlank(conf)) {
            sb.append(" --conf ").append(conf);
        }
        if (StringUtils.isNotBlank(pidFile)) {
            sb.append(" --pid_file ").append(pidFile);
        }
        if (StringUtils.isNotBlank(fileName)) {
            sb.append(" --filename ").append(fileName);
        }
        if (offset != null) {
            sb.append(" --offset ").append(offset);
        }
        // trim removes the leading space left when logAgentId is blank; for example conf a.conf,
        // file name x.log and offset 10 give "--conf a.conf --filename x.log --offset 10".
        return sb.toString().trim();
    }

    public String getLogAgentId() {
        return logAgentId;
    }

    public String getConf() {
        return conf;
    }

    public Boolean getShowProgress() {
        return showProgress;
    }

    public Boolean getShowConf() {
        return showConf;
    }

    public String getPidFile() {
        return pidFile;
    }

    public String getFileName() {
        return fileName;
    }

    public Long getOffset() {
        return offset;
    }

    public Boolean getHelp() {
        return help;
    }

    public void setLogAgentId(String logAgentId) {
        this.logAgentId = logAgentId;
    }

    public void setConf(String conf) {
        this.conf = conf;
    }

    public void setShowProgress(Boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setShowConf(Boolean showConf) {
        this.showConf = showConf;
    }

    public void setPidFile(String pidFile) {
        this.pidFile = pidFile;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setOffset(Long offset) {
        this.offset = offset;
    }

    public void setHelp(Boolean help) {
        this.help = help;
    }
}
