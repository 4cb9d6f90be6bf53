/*
 * Sends log calls to every registered Logger. The enabled flag switches all output on or off. Each
 * public method passes the matching android.util.Log level constant to dispatchAll, which loops
 * over the registered loggers. dispatch then maps that level to the logger's method of the same
 * name. Loggers are keyed by their class name, so each implementation class is registered once.
 */
package com.velvalix.frame.log;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class LogManager {
    /**
     * The key is the logger's class name, so a second instance of the same class is not added.
     */
    private static HashMap<String, Logger> loggers = new HashMap<String, Logger>();
    public static boolean enabled = true; //是否开启日志

    //分发到所有注册的日志输出
    private static void dispatchAll(int level, String tag, String message) {
        // enabled is checked here as well as in each public method, so turning it off stops output
        // at both points.
        if (enabled) {
            for (Map.Entry<String, Logger> entry : loggers.entrySet()) {
                Logger logger = entry.getValue();
                if (logger != null) {
                    dispatch(logger, level, tag, message);
                }
            }
        }
    }

    //注册日志输出
    public static void register(Logger logger) {
        String loggerClassName = logger.getClass().getName();
        // init runs only on the first registration of a class, before that logger receives any
        // message.
        if (!loggers.containsKey(loggerClassName)) {
            logger.init();
            loggers.put(loggerClassName, logger);
        }
    }

    private static void dispatch(Logger logger, int level, String tag, String message) {
        switch (level) {
            case Log.DEBUG:
                logger.debug(tag, message);
                break;
            case Log.ERROR:
                logger.error(tag, message);
                break;
            case Log.INFO:
                logger.info(tag, message);
                break;
            case Log.VERBOSE:
                logger.verbose(tag, message);
                break;
            case Log.WARN:
                logger.warn(tag, message);
                break;
            // A level other than the five handled is dropped without output.
            default:
                break;
        }
    }


    //所有注册的日志输出
    public static void debug(String tag, String message) {
        if (enabled)
            dispatchAll(Log.DEBUG, tag, message);
    }

    public static void error(String tag, String message) {
        if (enabled)
            dispatchAll(Log.ERROR, tag, message);
    }

    public static void info(String tag, String message) {
        if (enabled)
            dispatchAll(Log.INFO, tag, message);
    }

    public static void warn(String tag, String message) {
        if (enabled)
            dispatchAll(Log.WARN, tag, message);
    }

}
