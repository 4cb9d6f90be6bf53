/*
 * Holds only a cookie name, fixed at construction and exposed through Named; it carries no value
 * or attributes.
 */
package org.zentelor.cookie;

import org.zentelor.response.Named;

/**
 * CookieHandler 队列中待写出的 cookie。
 */
public class QueuedCookie implements Named {

    private final String name;

    public QueuedCookie(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
