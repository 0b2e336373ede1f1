/*
 * Runs two independent demos, one after the other. First it starts an HttpServer on a free
 * loopback port, whose /emps handler replies with status 201 and JSON echoing the request body and
 * the X-Requested-By header. It sends one JSON POST to that server through RestConnection and
 * prints the status and body, and it stops the server even if the call fails. It then evaluates a
 * Groovy expression against a map of two values and prints the result.
 */
package oracle.jbo.example;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import oracle.adf.model.connection.rest.RestConnection;
import oracle.adf.model.connection.rest.RestResponse;
import oracle.jbo.ExprEval;

/**
 * The library's short example: one POST through RestConnection to a tiny local server, then one
 * Groovy expression evaluated by ExprEval against a few values.
 */
public class ShortExample {
    public static void main(String[] args) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL. A
        // backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/emps", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // The request body is inserted unquoted, so the reply is valid JSON only when the
            // request body is. A missing header appears as the text null.
            byte[] reply = ("{\"received\":" + body + ",\"X-Requested-By\":\"" +
                            exchange.getRequestHeaders().getFirst("X-Requested-By") + "\"}")
                           .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // Headers must be sent before the body. The length given is the byte count, not the
            // character count.
            exchange.sendResponseHeaders(201, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            RestConnection conn = new RestConnection("EmpService", url);
            RestResponse response = conn.getResponse("POST", "emps", (Map<String, String>) null, null,
                    "{\"Ename\":\"KING\"}".getBytes(StandardCharsets.UTF_8), "application/json");
            System.out.println("status: " + response.getStatusCode() + " " + response.getResponsePhrase());
            System.out.println("body: " + response.getResponseString());
        } finally {
            // A delay of 0 stops the server at once.
            server.stop(0);
        }

        Map<String, Object> row = new HashMap<>();
        row.put("Sal", 1000);
        row.put("Comm", 300);
        // With Sal 1000 and Comm 300 this yields 1000 * 12 + 300 = 12300. If Comm were missing or
        // null, ?: would supply 0 and the result would be 12000.
        ExprEval expr = new ExprEval("Sal * 12 + (Comm ?: 0)", ExprEval.EXPR_STYLE_GROOVY);
        System.out.println("Sal * 12 + (Comm ?: 0) = " + expr.evaluate(row::get));
    }
}
