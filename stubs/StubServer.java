// Stand-in for the app's two outside servers, which can't be had here: the image server
// (POST /ai-super-resolution.php) and the update server (GET /upscaler-update.json and the APK it
// names). Plain bicubic scaling stands in for the AI super-resolution model; enhance runs a 3x3
// denoise and a 3x3 sharpen filter at the levels sent. Listens on 127.0.0.1 only.
// Run from the project root: java stubs/StubServer.java <port>   (0 picks a free port)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {
    private static final Map<String, byte[]> results = new ConcurrentHashMap<>();
    private static final AtomicInteger count = new AtomicInteger();
    private static String base;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/ai-super-resolution.php", StubServer::process);
        server.createContext("/results/", ex -> {
            byte[] png = results.get(ex.getRequestURI().getPath());
            send(ex, png == null ? 404 : 200, "image/png", png == null ? new byte[0] : png);
        });
        server.createContext("/upscaler-update.json", ex -> send(ex, 200, "application/json",
                Files.readString(Path.of("stubs", "upscaler-update.json")).replace("{base}", base)
                        .getBytes(StandardCharsets.UTF_8)));
        server.createContext("/upscaler-update.apk", ex -> send(ex, 200,
                "application/vnd.android.package-archive", Files.readAllBytes(Path.of("stubs", "upscaler-update.apk"))));
        server.start();
        System.out.println("listening on " + base);
    }

    private static void process(HttpExchange ex) throws java.io.IOException {
        String answer;
        try {
            Map<String, byte[]> fields = multipart(ex);
            BufferedImage source = ImageIO.read(new ByteArrayInputStream(fields.get("file")));
            if (source == null) throw new IllegalArgumentException("no readable image");
            String type = new String(fields.get("type"), StandardCharsets.UTF_8);
            BufferedImage out;
            if (type.equals("super-res")) {
                out = scale(source, level(fields, "magnify"));
            } else if (type.equals("enhance")) {
                out = enhance(source, level(fields, "denoise"), level(fields, "sharpen"));
            } else {
                throw new IllegalArgumentException("unknown type " + type);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(out, "png", png);
            String path = "/results/" + count.incrementAndGet() + ".png";
            results.put(path, png.toByteArray());
            answer = "{\"success\":true,\"url\":\"" + base + path + "\",\"size\":\""
                    + out.getWidth() + "x" + out.getHeight() + "\"}";
        } catch (Exception e) {
            answer = "{\"success\":false}";
        }
        send(ex, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static int level(Map<String, byte[]> fields, String name) {
        return Integer.parseInt(new String(fields.get(name), StandardCharsets.UTF_8).trim());
    }

    private static BufferedImage scale(BufferedImage source, int magnify) {
        BufferedImage out = new BufferedImage(source.getWidth() * magnify, source.getHeight() * magnify,
                BufferedImage.TYPE_INT_ARGB);
        var g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(source, 0, 0, out.getWidth(), out.getHeight(), null);
        g.dispose();
        return out;
    }

    // denoise blends each pixel with its 8 neighbours; sharpen pushes it away from its 4 neighbours.
    private static BufferedImage enhance(BufferedImage source, int denoise, int sharpen) {
        BufferedImage image = scale(source, 1);
        float n = denoise / 40f;
        float[] blur = {n, n, n, n, 1 - 8 * n, n, n, n, n};
        float s = sharpen / 10f;
        float[] sharp = {0, -s, 0, -s, 1 + 4 * s, -s, 0, -s, 0};
        image = new ConvolveOp(new Kernel(3, 3, blur), ConvolveOp.EDGE_NO_OP, null).filter(image, null);
        return new ConvolveOp(new Kernel(3, 3, sharp), ConvolveOp.EDGE_NO_OP, null).filter(image, null);
    }

    // multipart/form-data: each part's name and bytes (ISO-8859-1 keeps every byte as one char).
    private static Map<String, byte[]> multipart(HttpExchange ex) throws java.io.IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, byte[]> fields = new HashMap<>();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String content = part.substring(headerEnd + 4, part.length() - 2);
            fields.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return fields;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
