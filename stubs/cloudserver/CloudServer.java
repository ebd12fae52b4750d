/*
 * Stand-in for the Dropbox and Google Drive servers, which can't be reached here: one small HTTP
 * server that takes Dropbox's POST /2/files/upload and Drive's multipart
 * POST /upload/drive/v3/files, refuses any bearer token but the one it is given, stores the bytes
 * under the given name in its folder and answers with the stored name and size.
 *
 * Run: java -cp target/classes cloudserver.CloudServer <port> <folder> <token>
 */
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudServer {
    /**
     * Only a single name after an optional slash matches, so a Dropbox path with folders such as
     * /a/b.wav gets a 400 here, though Dropbox accepts it.
     */
    private static final Pattern NAME = Pattern.compile("\"(?:path|name)\"\\s*:\\s*\"/?([^\"/]+)\"");

    private final HttpServer server;
    private final File folder;
    private final String token;

    public CloudServer(int port, File folder, String token) throws IOException {
        this.folder = folder;
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/2/files/upload", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = exchange.getRequestBody().readAllBytes();
                store(exchange, exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"), body);
            }
        });
        server.createContext("/upload/drive/v3/files", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // multipart/related: the JSON metadata, then the file's bytes.
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                String delimiter = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
                String body = "\r\n" + new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.ISO_8859_1);
                String[] parts = body.split(Pattern.quote(delimiter));
                if (parts.length < 3) {
                    answer(exchange, 400, "{\"error\": \"not multipart\"}");
                    return;
                }
                String metadata = parts[1].substring(parts[1].indexOf("\r\n\r\n") + 4);
                String media = parts[2].substring(parts[2].indexOf("\r\n\r\n") + 4);
                store(exchange, metadata, media.getBytes(StandardCharsets.ISO_8859_1));
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void store(HttpExchange exchange, String metadata, byte[] bytes) throws IOException {
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 401, "{\"error\": \"invalid_access_token\"}");
            return;
        }
        // JSON may write "/" as "\/".
        Matcher name = NAME.matcher(metadata == null ? "" : metadata.replace("\\/", "/"));
        if (!name.find()) {
            answer(exchange, 400, "{\"error\": \"no name\"}");
            return;
        }
        // Written aside and moved, so that a reader never sees half a file.
        File part = File.createTempFile("upload", ".part", folder);
        Files.write(part.toPath(), bytes);
        // A name already stored is replaced here, whereas Drive always creates a new file, even
        // when one with that name exists.
        Files.move(part.toPath(), new File(folder, name.group(1)).toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        // The reply holds only name and size, while Dropbox and Drive also return more fields,
        // such as an id.
        answer(exchange, 200, "{\"name\": \"" + name.group(1) + "\", \"size\": " + bytes.length + "}");
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args[1]);
        folder.mkdirs();
        CloudServer server = new CloudServer(Integer.parseInt(args[0]), folder, args[2]);
        System.out.println("Cloud stand-in listening on 127.0.0.1:" + server.getPort() + ", storing in " + folder);
    }
}
