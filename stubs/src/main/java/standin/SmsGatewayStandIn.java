package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the SMS gateway (an outside web service). It accepts the request that
 * {@code senders.SMSSender} posts ({@code {"productToken", "sender", "to", "text"}} as JSON), knows
 * one product token and a number of credits given at start, prints each accepted message and
 * answers {@code {"status": "OK"}}, {@code "INVALID_TOKEN"} for another token or
 * {@code "INSUFFICIENT_FUNDS"} when no credit is left.
 * <p>
 * Usage: {@code java -cp stubs.jar:gson.jar standin.SmsGatewayStandIn PORT TOKEN CREDITS}; the
 * server then runs with {@code -Dsms.gateway.url=http://localhost:PORT/sms}.
 */
public class SmsGatewayStandIn {

    private final String token;
    private int credits;
    private final HttpServer server;

    public SmsGatewayStandIn(int port, String token, int credits) throws IOException {
        this.token = token;
        this.credits = credits;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sms", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new SmsGatewayStandIn(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]));
        System.out.println("SMS gateway stand-in listening on " + args[0]);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseReader(
                new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        String status;
        if (!request.has("productToken") || !token.equals(request.get("productToken").getAsString())) {
            status = "INVALID_TOKEN";
        } else if (credits <= 0) {
            status = "INSUFFICIENT_FUNDS";
        } else {
            credits--;
            status = "OK";
            System.out.println("SMS from " + (request.has("sender") ? request.get("sender").getAsString() : "")
                    + " to " + request.get("to").getAsString() + ": " + request.get("text").getAsString());
        }
        byte[] body = ("{\"status\": \"" + status + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
