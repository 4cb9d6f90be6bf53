package org.a.a.a.c;

/**
 * Implemented by objects that can report a name.
 */
public interface Named {
	String getName();
}
