/*
 * Answers GET requests with the agent's current read position as JSON: the file being read, the
 * offset within it and a count, all taken from the shared context's progress object.
 */
package com.sensorsdata.logagent.server;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sensorsdata.logagent.LogAgent;
import com.sensorsdata.logagent.LogAgentContext;
import com.sensorsdata.logagent.common.Constants;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestProgressServlet extends HttpServlet {

	private static final Logger log = LoggerFactory.getLogger(RestProgressServlet.class);

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		LogAgentContext context = LogAgent.getContext();
		// Encoding is set before getWriter so that the writer uses UTF-8.
		response.setCharacterEncoding("utf-8");
		response.setContentType("application/json;charset=utf-8");
		// The three fields come from the progress object at request time; the file name is a JSON
		// string, offset and count are numbers.
		ObjectNode value = Constants.DEFAULT_OBJECT_MAPPER.createObjectNode()
				.put("reading_file", context.getSourceProgress().getLogFileName())
				.put("offset", context.getSourceProgress().getOffset())
				.put("count", context.getSourceProgress().getCount());
		// A write failure is only logged at error level, and the client gets no error status.
		try (PrintWriter writer = response.getWriter();) {
			writer.println(value);
			writer.flush();
		} catch (IOException e) {
			log.error("progress servlet doGet fail.", e);
		}
	}

}
