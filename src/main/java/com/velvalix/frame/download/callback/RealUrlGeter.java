/*
 * Contract that turns a source URL into the URL to use.
 */
package com.velvalix.frame.download.callback;

public interface RealUrlGeter {
    String getRealUrl(String srcUrl);
}
