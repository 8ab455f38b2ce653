/*
 * Static, stateless helpers. postJson sends a JSON body and always returns a JSONObject, folding
 * HTTP error codes and exceptions into an ok:false result; readAll collects a response stream as
 * UTF-8 text. sha256Hex turns a string into a lowercase hex digest, and jsString turns it into a
 * single-quoted JavaScript literal.
 */
package com.lannodor.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * 极简网络与编码工具。
 *
 * postJson：用 HttpURLConnection 调用站点 API（永远返回 JSONObject，不抛 Exception。
 *   拿不到就返回 ok:false + message，用于校验失败/网络兜底）。
 * sha256Hex：SHA-256 hex。
 */
public final class Net {
    /**
     * Private constructor: the class is only used through its static methods.
     */
    private Net() {}

    /**
     * POST JSON 到 url。成功解析 JSON 返回；网络/解析失败返回
     * {ok:false,error:"net",message:"类名: 信息"}，不抛 Exception（connect/read 超时由调用方传入 ms）。
     */
    public static JSONObject postJson(String url, JSONObject body, int timeoutMs) {
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setRequestMethod("POST");
            // The same limit applies separately to connecting and to reading.
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "LannodorMobile/1.0.0");
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(bytes);
            }
            int code = conn.getResponseCode();
            // For codes of 400 and up, the error stream is read instead; it may be null, which
            // readAll turns into null text.
            InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // A stream that fails midway (read timeout, reset) throws and ends in the catch as an
            // error "net" result.
            String text = readAll(is);
            JSONObject out;
            // An empty body or a missing error stream becomes an empty object rather than a parse
            // error.
            if (text == null || text.trim().isEmpty()) {
                out = new JSONObject();
            } else {
                // A body that is not JSON throws here and ends in the catch as an error "net"
                // result.
                out = new JSONObject(text);
            }
            // ok:false is added only if the server did not set ok itself. A 2xx empty body returns
            // {} with no ok key.
            if (code >= 400 && !out.has("ok")) {
                out.put("ok", false);
            }
            return out;
        } catch (Exception e) {
            JSONObject out = new JSONObject();
            try {
                out.put("ok", false);
                out.put("error", "net");
                out.put("message", e.getClass().getSimpleName() + ": " + e.getMessage());
            } catch (Exception ignore) {
                /* JSONException 不可能发生 */
            }
            return out;
        } finally {
            // Runs on every path, including after the returns above.
            if (conn != null) conn.disconnect();
        }
    }

    /* 读完整个流并关闭；流为 null 时返回 null，读或关闭失败则抛出 */
    private static String readAll(InputStream in) throws IOException {
        if (in == null) return null;
        try (InputStream is = in; ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            // Decoding happens only after all bytes are collected, so multi-byte characters split
            // across reads stay intact.
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** SHA-256 的十六进制小写串。 */
    public static String sha256Hex(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] dig = md.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(dig.length * 2);
            for (byte b : dig) {
                // Masking with 0xFF stops negative bytes from sign-extending; one-digit values get
                // a leading zero, so the 32 digest bytes give exactly 64 characters.
                String hx = Integer.toHexString(b & 0xFF);
                if (hx.length() == 1) sb.append('0');
                sb.append(hx);
            }
            return sb.toString();
        } catch (Exception e) {
            // On failure the result is an empty string rather than an exception.
            return "";
        }
    }

    /**
     * 把任意字符串转成可安全嵌入 evaluateJavascript 的 JS 字面量参数（单引号字符串）。
     * 处理反斜杠 / 单引号 / 换行等控制字符，保证拼进 "bridge.fn('...','...')" 不会断引号。
     */
    public static String jsString(String s) {
        if (s == null) return "''";
        StringBuilder sb = new StringBuilder("'");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                // Example: the input a'b followed by a newline becomes 'a\'b\n', with a real
                // backslash before the n.
                case '\'': sb.append("\\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append("'");
        return sb.toString();
    }
}
