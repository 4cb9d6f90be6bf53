/*
 * Producer of T whose parameter E names a Throwable type, although get declares nothing thrown.
 */
package org.zentelor.util;

public interface ThrowingSupplier<T, E extends Throwable> {
    T get();
}
