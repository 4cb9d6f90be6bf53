/*
 * Starts each registered client handler on its own new daemon thread. It counts registrations and
 * keeps handlers in a shared list until they are unregistered.
 */
package org.zentelor.threading;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zentelor.ClientHandler;

/**
 * 异步运行默认的实现。
 */
public class DefaultAsyncRunner implements AsyncRunner {

    /**
     * 用于记录的请求数。
     */
    protected long requestCount;

    /**
     * The synchronized wrapper keeps concurrent add and remove calls from corrupting the list.
     */
    private final List<ClientHandler> running = Collections.synchronizedList(new ArrayList<ClientHandler>());

    // 从运行列表移除对应客户端；
    @Override
    public void unregister(ClientHandler runnable) {
        running.remove(runnable);
    }

    @Override
    public void register(ClientHandler clientHandler) {  // 每个连接一个线程，注册新的请求处理
        // The count is incremented before newThread reads it, so the first thread is named #1, the
        // second #2, and so on.
        this.requestCount++;
        this.running.add(clientHandler);
        // ClientHandler 实现了 Runnable，这里作为 Runnable 传入线程构造函数。
        Thread t = newThread(clientHandler);
        t.start();
    }

    /**
     * 创建处理请求的守护线程，并按请求数命名。
     * @param clientHandler 要运行的处理程序
     * @return 尚未启动的线程
     */
    protected Thread newThread(ClientHandler clientHandler) {
        Thread t = new Thread(clientHandler);
        // Daemon threads do not keep the JVM running once all non-daemon threads have ended.
        t.setDaemon(true);
        t.setName("NanoHttpd Request Processor (#" + this.requestCount + ")");
        return t;
    }

}
