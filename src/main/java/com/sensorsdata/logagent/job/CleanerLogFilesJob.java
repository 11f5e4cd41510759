/*
 * Quartz job that compresses or deletes log files the agent has already read. It takes the reader,
 * operation type, day count and target path from the job data map filled in when the job was
 * scheduled. Type "0" compresses the reader's read files into the target path, "1" cleans them,
 * and any other value is only logged. IO failures are logged and not rethrown, so the schedule
 * keeps firing.
 */
package com.sensorsdata.logagent.job;

import com.sensorsdata.logagent.common.Constants;
import com.sensorsdata.logagent.reader.LogAgentSourceFileReader;
import com.sensorsdata.logagent.reader.SourceFile;
import com.sensorsdata.logagent.utils.SourceFilesUtils;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanerLogFilesJob implements Job {

    private static final Logger log = LoggerFactory.getLogger(CleanerLogFilesJob.class);

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
        LogAgentSourceFileReader reader = (LogAgentSourceFileReader) jobDataMap.get(Constants.JOB_CLEAN_FILES_LOG_AGENT_READER);
        String operateFilesType = jobDataMap.getString(Constants.JOB_CLEAN_FILES_OPERATE_TYPE);
        Integer operateFilesDays = jobDataMap.getInt(Constants.JOB_CLEAN_FILES_OPERATE_DAYS);
        String operateFilesPath = jobDataMap.getString(Constants.JOB_CLEAN_FILES_OPERATE_PATH);

        // Without a reader there is no list of read files, so this run does nothing.
        if (reader == null) {
            log.info("LogAgent Reader not initialized.");
            return;
        }

        // The list is fetched on each firing, so each run works on the reader's current files.
        List<SourceFile> readFileList = reader.getReadFileList();
        String filesName = readFileList.stream().map(SourceFile::getFileName).collect(Collectors.joining(","));

        log.info("Will operate files list.[readFilesName:{},operateType:{},operateDays:{},operateFilesPath:{}]", filesName, operateFilesType, operateFilesDays, operateFilesPath);
        switch (operateFilesType) {
            case "0":
                try {
                    SourceFilesUtils.compressFiles(readFileList, operateFilesDays, null, operateFilesPath);
                } catch (IOException e) {
                    log.error("Quartz trigger compress files failed.[readFilesName:{},operateFilesDays:{}]", filesName, operateFilesDays, e);
                }
                break;
            case "1":
                try {
                    SourceFilesUtils.cleanReadFiles(readFileList, operateFilesDays, null);
                } catch (IOException e) {
                    log.error("Quartz trigger clean files failed.[readFilesName:{},operateFilesDays:{}]", filesName, operateFilesDays, e);
                }
                break;
            default:
                log.info("Invalid operate files type.[operateFilesType:{}]", operateFilesType);
        }
    }
}
