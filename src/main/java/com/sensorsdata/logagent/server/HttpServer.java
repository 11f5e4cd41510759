/*
 * Builds a Jetty server that maps the three status servlets onto one ServletContextHandler and
 * listens on a single HTTP connector at the given port. The constructor only wires the server up.
 * Nothing listens until start is called.
 */
package com.sensorsdata.logagent.server;

import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;

/**
 * Embedded status server: /health, /info and /progress. Its threads are daemons, so it does not
 * keep the process alive once the Supervisor has ended.
 */
public class HttpServer {

    private final Server server;

    public HttpServer(int port) {
        QueuedThreadPool threadPool = new QueuedThreadPool();
        threadPool.setDaemon(true);
        threadPool.setName("logagent-server");
        server = new Server(threadPool);
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(RestHealthServlet.class, "/health");
        handler.addServlet(RestInfoServlet.class, "/info");
        handler.addServlet(RestProgressServlet.class, "/progress");
        server.setHandler(handler);
        // A null executor makes the connector use the server's daemon pool. The scheduler's second
        // argument makes its thread a daemon as well. The two -1 values let Jetty choose the
        // number of acceptors and selectors itself.
        ServerConnector connector = new ServerConnector(server, null, new ScheduledExecutorScheduler("logagent-server-scheduler", true),
                null, -1, -1, new HttpConnectionFactory());
        connector.setPort(port);
        server.addConnector(connector);
    }

    public void start() throws Exception {
        // This throws if Jetty cannot start, for example when the port is already bound.
        server.start();
    }
}
