/*
 * Runs one import pass that reads local log files and sends their records to a server, resuming
 * from the progress the server reports. run() merges any saved local context file into the shared
 * static context and configures the file reader. It then fetches progress and the instance id from
 * the server and recovers the reader, parser and filters from that progress. Next it picks the
 * target URI and sender and drives reader, processor and sender workers through a WorkerManager.
 * close() runs at the end to record latency figures, write the context file and close the reader
 * and sender. Most setup failures end the JVM with status 1.
 */
package com.sensorsdata.logagent;

import com.sensorsdata.logagent.common.Configuration;
import com.sensorsdata.logagent.common.Constants;
import com.sensorsdata.logagent.common.LogAgentServiceInfoEntry;
import com.sensorsdata.logagent.dataflow.Executor;
import com.sensorsdata.logagent.dataflow.ExecutorFactory;
import com.sensorsdata.logagent.dataflow.Supervisor;
import com.sensorsdata.logagent.dataflow.WorkerManager;
import com.sensorsdata.logagent.exception.ExitException;
import com.sensorsdata.logagent.filter.ExpiredRecordFilter;
import com.sensorsdata.logagent.filter.ReaderDuplicateRecordFilter;
import com.sensorsdata.logagent.filter.SendingSpeedLimiterFilter;
import com.sensorsdata.logagent.log.FailCollector;
import com.sensorsdata.logagent.processor.JsonLogParser;
import com.sensorsdata.logagent.progress.Progress;
import com.sensorsdata.logagent.progress.SourceProgress;
import com.sensorsdata.logagent.reader.LogAgentSourceFileReader;
import com.sensorsdata.logagent.reader.SourceFile;
import com.sensorsdata.logagent.sender.Sender;
import com.sensorsdata.logagent.status.MemStatusUtils;
import com.sensorsdata.logagent.tool.FileListTool;
import com.sensorsdata.logagent.worker.ProcessorWorker;
import com.sensorsdata.logagent.worker.ReaderWorker;
import com.sensorsdata.logagent.worker.SenderWorker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executor whose instances are made by LogAgentFactory; all instances share the static context, so
 * values one run sets, such as the instance id and source progress, are still there for the next.
 */
public class LogAgent extends Executor {

    private static final Logger logger = LoggerFactory.getLogger(LogAgent.class);
    /**
     * Captured once when the class loads, so every run in the same JVM stores the same start time
     * in the context.
     */
    private static final long LOG_AGENT_START_TIME = System.currentTimeMillis();
    /**
     * Shared by every LogAgent instance and handed out through getContext(); run() changes it
     * throughout and close() writes it to the context file.
     */
    private static final LogAgentContext context = new LogAgentContext();

    /**
     * Built by initPreProcessorClass only when a processor class name is configured; otherwise it
     * stays null and is passed as null to the ReaderWorker.
     */
    private Processor preProcessingProcessor;
    private Sender requestSender;
    private LogAgentSourceFileReader sourceFileReader;

    public static LogAgentContext getContext() {
        return context;
    }

    /**
     * Loads the restart_info resource and logs its text as an SLF4J message template, filling its
     * placeholders with the context file path and then the instance id twice; a missing resource
     * makes requireNonNull throw, which is caught and logged.
     */
    public static void outputDeleteProgressRestartInfo() {
        try (InputStream in = LogAgent.class.getClassLoader().getResourceAsStream("restart_info")) {
            String content = IOUtils.toString(Objects.requireNonNull(in));
            logger.error(content, getContext().getContextFile(), getContext().getInstanceId(), getContext().getInstanceId());
        } catch (Exception e) {
            logger.error("load restart_info failed", e);
        }
    }

