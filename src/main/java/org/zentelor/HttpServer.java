/*
 * start hands the server socket to a ConnectionListener on a daemon thread and blocks until that
 * thread has bound or failed. stop closes the socket and joins the thread. createClientHandler is
 * the hook that builds the per-connection handler. serve, answering 404 here, is the per-request
 * hook a subclass overrides.
 */
package org.zentelor;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.zentelor.response.Response;
import org.zentelor.sockets.DefaultServerSocketProvider;
import org.zentelor.tempfiles.TempFileManagerFactory;
import org.zentelor.threading.AsyncRunner;
import org.zentelor.threading.DefaultAsyncRunner;

/**
 * 嵌入式 HTTP 服务器。start 后在单独线程中接收连接，每个连接由 ClientHandler 处理，
 * 每个请求交给 serve 返回的 Response 应答；子类覆盖 serve。
 */
public class HttpServer {

    public static final Logger LOGGER = Logger.getLogger(HttpServer.class.getName());

    final String hostname;

    final int port;

    protected AsyncRunner asyncRunner = new DefaultAsyncRunner();

    private final TempFileManagerFactory tempFileManagerFactory = new TempFileManagerFactory();

    private ServerSocket serverSocket;

    private Thread listenerThread;

    /**
     * @param hostname 绑定的地址，null 表示所有地址
     * @param port 端口，0 表示由系统分配（用 getServerSocket().getLocalPort() 取得）
     */
    public HttpServer(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    /**
     * Null is ignored and close failures are only logged at FINE level, so shutdown paths never
     * throw from here.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            LOGGER.log(Level.FINE, "could not close", e);
        }
    }

    public ServerSocket getServerSocket() {
        return serverSocket;
    }

    public TempFileManagerFactory getTempFileManagerFactory() {
        return tempFileManagerFactory;
    }

    /**
     * Subclasses can override this to supply their own handler for each accepted socket.
     */
    protected ClientHandler createClientHandler(Socket socket, InputStream inputStream) {
        return new ClientHandler(this, inputStream, socket);
    }

    /**
     * 绑定端口并开始接收连接，绑定完成（或失败）后返回。
     *
     * @param timeout 连接的读超时（毫秒），0 表示不超时
     */
    public void start(int timeout) throws IOException {
        serverSocket = new DefaultServerSocketProvider().create();
        // Set here, before the listener binds, because address reuse only takes effect when set
        // before binding.
        serverSocket.setReuseAddress(true);
        ConnectionListener listener = new ConnectionListener(this, timeout);
        listenerThread = new Thread(listener, "HttpServer listener");
        // A daemon thread, so the listener alone does not keep the JVM running.
        listenerThread.setDaemon(true);
        listenerThread.start();
        // ConnectionListener 在自己的线程里绑定，这里等到它报告结果
        while (!listener.isBound() && listener.getException() == null && listenerThread.isAlive()) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // A bind failure from the listener thread is rethrown on the caller's thread.
        if (listener.getException() != null) {
            throw listener.getException();
        }
    }

    /**
     * 关闭 ServerSocket，不再接收新连接。
     */
    public void stop() {
        closeQuietly(serverSocket);
        if (listenerThread != null) {
            try {
                // An interrupt while waiting restores the flag and returns without the listener
                // having finished.
                listenerThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * 应答一个请求；默认 404。
     */
    public Response serve(RequestProcessor request) {
        return new Response("404 Not Found", "text/plain; charset=utf-8", "Not Found");
    }
}
