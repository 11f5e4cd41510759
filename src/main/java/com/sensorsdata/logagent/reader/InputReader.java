/*
 * Splits a byte stream into UTF-8 lines and counts the absolute file offset of every byte
 * consumed, so callers can record where each line starts and resume from there later. read()
 * refills a 4096-byte buffer from the stream, and readLine0 gathers its bytes into a 2 MiB line
 * buffer, dropping '\r'. Until setFinished is called, reaching the end of the stream gives null
 * and keeps any partial line for the next call; after that, the remaining tail is returned as a
 * last line.
 */
package com.sensorsdata.logagent.reader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputReader {
    private static final Logger logger = LoggerFactory.getLogger(InputReader.class);
    /**
     * Longest line kept in one piece; a longer line is returned in chunks of this many bytes.
     */
    private static final int LINE_MAX_SIZE = 2 * 1024 * 1024 ;
    private InputStream stream ;

    private byte[] buf = new byte[4096]; //read缓冲区

    private int curChar; //read 当前指针
    private int numChars; //read缓冲区有效长度

    /**
     * Absolute position in the file of the next byte; it starts at the constructor's offset and
     * rises by one for each byte read() returns.
     */
    private long offset ; //文件读取位置

    private long lineBeginOffset;

    private boolean isFinished;

    private byte[] buffer = new byte[LINE_MAX_SIZE];
    private int bufferCur = 0;

    public InputReader(InputStream stream, long offset) {
        this.stream = stream ;
        this.offset = offset;
        this.lineBeginOffset = offset;
        isFinished = false ;
    }

    public void setFinished(){
        isFinished = true ;
    }

    public boolean isFinished(){
        return isFinished;
    }

    public long getOffset(){
        return this.offset;
    }

    public void close(){
        if( stream != null) {
            try {
                stream.close();
                stream = null ;
            } catch (Exception e) {
                logger.warn("Close stream with e: ", e);
            }
        }
    }

    /**
     * Returns -1 when the stream gives no bytes, fails, or has ended; offset only advances for
     * bytes actually returned.
     */
    public byte read(){
        if( curChar >= numChars) {
            try {
                numChars = stream.read(buf);
            } catch (IOException e) {
                logger.warn("Read stream with e: ", e);
                return -1;
            }
            curChar = 0;
            if( numChars <= 0) {
                return -1;
            }
        }
        offset++;
        return buf[curChar++];
    }

    /**
     * bufferCur is not reset on the null returns, so the next call continues a line that the end
     * of the stream cut off.
     */
    private String readLine0(){
        byte c = read();
        if(c == -1 && !isFinished) {
            return null;
        }
        while( c != '\n' && bufferCur < LINE_MAX_SIZE) {
            if (c != -1) {
                if(c == '\r'){//过滤Windows换行
                    //过滤掉
                } else {
                    buffer[bufferCur++] = c;
                }
                c = read();
            } else if(!isFinished) {
                return null;
            } else { //-1 isFinished == true
                break ;
            }
        }
        // A full buffer leaves the byte just read, and counted, to the next piece.
        if (bufferCur == LINE_MAX_SIZE && c != '\n' && c != -1) {
            curChar--;
            offset--;
        }
        // Once finished, an empty buffer means the data has ended, so the caller gets null instead
        // of an empty string.
        if(isFinished && bufferCur == 0) {
            return null ;
        }
        String line = new String(buffer, 0, bufferCur, StandardCharsets.UTF_8);
        bufferCur = 0;
        return line ;
    }

    private String readLine()
    {
       String s = readLine0();
       if( (s == null || s.length() ==0) && isFinished ) {
           return null ;
       }
       // empty lines
       while (s != null && s.trim().length() == 0) {
           s = readLine0() ;
       }
       return s ;
    }

    public String readLine(boolean ignoreEmptyLines) {
        if(ignoreEmptyLines){
            return this.readLine();
        } else {
            return readLine0() ;
        }
    }

    //返回上一行的开头，同时设置下一行开头
    public long getLineBeginOffset(){
        long ret = lineBeginOffset;
        lineBeginOffset = offset;
        return ret;
    }
}
