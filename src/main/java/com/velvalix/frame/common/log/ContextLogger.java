/*
 * Implements the logger interface by appending one line per message to log/frame.log under the
 * application's files directory. init() must run first because it creates the folder and sets the
 * file; until then every level method silently drops its message. Each level method passes a
 * one-letter level to one synchronized writer, which opens the file in append mode, writes a line
 * and closes it again on every call.
 */
package com.velvalix.frame.common.log;

import android.app.Application;

import com.velvalix.frame.log.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends each message, with time, level and tag, to log/frame.log in the application's files dir.
 */
public class ContextLogger implements Logger {
    private Application application;
    private File logFile;

    public ContextLogger(Application application) {
        this.application = application;
    }

    @Override
    public void init() {
        File dir = new File(application.getFilesDir(), "log");
        dir.mkdirs();
        logFile = new File(dir, "frame.log");
    }

    @Override
    public void debug(String tag, String message) {
        write("D", tag, message);
    }

    @Override
    public void error(String tag, String message) {
        write("E", tag, message);
    }

    @Override
    public void info(String tag, String message) {
        write("I", tag, message);
    }

    @Override
    public void verbose(String tag, String message) {
        write("V", tag, message);
    }

    @Override
    public void warn(String tag, String message) {
        write("W", tag, message);
    }

    /**
     * Synchronized so lines from different threads do not interleave within this logger; a new
     * SimpleDateFormat per call avoids sharing that formatter between threads. Write and close
     * failures are printed, not thrown to the caller.
     */
    private synchronized void write(String level, String tag, String message) {
        if (logFile == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        FileWriter writer = null;
        try {
            writer = new FileWriter(logFile, true);
            writer.write(time + " " + level + "/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
