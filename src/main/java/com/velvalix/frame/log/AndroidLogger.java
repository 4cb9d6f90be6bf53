/*
 * Logger that passes each level to the android.util.Log method of the same level, unchanged. init
 * does nothing, so registering it needs no setup.
 */
package com.velvalix.frame.log;

import android.util.Log;

public class AndroidLogger implements Logger {


    @Override
    public void init() {

    }

    @Override
    public void debug(String tag, String message) {
        // Tag and message reach Log unchanged, so Log's own limits on tags apply.
        Log.d(tag, message);
    }

    @Override
    public void error(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void info(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    @Override
    public void warn(String tag, String message) {
        Log.w(tag, message);
    }

}
