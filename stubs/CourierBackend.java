// Stand-in for the courier backend server: `java stubs/CourierBackend.java PORT` serves
// POST /courier/location on 127.0.0.1, prints each upload's body as one line and answers 200;
// without a non-empty Bearer token it answers 401, and anything else 404.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class CourierBackend {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", CourierBackend::handle);
        server.start();
        System.out.println("Courier backend on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        int status;
        if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().equals("/courier/location")) {
            status = 404;
        } else if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
            status = 401;
        } else {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(body.replace('\n', ' '));
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
