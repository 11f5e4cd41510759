/*
 * Holds the file-list tool's command-line options, filled in by JCommander from the Parameter
 * annotations, and checks how they combine. assertFileListArgs prints the reason and returns true
 * when the arguments are unusable, or returns false when the caller may proceed. Its checks run in
 * order and stop at the first failure. It also creates the copy target directory, so a passing
 * check can leave a new directory on disk.
 */
package com.sensorsdata.logagent.tool;

import com.beust.jcommander.Parameter;
import com.sensorsdata.logagent.common.Constants;
import com.sensorsdata.logagent.utils.CliUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class FileListArgs {

  /**
   * Required unless the help flag is given, since JCommander skips required checks when a help
   * option is present.
   */
  @Parameter(
      names = {"-cf", "--context_file"},
      description = "LogAgent context file path, e.g. logagent.pid.context",
      required = true)
  private String contextFilePath;

  @Parameter(
      names = {"-srf", "--show_read_files_list"},
      description = "Show LogAgent already read files list")
  private Boolean showReadFilesList = false;

  @Parameter(
      names = {"-suf", "--show_unread_files_list"},
      description = "Show LogAgent unread files list")
  private Boolean showUnreadFilesList = false;

  /**
   * Any non-blank value must be listed in Constants.FILES_OPERATE_TYPE, and the day and pattern
   * options are rejected without it.
   */
  @Parameter(
      names = {"-orf", "--operate_read_files_list"},
      description =
          "Operate LogAgent already read files list,current support types is: 0(compress), 1(clean)")
  private String operationReadFilesList;

  @Parameter(
      names = {"-obd", "--operate_read_files_before_days"},
      description =
          "When operation read file list,"
              + "support operation files from {} days ago，"
              + "with operation_read_files_list")
  private Integer operationBeforeDays;

  @Parameter(
      names = {"-ofp", "--operate_file_pattern"},
      description = "When operation read file list,support pattern mode," + "with operation_read_files_list")
  private String operationFilePattern;

  /**
   * Validation creates this directory, including missing parents, and fails the arguments if it
   * cannot.
   */
  @Parameter(
      names = {"-cp", "--copy_unread_files_path"},
      description = "Copy all unread files to new file path")
  private String copyUnreadFilesPath;

  @Parameter(
      names = {"-n", "--not_start"},
      description = "if LogAgent can not restart,file operation with it")
  private Boolean notStart = false;

  @Parameter(
      names = {"-h", "--help"},
      description = "print help",
      help = true)
  private Boolean help = false;

  /**
   * The result is inverted from what the name suggests: true means a check failed and the message
   * was already printed.
   */
  public static boolean assertFileListArgs(FileListArgs args) {
    File file = new File(args.getContextFilePath());
    // A directory at the path fails the same way as a missing file.
    if (!file.exists() || file.isDirectory()) {
      CliUtils.printToScreen("context file is not exist.");
      return true;
    }
    // Blank values skip the membership check, so an empty string means no operation rather than an
    // error.
    if (StringUtils.isNotBlank(args.getOperationReadFilesList())
        && !Constants.FILES_OPERATE_TYPE.contains(args.getOperationReadFilesList())) {
      CliUtils.printToScreen("operate_read_files_list is invalid.");
      return true;
    }
    // Null means the option was not given; zero or a negative count still passes here when an
    // operation is set.
    if (args.getOperationBeforeDays() != null
        && StringUtils.isBlank(args.getOperationReadFilesList())) {
      CliUtils.printToScreen("operate_read_files_before_days must set with operation_read_files_list");
      return true;
    }
    if (StringUtils.isNotBlank(args.getOperationFilePattern())
        && StringUtils.isBlank(args.getOperationReadFilesList())) {
      CliUtils.printToScreen("operate_file_pattern must set with operation_read_files_list");
      return true;
    }
    if (StringUtils.isNotBlank(args.getCopyUnreadFilesPath())) {
      File fileDir = new File(args.getCopyUnreadFilesPath());
      try {
        // forceMkdir succeeds if the directory already exists, and throws if a plain file occupies
        // the path or creation fails; that is reported as an invalid path.
        FileUtils.forceMkdir(fileDir);
      } catch (IOException e) {
        CliUtils.printToScreen("copy_unread_files_path path is invalid.");
        return true;
      }
    }
    // Reached only when every check passes.
    return false;
  }

  public String getContextFilePath() {
    return this.contextFilePath;
  }

  /**
   * The Boolean fields default to false, so these getters return null only after a setter has
   * passed null.
   */
  public Boolean getShowReadFilesList() {
    return this.showReadFilesList;
  }

  public Boolean getShowUnreadFilesList() {
    return this.showUnreadFilesList;
  }

  public String getOperationReadFilesList() {
    return this.operationReadFilesList;
  }

  public Integer getOperationBeforeDays() {
    return this.operationBeforeDays;
  }

  public String getOperationFilePattern() {
    return this.operationFilePattern;
  }

  public String getCopyUnreadFilesPath() {
    return this.copyUnreadFilesPath;
  }

  public Boolean getNotStart() {
    return this.notStart;
  }

  public Boolean getHelp() {
    return this.help;
  }

  public void setContextFilePath(String contextFilePath) {
    this.contextFilePath = contextFilePath;
  }

  public void setShowReadFilesList(Boolean showReadFilesList) {
    this.showReadFilesList = showReadFilesList;
  }

  public void setShowUnreadFilesList(Boolean showUnreadFilesList) {
    this.showUnreadFilesList = showUnreadFilesList;
  }

  public void setOperationReadFilesList(String operationReadFilesList) {
    this.operationReadFilesList = operationReadFilesList;
  }

  public void setOperationBeforeDays(Integer operationBeforeDays) {
    this.operationBeforeDays = operationBeforeDays;
  }

  public void setOperationFilePattern(String operationFilePattern) {
    this.operationFilePattern = operationFilePattern;
  }

  public void setCopyUnreadFilesPath(String copyUnreadFilesPath) {
    this.copyUnreadFilesPath = copyUnreadFilesPath;
  }

  public void setNotStart(Boolean notStart) {
    this.notStart = notStart;
  }

  public void setHelp(Boolean help) {
    this.help = help;
  }
}
