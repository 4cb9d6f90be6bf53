/*
 * Serves one accepted socket for as long as it stays open. run builds a RequestProcessor over the
 * socket's streams, with a new temp-file manager, and keeps calling process so several requests
 * can share one keep-alive connection. The loop usually ends through an exception, and the finally
 * block then closes the output, the input and the socket.
 */
package org.zentelor;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

import org.zentelor.tempfiles.TempFileManager;

/**
 * 处理http长连接
 */
public class ClientHandler implements Runnable {

    private final HttpServer server;
    private final InputStream input;
    private final Socket socket;

    public ClientHandler(HttpServer server, InputStream input, Socket socket) {
        this.server = server;
        this.input = input;
        this.socket = socket;
    }

    @Override
    public void run() {
        OutputStream outputStream = null;
        try {
            outputStream = this.socket.getOutputStream();
            // Each connection gets its own TempFileManager from the server's factory.
            TempFileManager tempFileManager = this.server.getTempFileManagerFactory().create();
            RequestProcessor requestProcessor = new RequestProcessor(this.server, tempFileManager, this.input, outputStream,
                    this.socket.getInetAddress());
            // The loop only exits when process closes the socket or throws.
            while (!this.socket.isClosed()) {
                requestProcessor.process();
            }
        } catch (Exception e) {
            // When the socket is closed by the client,
            // we throw our own SocketException
            // to break the "keep alive" loop above. If
            // the exception was anything other
            // than the expected SocketException OR a
            // SocketTimeoutException, log it
            if (!(e instanceof SocketException && "NanoHttpd Shutdown".equals(e.getMessage())) && !(e instanceof SocketTimeoutException)) {
                HttpServer.LOGGER.log(Level.SEVERE, "Communication with the client broken, or an bug in the handler code", e);
            }
        } finally {
            HttpServer.closeQuietly(outputStream);
            HttpServer.closeQuietly(this.input);
            HttpServer.closeQuietly(this.socket);
            // Unregistering in finally removes this handler from the async runner on every exit
            // path, including errors.
            this.server.asyncRunner.unregister(this);
        }
    }
}
