package com.midevo.wtghost;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.midevo.wtghost.activity.Main2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import bookapi.AccountServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start under Robolectric, the app's host here (README: {@code mvn -B test -Dtest=Start}):
 * the phone-account service stand-in on this machine, the launcher activity launched as Android
 * would, each screen it starts followed, and a PNG of the screen the user sees in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port. The app finds the server through the
        // bookapi.url property.
        AccountServer server = AccountServer.start(0);
        System.setProperty("bookapi.url", server.url());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(org.robolectric.RuntimeEnvironment.getApplication(), Main2Activity.class);
        Activity activity = TestSupport.launch(Main2Activity.class, launch);
        Intent next;
        // Each started activity is launched in turn until one starts nothing; that one is the
        // screen drawn.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = TestSupport.launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
        // Runs posted work so layout and loaded content are in place before drawing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream needs the target directory to exist already.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getName() + "; screen in target/start.png");
        server.stop();
    }
}
