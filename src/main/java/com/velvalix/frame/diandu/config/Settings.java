package com.velvalix.frame.diandu.config;

/**
 * Deployment settings, read from system properties; each one's default is the code's own value.
 * <ul>
 * <li>{@code frame.host}: one base address (such as {@code http://127.0.0.1:8080}) that takes the place of
 * the scheme and host of every server address the code names; unset, the addresses stay as written.</li>
 * <li>{@code frame.key.NAME}: the value of the placeholder key NAME; unset, the placeholder itself.</li>
 * </ul>
 */
public class Settings {

    public static String host(String url) {
        String base = System.getProperty("frame.host");
        if (base == null || base.isEmpty()) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return base + (path < 0 ? "" : url.substring(path));
    }

    public static String key(String name) {
        return System.getProperty("frame.key." + name, name);
    }
}
