package com.velvalix.frame.log;

/**
 * Contract for LogManager's outputs: init runs once at registration, then each method receives the
 * tag and message for its level.
 */
public interface Logger {

    public void init();
    public void debug(String tag, String message);

    public void error(String tag, String message);

    public void info(String tag, String message);

    public void verbose(String tag, String message);

    public void warn(String tag, String message);
}
