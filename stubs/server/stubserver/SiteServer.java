// Stand-in for the sites (Twitter, Instagram, Facebook pages, JSON, media) and for the Facebook
// video-link service, for tests and tries: serves a folder's files by path, and answers POST /videoinfo.
// Run: java stubs/server/stubserver/SiteServer.java <port> <folder>
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiteServer {

    private final HttpServer server;
    private final ExecutorService executor;
    private final File folder;

    private SiteServer(int port, File folder) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static SiteServer start(int port, File folder) throws IOException {
        return new SiteServer(port, folder);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod()) && path.equals("/videoinfo")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                send(ex, 200, "application/json", videoInfo(formField(body, "url")).getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = new File(folder, path).getCanonicalFile();
            if (!file.toPath().startsWith(folder.toPath()) || !file.isFile()) {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "html": return "text/html";
            case "json": return "application/json";
            case "mp4": return "video/mp4";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "m3u8": return "application/vnd.apple.mpegurl";
            default: return "application/octet-stream";
        }
    }

    private static String formField(String body, String name) {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    static String videoInfo(String url) {
        String page;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = conn.getInputStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return "{\"type\":\"error\"}";
        }
        String link = find(page, "property=\"og:video(?::url)?\"\\s+content=\"([^\"]+)\"");
        if (link == null) {
            link = find(page, "\"sd_src\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
            if (link != null) link = link.replace("\\/", "/");
        }
        if (link == null || link.isEmpty()) return "{\"type\":\"error\"}";
        return "{\"type\":\"success\",\"sd_download_url\":\"" + escape(link) + "\"}";
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static void main(String[] args) throws IOException {
        SiteServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("SiteServer on http://localhost:" + s.port() + "/ serving " + s.folder);
    }
}
