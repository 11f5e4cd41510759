package com.sensorsdata.logagent.tool;

import com.sensorsdata.logagent.LogAgentContext;
import com.sensorsdata.logagent.common.Configuration;
import com.sensorsdata.logagent.reader.LogAgentSourceFileReader;
import com.sensorsdata.logagent.reader.SourceFile;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 根据进度文件查看、处理已读和未读的文件
 */
public class FileListTool {

    /**
     * A reader over the context's path and pattern, ordered as the agent orders its files.
     */
    public static LogAgentSourceFileReader initLogAgentFileReader(LogAgentContext context) {
        Configuration configuration = new Configuration();
        configuration.setReaderSourcePath(context.getSourcePath());
        configuration.setReaderFileMatchPattern(context.getFileMatchPattern());
        configuration.setReaderReverseFileList(context.getReverseFileList());
        configuration.setReaderRealTimeFileName(context.getRealTimeFileName());
        LogAgentSourceFileReader reader = new LogAgentSourceFileReader();
        try {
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
                unreadFiles = files.stream().filter(sourceFile -> sourceFile.getFileName().compareTo(currFile) >= 0).collect(Collectors.toList());
                readFiles = files.stream().filter(sourceFile -> sourceFile.getFileName().compareTo(currFile) < 0).collect(Collectors.toList());
            } else {
                unreadFiles = files.stream().filter(sourceFile -> sourceFile.getFileName().compareTo(currFile) <= 0).collect(Collectors.toList());
                readFiles = files.stream().filter(sourceFile -> sourceFile.getFileName().compareTo(currFile) > 0).collect(Collectors.toList());
            }
        } else {
            readFiles = files.subList(0, index);
            // The file at the index is in neither list. It is the file being read, and
            // operateCurrReadFile handles it separately. Both lists are subList views of the list
            // passed in.
            unreadFiles = files.subList(index + 1, files.size());
        }
        return Pair.of(readFiles, unreadFiles);
    }
}
