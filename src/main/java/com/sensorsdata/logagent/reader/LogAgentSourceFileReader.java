/*
 * Adds recovery and safety checks to the base file reader. It restores the reading file and its
 * offset from saved progress, throws ExitException when the file being read has shrunk or can no
 * longer be found by its key, and reports backlog figures. It works on the fileList and
 * readingFile state inherited from SourceFileReader. Because SourceFile.setBeginOffset only
 * changes where reading starts before the file's first line is read, recover has to run before
 * reading. The lookup helpers find files by filesystem key and fall back to the file name only
 * where stated.
 */
package com.sensorsdata.logagent.reader;

import com.sensorsdata.logagent.LogAgent;
import com.sensorsdata.logagent.exception.ExitException;
import com.sensorsdata.logagent.progress.Progress;
import com.sensorsdata.logagent.progress.SourceProgress;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogAgentSourceFileReader extends SourceFileReader {
    private static final Logger logger = LoggerFactory.getLogger(LogAgentSourceFileReader.class);

    @Override
    public boolean recover(Progress progress)
    {
        SourceProgress sourceProgress = progress.getSyncedSourceProgress() ;
        logger.info("LogAgentSourceFileReader recover progress:\n{}", sourceProgress);
        int index = -1;
        String fileKey = sourceProgress.getFileKey();
        try {
            // With no saved file key, an empty list counts as success with nothing to resume, and
            // a saved file name selects the file by name; otherwise updateReadingFile chooses the
            // file.
            if (fileKey == null) {
                if (fileList.isEmpty()) {
                    logger.info("Empty file list {}", sourcePath.toString());
                    return true;
                }
                if (sourceProgress.getLogFileName() != null) {
                    for (SourceFile file : fileList) {
                        if (file.getFileName().equals(sourceProgress.getLogFileName())) {
                            readingFile = file;
                            // An offset past the current size means the file is now shorter than
                            // what was already read, so recovery fails.
                            if( !readingFile.setBeginOffset(sourceProgress.getOffset())){
                                logger.error("读取的位置超过了文件大小 file_size: {} , offset: {}", readingFile.getSize(), sourceProgress.getOffset());
                                return false;
                            }
                            return true;
                        }
                    }

                    logger.error("在路径: {} 下找不到指定的文件，filename:{}，", sourcePath.toString(), sourceProgress.getLogFileName());
                    return false;
                }
                updateReadingFile();
                return true;
            }

            // With a saved key the file must be found in the scanned list, so here, unlike the
            // keyless case, an empty list is a failure.
            if (fileList.isEmpty()) {
                logger.error("Empty file list, can't find file: {}", sourceProgress.getLogFileName());
                logger.error("根据指定 path 和 pattern 扫描到文件列表为空，找不到进度里的文件: {}", sourceProgress.getLogFileName());
                return false;
            }

            // Goes through the override below, which throws ExitException instead of returning -1
            // when the missing key is that of the current readingFile.
            index = getIndexByFileKey(fileKey);
            if (index < 0) {
                logger.error("Can't find file by file key '{}' for progress {}", fileKey, sourceProgress);
                logger.error("根据文件系统标识: {} 找不到进度中的文件 {}", fileKey, sourceProgress);
                return false;
            }
            readingFile = fileList.get(index);
            if (!readingFile.setBeginOffset(sourceProgress.getOffset())) {
                logger.error("进度中读取到文件内的位置比文件大小要小，文件可能被截断: {}", readingFile.getFilePath());
                return false;
            }

            return true;
        } catch( Exception e){
           logger.warn("Recover from progress with exception", e);
        }
        return false;
    }

    @Override
    public ReaderLogEntry readLine() {
        // Lines come from the base reader; truncation is checked only when it has none to give.
        ReaderLogEntry readerLogEntry = super.readLine() ;
        if(readerLogEntry != null){
            return readerLogEntry;
        }
        if(readingFile != null) {
            long size = readingFile.getSize();
            long tell = readingFile.tell();
            // getSize returns -1 when the file cannot be read, which is also below tell, so a file
            // that can't be read is handled the same as a truncated one.
            if (size < tell) {
                logger.warn("读取到文件 {} 的 {} 字节处，但文件大小变为 {}，文件被截断无法继续读取。", readingFile.getFilePath(), tell, size);
                LogAgent.outputDeleteProgressRestartInfo();
                throw new ExitException("Truncate reading file");
            }
        }
        return null;
    }

    @Override
    protected int getIndexByFileKey(String fileKey)
    {
        int ret = super.getIndexByFileKey(fileKey);
        if(ret == -1){
            if(readingFile != null && readingFile.getFileKey() != null && readingFile.getFileKey().equals(fileKey)){
                logger.warn("根据 inode: {} 找不到正在读取的文件，这将导致无法判断之后读取哪些数据，LogAgent 将退出。", readingFile.getFileKey());
                LogAgent.outputDeleteProgressRestartInfo();
                throw new ExitException("Can't find reading file");
            }
        }
        return ret ;
    }

    /**
     * 所有待读取文件数量
     * @return (待读取文件数量, 剩余待读取字节数)
     */
    public Pair<Integer, Long> calculateLatencyData() {
        // Reads the field once, so the null check and every later use see the same file.
        SourceFile readingFile = this.readingFile;
        if (readingFile == null) {
            return Pair.of(0, 0L);
        }

        // Uses generateFileList() here instead of the cached fileList.
        List<SourceFile> fileList = generateFileList();
        int fileIndex = -1;
        String readingFileKey = readingFile.getFileKey();
        for (int i = 0; i < fileList.size(); i++) {
            if (readingFileKey.equals(fileList.get(i).getFileKey())) {
                fileIndex = i;
                break;
            }
        }

        // (-1, -1) signals that the reading file is not in the list.
        if (fileIndex == -1) {
            return Pair.of(-1, -1L);
        }

        // Starting from minus the bytes already read, the sum gives what is left. For example,
        // sizes 100, 200 and 300 with the reading file at index 1 and tell 50 give a count of 2
        // and 200 + 300 - 50 = 450.
        long size = -readingFile.tell();
        int count = 0;
        for (int i = fileIndex; i < fileList.size(); i++) {
            size += fileList.get(i).getSize();
            count++;
        }

        return Pair.of(count, size);
    }

    /**
     * 获取 fileList 和正在读取的文件下标
     *
     * @return (文件列表, 正在读取的文件下标)
     */
    public Pair<List<SourceFile>, Integer> getFileListAndReadingFileIndex() throws Exception {
        // Calls the base lookup directly, so a missing reading file is reported through this
        // checked exception and not ExitException.
        int readingFileIndex = super.getIndexByFileKey(readingFile.getFileKey());

        if (readingFileIndex == -1) {
            throw new Exception("Can't find reading file by file key");
        }

        return Pair.of(fileList, readingFileIndex);
    }

    /**
     * 根据 progress 中存储的日志文件名称和文件标识获取文件列表和正在读取的文件下标
     *
     * @return (文件列表, 正在读取的文件下标)
     */
    public Pair<List<SourceFile>, Integer> getFileListInfoByProgress(SourceProgress progress) {
        // Uses the base lookup, so no ExitException is thrown; if neither the key nor the name
        // matches, the index stays -1.
        int index = super.getIndexByFileKey(progress.getFileKey());

        // 按文件标识找不到时，按文件名查找
        if (index == -1) {
            for (int i = 0; i < fileList.size(); i++) {
                if (StringUtils.equals(progress.getLogFileName(), fileList.get(i).getFileName())) {
                    return Pair.of(fileList, i);
                }
            }
        }

        return Pair.of(fileList, index);
    }

    /**
     * 获取已读取文件列表
     *
     * @return 已读取文件列表
     */
    public List<SourceFile> getReadFileList() {
        // Files before the reading file in list order count as fully read. The result is a subList
        // view backed by fileList, and it is empty when the reading file is not found.
        int readingFileIndex = super.getIndexByFileKey(readingFile.getFileKey());

        if (readingFileIndex == -1) {
            return Collections.emptyList();
        }

        return fileList.subList(0, readingFileIndex);
    }
}
