/*
 * Converts byte arrays to and from gzip entirely in memory.
 */
package com.sensorsdata.logagent.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

public final class GzipUtils {

    /**
     * Writes the gzip form of data into buffer, which the caller resets, and returns those bytes.
     */
    public static byte[] compressGzip(byte[] data, ByteArrayOutputStream buffer) {
        // try-with-resources closes the gzip stream before toByteArray, and closing writes the
        // gzip trailer. The buffer is not reset here, so anything already in it comes before the
        // new bytes.
        try (GZIPOutputStream gzip = new GZIPOutputStream(buffer)) {
            gzip.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return buffer.toByteArray();
    }

    public static byte[] decompressGzip(byte[] data) throws IOException {
        // Input that is not gzip makes this throw an IOException. The whole decompressed result is
        // held in memory.
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return IOUtils.toByteArray(gzip);
        }
    }

    private GzipUtils() {
    }
}
