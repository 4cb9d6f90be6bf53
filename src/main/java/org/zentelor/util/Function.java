package org.zentelor.util;

public interface Function<I, O> {
    /**
     * Maps one input value to one output value.
     */
    O apply(I t);
}
