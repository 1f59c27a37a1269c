// Stand-in for the AVOS Cloud SDK's AVOSCloud: holds the state of the in-process backend that
// replaces the cloud (tables of rows, current user, current installation, pending SMS codes) and
// posts callbacks to the main thread, as the SDK's callbacks arrive there.
package com.avos.avoscloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class AVOSCloud {

    // All store access is synchronized on this lock.
    static final Object LOCK = new Object();

    // class name -> (objectId -> row); a row maps keys to stored values (see AVObject.toStored).
    static final Map<String, Map<String, Map<String, Object>>> tables = new HashMap<>();
    // phone -> pending SMS code, for phone verification and for password reset.
    static final Map<String, String> verifyCodes = new HashMap<>();
    static final Map<String, String> resetCodes = new HashMap<>();
    static final Random random = new Random();

    static Context context;
    static AVUser currentUser;
    static AVInstallation currentInstallation;
    private static long lastTime;

    /**
     * Captures the application context (needed to deliver pushes) and resets every piece of
     * static state: tables, current user, current installation and SMS codes. Robolectric makes a
     * new Application for each test and MyApplication.onCreate calls this, so it is the point
     * where one test's data is dropped before the next starts.
     */
    public static void initialize(Context ctx, String applicationId, String clientKey) {
        synchronized (LOCK) {
            context = ctx.getApplicationContext();
            tables.clear();
            verifyCodes.clear();
            resetCodes.clear();
            currentUser = null;
            currentInstallation = null;
        }
    }

    static Map<String, Map<String, Object>> table(String className) {
        Map<String, Map<String, Object>> table = tables.get(className);
        if (table == null) {
            table = new LinkedHashMap<>();
            tables.put(className, table);
        }
        return table;
    }

    static String randomHex(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(Character.forDigit(random.nextInt(16), 16));
        }
        return sb.toString();
    }

    // Strictly increasing, so createdAt/updatedAt order the rows even within one millisecond.
    static Date now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return new Date(lastTime);
    }

    // The object for a row of this class: users and installations get their own types.
    static AVObject create(String className) {
        if ("_User".equals(className)) {
            return new AVUser();
        }
        if ("_Installation".equals(className)) {
            return new AVInstallation();
        }
        return new AVObject(className);
    }

    static String newSmsCode(Map<String, String> codes, String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        // Logged rather than texted, unlike the real service, which sends the code by SMS.
        android.util.Log.i("AVOSCloud", "SMS code for " + phone + ": " + code);
        return code;
    }

    // Runs the callback on the main thread with the operation's result; a null callback is skipped.
    static void deliver(final AVCallback callback, final Object result, final AVException e) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.internalDone(result, e);
            }
        });
    }
}
