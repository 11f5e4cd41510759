/*
 * Ships each JSON record to a collector over HTTP and reports agent status to a service endpoint.
 * configure must run first, since it builds the shared HTTP client, one request context with
 * timeouts and the caller's cookie store, a reusable POST for the target URI and a reusable PUT
 * for the service URI. send serializes a record, gzips it into a pooled buffer, Base64-encodes it
 * and posts it as a form, and a 200 reply copies cookies back to the context. close flushes,
 * reports status through sendContext unless progress saving is off, then closes the client.
 */
package com.sensorsdata.logagent.sender;

import com.fasterxml.jackson.databind.JsonNode;
import com.sensorsdata.logagent.LogAgentContext;
import com.sensorsdata.logagent.LogAgentMain;
import com.sensorsdata.logagent.common.Constants;
import com.sensorsdata.logagent.utils.GzipUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSender extends Sender {

	private static final Logger logger = LoggerFactory.getLogger(DefaultSender.class);

	/**
	 * Initial capacity of the compression buffer, 1024 * 800 = 819,200 bytes; the stream grows
	 * past this if a record needs more.
	 */
	private static final int BYTE_ARRAY_BUFFER_INIT_SIZE = 1024 * 800;

	private static Base64.Encoder base64Encoder = Base64.getEncoder();

	CloseableHttpClient httpClient;
	private HttpClientContext httpClientContext;
	/**
	 * Built once in configure and reused for every send; only its entity changes per call.
	 */
	private HttpPost sendDataPost;
	private HttpPut sendProgressPut;
	//通过这个包装类来使得 ByteArrayOutputStream 可回收
	private Reference<ByteArrayOutputStream> byteArrayBufferReference = new WeakReference<ByteArrayOutputStream>(
			new ByteArrayOutputStream(BYTE_ARRAY_BUFFER_INIT_SIZE));
	/**
	 * 判断 ByteArrayOutputStream 是否已经被回收
	 * @return ByteArrayOutputStream
	 */
  private ByteArrayOutputStream getByteArrayBuffer(){
    ByteArrayOutputStream byteArrayBuffer = byteArrayBufferReference.get();
	// A null means the garbage collector reclaimed the buffer, so a new one of the same initial
	// size is made and wrapped again, and callers never get null.
	if (byteArrayBuffer == null) {
		byteArrayBuffer = new ByteArrayOutputStream(BYTE_ARRAY_BUFFER_INIT_SIZE);
		byteArrayBufferReference = new WeakReference<ByteArrayOutputStream>(byteArrayBuffer);
	}
	return byteArrayBuffer;
  }

	@Override
	public boolean configure(LogAgentContext context) throws Exception {
		URI target = context.getTargetUri();
		URI service = context.getServiceUri();
		int timeoutMS = context.getSendDataTimeoutMs();
		// Stays empty unless the id starts with LogAgent., in which case that prefix is cut, so
		// LogAgent.node1 gives node1.
		String instanceId = "";
		if (context.getInstanceId() != null && context.getInstanceId()
			.startsWith("LogAgent.")) {
			instanceId = context.getInstanceId()
				.substring("LogAgent.".length());
		}
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String currentDate = simpleDateFormat.format(new Date());
		// The user agent carries the agent version, the trimmed instance id and the configure-time
		// timestamp in yyyyMMdd_HHmmss form.
		String userAgent = String.format("Sensorsdata Analytics LogAgent %s %s %s", LogAgentMain.getVersion(),
				instanceId, currentDate);
		// useSystemProperties lets the standard JVM proxy and TLS system properties shape this
		// client.
		this.httpClient = HttpClients.custom().useSystemProperties().setUserAgent(userAgent).build();
		RequestConfig requestConfig = RequestConfig.custom()
			.setSocketTimeout(timeoutMS)
			.setConnectTimeout(timeoutMS)
			.build();
		this.httpClientContext = HttpClientContext.create();
		this.httpClientContext.setRequestConfig(requestConfig);
		// Cookies start from the context's store, and requests answered with 200 write the store
		// back to the context.
		this.httpClientContext.setCookieStore(context.getCookieStore());
		this.sendDataPost = new HttpPost(target);
		this.sendProgressPut = new HttpPut(service);
		return true;
	}

	/**
	 * base64 and gzip
	 * @param record record
	 * @return record
	 */

	String encodeRecord(String record) {
    //同时使用base64和gzip方式编码record
		ByteArrayOutputStream byteArrayBuffer = getByteArrayBuffer();
		String data = base64Encoder.encodeToString(
				GzipUtils.compressGzip(record.getBytes(StandardCharsets.UTF_8), byteArrayBuffer));
		// Reset so the reused buffer starts empty for the next record.
		byteArrayBuffer.reset();
		return data;
	}
	/**
	 * doPost data
	 * @param data data
	 * @param context context
	 * @throws IOException IOException
	 */

	boolean doPost(UrlEncodedFormEntity data, LogAgentContext context) throws IOException {
		sendDataPost.setEntity(data);
		// The response is closed by try-with-resources on every path, including the thrown
		// IOException.
		try (CloseableHttpResponse response = httpClient.execute(sendDataPost, httpClientContext)) {
			if (response.getStatusLine().getStatusCode() == 200) {
				context.setCookieStore(this.httpClientContext.getCookieStore());
			} else {
        		// Any status other than 200 fails the send with the response body as the message,
        		// so the caller sees the server's error text.
        		throw new IOException(EntityUtils.toString(response.getEntity()));
			}
			// Reading the body to its end lets the client reuse the connection.
			EntityUtils.consume(response.getEntity());
			return true;
		}
	}

	@Override
	public boolean send(JsonNode record, LogAgentContext context) throws IOException {
		String recordString = Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(record);
		String data = this.encodeRecord(recordString);
		if (data == null) {
			return false;
		}
		List<NameValuePair> nvps = new ArrayList<>(2);
		nvps.add(new BasicNameValuePair("data", data));
		// The second form field marks data as gzip output; the whole form is URL-encoded as UTF-8.
		nvps.add(new BasicNameValuePair("gzip", "1"));
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, Consts.UTF_8);
		return this.doPost(entity, context);
	}

	@Override
	public boolean flush(LogAgentContext context) throws IOException {
		// Nothing is buffered, since send posts each record at once, so there is nothing to flush.
		return true;
	}

	@Override
	public void close(LogAgentContext context) throws IOException {
		// Order matters: the final status report still needs the HTTP client, so it runs before
		// the client is closed. A sender that saves no progress reports none; the others report
		// even when the last flush fails, so that the next run resumes after what was sent.
		try {
			this.flush(context);
		} finally {
			if (updateProgressFile) {
				this.sendContext(context);
			}
		}
		// Nulling the field after a successful close makes a repeated close skip this block.
		if (httpClient != null) {
			try {
				httpClient.close();
				httpClient = null;
			} catch (IOException e) {
				logger.warn("Close HttpClient with exception", e);
			}
		}
	}

	/**
	 * Send Progress info
	 * @param context context
	 */

	@Override
	public void sendContext(LogAgentContext context) {
		String s = context.toString();
		// A null status text sends nothing.
		if (s == null) {
			return;
		}

		logger.debug("LogAgent status: {}", s);

		final StringEntity entity = new StringEntity(s, ContentType.APPLICATION_JSON);
		this.sendProgressPut.setEntity(entity);
		// Errors here, including a closed or missing client, are logged at debug and swallowed, so
		// a failed status report never fails the caller.
		try (CloseableHttpResponse response = httpClient.execute(this.sendProgressPut, httpClientContext)) {
			if (response.getStatusLine().getStatusCode() == 200) {
				context.setCookieStore(this.httpClientContext.getCookieStore());
			}
			EntityUtils.consumeQuietly(response.getEntity());
		} catch (Exception e) {
			logger.debug("Not sent progress");
		}
	}
}
