/*
 * Wraps one connection's streams and is called repeatedly, one request per process call; the
 * method, URI and header map are overwritten by each request. process reads the request line and
 * headers byte by byte and skips any body by Content-Length. It then works out keep-alive from the
 * HTTP version and Connection header, asks the server for a Response, adds cookies and writes it.
 */
package org.zentelor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.zentelor.cookie.CookieHandler;
import org.zentelor.response.Response;
import org.zentelor.tempfiles.TempFileManager;

/**
 * 一个连接上的请求处理：每次 process 读一个请求（请求行和请求头），交给 server.serve，写出应答。
 */
public class RequestProcessor implements HeaderSource {

    private final HttpServer server;
    private final TempFileManager tempFileManager;
    private final InputStream input;
    private final OutputStream output;

    private String method;
    private String uri;
    /**
     * Reused across requests and cleared at the start of each; keys are lower-cased, and a
     * repeated header keeps its last value.
     */
    private final Map<String, String> headers = new HashMap<String, String>();

    public RequestProcessor(HttpServer server, TempFileManager tempFileManager, InputStream input, OutputStream output,
            InetAddress remoteAddress) {
        this.server = server;
        this.tempFileManager = tempFileManager;
        // 连接上的后续请求也从这个缓冲流读
        this.input = new BufferedInputStream(input);
        this.output = output;
    }

    /**
     * 处理一个请求。连接该结束时（对方关闭或不保持连接）抛出 "NanoHttpd Shutdown" 的 SocketException。
     */
    public void process() throws IOException {
        try {
            String requestLine = readLine();
            if (requestLine == null) {
                throw new SocketException("NanoHttpd Shutdown");
            }
            // Split on single spaces; anything other than exactly three parts is answered 400 and
            // the connection is closed.
            String[] parts = requestLine.split(" ");
            headers.clear();
            String line;
            // Headers are read up to the blank line or end of stream before the request line is
            // checked, so a bad request's headers are still consumed. Lines without a colon, or
            // starting with one, are dropped.
            while ((line = readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
            }
            if (parts.length != 3) {
                new Response("400 Bad Request", "text/plain; charset=utf-8", "Bad Request").send(output, false);
                throw new SocketException("NanoHttpd Shutdown");
            }
            method = parts[0];
            uri = parts[1];
            // 跳过请求体，保持长连接上的下一个请求对齐
            String length = headers.get("content-length");
            // A non-numeric Content-Length makes Long.parseLong throw NumberFormatException. The
            // body is read and discarded one byte at a time, stopping early at end of stream.
            long remaining = length == null ? 0 : Long.parseLong(length);
            while (remaining > 0 && input.read() != -1) {
                remaining--;
            }
            String connection = headers.get("connection");
            // HTTP/1.1 keeps the connection unless Connection is close; any other version, for
            // example HTTP/1.0, closes it unless Connection is keep-alive.
            boolean keepAlive = "HTTP/1.1".equals(parts[2]) ? !"close".equalsIgnoreCase(connection)
                    : "keep-alive".equalsIgnoreCase(connection);

            Response response = server.serve(this);
            // Cookies must be added before send, because send writes the Set-Cookie lines with the
            // header block.
            new CookieHandler(headers).writeTo(response);
            response.send(output, keepAlive);
            if (!keepAlive) {
                throw new SocketException("NanoHttpd Shutdown");
            }
        } finally {
            // Temporary files are cleaned up after every request, including ones that end by
            // exception.
            tempFileManager.cleanup();
        }
    }

    /**
     * 读一行（ISO-8859-1），去掉行尾的 CR LF；流已结束且没有读到字符时返回 null。
     */
    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        // Each byte is cast straight to char, which decodes ISO-8859-1; every CR is dropped, not
        // only one before LF.
        while ((c = input.read()) != '\n') {
            if (c == -1) {
                return line.length() == 0 ? null : line.toString();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /**
     * Null until the first well-formed request line has been read; the same holds for the URI.
     */
    public String getMethod() {
        return method;
    }

    /**
     * @return 请求行中的目标，含查询串
     */
    public String getUri() {
        return uri;
    }

    /**
     * @return 请求头，键为小写
     */
    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }
}
