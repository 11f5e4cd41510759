/*
 * Answers GET requests with the agent's memory status, written as the toString text of a
 * MemoryStatus object under a JSON content type.
 */
package com.sensorsdata.logagent.server;

import com.sensorsdata.logagent.status.MemStatusUtils;
import com.sensorsdata.logagent.status.MemoryStatus;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestHealthServlet extends HttpServlet {

	private static final Logger log = LoggerFactory.getLogger(RestHealthServlet.class);

	/**
	 * Get内存使用情况
	 *
	 * @param request request
	 * @param response response
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		// The status is fetched anew on each request.
		MemoryStatus memoryStatus = MemStatusUtils.getLogAgentStatus();
		// Encoding is set before getWriter so that the writer uses UTF-8.
		response.setCharacterEncoding("utf-8");
		response.setContentType("application/json;charset=utf-8");
		// A write failure is only logged; the response is not given an error status.
		try (PrintWriter writer = response.getWriter();) {
			writer.println(memoryStatus);
			writer.flush();
		} catch (IOException e) {
			log.error("health servlet doGet fail.", e);
		}
	}

}
