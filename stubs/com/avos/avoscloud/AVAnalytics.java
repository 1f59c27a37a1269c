// Stand-in for the AVOS Cloud SDK's AVAnalytics: no online configuration exists in process, so
// every parameter answers its default.
package com.avos.avoscloud;

import android.content.Context;

public class AVAnalytics {
    public static String getConfigParams(Context context, String key, String defaultValue) {
        return defaultValue;
    }
}
