package org.a.a.a.a;

import org.a.a.a.c.Named;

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
