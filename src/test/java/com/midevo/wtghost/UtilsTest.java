/*
 * Robolectric tests, run with native graphics, that drive the static calls of AvosUserUtils,
 * BitmapUtils and MyCamPara. Account calls report through callbacks that append an outcome string
 * to the shared results list. last() lets pending work run through TestSupport.idle() and then
 * reads the newest entry, so each call is followed by last() before its outcome is asserted. SMS
 * codes are read back from the newest log line under the "AVOSCloud" tag, which makes the order of
 * code requests matter.
 */
package com.midevo.wtghost;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVMobilePhoneVerifyCallback;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.UpdatePasswordCallback;
import com.midevo.wtghost.common.utils.AvosUserUtils;
import com.midevo.wtghost.common.utils.BitmapUtils;
import com.midevo.wtghost.common.utils.MyCamPara;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The public calls of AvosUserUtils, BitmapUtils and MyCamPara. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {

    /**
     * Serves as the sign-up phone, the username that userRow looks up, and the phoneNum handed to
     * loginAvosUser.
     */
    private static final String PHONE = "13800000000";
    /**
     * The Robolectric application context, needed for the gallery save and for asset and resource
     * loading.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /** What each callback got, in order: null for success, else the exception's message. */
    private final List<String> results = new ArrayList<>();

    /**
     * Records null on success, else the exception's message; sign-up and reset-request calls share
     * it.
     */
    private RequestMobileCodeCallback codeCallback() {
        return new RequestMobileCodeCallback() {
            @Override
            public void done(AVException e) {
                results.add(e == null ? null : e.getMessage());
            }
        };
    }

    /**
     * Any failure is recorded as the fixed string "wrong" instead of the message, so a failed
     * check can be asserted exactly.
     */
    private AVMobilePhoneVerifyCallback verifyCallback() {
        return new AVMobilePhoneVerifyCallback() {
            @Override
            public void done(AVException e) {
                results.add(e == null ? null : "wrong");
            }
        };
    }

    /**
     * Records the user's objectId on success, else the error message; because a message never
     * equals an objectId, assertFalse(id.equals(last())) detects a failed login.
     */
    private LogInCallback<AVUser> loginCallback() {
        return new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser user, AVException e) {
                results.add(e == null ? user.getObjectId() : e.getMessage());
            }
        };
    }

    /**
     * With no callback recorded yet, results.get(-1) throws IndexOutOfBoundsException.
     */
    private String last() {
        TestSupport.idle();
        return results.get(results.size() - 1);
    }

    /**
     * Returns the text after the last space of the newest "AVOSCloud" log line, for example "...
     * 4821" gives "4821"; with no such line, get(-1) throws.
     */
    private static String smsCode() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AVOSCloud");
        String msg = logs.get(logs.size() - 1).msg;
        return msg.substring(msg.lastIndexOf(' ') + 1);
    }

    /**
     * Looks an account up by username and returns the first match, or null when the list is empty.
     */
    private static AVObject userRow(String username) {
        final List<AVUser> found = new ArrayList<>();
        AvosUserUtils.getAVUserByUserId(username, new FindCallback<AVUser>() {
            @Override
            public void done(List<AVUser> list, AVException e) {
                found.addAll(list);
            }
        });
        // The callback fills found only after idling, so reading it earlier would always see an
        // empty list.
        TestSupport.idle();
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void phoneSignUpVerifyLoginAndResetPassword() {
        AvosUserUtils.signUp(PHONE, "pw1", codeCallback());
        assertNull(last());
        String first = smsCode();
        // Not yet verified: signing up again sends a new code, which replaces the first.
        AvosUserUtils.signUp(PHONE, "pw1", codeCallback());
        assertNull(last());
        String code = smsCode();
        // Submits a code that is known to be wrong: the stale first code, or "x" when both random
        // codes happen to match. For example, first "1234" and then "5678" submits "1234".
        AvosUserUtils.verifyPhoneCode(first.equals(code) ? "x" : first, verifyCallback());
        assertEquals("wrong", last());
        AvosUserUtils.verifyPhoneCode(code, verifyCallback());
        assertNull(last());
        // A correct code marks the stored row as verified.
        assertTrue(userRow(PHONE).getBoolean("mobilePhoneVerified"));
        AvosUserUtils.signUp(PHONE, "pw9", codeCallback());
        // Once the phone is verified, signing up again fails with this message, so pw9 is never
        // stored.
        assertEquals("user already exist", last());

        String id = userRow(PHONE).getObjectId();
        // Logging out first lets the failed login below be checked as leaving no current user.
        AVUser.logOut();
        AvosUserUtils.login(PHONE, "pw9", loginCallback());
        // Fails because the rejected sign-up never stored pw9; pw1 is still the password.
        assertFalse(id.equals(last()));
        assertNull(AVUser.getCurrentUser());
        AvosUserUtils.login(PHONE, "pw1", loginCallback());
        assertEquals(id, last());
        // The getCurrentUser wrapper returns the same account that the login reported.
        assertEquals(id, AvosUserUtils.getCurrentUser().getObjectId());

        AvosUserUtils.requestResetPassword(PHONE, codeCallback());
        assertNull(last());
        // smsCode() now reads the code logged by requestResetPassword, which is newer than any
        // sign-up code.
        AvosUserUtils.resetPasswordByCode(smsCode(), "pw2", new UpdatePasswordCallback() {
            @Override
            public void done(AVException e) {
                results.add(e == null ? null : e.getMessage());
            }
        });
        assertNull(last());
        // After the reset, the old password is rejected and only pw2 logs in.
        AvosUserUtils.login(PHONE, "pw1", loginCallback());
        assertFalse(id.equals(last()));
        AvosUserUtils.login(PHONE, "pw2", loginCallback());
        assertEquals(id, last());
    }

    @Test
    public void accountCallsEditLoginAndLookUp() {
        // The later login with "secret" succeeds, so that is this account's password. editUserName
        // then changes the nickName of u1 without being given an id.
        String id = TestSupport.signUp("u1", "Ann").getObjectId();
        AvosUserUtils.editUserName("Zed", new SaveCallback() {
            @Override
            public void done(AVException e) {
                results.add(e == null ? "saved" : e.getMessage());
            }
        });
        assertEquals("saved", last());
        assertEquals("Zed", userRow("u1").getString("nickName"));

        AVUser.logOut();
        // A wrong password records a message rather than the id.
        AvosUserUtils.loginAvosUser("u1", "nope", PHONE, loginCallback());
        assertFalse(id.equals(last()));
        AvosUserUtils.loginAvosUser("u1", "secret", PHONE, loginCallback());
        assertEquals(id, last());
        assertEquals(id, AVUser.getCurrentUser().getObjectId());
        // A successful loginAvosUser also writes the given phone and "android" as loginPhoneType
        // onto the user row.
        assertEquals(PHONE, userRow("u1").getString("phoneNum"));
        assertEquals("android", userRow("u1").getString("loginPhoneType"));

        final List<AVObject> found = new ArrayList<>();
        AvosUserUtils.OnCompleteListener<AVObject> listener = new AvosUserUtils.OnCompleteListener<AVObject>() {
            @Override
            public void onComplete(AVObject result) {
                found.add(result);
            }
        };
        // Both lookups complete after one idle, in call order; an unknown id reaches the listener
        // as null instead of being skipped.
        AvosUserUtils.getUserById("u1", listener);
        AvosUserUtils.getUserById("nobody", listener);
        TestSupport.idle();
        assertEquals(2, found.size());
        assertEquals(id, found.get(0).getObjectId());
        assertNull(found.get(1));
        // For a username with no match, userRow yields null.
        assertNull(userRow("nobody"));
    }

    @Test
    public void bitmapsSavedLoadedScaledAndEncoded() throws Exception {
        Bitmap red = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);

        String url = BitmapUtils.saveImageToGallery(context, red);
        assertTrue(url.startsWith("file://"));
        byte[] bytes = Files.readAllBytes(new File(url.substring(7)).toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(80, saved.getWidth());
        assertEquals(60, saved.getHeight());

        byte[] png = BitmapUtils.Bitmap2Bytes(red);
        // A sample size of 2 halves each side, so the 80-pixel width decodes as 40 while the
        // colour stays red.
        Bitmap half = BitmapUtils.createBitmapFromInputStream(new ByteArrayInputStream(png), 2);
        assertEquals(40, half.getWidth());
        assertEquals(Color.RED, half.getPixel(10, 10));

        // createBitmapFromSDCard resolves its path under App.SDCARD_PATH, so the file is written
        // there under the relative name "x/red.png".
        File onCard = new File(App.SDCARD_PATH + "x/red.png");
        onCard.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(onCard)) {
            out.write(png);
        }
        // A missing file or asset gives null rather than throwing.
        assertEquals(60, BitmapUtils.createBitmapFromSDCard(context, "x/red.png").getHeight());
        assertNull(BitmapUtils.createBitmapFromSDCard(context, "x/none.png"));
        assertEquals(840, BitmapUtils.createBitmapFromAsset(context, "marshal/share/share_1_top.png").getWidth());
        assertNull(BitmapUtils.createBitmapFromAsset(context, "none.png"));

        // A zero dimension is derived from the source aspect: a width of 160 gives 160*60/80 = 120
        // high, and a height of 30 gives 30*80/60 = 40 wide. When both dimensions are non-zero,
        // the output is stretched to exactly that size.
        Bitmap keep = BitmapUtils.zoomBitmap(red, 160, 0);
        assertEquals(120, keep.getHeight());
        keep = BitmapUtils.zoomBitmap(red, 0, 30);
        assertEquals(40, keep.getWidth());
        Bitmap stretched = BitmapUtils.zoomBitmap(red, 10, 90);
        assertEquals(10, stretched.getWidth());
        assertEquals(90, stretched.getHeight());
    }

    @Test
    public void shareAndMarkerBitmapsComposed() {
        // Loaded only so its pixel can be compared with the composed bitmap's.
        Bitmap top = BitmapUtils.createBitmapFromAsset(context, "marshal/share/share_1_top.png");
        Bitmap marshal = BitmapUtils.createMarshalShareBitmap(context, "first text", "second text");
        // The result is as wide as the top asset (840), and its pixel at (5,5) matches the
        // asset's, so the asset is drawn at the origin.
        assertEquals(840, marshal.getWidth());
        assertTrue(marshal.getHeight() > 120 + 4 + 120);
        assertEquals(top.getPixel(5, 5), marshal.getPixel(5, 5));

        Bitmap result = Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888);
        result.eraseColor(Color.GREEN);
        Bitmap divination = BitmapUtils.createDivinationShareBitmap(context, result, "question?");
        assertEquals(838, divination.getWidth());
        assertTrue(divination.getHeight() > 215 + 320 + 120);

        Bitmap content = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        Bitmap shadow = Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888);
        shadow.eraseColor(Color.BLACK);
        // The shadow is stacked under the content: 50 + 10 = 60 rows, and row 55 lies in the black
        // shadow. The content bitmap is recycled by the call, so callers must not draw it again.
        // Null content returns null.
        Bitmap manuscript = BitmapUtils.createManuscriptBitmap(shadow, content);
        assertEquals(60, manuscript.getHeight());
        assertEquals(Color.BLACK, manuscript.getPixel(50, 55));
        assertTrue(content.isRecycled());
        assertNull(BitmapUtils.createManuscriptBitmap(shadow, null));

        Bitmap ghost = BitmapFactory.decodeResource(context.getResources(), R.drawable.ghost_location_normal);
        // The marker keeps the icon's width and adds 50 rows on top, so the icon's centre pixel
        // shows up 50 rows lower.
        Bitmap marker = BitmapUtils.createMarkerBitmap(context, R.drawable.ghost_location_normal, 3);
        assertEquals(ghost.getWidth(), marker.getWidth());
        assertEquals(ghost.getHeight() + 50, marker.getHeight());
        assertEquals(ghost.getPixel(ghost.getWidth() / 2, ghost.getHeight() / 2),
                marker.getPixel(ghost.getWidth() / 2, 50 + ghost.getHeight() / 2));
    }

    @Test
    public void camParaPicksNearFourThirdsSizes() {
        // A Camera instance is needed only to construct its inner Size objects, and it is released
        // before MyCamPara runs.
        Camera camera = Camera.open();
        // Built as a mutable ArrayList because MyCamPara reorders the caller's list in place;
        // afterwards 320x240 sits first.
        List<Camera.Size> sizes = new ArrayList<>(Arrays.asList(camera.new Size(1280, 720),
                camera.new Size(640, 480), camera.new Size(1600, 1200),
                camera.new Size(1024, 768), camera.new Size(320, 240)));
        camera.release();
        MyCamPara para = MyCamPara.getInstance();
        // For a 1100x900 request, 1024x768 is chosen over 1600x1200 and the 16:9 1280x720.
        Camera.Size preview = para.getPreviewSize(sizes, 1100, 900);
        assertEquals(1024, preview.width);
        assertEquals(768, preview.height);
        assertEquals(1024, para.getPictureSize(sizes, 700, 1000).width);
        // For a 2000x2000 request, the very object now at the head of the reordered list is
        // returned.
        assertSame(sizes.get(0), para.getPictureSize(sizes, 2000, 2000));
        assertEquals(320, sizes.get(0).width);
    }
}
