/*
 * Declares one accessor that returns a name for the implementing object.
 */
package org.zentelor.response;

public interface Named {
	String getName();
}
