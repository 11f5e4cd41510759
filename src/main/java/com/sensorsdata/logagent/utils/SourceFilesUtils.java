/*
 * Handles housekeeping for collected log files. It selects files older than a number of days whose
 * names match a glob, then either deletes them or gzip-compresses them into an archive directory.
 * It also copies files into another directory, either whole or line by line from a start offset.
 * sourceFilesFilter does the selection for both cleanReadFiles and compressFiles.
 */
package com.sensorsdata.logagent.utils;

import com.sensorsdata.logagent.reader.SourceFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceFilesUtils {

    private final static Logger log = LoggerFactory.getLogger(SourceFilesUtils.class);

    /**
     * .gzip文件.
     */
    private static final String COMPRESS_TYPE = ".gzip";

    /**
     * Each selected file is deleted with forceDelete. An IOException on one file stops the loop,
     * which leaves later files in place and skips the summary log.
     */
    public static void cleanReadFiles(List<SourceFile> sourceFiles, Integer beforeDays, String pattern) throws IOException {
        List<SourceFile> fileList = sourceFilesFilter(sourceFiles, beforeDays, pattern);
        for (SourceFile sourceFile : fileList) {
            FileUtils.forceDelete(sourceFile.getFilePath().toFile());
        }
        log.info("delete files list.[filesList:{}]", fileList.stream().map(SourceFile::getFileName).collect(Collectors.joining(",")));
    }

    public static void compressFiles(List<SourceFile> sourceFiles, Integer beforeDays, String pattern, String path) throws IOException {
        File oldFileDir = new File(path);
        FileUtils.forceMkdir(oldFileDir);
        List<SourceFile> fileList = sourceFilesFilter(sourceFiles, beforeDays, pattern);
        for (SourceFile sourceFile : fileList) {
            // Each file is first compressed next to the original, which deletes the original, and
            // the .gzip result is then moved into path.
            FileUtils.moveFileToDirectory(compressFile(sourceFile), oldFileDir, true);
        }
        log.info("move file to new dir.[filesList:{},newDir:{}]", fileList.stream().map(SourceFile::getFileName).collect(Collectors.joining(",")), path);
    }

    /**
     * 压缩文件，并删除原文件.
     *
     * @param sourceFile 源文件
     * @return 压缩后的文件
     */
    public static File compressFile(SourceFile sourceFile) throws IOException {
        File file = sourceFile.getFilePath().toFile();
        // The archive name is the original absolute path plus ".gzip", e.g. /logs/app.log becomes
        // /logs/app.log.gzip.
        String fileName = String.format("%s%s", file.getAbsolutePath(), COMPRESS_TYPE);
        log.debug("Compress file.[fileName:{}]", file.getName());
        // The nested resources close the gzip stream, which writes its trailer, before the
        // original is deleted in the next step.
        try (OutputStream os = new GZIPOutputStream(new FileOutputStream(fileName))) {
            try (FileInputStream is = new FileInputStream(file)) {
                IOUtils.copy(is, os);
            }
        }
        FileUtils.forceDelete(file);
        return new File(fileName);
    }

    /**
     * 从偏移量开始将文件拷贝到新目录下.
     *
     * @param file 待操作文件
     * @param offset 偏移量
     * @param path 新目录
     */
    public static void copyFileToNewDir(SourceFile file, Long offset, String path) throws IOException {
        // When setBeginOffset returns false, the offset lies past the file's end, and the error
        // reports both numbers. Copying starts only after the offset has been set.
        if (!file.setBeginOffset(offset)) {
            throw new IOException(String.format("Set SourceFile begin offset, but file_size(%d) < offset(%d)",
                file.getSize(), offset));
        }
        String newFileName = path + File.separator + file.getFileName();
        File newFile = new File(newFileName);
        writeFileToNewFile(file, newFile);
        log.info("copy reading file.[fileName:{},offset:{},path:{}]", file.getFileName(), offset, path);
    }

    /**
     * 拷贝文件（非整个）.
     *
     * @param file 待操作文件
     * @param newFile 新文件
     */
    public static void writeFileToNewFile(SourceFile file, File newFile) throws IOException {
        // FileWriter creates or truncates newFile. Each line returned by readLine is written
        // followed by the platform line separator, until readLine returns null.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(newFile))) {
            String line;
            while ((line = file.readLine()) != null) {
                bw.write(line);
                bw.newLine();
            }
        } catch (IOException e) {
            throw new IOException("bufferWriter write error");
        }
    }

    /**
     * 统计文件中剩余的行数，最多统计10行.
     *
     * @param file 待操作文件
     * @return 读取到的行数（不超过10）
     */
    public static long shouldWriteFileCount(SourceFile file) throws IOException {
        long count = 0;
        // Stops after the tenth line, so the result is 0 to 10; e.g. a file with 25 lines left
        // yields 10.
        for (; file.readLine() != null; ) {
            count += 1;
            if (count >= 10) {
                break;
            }
        }
        return count;
    }

    /**
     * 复制文件到新目录.
     *
     * @param files 文件列表
     * @param path 新目录
     */
    public static void copyFilesToNewDir(List<SourceFile> files, String path) throws IOException {
        final File newDir = new File(path);
        FileUtils.forceMkdir(newDir);
        for (SourceFile file : files) {
            File currFile = file.getFilePath().toFile();
            // Whole files are copied into the directory with their names and modification times
            // kept.
            FileUtils.copyFileToDirectory(currFile, newDir, true);
        }
        log.info("copy unread files.[filesList:{},path:{}]", files.stream().map(SourceFile::getFileName).collect(Collectors.joining(",")), path);
    }

    private static List<SourceFile> sourceFilesFilter(List<SourceFile> sourceFiles, Integer beforeDays, String pattern) {
        List<SourceFile> operateFiles = Lists.newArrayList();
        // The cutoff is now minus beforeDays in milliseconds, e.g. 7 days gives 7*24*3600*1000 =
        // 604,800,000 ms earlier. A null beforeDays makes the cutoff now.
        final long before = beforeDays == null ? System.currentTimeMillis() : System.currentTimeMillis() - beforeDays * 24 * 3600 * 1000L;
        // The pattern is the glob the reader matched the file names with; a null pattern selects
        // every file.
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + Optional.ofNullable(pattern).orElse("*"));
        for (SourceFile sourceFile : sourceFiles) {
            File file = sourceFile.getFilePath().toFile();
            // A file qualifies only if it was modified before the cutoff and its bare file name,
            // not its full path, matches the glob.
            if ((FileUtils.isFileOlder(file, before)) && (matcher.matches(Paths.get(sourceFile.getFileName())))) {
                operateFiles.add(sourceFile);
            }
        }
        return operateFiles;
    }

    private SourceFilesUtils() {
    }
}
