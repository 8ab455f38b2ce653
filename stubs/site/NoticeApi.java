/*
 * Stand-in for the site's notice API, the one call the admin app makes (not the real site).
 * POST /api/notice with {"action":"login","password":...} answers {"ok":true} only when the
 * password equals the admin password the stand-in was started with; a wrong password and any
 * other action get {"ok":false}. Start: java stubs/site/NoticeApi.java PORT PASSWORD
 */
package site;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NoticeApi {
    private NoticeApi() {}

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("notice API stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Serves on 127.0.0.1 at port (0 picks a free one) until the server is stopped. */
    public static HttpServer start(int port, String adminPassword) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/notice", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean ok = "POST".equals(ex.getRequestMethod()) && "login".equals(field(body, "action"))
                    && adminPassword.equals(field(body, "password"));
            byte[] out = ("{\"ok\":" + ok + "}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        });
        server.start();
        return server;
    }

    /** The string value of a top-level key in a flat JSON object, or null when it is absent. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        String s = m.group(1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') { sb.append(c); continue; }
            char e = s.charAt(++i);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u': sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: sb.append(e);
            }
        }
        return sb.toString();
    }
}
