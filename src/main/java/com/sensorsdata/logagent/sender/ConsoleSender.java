/*
 * Logs each record instead of sending it; nothing is buffered, so flush and close do no work.
 */
package com.sensorsdata.logagent.sender;

import com.fasterxml.jackson.databind.JsonNode;
import com.sensorsdata.logagent.LogAgentContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsoleSender extends Sender {

    private static final Logger logger = LoggerFactory.getLogger(ConsoleSender.class);

    public ConsoleSender() {
        // Progress-file updates are turned off, since nothing reaches a target.
        updateProgressFile = false;
    }

    @Override
    public boolean configure(LogAgentContext context) throws Exception {
        return true;
    }

    @Override
    public boolean send(JsonNode recordData, LogAgentContext context) {
        logger.info("record: {}", recordData);
        return true;
    }

    @Override
    public boolean flush(LogAgentContext context) {
        return true;
    }

    @Override
    public void close(LogAgentContext context) {
    }
}
