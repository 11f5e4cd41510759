/*
 * A command-line tool that reads an agent context file written as JSON, takes the source progress
 * from it and lists the files in the agent's directory in the order the agent reads them. It
 * splits that list around the file named in the progress into files already read and files not yet
 * read, and prints either part on request. It can also gzip the read files into an old folder or
 * delete them, and copy the rest of the current file and the unread files to another directory.
 * These changes go ahead only while the pid file exists or when --not_start is given.
 */
package com.sensorsdata.logagent.tool;

import com.beust.jcommander.JCommander;
import com.sensorsdata.logagent.LogAgentContext;
import com.sensorsdata.logagent.common.Configuration;
import com.sensorsdata.logagent.common.Constants;
import com.sensorsdata.logagent.progress.SourceProgress;
import com.sensorsdata.logagent.reader.LogAgentSourceFileReader;
import com.sensorsdata.logagent.reader.SourceFile;
import com.sensorsdata.logagent.utils.CliUtils;
import com.sensorsdata.logagent.utils.SourceFilesUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 根据进度文件查看、处理已读和未读的文件
 */
public class FileListTool {

    public static void main(String[] args) {
        FileListArgs fileListArgs = new FileListArgs();
        JCommander commander = JCommander.newBuilder().addObject(fileListArgs).build();
        commander.parse(args);
        if (fileListArgs.getHelp()) {
            commander.usage();
            return;
        }
        // When the check returns true, main ends without reading anything.
        if (FileListArgs.assertFileListArgs(fileListArgs)) {
            return;
        }
        LogAgentContext context;
        try {
            context = Constants.DEFAULT_OBJECT_MAPPER.readValue(new File(fileListArgs.getContextFilePath()), LogAgentContext.class);
        } catch (IOException e) {
            CliUtils.printToScreen("Can't parse the context file.", e);
            return;
        }
        SourceProgress progress = context.getSourceProgress();
        if (progress == null) {
            CliUtils.printToScreen("The context file holds no progress.");
            return;
        }
        // The Integer is the position of the progress file in the list, and -1 means it was not
        // found. This is why both the split and the copy step below test for -1.
        Pair<List<SourceFile>, Integer> filesInfo = initLogAgentFileReader(context).getFileListInfoByProgress(progress);
        Pair<List<SourceFile>, List<SourceFile>> files = getReadAndUnreadFileListByIndex(filesInfo.getLeft(), filesInfo.getRight(),
                progress.getLogFileName(), context.getReverseFileList());
        if (fileListArgs.getShowReadFilesList()) {
            CliUtils.printToScreen("read files: {}", names(files.getLeft()));
        }
        if (fileListArgs.getShowUnreadFilesList()) {
            CliUtils.printToScreen("reading file: {}, offset: {}", progress.getLogFileName(), progress.getOffset());
            CliUtils.printToScreen("unread files: {}", names(files.getRight()));
        }
        String operateType = fileListArgs.getOperationReadFilesList();
        String copyPath = fileListArgs.getCopyUnreadFilesPath();
        // With neither an operation nor a copy path, the tool only lists and changes no files.
        if (StringUtils.isBlank(operateType) && StringUtils.isBlank(copyPath)) {
            return;
        }
        // The agent runs while its pid file, the context path without '.context', exists.
        if (!new File(StringUtils.substringBefore(context.getContextFile(), ".context")).exists() && !fileListArgs.getNotStart()) {
            CliUtils.printToScreen("LogAgent is not running, no file is changed. If it can't be started again, add -n/--not_start.");
            return;
        }
        try {
            // Only "0" (gzip into sourcePath/old) and "1" (delete) act on the read files. Any
            // other value leaves them alone, but the copy still runs.
            if ("0".equals(operateType)) {
                SourceFilesUtils.compressFiles(files.getLeft(), fileListArgs.getOperationBeforeDays(),
                        fileListArgs.getOperationFilePattern(), context.getSourcePath() + File.separator + "old");
            } else if ("1".equals(operateType)) {
                SourceFilesUtils.cleanReadFiles(files.getLeft(), fileListArgs.getOperationBeforeDays(), fileListArgs.getOperationFilePattern());
            }
            if (StringUtils.isNotBlank(copyPath)) {
                if (filesInfo.getRight() != -1) {
                    // The current file is copied from the saved offset, so only the part not yet
                    // sent is carried over, and the unread files are copied after it.
                    SourceFilesUtils.copyFileToNewDir(filesInfo.getLeft().get(filesInfo.getRight()), progress.getOffset(), copyPath);
                }
                SourceFilesUtils.copyFilesToNewDir(files.getRight(), copyPath);
            }
        } catch (IOException e) {
            CliUtils.printToScreen("Operate files failed.", e);
        }
    }

