/*
 * Answers GET requests with a JSON object describing the running agent's configuration, read from
 * the shared context held by LogAgent at request time.
 */
package com.sensorsdata.logagent.server;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sensorsdata.logagent.LogAgent;
import com.sensorsdata.logagent.LogAgentContext;
import com.sensorsdata.logagent.common.Constants;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Objects;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestInfoServlet extends HttpServlet {

	private static final Logger log = LoggerFactory.getLogger(RestInfoServlet.class);

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		LogAgentContext context = LogAgent.getContext();
		// Encoding is set before getWriter so that the writer uses UTF-8.
		response.setCharacterEncoding("utf-8");
		response.setContentType("application/json;charset=utf-8");
		// Each value is a JSON string of its toString text. A null value appears as null.
		ObjectNode value = Constants.DEFAULT_OBJECT_MAPPER.createObjectNode()
				.put("log_agent_id", context.getLogAgentId()).put("read_source_path", context.getSourcePath())
				.put("pattern", context.getFileMatchPattern()).put("sender_type", context.getSenderType())
				.put("service_uri", Objects.toString(context.getServiceUri(), null))
				.put("target_uri", Objects.toString(context.getTargetUri(), null))
				.put("project", context.getProject()).put("version", context.getVersion());
		// Closing the writer through try-with-resources ends the response; an IOException is only
		// logged, and the client gets no error status.
		try (PrintWriter writer = response.getWriter();) {
			writer.println(value);
			writer.flush();
		} catch (IOException e) {
			log.error("info servlet doGet fail.", e);
		}
	}

}
