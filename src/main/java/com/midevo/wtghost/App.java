package com.midevo.wtghost;

import android.os.Environment;

/**
 * App-wide constants.
 */
public class App {
    /**
     * The app's folder on external storage, ending with a slash, so a relative path can be
     * appended directly. BitmapUtils saves gallery images under its "pics/" folder.
     */
    public static final String SDCARD_PATH = Environment.getExternalStorageDirectory() + "/midevo/";
}
