/*
 * Stand-in for the video service at http://videos.example and for the image hosts, which can't be reached here.
 * Requests reach it through the JVM's proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=its port).
 * GET /<category>?items_per_page=N&page=P answers {"games":[...]}: the P-th slice of N items of
 * stubs/server/<category>.json, empty past the end; a category with no such file answers 404.
 * A .jpg or .png path answers stubs/server/placeholder.png.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoServer {

    static final String DIR = "stubs/server/";

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", VideoServer::handle);
        server.start();
        return server;
    }

    static void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        File data = new File(DIR + path.substring(1) + ".json");
        int status = 200;
        byte[] body;
        if (path.endsWith(".jpg") || path.endsWith(".png")) {
            body = Files.readAllBytes(new File(DIR + "placeholder.png").toPath());
        } else if (data.isFile()) {
            Map<String, String> query = new HashMap<>();
            for (NameValuePair pair : URLEncodedUtils.parse(uri, "UTF-8"))
                query.put(pair.getName(), pair.getValue());
            int perPage = Integer.parseInt(query.get("items_per_page"));
            int page = Integer.parseInt(query.get("page"));
            try {
                JSONArray items = new JSONArray(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
                JSONArray games = new JSONArray();
                for (int i = page * perPage; i < Math.min(items.length(), (page + 1) * perPage); i++)
                    games.put(items.get(i));
                body = new JSONObject().put("games", games).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } else {
            status = 404;
            body = "Not Found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
