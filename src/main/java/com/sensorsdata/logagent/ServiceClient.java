/*
 * Asks the LogAgent service for this agent's progress. getProgress wraps the context in an entry,
 * and postJson sends it as a JSON POST and returns the trimmed response body. The parsed reply is
 * returned unless its status is 1. The context's cookie store is reused for each request and
 * replaced after a 200 reply, so cookies persist across calls. A non-200 reply, an unparseable
 * body or status 1 all end in an exception.
 */
package com.sensorsdata.logagent;

import com.sensorsdata.logagent.common.Constants;
import com.sensorsdata.logagent.common.LogAgentServiceInfoEntry;
import com.sensorsdata.logagent.exception.ExitException;

import java.net.URI;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServiceClient {
    private static final Logger log = LoggerFactory.getLogger(ServiceClient.class);
    /**
     * 10 * 60 * 1000 = 600000 ms, used for both the connect timeout and the socket timeout.
     */
    private static final int TIMEOUT = 10 * 60 * 1000;

    /**
     * The request carries the generated extractor ID as the original ID. The parsed reply replaces
     * the request object, so the caller gets the server's entry.
     */
    public static LogAgentServiceInfoEntry getProgress(LogAgentContext context) throws Exception {
        LogAgentServiceInfoEntry reqAndResp = new LogAgentServiceInfoEntry();
        reqAndResp.setOriginalId(context.generateExtractorId());
        reqAndResp.setContext(context);

        String resp = postJson(context.getServiceUri(), reqAndResp.toString(), context);
        try {
            reqAndResp = Constants.DEFAULT_OBJECT_MAPPER.readValue(resp, LogAgentServiceInfoEntry.class);
        } catch (Exception e) {
            log.warn("Can't parse service response: {}", resp);
            log.warn("无法解析服务端返回的数据，请检查配置的服务端地址是否正确！");
            throw e;
        }

        log.info("LogAgent ID: {}, sourceProgress: {}, target: {}", reqAndResp.getId(), reqAndResp.getSourceProgress(), reqAndResp.getTarget());
        // Status 1 is a rejection: the details are logged when the message parses as a context,
        // then ExitException is thrown. Any other status returns the entry.
        switch (reqAndResp.getStatus()) {
            case 1:
                LogAgentContext contextFromService = LogAgentContext.fromJsonString(reqAndResp.getMessage());
                if (contextFromService != null) {
                    log.warn("当前实例配置的 LogAgentID: '{}' 已经在服务端与其他机器绑定，绑定的机器: '{}'，上次请求 IP: '{}'; 本机: '{}'，本次请求 IP: '{}'",
                            context.getLogAgentId(), contextFromService.getHostKey(), contextFromService.getClientIp(), reqAndResp.getContext().getHostKey(), reqAndResp.getContext().getClientIp());
                }
                log.warn("如果是（错误使用方式）多台机器使用了相同的 LogAgentID，请换用其他 LogAgentID 再启动；");
                log.warn("如果是（错误使用方式）多台机器都用 FQDN 作为 LogAgentID 但取值相同，请显式为每台机器指定不同的 LogAgentID。");
                throw new ExitException("服务端主动拒绝本次进度请求");
            default:
                break;
        }
        return reqAndResp;
    }

    // 发送请求
    private static String postJson(URI serviceUri, String jsonStr, LogAgentContext context) throws Exception {
        // A new client is built for each call and honours the JVM's system properties.
        HttpClient client = HttpClientBuilder.create().useSystemProperties().build();
        RequestConfig requestConfig = RequestConfig.custom().
                setSocketTimeout(TIMEOUT).setConnectTimeout(TIMEOUT).build();
        HttpClientContext httpClientContext = HttpClientContext.create();
        if (context.getCookieStore() != null) {
            httpClientContext.setCookieStore(context.getCookieStore());
        }
        httpClientContext.setRequestConfig(requestConfig);
        HttpPost post = new HttpPost(serviceUri);
        StringEntity stringEntity = new StringEntity(jsonStr, ContentType.APPLICATION_JSON);
        post.setEntity(stringEntity);

        HttpResponse res = client.execute(post, httpClientContext);
        // The body is read before the status is checked so that error text can be logged. No
        // charset is given, so the platform default is used.
        String responseContent = IOUtils.toString(res.getEntity().getContent()).trim();
        if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            // Cookies are saved back into the context only after a 200 reply.
            context.setCookieStore(httpClientContext.getCookieStore());
            return responseContent;
        }
        log.warn("Can't connect to LogAgent Service: {}, !! PLEASE CHECK NETWORK CONNECTION !!, status: {}, errorMsg: {}", serviceUri.toString(), res.getStatusLine().getStatusCode(), responseContent);
        log.warn("无法连接 LogAgent 服务: {}，请检查配置是否正确，请求是否可达", serviceUri);
        throw new Exception();
    }

    /**
     * Throwing here also blocks creation of an instance through reflection.
     */
    private ServiceClient() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
