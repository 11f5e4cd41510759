/*
 * Holds the reset tool's command-line options for JCommander. Only the context file path is
 * required. The new id may be left unset, and the bin directory defaults to "bin".
 */
package com.sensorsdata.logagent.tool;

import com.beust.jcommander.Parameter;

public class ResetArgs {

  /**
   * JCommander rejects the command line if this is missing, unless the help flag is given.
   */
  @Parameter(
      names = {"-cf", "--context_file"},
      description = "LogAgent context file path, e.g. logagent.pid.context",
      required = true)
  private String contextFilePath;

  @Parameter(
      names = {"-id", "--new_logagent_id"},
      description = "New logagent_id, the current time in milliseconds if not set")
  private String newLogAgentId;

  /**
   * A relative value is resolved against the working directory of the tool.
   */
  @Parameter(
      names = {"-b", "--bin"},
      description = "LogAgent bin directory, its start script restarts LogAgent")
  private String bin = "bin";

  @Parameter(
      names = {"-h", "--help"},
      description = "print help",
      help = true)
  private Boolean help = false;

  public String getContextFilePath() {
    return this.contextFilePath;
  }

  public String getNewLogAgentId() {
    return this.newLogAgentId;
  }

  public String getBin() {
    return this.bin;
  }

  public Boolean getHelp() {
    return this.help;
  }
}
