/*
 * Stand-in for the converter page that MainActivity.resultadosSW fetches, which is gone: a small
 * HTTP server that answers GET /finance/converter?a=A&from=X&to=Y with a page holding
 * "<span class=bld>VALUE Y</span>", VALUE being A times the rate of Y over the rate of X, from its
 * own table. A code it does not know gets a page without that span.
 * Start: java stubs/ConverterServer.java <port>
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class ConverterServer {
    /** Units of each code per one US dollar. */
    static final Map<String, Double> RATES = new HashMap<>();
    static {
        RATES.put("USD", 1.0);
        RATES.put("EUR", 0.875);
        RATES.put("GBP", 0.75);
        RATES.put("JPY", 150.0);
        RATES.put("MXN", 18.5);
    }

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/finance/converter", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                String[] parts = pair.split("=");
                query.put(parts[0], parts[1]);
            }
            Double from = RATES.get(query.get("from")), to = RATES.get(query.get("to"));
            String span = from == null || to == null ? ""
                    : "<span class=bld>" + Double.parseDouble(query.get("a")) * to / from + " " + query.get("to") + "</span>";
            byte[] page = ("<html><body>" + span + "</body></html>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
    }
}
