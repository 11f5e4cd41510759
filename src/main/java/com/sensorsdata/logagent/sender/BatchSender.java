/*
 * Collects records in a JSON array and posts them as one gzip-flagged form request once the buffer
 * reaches its size limit or flush is called; the buffer is cleared only after a successful post,
 * so a failed batch stays buffered and is resent together with later records.
 */
package com.sensorsdata.logagent.sender;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sensorsdata.logagent.LogAgentContext;
import com.sensorsdata.logagent.common.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchSender extends DefaultSender {

    private static final Logger logger = LoggerFactory.getLogger(BatchSender.class);
    /**
     * Default size, replaced in configure.
     */
    private int bufferMaxSize = 150;
    private ArrayNode buffer = Constants.DEFAULT_OBJECT_MAPPER.createArrayNode();

    @Override
    public boolean configure(LogAgentContext context) throws Exception {
        if (!super.configure(context)) {
            return false;
        }
        bufferMaxSize = context.getBatchSenderBuffer();
        logger.info("Batch sender buffer size: {}", bufferMaxSize);
        return true;
    }

    @Override
    public boolean send(JsonNode recordData, LogAgentContext context) throws IOException {
        // Added before the size check, so a failed flush keeps the record. Example: with size 3,
        // the third send triggers the post.
        buffer.add(recordData);
        if (buffer.size() >= bufferMaxSize) {
            if (!flush(context)) {
                logger.info("Flush BatchSender buffer failed, please check target.");
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean flush(LogAgentContext context) throws IOException {
        // An empty buffer counts as flushed and sends no request.
        if (buffer.size() == 0) {
            return true;
        }
        // The whole array becomes one JSON string before encoding; null means encoding failed and
        // the buffer is kept.
        String requestData = encodeRecord(Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(buffer));
        if (requestData == null) {
            return false;
        }
        List<NameValuePair> formParams = new ArrayList<>(2);
        formParams.add(new BasicNameValuePair("data_list", requestData));
        formParams.add(new BasicNameValuePair("gzip", "1"));
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams, Consts.UTF_8);

        if (doPost(entity, context)) {
            // Cleared only on success.
            buffer.removeAll();
            return true;
        }
        return false;
    }
}
