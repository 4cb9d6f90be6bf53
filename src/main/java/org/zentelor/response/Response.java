/*
 * Built once from status, type and text, optionally given cookies through add, then written by
 * send in one pass. The body is encoded to UTF-8 in the constructor, so Content-Length is its byte
 * count, not its character count.
 */
package org.zentelor.response;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * HTTP 应答：状态行、Content-Type 和定长正文。
 */
public class Response implements CookieSink {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final String status;
    private final String mimeType;
    private final byte[] body;
    private final List<String> cookies = new ArrayList<String>();

    /**
     * @param status 状态码和原因短语，例如 "200 OK"
     * @param mimeType Content-Type 的值
     * @param text 正文，按 UTF-8 编码
     */
    public Response(String status, String mimeType, String text) {
        this.status = status;
        this.mimeType = mimeType;
        // A null text fails here with NullPointerException; for "é" the body is 2 bytes, and that
        // is what Content-Length reports.
        this.body = text.getBytes(UTF_8);
    }

    @Override
    public void add(String cookie) {
        cookies.add(cookie);
    }

    /**
     * 写出整个应答。
     *
     * @param keepAlive 连接是否保持，写入 Connection 头
     */
    public void send(OutputStream out, boolean keepAlive) throws IOException {
        // The status line always says HTTP/1.1, whatever version the request used.
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        head.append("Content-Type: ").append(mimeType).append("\r\n");
        head.append("Content-Length: ").append(body.length).append("\r\n");
        head.append("Connection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n");
        // Each queued cookie becomes its own Set-Cookie line, in the order added.
        for (String cookie : cookies) {
            head.append("Set-Cookie: ").append(cookie).append("\r\n");
        }
        head.append("\r\n");
        out.write(head.toString().getBytes(UTF_8));
        out.write(body);
        // Flushed so nothing stays buffered in the stream once send returns.
        out.flush();
    }
}
