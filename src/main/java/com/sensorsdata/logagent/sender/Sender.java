package com.sensorsdata.logagent.sender;

import com.fasterxml.jackson.databind.JsonNode;
import com.sensorsdata.logagent.LogAgentContext;

import java.io.IOException;

/**
 * Lifecycle is configure, then send for each record, then flush and close. By default sendContext
 * does nothing.
 */
public abstract class Sender {

	/**
	 * Defaults to true, and subclasses may clear it.
	 */
	boolean updateProgressFile = true;

	public abstract boolean configure(LogAgentContext context) throws Exception;

	public abstract boolean send(JsonNode record, LogAgentContext context) throws IOException;

	public abstract boolean flush(LogAgentContext context) throws IOException;

	public abstract void close(LogAgentContext context) throws IOException;

	/**
	 * if sender support update progress file
	 *
	 * @return if sender support update progress file
	 */
	public boolean updateProgressFile() {
		return updateProgressFile;
	}

	/**
	 * send agent running status and collector progress
	 * @param context context
	 */
	public void sendContext(LogAgentContext context) {
	}
}
