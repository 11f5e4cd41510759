/*
 * Represents one log file on disk: it opens the file lazily at a start offset, hands out lines
 * through an InputReader, and reports position, size and identity. The first readLine call opens
 * the file at beginOffset, so setBeginOffset and seekToEnd only change where reading starts if
 * they are called before it; after that, tell reports the InputReader's offset. The file key
 * identifies the file for progress, while equals, hashCode and compareTo use the normalized
 * absolute path. Once statusOk turns false after an attribute read fails, nothing sets it back to
 * true.
 */
package com.sensorsdata.logagent.reader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;

import lombok.NonNull;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceFile
    implements Comparable<SourceFile>
{
    private static final Logger logger = LoggerFactory.getLogger(SourceFile.class);
    private boolean statusOk;
    private Path filePath;

    /**
     * Cached after the first successful lookup and not cleared by setFilePath, so the key stays
     * with the file when its path changes.
     */
    private String fileKey;
    private InputReader inputReader ;
    private String fileName ;
    private String fileFullName ;
    /**
     * Optional owner, asked to update the path when the size cannot be read; it is null when the
     * one-argument constructor is used.
     */
    private SourceFileReader sourceFileReader;

    private long beginOffset;

    public SourceFile(Path filePath) {
        this(filePath, null);
    }

    public SourceFile(Path filePath, SourceFileReader sourceFileReader) {
        this.filePath = filePath ;
        this.sourceFileReader = sourceFileReader;
        statusOk = true;
        beginOffset = 0;
    }

    public String readLine()
           throws IOException
    {
        if(inputReader == null){
            SeekableByteChannel seekableByteChannel = Files.newByteChannel(filePath, StandardOpenOption.READ);
            seekableByteChannel.position( beginOffset ) ; //skip beginOffset
            InputStream inputStream = Channels.newInputStream(seekableByteChannel);
            if(SystemUtils.IS_OS_WINDOWS){
                BOMInputStream bomInputStream = new BOMInputStream(inputStream) ;
                // hasBOM reads ahead, and the wrapper then skips the BOM bytes before they reach
                // InputReader, so beginOffset is raised to keep offsets equal to file positions;
                // for example, a UTF-8 BOM at position 0 raises it to 3.
                if(bomInputStream.hasBOM()){
                    // file begining with char '\uFEFF',
                    beginOffset += bomInputStream.getBOM().length();
                }
                inputStream = bomInputStream;
            }
            inputReader = new InputReader(inputStream, beginOffset) ;
            logger.info("Pulling file: {}, key: {}, beginOffset: {}", getFullName(), getFileKey(), beginOffset);
        }
        // Blank and whitespace-only lines are skipped; null means no complete line is ready yet,
        // or, once finished, that the data has ended.
        return inputReader.readLine(true); //ignore empty lines
    }

    /**
     * Before the file is opened, the position is the planned start offset.
     */
    public long tell(){
        if(inputReader == null){
            return beginOffset;
        }
        return inputReader.getOffset();
    }

    public void setFinished(){
        if(inputReader == null){
            return;
        }
        inputReader.setFinished();
    }

    public boolean isFinished(){
        return inputReader != null && inputReader.isFinished() ;
    }
    
    /**
     * An unreadable size (-1) also counts as end of file, but a file not yet opened never does.
     */
    public boolean isEof(){
        if(inputReader == null){
            return false;
        }
        long size = getSize();
        return (size == -1) || inputReader.getOffset() == size ;
    }

    public void close(){
        if(inputReader != null){
            inputReader.close();
        }
    }

    public String getFullName(){
        if(fileFullName == null){
            fileFullName = filePath.toAbsolutePath().normalize().toString() ;
        }
        return fileFullName ;
    }

    public long getSize() {
        // 会因为重命名出现异常
        try {
            BasicFileAttributes fileAttributes = Files.readAttributes(filePath, BasicFileAttributes.class);
            return fileAttributes.size();
        } catch ( IOException e ) {
            logger.warn("Get file size error {} , exception: {}", getFullName(), e);
            // The owning reader is asked to update filePath, then the size is read once more, and
            // only this second failure sets statusOk to false. Without an owner, -1 is returned
            // and statusOk is left as it was.
            if (sourceFileReader != null) {
                sourceFileReader.tryUpdateSourceFilePath(this);

                try {
                    BasicFileAttributes fileAttributes = Files.readAttributes(filePath, BasicFileAttributes.class);
                    return fileAttributes.size();
                } catch (IOException e1) {
                    logger.warn("Get file size error {} , exception: {}", getFullName(), e1);
                    statusOk = false;
                    return -1;
                }
            }

            return -1;
        }
    }

    public String getFileKey() {
        if(fileKey != null){
           return fileKey ;
        }

        BasicFileAttributes fileAttributes ;
        try {
            fileAttributes = Files.readAttributes(filePath, BasicFileAttributes.class);
        } catch (IOException e) {
            logger.warn("Get file key error {}, exception: {}", getFullName(), e);
            statusOk = false;
            // This fallback value is not cached, so a later call reads the attributes again.
            return "errorKey";
        }
        Object fileKeyObject = fileAttributes.fileKey() ;
        // When the filesystem gives no file key, the file name is used, and that name changes on
        // rename.
        if(fileKeyObject != null){
            fileKey = fileKeyObject.toString();
        } else {
            fileKey = filePath.getFileName().toString();
        }

        return fileKey;
    }

    public boolean setBeginOffset(long offset){
        // An offset equal to the size is allowed and means starting at the end; when the size
        // cannot be read (-1), every non-negative offset is rejected.
        if(getSize() < offset){
            logger.warn("Set SourceFile begin offset, but file_size({}) < offset({})", getSize(), offset);
            return false;
        }
        beginOffset = offset ;
        return true;
    }

    @Override
    public String toString() {
        return "[File:" + filePath.toString() + "]";
    }

    public String getFileName() {
        if(fileName != null ) {
            return fileName ;
        }
        fileName = filePath.getFileName().toString() ;
        return fileName;
    }

    @Override
    public int compareTo(@NonNull SourceFile another) {
        return getFullName().compareTo(another.getFullName());
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof SourceFile)){
            return false ;
        }
        return StringUtils.equals(((SourceFile) obj).getFullName(), this.getFullName()) ;
    }

    @Override
    public int hashCode(){
        return getFullName().hashCode() ;
    }

    /**
     * The result of setBeginOffset is ignored, so if the size is unreadable, beginOffset stays as
     * it was.
     */
    public void seekToEnd() {
        setBeginOffset(getSize());
    }

    /**
     * Hashes the whole file content at its current path and returns null on any read error.
     */
    public String getFileMd5() {
        try (InputStream inputStream = Files.newInputStream(filePath, StandardOpenOption.READ)) {
            return DigestUtils.md5Hex(inputStream);
        } catch ( IOException e ) {
            logger.warn("Calculation file MD5 with Exception:", e);
            return null;
        }
    }

    public Path getFilePath() {
        return filePath;
    }

    /**
     * Clears the cached name and full name so they are rebuilt from the new path, which also
     * changes equals and hashCode.
     */
    public void setFilePath(Path filePath) {
        this.filePath = filePath;
        fileName = null;
        fileFullName = null;
    }

    public boolean isStatusOk() {
        return statusOk;
    }

    /**
     * Needs readLine to have been called first, since that is where the InputReader is created.
     */
    public long getLineBeginOffset() {
        return inputReader.getLineBeginOffset();
    }
}
