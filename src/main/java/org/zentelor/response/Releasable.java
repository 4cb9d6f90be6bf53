/*
 * Declares one no-argument release operation for implementers to provide.
 */
package org.zentelor.response;

public interface Releasable {
	void release();
}
