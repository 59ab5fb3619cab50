// A plain stand-in for the ad/analytics server, on this machine's loopback: it accepts a connect
// request that carries a name, and keeps and prints each event uploaded to it.
// Start: java stubs/StandInServer.java PORT
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInServer {
        public final List<String> events = new CopyOnWriteArrayList<String>();
        private final HttpServer server;

        public StandInServer(int port) throws IOException {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                server.createContext("/connect", exchange -> {
                        String query = exchange.getRequestURI().getQuery();
                        boolean named = query != null && query.startsWith("name=") && query.length() > 5;
                        System.out.println("server: connect " + (named ? "from " + query.substring(5) : "refused, no name"));
                        answer(exchange, named ? 200 : 400);
                });
                server.createContext("/events", exchange -> {
                        try (InputStream in = exchange.getRequestBody()) {
                                for (String event : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                                        if (!event.isEmpty()) {
                                                events.add(event);
                                                System.out.println("server: event " + event);
                                        }
                                }
                        }
                        answer(exchange, 200);
                });
                server.start();
        }

        private static void answer(HttpExchange exchange, int code) throws IOException {
                exchange.sendResponseHeaders(code, -1);
                exchange.close();
        }

        public void stop() {
                server.stop(0);
        }

        public static void main(String[] args) throws IOException {
                new StandInServer(Integer.parseInt(args[0]));
        }
}
