/*
 * Stand-in for the game's share server, which can't be had here: serves the files of a folder at
 * their paths on 127.0.0.1 (a free port), 404 for others, and prints each request's path and
 * headers. The last headers of each path are kept for the tests.
 */
package shareserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ShareServer {
    public final Map<String, Headers> headers = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ShareServer(File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            System.out.println("share server: GET " + path + " " + exchange.getRequestHeaders().entrySet());
            headers.put(path, exchange.getRequestHeaders());
            File file = new File(root, path);
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
