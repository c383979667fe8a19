/*
 * Stand-in for the app's contents server, which can't be had here: a small HTTP server on this
 * machine that serves the files of a folder. A path that ends in "/" (a list's URL) is served as
 * that folder's index.xml; a missing file is a 404. Tests and the start run start it in-process at
 * the port of the app's widget_base_url setting.
 */
package contentsserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class ContentsServer {
    private final HttpServer server;

    public ContentsServer(Path root, int port) throws IOException {
        Path base = root.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            Path file = base.resolve(path.endsWith("/") || path.isEmpty() ? path + "index.xml" : path).normalize();
            boolean found = file.startsWith(base) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