    private static String names(List<SourceFile> files) {
        // An empty list prints as an empty string.
        return files.stream().map(SourceFile::getFileName).collect(Collectors.joining(", "));
    }

    /**
     * A reader over the context's path and pattern, ordered as the agent orders its files.
     */
    public static LogAgentSourceFileReader initLogAgentFileReader(LogAgentContext context) {
        // Only these four settings are copied from the context. The reader's other settings keep
        // Configuration's defaults.
        Configuration configuration = new Configuration();
        configuration.setReaderSourcePath(context.getSourcePath());
        configuration.setReaderFileMatchPattern(context.getFileMatchPattern());
        configuration.setReaderReverseFileList(context.getReverseFileList());
        configuration.setReaderRealTimeFileName(context.getRealTimeFileName());
        LogAgentSourceFileReader reader = new LogAgentSourceFileReader();
        try {
            // A false result from configure falls through to the exception after the try. A thrown
            // error is wrapped with the same message, so callers see one exception type either
            // way.
            if (reader.configure(configuration)) {
                return reader;
            }
        } catch (Exception e) {
            throw new IllegalStateException("Can't list files of " + context.getSourcePath(), e);
        }
        throw new IllegalStateException("Can't list files of " + context.getSourcePath());
    }

    /**
     * 依据相对最新位点文件的下标，将文件列表拆分为已读文件列表 + 未读文件列表
     */
    public static Pair<List<SourceFile>, List<SourceFile>> getReadAndUnreadFileListByIndex(List<SourceFile> files, Integer index, String currFile, Boolean reverseFileList) {
        List<SourceFile> readFiles;
        List<SourceFile> unreadFiles;

        // A null reverseFileList takes the reversed branch, because only an explicit FALSE selects
        // ascending name order.
        if (index == -1) {
            //下标为 -1 时按文件名与进度中的文件名比较拆分，同名文件界定到未读部分
            if (Boolean.FALSE.equals(reverseFileList)) {
                // The order is the plain String order of the names. For example, with currFile
                // "b.log" and files a.log, b.log and c.log, unread is [b.log, c.log] and read is
                // [a.log], while the reversed branch gives unread [a.log, b.log] and read [c.log].
                // Note that "10.log" sorts before "9.log".
                unreadFiles = files.stream().filter(sourceFile -> sourceFile.getFileName().compareTo(currFile) >= 0).collect(Collectors.toList());
                readFiles = files.stream().filter(sourceFile -> sourceFile.getFileName().compareTo(currFile) < 0).collect(Collectors.toList());
            } else {
                unreadFiles = files.stream().filter(sourceFile -> sourceFile.getFileName().compareTo(currFile) <= 0).collect(Collectors.toList());
                readFiles = files.stream().filter(sourceFile -> sourceFile.getFileName().compareTo(currFile) > 0).collect(Collectors.toList());
            }
        } else {
            // For example, with files [a, b, c, d] and index 1, read is [a] and unread is [c, d].
            // An index of 0 gives an empty read list. An index at or past the list size makes
            // subList throw.
            readFiles = files.subList(0, index);
            // The file at the index is in neither list. It is the file being read, and
            // operateCurrReadFile handles it separately. Both lists are subList views of the list
            // passed in.
            unreadFiles = files.subList(index + 1, files.size());
        }
        return Pair.of(readFiles, unreadFiles);
    }
}
