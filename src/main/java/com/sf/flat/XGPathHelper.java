package com.sf.flat;

import com.sf.flat.support.utils.XFramework;

import java.io.File;

public class XGPathHelper {
    public static int GameID = 1001;

    /**
     * The folder that a downloaded home is unpacked into.
     */
    public static File getHomeDir() {
        return new File(XFramework.getApplicationContext().getFilesDir(), "home");
    }

    public static String getHomePath(String defaultUrl, boolean check) {
        File index = new File(getHomeDir(), "index.html");
        // With check false the file URL is returned even when index.html is missing.
        if (check && !index.exists()) {
            return defaultUrl;
        }
        return "file://" + index.getAbsolutePath();
    }
}
