/*
 * Reads lines from the files in a directory that match a glob, one file at a time, and tags each
 * line with its file key, offset and file name so reading can resume later. configure stores the
 * settings and builds the first file list, recover places the reader from saved progress, and
 * readLine then pulls lines and moves on when the current file is drained. The list is rebuilt
 * from the directory whenever a file must be chosen or checked, sorted by name with the optional
 * real-time file kept last. Files are matched across rebuilds by key, so renamed files are
 * followed, and startFileName remembers the last chosen name for lookups by name.
 */
package com.sensorsdata.logagent.reader;

import com.sensorsdata.logagent.common.Configurable;
import com.sensorsdata.logagent.common.Configuration;
import com.sensorsdata.logagent.common.Recoverable;
import com.sensorsdata.logagent.progress.Progress;
import com.sensorsdata.logagent.progress.SourceProgress;
import com.sensorsdata.logagent.utils.StrBuilderPool;
import com.sensorsdata.logagent.utils.Timer;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceFileReader implements Configurable, Recoverable, Reader {

    private static final Logger logger = LoggerFactory.getLogger(SourceFileReader.class);

    protected Path sourcePath;
    /**
     * The file lines come from; null before the first choice and after readLine drops a file in a
     * bad state.
     */
    protected SourceFile readingFile;
    /**
     * Replaced as a whole by each updateFileList call, in the order generateFileList returns.
     */
    protected List<SourceFile> fileList;
    /**
     * Glob handed to Files.newDirectoryStream; configure widens it to take in the real-time file.
     */
    String fileMatchPattern;
    /**
     * Name used to pick a file when there is no reading file to follow; updated whenever a file is
     * chosen or dropped.
     */
    private String startFileName;
    private boolean sortReverse = false;

    private String realTimeFileName = null;
    private boolean enableSourceFileUpdatePath = false;

    public SourceFileReader() {
        fileList = new ArrayList<>();
    }

    @Override
    public boolean configure(Configuration configuration) throws Exception {
        sourcePath = Paths.get(configuration.getReaderSourcePath());
        if (!sourcePath.toFile().isDirectory()) {
            logger.error("Path: {} isn't a directory, please check.",
                    configuration.getReaderSourcePath());
            return false;
        }
        this.fileMatchPattern = configuration.getReaderFileMatchPattern();
        this.startFileName = configuration.getReaderStartFileName();
        this.sortReverse = configuration.getReaderReverseFileList();
        realTimeFileName = configuration.getReaderRealTimeFileName();
        enableSourceFileUpdatePath = configuration.getReaderEnableSourceFileUpdatePath();

        // Example: pattern "*.log" and real-time name "current" become "{*.log,current}"; commas
        // in either part are escaped so the braces do not split them.
        if (realTimeFileName != null) {
            fileMatchPattern = "{" + StringUtils.replace(fileMatchPattern, ",", "\\,") + "," + StringUtils.replace(realTimeFileName, ",", "\\,") + "}";
            logger.info("New match pattern: {}", fileMatchPattern);
        }

        // Built here so recover has files to match progress against.
        if (!updateFileList()) {
            logger.error("SourceFileReader set progress failed, because update file list failed.");
            return false;
        }
        return true;
    }

    @Override
    public boolean recover(Progress progress) throws Exception {
        // readingFile stays null, and readLine retries the choice through updateReadingFile.
        if (fileList.isEmpty()) {
            // Empty list, so can't update reading file.
            logger.info("Empty file list {}",
                    sourcePath);
            return true;
        }

        SourceProgress sourceProgress =
                progress.getSyncedSourceProgress();
        logger.info("SourceFileReader recover progress:\n{}",
                sourceProgress);

        // Key is tried first because it survives renames; on a match only the offset is restored.
        String fileKey = sourceProgress.getFileKey();
        if (fileKey != null) {
            int index = getIndexByFileKey(fileKey);
            if (index != -1) {
                readingFile = fileList.get(index);
                readingFile.setBeginOffset(sourceProgress.getOffset());
                return true;
            } else {
                logger.error("Can't find file by file key: {}", fileKey);
            }
        }

        // Fallback by name: with readingFile still null, updateReadingFile picks the file by
        // startFileName.
        String progressFileName = sourceProgress.getLogFileName();
        if (progressFileName != null) {
            startFileName = progressFileName;
        }

        updateReadingFile();
        return true;
    }

    /**
     * Set reading to next file, while first reading file when readingFile is null.
     * WARNING: if update path failed in fileList, this function will fail, too.
     *
     * @return True if update reading file succeed, else false.
     */
    public boolean updateReadingFile() {
        if (updateReadingFileInner()) {
            logger.info("Update reading file: {}", readingFile.getFullName());
            // Remembering the name lets a later lookup by name land on this file again.
            startFileName = readingFile.getFileName();
            return true;
        } else {
            return false;
        }
    }

    private boolean updateReadingFileInner() {
        if (!updateFileList()) {
            return false;
        }
        if (fileList.isEmpty()) {
            // Empty list, so can't update reading file.
            return false;
        }
        // The chosen file sorts before startFileName only when that name is no longer listed; then
        // the earlier file's existing content is skipped.
        if (readingFile == null) {
            readingFile = findFileByFileName(startFileName);
            if (startFileName != null && readingFile.getFileName().compareTo(startFileName) < 0) {
                readingFile.seekToEnd();
            }
            return true;
        }

        // A key missing from the new list means the file left the listing, so it is closed and
        // replaced by a lookup by name.
        int currentIndex = getIndexByFileKey(readingFile.getFileKey());
        if (currentIndex == -1) {
            readingFile.close();

            readingFile = findFileByFileName(startFileName);
            if (startFileName != null && readingFile.getFileName().compareTo(startFileName) < 0) {
                readingFile.seekToEnd();
            }
            return true;
        }

        // final file in list.
        if (currentIndex == fileList.size() - 1) {
            return false;
        }

        readingFile.close();
        readingFile = fileList.get(currentIndex + 1);

        return true;
    }

    /*
     * findFileByFileName finds the last file in the list whose name is not
     * greater than fileName, or the first file if there is none.
     *
     * This implement assume:
     * 1. File name in list is unique.
     * 2. Path in list is ordered in asc.
     */
    protected SourceFile findFileByFileName(String fileName) {
        // No name means start from the first file in list order.
        if (fileName == null) {
            return fileList.get(0);
        }

        // Scan from the end for the last name not greater than fileName. This relies on the list
        // being in ascending name order; the real-time file, appended last whatever its name,
        // matches only its own name.
        for (int i = fileList.size() - 1; i >= 0; --i) {
            String name = fileList.get(i).getFileName();
            if (name.equals(realTimeFileName) ? name.equals(fileName) : name.compareTo(fileName) <= 0) {
                return fileList.get(i);
            }
        }

        // Reached when every name sorts after fileName. Example: list [a.log, c.log] and fileName
        // "0" gives a.log; fileName "b.log" instead returns a.log from the loop.
        return fileList.get(0);
    }

    /**
     * Find file index in file list.
     *
     * @param fileKey file key to find in file list.
     * @return return file index if found, else -1.
     */
    protected int getIndexByFileKey(String fileKey) {
        for (int i = 0; i < fileList.size(); ++i) {
            String itemFileKey = fileList.get(i).getFileKey();
            // Entries keyed "errorKey" never match, so such files can never be found by key.
            if (!itemFileKey.equals("errorKey") && itemFileKey.equals(fileKey)) {
                return i;
            }
        }

        // On a miss the whole listing, with names, keys and sizes, is logged to show why the key
        // was not found.
        StrBuilderPool.StrBuilderNode fileListInfoBuilder = StrBuilderPool.getInstance();
        fileListInfoBuilder.append("path: ").append(sourcePath.toString());
        fileListInfoBuilder.append(", pattern: ").append(fileMatchPattern);
        fileListInfoBuilder.append(", list:");
        for (SourceFile sourceFile : fileList) {
            fileListInfoBuilder.append(" [name: %s, key: %s, size: %d]", sourceFile.getFileName(), sourceFile.getFileKey(), sourceFile.getSize());
        }
        logger.info("Can't find file by key: '{}' in file list! source file list: {}", fileKey, fileListInfoBuilder.build());

        // Return -1 when not found.
        return -1;
    }

    /**
     * Tells readLine whether a file follows the reading one, so the current file can be marked
     * finished; on the way it follows a rename of the reading file.
     */
    private boolean hasNextFile() {
        if (!updateFileList()) {
            return false;
        }
        if (fileList.isEmpty()) {
            return false;
        }

        // With no reading file, any non-empty list counts as having a next file.
        if (readingFile == null) {
            return true;
        }
        int currentIndex = getIndexByFileKey(readingFile.getFileKey());

        // A reading file missing from the list waits five seconds and then counts as having a next
        // file, so readLine marks it finished.
        if (currentIndex < 0) {
            logger.warn("Can't find reading file {} by file key '{}' in list",
                    readingFile.getFilePath(),
                    readingFile.getFileKey());
            Timer.sleepSec(5);
            return true;
        }

        SourceFile readingFileInList = fileList.get(currentIndex);

        // Same key under another path means the file was renamed; the open file takes the new
        // path.
        if (!readingFileInList.getFilePath().equals(readingFile.getFilePath())) {
            logger.info("File '{}'(tell: {}) may be renamed to '{}'(size: {}). key: {}",
                    readingFile.getFileName(),
                    readingFile.tell(),
                    readingFileInList.getFullName(),
                    readingFileInList.getSize(),
                    readingFile.getFileKey());
            readingFile.setFilePath(readingFileInList.getFilePath());
        }



        // final file in list.
        if (currentIndex == fileList.size() - 1) {
            return false;
        }

        SourceFile nextSourceFile = fileList.get(currentIndex + 1);
        logger.info("Next file in list: '{}', key: {}", nextSourceFile.getFileName(), nextSourceFile.getFileKey());

        return true;
    }

    /**
     * Rebuilds the list and, when the given file's key is found under another path, moves the file
     * to that path; a failed listing, empty list or unknown key leaves it unchanged.
     */
    void tryUpdateSourceFilePath(SourceFile sourceFile) {
        if (sourceFile == null) {
            return;
        }
        if (!updateFileList()) {
            return;
        }
        if (fileList.isEmpty()) {
            return;
        }
        int currentIndex = getIndexByFileKey(sourceFile.getFileKey());

        if (currentIndex >= 0) {
            SourceFile readingFileInList = fileList.get(currentIndex);
            if (!readingFileInList.getFilePath().equals(sourceFile.getFilePath())) {
                logger.info("File '{}'(tell: {}) may be renamed to '{}'(size: {}). key: {}",
                        sourceFile.getFileName(),
                        sourceFile.tell(),
                        readingFileInList.getFullName(),
                        readingFileInList.getSize(),
                        sourceFile.getFileKey());
                sourceFile.setFilePath(readingFileInList.getFilePath());
            }
        }
    }

    @Override
    public ReaderLogEntry readLine() {
        // Lazily picks the first file; when none can be picked it sleeps a second and returns null
        // so callers poll.
        if (readingFile == null && !updateReadingFile()) {
            Timer.sleepSec(1);
            return null;
        }

        String line = null;
        try {
            // should be not null.
            line = readingFile.readLine();
        } catch (IOException e) {
            logger.error("read line with exception: ", e);
        }

        ReaderLogEntry logEntry = null;
        if (line == null) {
            // A file in a bad state is closed and dropped, and its name kept so the next call
            // picks that name again through updateReadingFile.
            if (!readingFile.isStatusOk()) {
                logger.info("Try close problem file: {}, key: {}", readingFile.getFilePath(), readingFile.getFileKey());

                try {
                    readingFile.close();
                } catch (Exception exp) {
                    // ignore Exceptions.
                    logger.warn("Close SourceFile {} with exception: {}", readingFile.getFullName(), exp);
                }
                startFileName = readingFile.getFileName();
                readingFile = null;
                return null;
            }

            // Only a file already marked finished and at end moves on; if no later file exists,
            // control falls through.
            if (readingFile.isFinished() && readingFile.isEof()) {
                // SourceFile is finished, if a new file exists, then update reading file.
                if (updateReadingFile()) {
                    return null;
                }
            }
            // Moving on takes two calls: a drained file is first marked finished here, and it is
            // only left on a later call that again finds no line.
            if (hasNextFile()) {
                logger.info("Has next file, readingFile: {}", readingFile.getFullName());
                readingFile.setFinished();
            }
        } else {
            // Line start offset, key and name are what recover uses to reopen the file by key or
            // by name.
            logEntry = new ReaderLogEntry();
            logEntry.setData(line);
            logEntry.getSourceProgress().setFileKey(readingFile.getFileKey());
            logEntry.getSourceProgress().setOffset(readingFile.getLineBeginOffset());
            logEntry.getSourceProgress().setLogFileName(readingFile.getFileName());
        }
        return logEntry;
    }

    protected List<SourceFile> generateFileList() {
        List<SourceFile> readfileList = new ArrayList<>();

        DirectoryStream<Path> stream = null;
        SourceFile writingFile = null;
        try {
            // Only entries matching the glob are listed.
            stream = Files.newDirectoryStream(sourcePath, fileMatchPattern);
            for (Path entry : stream) {
                // Links are followed, so a symlink to a directory is left out like a directory.
                if (Files.isDirectory(entry)) {
                    continue;
                }
                SourceFile sourceFile;
                // The reader is passed to each file only when path updating is enabled.
                if (enableSourceFileUpdatePath) {
                    sourceFile = new SourceFile(entry, this);
                } else {
                    sourceFile = new SourceFile(entry, null);
                }
                // The real-time file is held aside so the sort cannot move it.
                if (realTimeFileName != null && realTimeFileName.equals(sourceFile.getFileName())) {
                    writingFile = sourceFile;
                } else {
                    readfileList.add(sourceFile);
                }
            }
        } catch (IOException e) {
            logger.error("Update file list failed: {}, with exception {}", sourcePath.toString(), e);
            // Null tells updateFileList that listing failed.
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    logger.error("Close directory stream failed. e:", e);
                }
            }
        }
        // Example: files b, a and real-time x give [a, b, x], or [b, a, x] when sortReverse is
        // set; the real-time file always comes last.
        Collections.sort(readfileList);
        if (sortReverse) {
            Collections.reverse(readfileList);
        }
        if (writingFile != null) {
            readfileList.add(writingFile);
        }
        return readfileList;
    }

    private boolean updateFileList() {
        // The list is replaced even on failure, leaving it null.
        fileList = generateFileList();
        return fileList != null;
    }

    @Override
    public void close() {
        // Closing twice is harmless since readingFile is cleared.
        if (readingFile != null) {
            readingFile.close();
            readingFile = null;
        }
        logger.info("SourceFileReader closed.");
    }

    public SourceFile getReadingFile() {
        return readingFile;
    }

}
