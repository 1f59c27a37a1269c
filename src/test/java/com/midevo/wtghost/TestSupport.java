package com.midevo.wtghost;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the main looper, waits for background work, rows, users and screens. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs what is posted to the main thread (the backend's callbacks among it). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work on other threads (HTTP, images). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 s. The main looper is idled before every check so that callbacks
        // posted by other threads run. The 20 ms sleep lets those threads make progress.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Signs up a user in the backend; the user becomes the current one. */
    public static AVUser signUp(String username, String nickName) {
        AVUser user = new AVUser();
        user.setUsername(username);
        user.setPassword("secret");
        user.put("nickName", nickName);
        user.signUpInBackground(null);
        idle();
        // Returns the current user after the idle, not the local object, because signing up makes
        // the new user current.
        return AVUser.getCurrentUser();
    }

    /** Saves a row of the given table with the given key/value pairs. */
    public static AVObject save(String table, Object... keyValues) {
        AVObject object = new AVObject(table);
        // Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException; a
        // non-String key throws ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            object.put((String) keyValues[i], keyValues[i + 1]);
        }
        object.saveInBackground();
        idle();
        return object;
    }

    /** Starts an activity as Android does: one that finishes in onCreate is not resumed. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
        // Android never starts or resumes an activity that finished in onCreate, so neither does
        // this.
        if (!controller.get().isFinishing()) {
            // postCreate sits between start and resume, as in the real lifecycle.
            controller.start().postCreate(null).resume().visible();
        }
        idle();
        return controller.get();
    }

    /** Launches the activity that the given one started last, as Android would. */
    public static Activity next(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity removes the intent it returns, so each started activity is
        // launched at most once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            fail("no activity started from " + from.getClass().getSimpleName());
        }
        return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Clicks the view with that id and runs what the click posts. */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Runs the query and returns the rows it finds. */
    public static <T extends AVObject> List<T> find(AVQuery<T> query) {
        final List<T> rows = new ArrayList<>();
        query.findInBackground(new FindCallback<T>() {
            @Override
            public void done(List<T> list, AVException e) {
                rows.addAll(list);
            }
        });
        // The rows are filled only by the callback that this idle runs.
        idle();
        return rows;
    }

    /** The text of the latest toast, plain or the app's own MyToast. */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        View view = toast.getView();
        // A toast with a custom view is the app's MyToast, read from tv_toast. Otherwise the plain
        // text is used.
        return view == null ? ShadowToast.getTextOfLatestToast()
                : ((TextView) view.findViewById(R.id.tv_toast)).getText().toString();
    }
}
