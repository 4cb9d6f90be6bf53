/*
 * Binds the server's socket, then accepts connections until that socket is closed, wrapping each
 * in a client handler that the server's async runner runs. A bind failure is stored instead of
 * thrown, so whoever starts this runnable must check isBound and getException afterwards.
 */
package org.zentelor;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;

/**
 * SocketServer连接监听
 * 要单独放到一个线程中
 * 接收tcp连接（长连接 connectionKeepAlive）
 */
public class ConnectionListener implements Runnable {
    private IOException exception;
    private boolean bound = false;
    private HttpServer server;
    private final int timeout;

    public ConnectionListener(HttpServer server, int timeout) {
        this.server = server;
        this.timeout = timeout;
    }

    public IOException getException() {
        return this.exception;
    }

    public boolean isBound() {
        return this.bound;
    }

    @Override
    public void run() {
        try {
            // With no hostname the socket binds to the port on all local addresses.
            server.getServerSocket().bind(
                    server.hostname != null ? new InetSocketAddress(server.hostname, server.port)
                            : new InetSocketAddress(server.port));
            bound = true;
        } catch (IOException e) {
            this.exception = e;
            return;
        }
        do {
            try {
                final Socket finalAccept = server.getServerSocket().accept();
                // A timeout of zero or less leaves the accepted socket's read timeout unchanged.
                if (timeout > 0) {
                    finalAccept.setSoTimeout(timeout);
                }
                final InputStream inputStream = finalAccept.getInputStream();
                server.asyncRunner.register(server.createClientHandler(finalAccept, inputStream));
            } catch (IOException e) {
                // Accept and stream errors are logged at FINE and the loop goes on. Closing the
                // server socket makes accept throw, and the loop condition then ends the loop.
                HttpServer.LOGGER.log(Level.FINE, "Communication with the client broken", e);
            }
        } while (!server.getServerSocket().isClosed());
    }
}
