// Stand-in for Google's Places text search web service, which can't be had here: an HTTP server on
// 127.0.0.1 that answers GET .../textsearch/json?query=... from the gazetteer beside this file
// (name, lat, lng, tab-separated) with the places whose name holds every word of the query,
// ignoring case. Alone: java stubs/places/PlacesServer.java [port]
package places;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

public class PlacesServer {

    /** Starts the server on the port (0 for a free one) and returns the URL that places.url takes. */
    public static String start(int port) throws IOException {
        final List<String> places = Files.readAllLines(Paths.get("stubs/places/gazetteer.tsv"), StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/maps/api/place/textsearch/json", exchange -> {
            String query = "";
            for (String parameter : exchange.getRequestURI().getRawQuery().split("&")) {
                if (parameter.startsWith("query=")) {
                    query = URLDecoder.decode(parameter.substring(6), "UTF-8").toLowerCase(Locale.ROOT);
                }
            }
            StringBuilder results = new StringBuilder();
            for (String place : places) {
                String[] fields = place.split("\t");
                boolean matches = true;
                for (String word : query.trim().split("\\s+")) {
                    matches &= fields[0].toLowerCase(Locale.ROOT).contains(word);
                }
                if (matches) {
                    results.append(results.length() == 0 ? "" : ", ").append(String.format(
                            "{\"name\": \"%s\", \"geometry\": {\"location\": {\"lat\": %s, \"lng\": %s}}}", fields[0], fields[1], fields[2]));
                }
            }
            byte[] body = String.format("{\"status\": \"%s\", \"results\": [%s]}",
                    results.length() == 0 ? "ZERO_RESULTS" : "OK", results).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/maps/api/place/textsearch/json?query=%s";
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }
}
