/*
 * Declares how a client handler is registered to run and then unregistered.
 */
package org.zentelor.threading;

import org.zentelor.ClientHandler;

/**
 * 异步运行和停止处理程序的策略。
 */
public interface AsyncRunner {

	void unregister(ClientHandler runnable);

	void register(ClientHandler clientHandler);

}