    @Override
    public void run() {
        // Runs first, so a bad processor class ends the process before any file or server work.
        initPreProcessorClass();

        // LogAgent start
        File contextFile = new File(context.getContextFile());
        LogAgentContext oldContext = null;
        if (contextFile.exists()) {
            String contextFromFile;
            try {
                contextFromFile = FileUtils.readFileToString(contextFile);
                // parse local LogAgent context
                oldContext = LogAgentContext.fromJsonString(contextFromFile);
            } catch (IOException e) {
                FailCollector.collect("解析上下文文件失败。[filePath={}]",
                        "Fail to parse context file. [filePath={}]", e, context.getContextFile());
                exitCurrentThread();
                return;
            }

            // Source progress from the file is used only when the current context has none, while
            // the cookie store is always taken from the file.
            if (context.getSourceProgress() == null) {
                context.setSourceProgress(oldContext.getSourceProgress());
            }
            context.setCookieStore(oldContext.getCookieStore());

            // If the instance id of the earlier state of the upload is null, discard the old context and use the new one.
            if (oldContext.getInstanceId() == null) {
                oldContext = null;
                logger.info("Old context file is broken, use new local context.");
            }
        } else {
            logger.info("Use new local context file.");
        }
        context.setStartLogAgentTime(LOG_AGENT_START_TIME);
        // This Configuration is reused later to configure the speed limiter and expiry filters, so
        // its settings must be complete before those calls.
        Configuration configuration = new Configuration();
        configuration.setFilterSendingSpeedLimit(context.getSendingSpeedLimit());
        configuration.setReaderSourcePath(context.getSourcePath());
        configuration.setReaderFileMatchPattern(context.getFileMatchPattern());
        configuration.setReaderReverseFileList(context.getReverseFileList());
        // set real time log file name
        configuration.setReaderRealTimeFileName(context.getRealTimeFileName());
        configuration.setTimeFree(context.getTimeFree());
        configuration.setReaderEnableSourceFileUpdatePath(true);
        sourceFileReader = new LogAgentSourceFileReader();
        try {
            sourceFileReader.configure(configuration);
        } catch (Exception e) {
            FailCollector.collect(
                    "文件读取失败，详情请见前几条日志信息。 [path={}, pattern={}]",
                    "Fail to read file, please refer to previous log information for details. [path={}, pattern={}]",
                    context.getSourcePath(), context.getFileMatchPattern());
            exitCurrentThread();
            return;
        }
        // get progress and LogAgentContext from the server
        Progress progress = new Progress();
        LogAgentServiceInfoEntry infoEntry;
        try {
            // The server reply supplies the instance id, optional server-side context fields, the
            // resume progress and possibly a list of target URIs.
            infoEntry = ServiceClient.getProgress(context);

            // Checked only when a usable local context exists; a local instance id different from
            // the server's stops the run instead of resuming against progress the local file does
            // not describe.
            if (oldContext != null && !Objects.equals(oldContext.getInstanceId(), infoEntry.getId())) {
                FailCollector.collect("服务端的 LogAgent 上下文与本地不符。" +
                                "若在服务端删除了进度，请相应的删除本地进度文件，再重试。" +
                                "[contextPath={}]",
                        "The server LogAgent context does not match the local file. " +
                                "If the progress is deleted at the server, please delete the local progress file and try again. " +
                                "[contextPath={}]",
                        context.getContextFile());
                exitCurrentThread();
                return;
            }

            // Only these four fields are copied from the server's context; every other local
            // setting stays as loaded.
            if (infoEntry.getContext() != null) {
                LogAgentContext contextFromService = infoEntry.getContext();
                context.setClientIp(contextFromService.getClientIp());
                context.setServiceRequestTime(contextFromService.getServiceRequestTime());
                context.setServerId(contextFromService.getServerId());
                context.setServiceVersion(contextFromService.getServiceVersion());
            }

            // The server id becomes both the context's instance id, which later lets close() write
            // the context file, and the global extractor id.
            context.setInstanceId(infoEntry.getId());
            Configuration.setExtractorId(infoEntry.getId());
            // Synced and sent progress both start at the server's position; after a successful
            // final flush the context is updated from the sent one.
            progress.setSyncedSourceProgress(infoEntry.getSourceProgress());
            progress.setSendedSourceProgress(infoEntry.getSourceProgress());
        } catch (ExitException e) {
            FailCollector.collect("从服务端获取进度遇到配置问题，请修改配置后再重试，错误原因：",
                    "Getting progress from the server has a configuration problem, " +
                            "try changing the configuration and then try again, error status: ", e);
            exitCurrentThread();
            return;
        } catch (Exception e) {
            MemStatusUtils.setLogAgentExceptionMap(e);
            FailCollector.collect("从服务端获取 LogAgent 进度失败, 失败原因：",
                    "Fail to get LogAgent progress from server, error status: ", e);
            return;
        }
        logger.info("Service progress. [progress={}]", infoEntry.getSourceProgress());

        // Processing parameter, set file offset
        if (context.getNeedDealWithManualStart()) {
            // A manual start replaces the server's resume point: a positive source count is raised
            // by one, so a server count of 5 becomes 6 while 0 stays 0, the file key is cleared,
            // leaving only the file name to identify the file, and the flag is reset so a later
            // run resumes normally.
            SourceProgress sourceProgress = progress.getSyncedSourceProgress();
            // 服务端记录的文件序号
            long count = sourceProgress.getSourceCount();
            if (count > 0) {
                count += 1;
                sourceProgress.setSourceCount(count);
            }
            sourceProgress.setFileKey(null);
            // 通过命令中的替换文件名字
            sourceProgress.setLogFileName(context.getManualStartFileName());
            // 通过命令替换文件偏移量，未指定时从文件开头读取
            sourceProgress.setOffset(context.getManualStartFileOffset() == null ? 0 : context.getManualStartFileOffset());
            context.setNeedDealWithManualStart(false);
        }

        // A failed recovery logs the restart instructions and ends the process.
        if (!sourceFileReader.recover(progress)) {
            FailCollector.collect(
                    "已取得读取进度，但尝试恢复读取进度失败，详情请见前几条日志输出",
                    "Progress has been obtained, but attempts to resume read progress failed, " +
                            "please refer to previous log information for details.");
            outputDeleteProgressRestartInfo();
            exitCurrentThread();
        }
        // In show-progress mode the run stops here, after the server progress was logged and the
        // reader recovered, before any data is read or sent.
        if (LogAgentMain.getShowProgress()) {
            exitCurrentThread();
            return;
        }
        // The parser and filters are restored from the same Progress object as the reader; a
        // failure here is only logged and run() returns without ending the process.
        JsonLogParser jsonLogParser = new JsonLogParser();
        try {
            jsonLogParser.recover(progress);
        } catch (Exception e) {
            logger.warn("Recovery JsonLogParser failed status: ", e);
            return;
        }
        ReaderDuplicateRecordFilter readerDuplicateRecordFilter = new ReaderDuplicateRecordFilter();
        SendingSpeedLimiterFilter sendingSpeedLimiterFilter = new SendingSpeedLimiterFilter();
        ExpiredRecordFilter expiredRecordFilter = new ExpiredRecordFilter();
        try {
            readerDuplicateRecordFilter.recover(progress);
            sendingSpeedLimiterFilter.configure(configuration);
            expiredRecordFilter.configure(configuration);
            // 过滤超过配置时间的数据
            expiredRecordFilter.recover(progress);
        } catch (Exception e) {
            logger.warn("Recovery filters failed status: ", e);
            return;
        }
        try {
            if (context.getTargetUri() == null) {
                if (infoEntry.getTarget() != null) {
                    String newTargetUri = Constants.chooseOneBySeed(infoEntry.getTarget(), context.generateExtractorId());
                    context.setTargetUri(URI.create(newTargetUri));
                    context.setServiceUri(new URIBuilder(context.getTargetUri()).setPath("/log_agent").build());
                } else {
                    context.setTargetUri(new URIBuilder(context.getServiceUri()).setPath("/sa").build());
                }
            }
        } catch (URISyntaxException e) {
            logger.error("Can't setup server url status: ", e);
            exitCurrentThread();
            return;
        }
        try {
            // The sender class is instantiated by its configured name; LinkageError is caught too,
            // since class loading problems surface as Errors rather than Exceptions.
            requestSender = (Sender) Class.forName(context.getSenderType()).newInstance();
            logger.info("Send Target. [targetUri={}]", context.getTargetUri());
            requestSender.configure(context);
        } catch (LinkageError | Exception e) {
            FailCollector.collect("无法获取指定的 Sender [SenderType={}] ",
                    "Can't get the specified Sender [SenderType={}]",
                    e,
                    context.getSenderType());
            exitCurrentThread();
            return;
        }
        logger.info("Current context. [contextInfo={}]", context.toStringPretty());
        ReaderWorker readerWorker;
        ProcessorWorker processorWorker;
        SenderWorker senderWorker;
        try {
            // Each worker wraps the one before it, giving the chain reader, then processor with
            // its three filters, then sender, which also holds the progress, the reader and the
            // context file.
            readerWorker = new ReaderWorker(sourceFileReader, preProcessingProcessor, jsonLogParser);
            processorWorker = new ProcessorWorker(readerWorker, readerDuplicateRecordFilter, expiredRecordFilter, sendingSpeedLimiterFilter);
            senderWorker = new SenderWorker(processorWorker, requestSender, progress, sourceFileReader, contextFile);
        } catch (Exception e) {
            logger.error("Init workers instance failed.", e);
            exitCurrentThread();
            return;
        }
        WorkerManager workerManager = new WorkerManager(executorRunning);
        workerManager.addWorker(readerWorker);
        workerManager.addWorker(processorWorker);
        workerManager.addWorker(senderWorker);
        // begin job.
        try {
            workerManager.work();
            // After work() returns, an exception recorded by a worker is rethrown so the catch
            // blocks below handle it like any other failure.
            if (workerManager.getWorkerException() != null) {
                throw workerManager.getWorkerException();
            }
            // The context takes the sent progress only when the final flush reports success.
            if (requestSender.flush(context)) {
                context.updateBySourceProgress(progress.getSendedSourceProgress());
            }
            doneStop();
        } catch (ExitException e) {
            // An ExitException also stops the supervisor, when one exists, before the error is
            // recorded.
            Supervisor supervisor = LogAgentMain.getSupervisor();
            if (supervisor != null) {
                supervisor.stopSupervisor();
            }
            logger.info("LogAgent current executor will exit.");
            FailCollector.collect("LogAgent 运行时出错，错误原因：",
                    "Error at LogAgent runtime, error status: ", e);
            return;
        } catch (Exception e) {
            MemStatusUtils.setLogAgentExceptionMap(e);
            FailCollector.collect("LogAgent 运行时出错，错误原因：",
                    "Error at LogAgent runtime, error status: ", e);
            return;
        } finally {
            logger.info("Current context. [contextInfo={}]", context);
            // close() runs on every path out of the worker phase, on success and on both kinds of
            // failure.
            close();
        }
    }

