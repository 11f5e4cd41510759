// Stand-in for the collection service that LogAgent talks to; the real service is a remote server
// that can't be had here. It keeps each agent instance in memory and appends every record it is
// sent to a file, one JSON object a line.
// Run (after mvn package): java -cp target/logagent.jar stubs/CollectionService.java PORT RECORDS_FILE
//   POST /log_agent  binds an agent (original_id) to an id and answers its last reported progress
//   PUT  /log_agent  stores the progress of the context it is sent
//   POST /sa         stores the records of the form fields data or data_list (base64, gzip when gzip=1)
//   POST /debug      checks one record (data) and stores nothing

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class CollectionService {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** original_id -> {id, host_key, context, source_progress} */
    private static final Map<String, ObjectNode> INSTANCES = new HashMap<>();
    private static Path recordsFile;

    public static void main(String[] args) throws IOException {
        recordsFile = Paths.get(args[1]);
        System.setProperty("sun.net.httpserver.nodelay", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/log_agent", CollectionService::logAgent);
        server.createContext("/sa", exchange -> records(exchange, false));
        server.createContext("/debug", exchange -> records(exchange, true));
        server.start();
        System.out.println("CollectionService listening on " + server.getAddress() + ", records to " + recordsFile);
    }

    private static synchronized void logAgent(HttpExchange exchange) throws IOException {
        JsonNode body = MAPPER.readTree(read(exchange));
        if ("PUT".equals(exchange.getRequestMethod())) {
            String id = body.path("instance_id").asText();
            INSTANCES.values().stream().filter(instance -> instance.path("id").asText().equals(id)).forEach(instance -> {
                instance.set("context", body);
                if (body.hasNonNull("source_progress")) {
                    instance.set("source_progress", body.get("source_progress"));
                }
            });
            answer(exchange, 200, "{}");
            return;
        }
        String originalId = body.path("original_id").asText();
        ObjectNode context = body.path("context").isObject() ? (ObjectNode) body.get("context") : MAPPER.createObjectNode();
        context.put("client_ip", exchange.getRemoteAddress().getAddress().getHostAddress());
        ObjectNode instance = INSTANCES.get(originalId);
        ObjectNode reply = MAPPER.createObjectNode();
        reply.put("original_id", originalId);
        if (instance == null) {
            instance = MAPPER.createObjectNode();
            instance.put("id", "LogAgent." + (INSTANCES.size() + 1));
            instance.put("host_key", context.path("host_key").asText());
            instance.set("source_progress", MAPPER.createObjectNode());
            INSTANCES.put(originalId, instance);
        } else if (!shareKey(instance.path("host_key").asText(), context.path("host_key").asText())) {
            reply.put("id", instance.path("id").asText());
            reply.put("status", 1);
            reply.put("message", instance.get("context").toString());
            reply.set("context", context);
            answer(exchange, 200, reply.toString());
            return;
        }
        instance.set("context", context);
        reply.put("id", instance.path("id").asText());
        reply.put("status", 0);
        reply.set("source_progress", instance.get("source_progress"));
        reply.set("context", MAPPER.createObjectNode().put("client_ip", context.path("client_ip").asText()));
        answer(exchange, 200, reply.toString());
    }

    /** Host keys are ';'-separated lists; a blank one matches any. */
    private static boolean shareKey(String bound, String requested) {
        return bound.isEmpty() || requested.isEmpty()
                || Arrays.stream(requested.split(";")).anyMatch(Arrays.asList(bound.split(";"))::contains);
    }

    private static void records(HttpExchange exchange, boolean debug) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : read(exchange).split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], "UTF-8"));
        }
        String encoded = form.containsKey("data_list") ? form.get("data_list") : form.get("data");
        if (encoded == null) {
            answer(exchange, 400, "no data");
            return;
        }
        byte[] bytes = Base64.getDecoder().decode(encoded);
        InputStream in = "1".equals(form.get("gzip")) ? new GZIPInputStream(new ByteArrayInputStream(bytes)) : new ByteArrayInputStream(bytes);
        JsonNode data = MAPPER.readTree(in);
        if (debug) {
            String reason = check(data);
            answer(exchange, reason == null ? 200 : 400, reason == null ? "{}" : reason);
            return;
        }
        StringBuilder lines = new StringBuilder();
        for (JsonNode record : data.isArray() ? data : MAPPER.createArrayNode().add(data)) {
            lines.append(record).append('\n');
        }
        synchronized (CollectionService.class) {
            Files.write(recordsFile, lines.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        answer(exchange, 200, "{}");
    }

    /** The reason a record is refused, or null when it passes. */
    private static String check(JsonNode record) {
        if (!record.isObject()) {
            return "record is not a JSON object";
        }
        for (String field : new String[]{"type", "distinct_id"}) {
            if (!record.hasNonNull(field)) {
                return "missing field: " + field;
            }
        }
        if ("track".equals(record.get("type").asText()) && !record.hasNonNull("event")) {
            return "missing field: event";
        }
        return null;
    }

    private static String read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
