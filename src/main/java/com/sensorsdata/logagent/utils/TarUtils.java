package com.sensorsdata.logagent.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tar format unzipping tool
 */
public class TarUtils {
  private static final Logger log = LoggerFactory.getLogger(TarUtils.class);

  /**
   * Unzip file
   *
   * @param tarFile source file
   * @param outputPath Unzip directory
   * @throws IOException an I/O error has occurred
   */
  public static void unTar(File tarFile, String outputPath) throws IOException {
    try (TarArchiveInputStream tarInputStream =
                 new TarArchiveInputStream(new FileInputStream(tarFile))) {
      TarArchiveEntry tarEntry;
      // Entries are compared against the canonical output path, so ".." parts and symbolic links
      // in entry names are resolved before the check.
      String outputCanonicalPath = new File(outputPath).getCanonicalPath();

      // loop to read all entries
      while ((tarEntry = tarInputStream.getNextTarEntry()) != null) {

        File file = new File(outputPath, tarEntry.getName());

        // reject entries that would be written outside the output directory
        String fileCanonicalPath = file.getCanonicalPath();
        // An entry passes only if it is the output directory itself or lies under it. Adding the
        // separator keeps "/out2/x" from matching "/out".
        if (!fileCanonicalPath.equals(outputCanonicalPath)
                && !fileCanonicalPath.startsWith(outputCanonicalPath + File.separator)) {
          throw new IOException("Tar entry is outside of the output directory: " + tarEntry.getName());
        }

        // if it is a directory, create.
        if (tarEntry.isDirectory()) {
          // forceMkdir also creates any missing parent directories.
          FileUtils.forceMkdir(file);
        } else {
          // if it's a file, create it and any missing parent directories; closed on error too
          FileUtils.forceMkdirParent(file);
          try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file))) {
            // copy closes only the output stream. The tar stream stays open for the next entry.
            copy(tarInputStream, bufferedOutputStream);
          }

          // This checks the absolute path, so a "bin" directory anywhere in it, including inside
          // outputPath itself, makes the file executable.
          if (StringUtils.contains(file.getAbsolutePath(), File.separator + "bin" + File.separator)) {
            // Add execute permission for files under a bin directory
            file.setExecutable(true);
          }
        }
      }
    }
  }


  /**
   * Private construction method
   */
  private TarUtils() {
  }

  /**
   * Copies in 1024-byte chunks until end of input, then flushes and closes the output but not the
   * input.
   */
  public static void copy(InputStream input, OutputStream output) throws IOException {
    byte[] buffer = new byte[1024];
    int bytesRead;
    while ((bytesRead = input.read(buffer, 0, 1024)) != -1) {
      output.write(buffer, 0, bytesRead);
    }
    output.flush();
    output.close();
  }

}
