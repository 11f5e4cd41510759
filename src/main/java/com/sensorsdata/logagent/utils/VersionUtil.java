/*
 * Reads the version string from the classpath resource version.info, with one trailing line break
 * removed, and returns "0.0" when that fails.
 */
package com.sensorsdata.logagent.utils;

import java.io.InputStream;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class VersionUtil {

  public static String getCurrentVersion() {
    try (InputStream in = VersionUtil.class.getClassLoader().getResourceAsStream("version.info")) {
      // requireNonNull turns a missing resource into an exception, so a missing file also ends in
      // "0.0".
      return StringUtils.chomp(IOUtils.toString(Objects.requireNonNull(in)));
    } catch (Exception e) {
      return "0.0";
    }
  }

  /**
   * 私有化构造方法
   */
  private VersionUtil() {
  }

}
