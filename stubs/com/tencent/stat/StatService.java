// Stand-in for Tencent MTA's StatService: page pauses/resumes are accepted and dropped.
package com.tencent.stat;

import android.content.Context;

public class StatService {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
