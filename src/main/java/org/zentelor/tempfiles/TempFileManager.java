/*
 * Declares the cleanup operation that deletes and forgets managed temporary resources.
 */
package org.zentelor.tempfiles;

/**
 * 临时文件管理器，负责清理临时文件。
 */
public interface TempFileManager {
	void cleanup();
}
