/*
 * Runs a single logcat child process that writes the device log to logcat.txt in the app's files
 * directory. startLogcat launches it and stopLogcat kills it.
 */
package com.sf.flat.support.utils;

import java.io.File;

public class LogcatManager {
    private static LogcatManager instance;
    private Process process;

    public static LogcatManager getInstance() {
        if (instance == null) {
            instance = new LogcatManager();
        }
        return instance;
    }

    public void startLogcat() {
        // A second start while a process is held does nothing; stopLogcat clears the field so that
        // a later start can launch again.
        if (process != null) {
            return;
        }
        try {
            File out = new File(XFramework.getApplicationContext().getFilesDir(), "logcat.txt");
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-f", out.getAbsolutePath()});
        } catch (Throwable t) {
            LogHelper.e("LogcatManager", "startLogcat err:" + t.getMessage());
        }
    }

    public void stopLogcat() {
        if (process != null) {
            process.destroy();
            process = null;
        }
    }
}
