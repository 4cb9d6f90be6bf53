package org.zentelor.util;

/**
 * Generic single-method producer of a value of type T, taking no arguments.
 */
public interface Supplier<T> {
    T get();
}