    /**
     * Ends the whole JVM with status 1 after calling doneStop, so callers never continue past it.
     */
    private void exitCurrentThread() {
        doneStop();
        System.exit(1);
    }

    /**
     * Instantiates the custom processor by class name through its no-argument constructor; any
     * failure, including a LinkageError, ends the JVM.
     */
    private void initPreProcessorClass() {
        String processorClassName = context.getProcessorClassName();

        if (processorClassName != null) {
            try {
                logger.info("Create Pre-processing processor. [processorClassName={}]", processorClassName);
                preProcessingProcessor = (Processor) Class.forName(processorClassName).newInstance();
            } catch (LinkageError | Exception e) {
                FailCollector.collect("创建自定义的 Processor 失败. [processorClassName={}]",
                        "Fail to create custom processor. [processorClassName={}]"
                        , processorClassName);
                doneStop();
                System.exit(1);
            }
        }
    }

    /**
     * Synchronized because both exit() and the end of run() call it; the reader and sender fields
     * are set to null after closing, so a second call does not close them again.
     */
    private synchronized void close() {
        logger.info("LogAgent will be close current thread.");
        // close the reader at first
        if (sourceFileReader != null) {
            SourceFile readingFile = sourceFileReader.getReadingFile();
            if (Objects.isNull(readingFile)) {
                logger.info("Current LogAgent not exist reading file.");
            } else {
                logger.info("LogAgent current read file info." +
                                "[reader file:{},sending file：{},read file bytes：{},file sum bytes：{},offset:{}]",
                        readingFile.getFileName(),
                        context.getSourceProgress().getLogFileName(),
                        readingFile.tell(),
                        readingFile.getSize(),
                        context.getSourceProgress().getOffset()
                );
                // 判断是否为当前读取的正在发送的文件
                if (StringUtils.equals(readingFile.getFileKey(), context.getSourceProgress().getFileKey())) {
                    Pair<Integer, Long> latencyFilesData = sourceFileReader.calculateLatencyData();
                    context.setLatencyDataFiles(latencyFilesData.getLeft());
                    context.setCurrUnreadBytes(readingFile.getSize() - context.getSourceProgress().getOffset());
                    context.setLatencyDataSizeInByte(latencyFilesData.getRight());
                } else {
                    // Otherwise the sending file is located in the file list from the progress,
                    // and with fileIndex -1 or no unread files no latency figures are set.
                    Pair<List<SourceFile>, Integer> fileListsPair = sourceFileReader.getFileListInfoByProgress(context.getSourceProgress());
                    List<SourceFile> sourceFiles = fileListsPair.getLeft();
                    Integer fileIndex = fileListsPair.getRight();
                    if (fileIndex != -1) {
                        SourceFile currSendingFile = sourceFiles.get(fileIndex);
                        // 当前文件未发送的字节数
                        long unSendBytes = currSendingFile.getSize() - currSendingFile.tell();
                        // 获取未读取的文件
                        Pair<List<SourceFile>, List<SourceFile>> readAndUnreadFileList = FileListTool.getReadAndUnreadFileListByIndex(sourceFiles,
                                fileIndex, context.getSourceProgress().getLogFileName(), context.getReverseFileList());
                        List<SourceFile> unReadFiles = readAndUnreadFileList.getRight();
                        // Example: a sending file of 1000 bytes with tell() at 400 and two unread
                        // files of 500 bytes each gives 2 latency files, 600 current unread bytes
                        // and 1600 latency bytes.
                        if (CollectionUtils.isNotEmpty(unReadFiles)) {
                            // 延迟文件数
                            context.setLatencyDataFiles(unReadFiles.size());
                            // 当前文件未发送字节数
                            context.setCurrUnreadBytes(unSendBytes);
                            context.setLatencyDataSizeInByte(unSendBytes + unReadFiles.stream().mapToLong(SourceFile::getSize).sum());
                        }
                    }
                }
            }
            context.setSendContextTime(System.currentTimeMillis());
            // 设置退出状态
            context.setExitCode("error");
            sourceFileReader.close();
            sourceFileReader = null;
        }
        // The context is written only once an instance id is known, and not for a sender that
        // saves no progress. A run that fails before the server reply therefore leaves the
        // existing local file untouched.
        if (context.getInstanceId() != null && (requestSender == null || requestSender.updateProgressFile())) {
            String progressRecordText = context.toStringPretty();
            // A null rendering of the context skips the write and leaves the existing file as it
            // was.
            if (progressRecordText != null) {
                try {
                    FileUtils.writeStringToFile(new File(context.getContextFile()), progressRecordText);
                } catch (IOException e) {
                    FailCollector.collect("在结束时写入上下文文件失败，[contextInfo={}]",
                            "Failed to write the context file at the end. [contextInfo={}]", context, e);
                }
            }
        }
        // close sender then.
        if (requestSender != null) {
            try {
                requestSender.close(context);
            } catch (IOException e) {
                logger.warn("Close sender with exception status:", e);
            }
            requestSender = null;
        }
    }

    @Override
    public void exit() {
        close();
    }

    @Override
    public void cleanUp() {
        // do nothing.
    }

    /**
     * Supplies a new LogAgent for each getInstance call; those instances still share the static
     * context.
     */
    public static class LogAgentFactory implements ExecutorFactory {

        @Override
        public Executor getInstance() {
            return new LogAgent();
        }
    }


}
