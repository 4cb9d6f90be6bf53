/*
 * Declares the delete call that DefaultTempFileManager cleanup makes on each entry.
 */
package org.zentelor.tempfiles;

/**
 * 可删除的资源。
 */
public interface Deletable {
	void delete();
}
