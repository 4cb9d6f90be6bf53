/*
 * A generic single-method callback that receives one value of type T.
 */
package com.velvalix.frame.diandu.view;

public interface ValueCallback<T> {
    void onValue(T value);
}
