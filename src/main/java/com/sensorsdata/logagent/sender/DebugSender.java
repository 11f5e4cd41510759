/*
 * Checks each record on its own against the target's /debug path with a Dry-Run header, then may
 * forward it through the normal post. Two static switches shared by every instance steer it:
 * onlyCheck checks without sending and turns off progress-file updates, and exitWhenMetBadRecord
 * throws ExitException on the first failed check. configure must run before send, since it builds
 * the reused debug request.
 */
package com.sensorsdata.logagent.sender;

import com.fasterxml.jackson.databind.JsonNode;
import com.sensorsdata.logagent.LogAgentContext;
import com.sensorsdata.logagent.common.Constants;
import com.sensorsdata.logagent.exception.ExitException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugSender extends DefaultSender {

    private static final Logger logger = LoggerFactory.getLogger(DebugSender.class);

    /**
     * Static, so it must be set before configure for the progress-file setting to follow it.
     */
    private static boolean onlyCheck = false;
    private static boolean exitWhenMetBadRecord = false;

    private HttpPost debugServicePost;

    public static void setOnlyCheck(boolean onlyCheck) {
        DebugSender.onlyCheck = onlyCheck;
    }

    public static void setExitWhenMetBadRecord(boolean exitWhenMetBadRecord) {
        DebugSender.exitWhenMetBadRecord = exitWhenMetBadRecord;
    }

    @Override
    public boolean configure(LogAgentContext context) throws Exception {
        // The parent's result is ignored.
        super.configure(context);
        // Only the path changes to /debug; scheme, host and port come from the target URI.
        debugServicePost = new HttpPost(
                new URIBuilder(context.getTargetUri()).setPath("/debug").build()
        );
        debugServicePost.setHeader("Dry-Run", "true");
        // One timeout serves both connecting and waiting for data.
        int timeout = context.getSendDataTimeoutMs();
        debugServicePost.setConfig(RequestConfig.custom().setSocketTimeout(timeout).setConnectTimeout(timeout).build());
        if (onlyCheck) {
            updateProgressFile = false;
        }
        return true;
    }

    private boolean doCheckPost(UrlEncodedFormEntity entity, String record) throws IOException {

        // The single request object is reused, with its entity replaced on each call.
        debugServicePost.setEntity(entity);
        CloseableHttpResponse response = null;
        try {
            // The underlying HTTP connection is still held by the response object
            // to allow the response content to be streamed directly from the network socket.
            // In order to ensure correct deallocation of system resources
            // the user MUST call CloseableHttpResponse#close() from a finally clause.
            // Please note that if response content is not fully consumed the underlying
            // connection cannot be safely re-used and will be shut down and discarded
            // by the connection manager.
            response = httpClient.execute(debugServicePost);
            if (response.getStatusLine().getStatusCode() != 200) {
                logger.warn("DebugService[{}], content: {}, record: {}",
                        response.getStatusLine().getStatusCode(),
                        EntityUtils.toString(response.getEntity()),
                        record
                );
                // Other 2xx codes still pass. Example: 204 / 100 = 2 gives true; 400 gives false.
                return response.getStatusLine().getStatusCode() / 100 == 2;
            } else {
                logger.info("Debug OK, record: {}", record);
                // ensure the response body is fully consumed
                EntityUtils.consume(response.getEntity());
                return true;
            }
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    logger.error("Close response with exception", e);
                }
            }
        }
    }

    @Override
    public boolean send(JsonNode recordData, LogAgentContext context) throws IOException {
        // The plain JSON is kept for the log lines.
        String recordString = Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(recordData);
        String requestData = encodeRecord(recordString);
        if (requestData == null) {
            return false;
        }
        List<NameValuePair> formParams = new ArrayList<>(2);
        // Field "data" carries one record.
        formParams.add(new BasicNameValuePair("data", requestData));
        formParams.add(new BasicNameValuePair("gzip", "1"));
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams, Consts.UTF_8);
        boolean checkResult = doCheckPost(entity, recordString);
        // A failed check ends the run when the exit switch is set.
        if (exitWhenMetBadRecord && (!checkResult)) {
            throw new ExitException("DebugService check failed");
        }

        // The same form entity is sent again by the normal post.
        if (checkResult && (!onlyCheck)) {
            return doPost(entity, context);
        }
        // A failed check without the exit switch still returns true, so the caller treats the
        // record as handled.
        return true;
    }

}
