package org.zentelor.response;

/**
 * 接收要写出的 cookie（Set-Cookie 头的值）。
 */
public interface CookieSink {
	/**
	 * In Response, each call adds one Set-Cookie header.
	 */
	void add(String cookie);
}
