/*
 * Runs the embedded HttpServer on loopback and checks it by writing raw HTTP bytes to real
 * sockets. Before each test, a subclass is started on a port the system picks; it answers URIs
 * starting with /hello with the method, the URI and a UTF-8 text, and hands every other request to
 * the superclass. read() splits each answer into its head and its body, so tests can read several
 * answers from one connection. The tests cover keep-alive, closing after the answer, a malformed
 * request line and connecting after stop.
 */
package org.zentelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.zentelor.response.Response;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The embedded HTTP server over real sockets. */
public class HttpServerTest {
    private HttpServer server;
    private int port;

    @Before
    public void start() throws IOException {
        // Port 0 makes the system choose a free port, so the tests then read the bound port back
        // from the server socket.
        server = new HttpServer("127.0.0.1", 0) {
            @Override
            public Response serve(RequestProcessor request) {
                if (request.getUri().startsWith("/hello")) {
                    return new Response("200 OK", "text/plain; charset=utf-8",
                            request.getMethod() + " " + request.getUri() + " 你好");
                }
                return super.serve(request);
            }
        };
        server.start(5000);
        port = server.getServerSocket().getLocalPort();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Reads one response: the head up to the blank line, then Content-Length bytes of body. */
    private static String[] read(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Reading one byte at a time keeps the head from taking any body bytes, which the next
        // read on a kept-alive connection needs. ISO-8859-1 maps each byte to one char, so the
        // check matches the raw CRLF bytes.
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c == -1) {
                throw new IOException("closed after " + head);
            }
            head.write(c);
        }
        String text = head.toString("ISO-8859-1");
        // The regex keeps only the digits after "Content-Length: ", so "Content-Length: 27" gives
        // 27. A head without that header leaves the whole text, and parseInt then throws.
        int length = Integer.parseInt(text.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
        byte[] body = new byte[length];
        for (int off = 0; off < length; ) {
            // One read may return fewer bytes than asked for, so the loop goes on until the full
            // length has arrived.
            off += in.read(body, off, length - off);
        }
        // Content-Length counts bytes, not chars, so the body is decoded as UTF-8 only after all
        // its bytes are in.
        return new String[] {text, new String(body, StandardCharsets.UTF_8)};
    }

    @Test
    public void answersRequestsOnOneKeptAliveConnection() throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // A request with a body, then another on the same connection: the body must not shift it.
            socket.getOutputStream().write(("POST /hello?a=1 HTTP/1.1\r\nHost: x\r\nContent-Length: 5\r\n\r\nabcde"
                    + "GET /hello/again HTTP/1.1\r\nHost: x\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = socket.getInputStream();
            String[] first = read(in);
            assertTrue(first[0], first[0].startsWith("HTTP/1.1 200 OK\r\n"));
            assertTrue(first[0].contains("Connection: keep-alive\r\n"));
            // The second request only parses if the server took exactly the five body bytes
            // "abcde" from the stream.
            assertEquals("POST /hello?a=1 你好", first[1]);
            String[] second = read(in);
            assertEquals("GET /hello/again 你好", second[1]);

            socket.getOutputStream().write("GET /other HTTP/1.1\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            String[] third = read(in);
            assertTrue(third[0].startsWith("HTTP/1.1 404 Not Found\r\n"));
            assertTrue(third[0].contains("Connection: close\r\n"));
            // After the answer to "Connection: close", the server closes the connection, so the
            // next read sees end of stream.
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void http10WithoutKeepAliveIsClosedAfterTheAnswer() throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write("GET /hello HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = socket.getInputStream();
            assertTrue(read(in)[0].contains("Connection: close\r\n"));
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void malformedRequestLineGets400AndTheConnectionEnds() throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // The line has no method, URI and version parts, so the server cannot parse it as a
            // request line.
            socket.getOutputStream().write("GARBAGE\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = socket.getInputStream();
            String[] answer = read(in);
            assertTrue(answer[0].startsWith("HTTP/1.1 400 Bad Request\r\n"));
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void stoppedServerRefusesConnections() throws IOException {
        // The @After method still calls stop again, so this test passes only if a second stop does
        // not throw.
        server.stop();
        // Nothing listens on the port any more, so the connect should be refused; a successful
        // connect reaches fail.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            fail("connected after stop");
        } catch (ConnectException expected) {
            // refused
        }
    }
}
