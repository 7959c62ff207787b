/*
 * Stand-in for the Hades file/image service, which can't be had here. It serves the requests that
 * HadesClient sends under any path prefix, keeps what it stores in memory and hands the image work
 * to Thumbnailator.
 */
package cn.talbenia.cp.hades.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;
import org.apache.commons.io.IOUtils;

public class HadesStubServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Stored content by path, "/file/NAME" or "/image/NAME". */
    private final Map<String, byte[]> store = new ConcurrentHashMap<>();
    private final HttpServer server;

    public HadesStubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        // A URL source that points back here is fetched while its POST is handled.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Hades stand-in on port " + new HadesStubServer(Integer.parseInt(args[0])).getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int at = path.indexOf("/file/") >= 0 ? path.indexOf("/file/") : path.indexOf("/image/");
        if (at < 0) {
            send(exchange, 404, new byte[0]);
            return;
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + path.substring(0, at);
        String key = path.substring(at);
        String method = exchange.getRequestMethod();
        Object data;
        if ("GET".equals(method) && key.startsWith("/image/metadata/")) {
            data = metadata(store.get(key.replace("/metadata/", "/")));
        } else if ("GET".equals(method)) {
            byte[] bytes = store.get(key);
            send(exchange, bytes == null ? 404 : 200, bytes == null ? new byte[0] : bytes);
            return;
        } else if ("DELETE".equals(method)) {
            data = store.remove(key) != null;
        } else {
            Map<String, String> body = MAPPER.readValue(exchange.getRequestBody(), HashMap.class);
            String source = body.get("source");
            byte[] bytes = source.startsWith("http") ? IOUtils.toByteArray(new URL(source)) : Base64.getDecoder().decode(source);
            if ("PUT".equals(method)) {
                data = store.replace(key, bytes) != null;
            } else {
                String name = UUID.randomUUID().toString().replace("-", "") + "." + body.get("suffix");
                if (key.equals("/file/")) {
                    store.put(key + name, bytes);
                    name = base + key + name;
                } else {
                    store.put("/image/" + name, key.equals("/image/") ? bytes : process(key, bytes, body));
                }
                data = Collections.singletonMap("filePath", name);
            }
        }
        send(exchange, 200, MAPPER.writeValueAsBytes(Collections.singletonMap("data", data)));
    }

    /** Scales, cuts, rotates or (for a snapshot) only re-encodes the image in the requested suffix. */
    private static byte[] process(String key, byte[] image, Map<String, String> body) throws IOException {
        Thumbnails.Builder<?> builder = Thumbnails.of(new ByteArrayInputStream(image)).outputFormat(body.get("suffix"));
        if (key.equals("/image/scale/") && body.containsKey("percent")) {
            builder.scale(Double.parseDouble(body.get("percent")) / 100);
        } else if (key.equals("/image/scale/")) {
            builder.forceSize(number(body, "width"), number(body, "height"));
        } else {
            builder.scale(1);
        }
        if (key.equals("/image/cut/")) {
            builder.sourceRegion(number(body, "x"), number(body, "y"), number(body, "width"), number(body, "height"));
        } else if (key.equals("/image/rotate/")) {
            builder.rotate(Double.parseDouble(body.get("degree")));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        builder.toOutputStream(out);
        return out.toByteArray();
    }

    private static int number(Map<String, String> body, String name) {
        return Integer.parseInt(body.get(name));
    }

    private static Map<String, Object> metadata(byte[] image) throws IOException {
        if (image == null) {
            return null;
        }
        BufferedImage read = ImageIO.read(new ByteArrayInputStream(image));
        Map<String, Object> result = new HashMap<>();
        result.put("width", read.getWidth());
        result.put("height", read.getHeight());
        result.put("size", image.length);
        return result;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
