package com.sensorsdata.logagent.server;

import com.sensorsdata.logagent.LogAgent;
import com.sensorsdata.logagent.LogAgentContext;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports the running agent's configuration, read from the shared context.
 */
public class RestInfoServlet extends HttpServlet {

	private static final Logger log = LoggerFactory.getLogger(RestInfoServlet.class);

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		// The context is fetched on every request, so the reply shows current values.
		LogAgentContext context = LogAgent.getContext();
		response.setCharacterEncoding("utf-8");
		response.setContentType("application/json;charset=utf-8");
		// Each value is inserted as its toString text exactly as it is, without quotes added. A
		// null value appears as null.
		String value = String.format(
				"{\"log_agent_id\":%s,\"read_source_path\":%s,\"pattern\":%s,\"sender_type\":%s,\"service_uri\":%s,\"target_uri\":%s,\"project\":%s,\"version\":%s}",
				context.getLogAgentId(), context.getSourcePath(),
				context.getFileMatchPattern(), context.getSenderType(), context.getServiceUri(),
				context.getTargetUri(), context.getProject(), context.getVersion());
		try (PrintWriter writer = response.getWriter();) {
			writer.println(value);
			writer.flush();
		} catch (IOException e) {
			log.error("info servlet doGet fail.", e);
		}
	}

}
