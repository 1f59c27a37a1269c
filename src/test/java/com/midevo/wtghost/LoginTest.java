/*
 * Robolectric tests that run phone-code login, first-time profile completion and the
 * tv_login_weixin login through the real screens against a local AccountServer. Each test starts
 * the server on a free port and publishes its URL in the bookapi.url property, then clears it
 * afterwards. codeLogin and requestCode drive LoginActivity and wait on started activities or new
 * toasts. The server's last code for the phone stands in for the SMS the user would read. complete
 * fills the nickname on the info screen, and assertSubscribedAndSaved checks that the installation
 * and the stored user point at each other.
 */
package com.midevo.wtghost;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.midevo.wtghost.activity.Main2Activity;
import com.midevo.wtghost.common.activity.LoginActivity;
import com.midevo.wtghost.common.activity.LoginByPhoneCompleteInfoActivity;
import com.midevo.wtghost.common.activity.LoginExtendCompleteInfoActivity;
import com.midevo.wtghost.common.utils.UserUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import bookapi.AccountServer;

import static com.midevo.wtghost.TestSupport.click;
import static com.midevo.wtghost.TestSupport.idle;
import static com.midevo.wtghost.TestSupport.launch;
import static com.midevo.wtghost.TestSupport.next;
import static com.midevo.wtghost.TestSupport.toast;
import static com.midevo.wtghost.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, login by phone (new, known and later), WeChat login, through the real screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {

    /**
     * Eleven digits, the length that the code request accepts; the seven-digit numbers below are
     * refused.
     */
    private static final String PHONE = "13800138000";
    private AccountServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port, and url() reports which one.
        server = AccountServer.start(0);
        System.setProperty("bookapi.url", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the property keeps a stopped server's URL from leaking into the next test.
        System.clearProperty("bookapi.url");
    }

    @Test
    public void startWithoutUserOpensLogin() throws Exception {
        Activity main = launch(Main2Activity.class, new Intent(RuntimeEnvironment.getApplication(), Main2Activity.class));
        // With no current user the main screen finishes itself and starts LoginActivity.
        assertTrue(main.isFinishing());
        assertTrue(next(main) instanceof LoginActivity);
    }

    @Test
    public void newPhoneSignsUpWithHeadImageAndOpensMap() throws Exception {
        // An unknown phone leads to the profile-completion screen instead of the main one.
        Activity info = next(codeLogin(PHONE, null));
        assertTrue(info instanceof LoginByPhoneCompleteInfoActivity);
        ImageView head = (ImageView) info.findViewById(R.id.img_head);
        Drawable before = head.getDrawable();
        head.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Tapping the head picks an image with request code 2, and the picked Uri then leads to a
        // crop intent.
        assertEquals(2, pick.requestCode);
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
        // The head image is set later than the result arrives, so the test waits until the
        // drawable is replaced.
        waitFor(() -> head.getDrawable() != before);
        // Clears the pick and crop intents so that next inside complete finds the screen opened by
        // the save.
        shadowOf(info).clearNextStartedActivities();

        Activity main = complete(info, "小明");
        assertTrue(main instanceof Main2Activity);
        assertFalse(main.isFinishing());
        AVUser user = AVUser.getCurrentUser();
        // A new phone user gets a 24-character hex username rather than the phone number.
        assertTrue(user.getString("username").matches("[0-9a-f]{24}"));
        assertEquals(PHONE, user.getString("phoneNum"));
        assertEquals("小明", user.getString("nickName"));
        String url = user.getString("headImageUrl");
        // headImageUrl is a file URI whose file must be non-empty, which shows the cropped image
        // was written out.
        assertTrue(new File(URI.create(url)).length() > 0);
        assertSubscribedAndSaved(user);
    }

    @Test
    public void samePhoneLaterLogsInToSameUser() throws Exception {
        complete(next(codeLogin(PHONE, null)), "小明");
        AVUser first = AVUser.getCurrentUser();
        // Logging out forces the second codeLogin to go through the whole flow again.
        AVUser.logOut();

        // A phone already linked to a user skips the info screen and goes straight to
        // Main2Activity.
        Activity main = next(codeLogin(PHONE, null));
        assertTrue(main instanceof Main2Activity);
        assertFalse(main.isFinishing());
        assertEquals(first.getObjectId(), AVUser.getCurrentUser().getObjectId());
        assertSubscribedAndSaved(AVUser.getCurrentUser());
    }

    @Test
    public void phoneKnownToServiceSignsUpWithItsUserId() throws Exception {
        final List<JSONObject> answers = new ArrayList<>();
        // Registers the phone with the account service directly, before any app login, so the
        // service already knows it.
        UserUtils.signUp("", "old", "", PHONE, "", MyApplication.mQueue,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        answers.add(response);
                    }
                }, null);
        waitFor(() -> !answers.isEmpty());
        // The user id sits under data.userid in the service's answer.
        String userId = answers.get(0).getJSONObject("data").getString("userid");

        Activity info = next(codeLogin(PHONE, null));
        // The info screen receives that user id as its userId extra, and it becomes the new user's
        // username.
        assertEquals(userId, info.getIntent().getStringExtra("userId"));
        assertTrue(complete(info, "新名") instanceof Main2Activity);
        assertEquals(userId, AVUser.getCurrentUser().getString("username"));
        assertEquals("新名", AVUser.getCurrentUser().getString("nickName"));
    }

    @Test
    public void weChatSignsUpWithPhoneThenLogsInDirectly() throws Exception {
        Activity login = launch(LoginActivity.class, new Intent());
        click(login, R.id.tv_login_weixin);
        Activity extend = next(login);
        assertTrue(extend instanceof LoginExtendCompleteInfoActivity);
        // The login screen passes userId and nickName extras on, and the nickname is shown.
        String uid = extend.getIntent().getStringExtra("userId");
        assertEquals(extend.getIntent().getStringExtra("nickName"),
                ((TextView) extend.findViewById(R.id.tv_user_name)).getText().toString());

        requestCode(extend, PHONE);
        TextView timer = (TextView) extend.findViewById(R.id.tv_code_timer);
        // Asking for a code swaps the request button for the countdown timer.
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertEquals(View.GONE, extend.findViewById(R.id.tv_request_code).getVisibility());
        type(extend, R.id.et_vail_code, server.lastCode(PHONE));
        click(extend, R.id.tv_complete);
        waitFor(() -> shadowOf(extend).peekNextStartedActivity() != null);
        Activity main = next(extend);
        assertTrue(main instanceof Main2Activity);
        assertFalse(main.isFinishing());
        AVUser user = AVUser.getCurrentUser();
        assertEquals(uid, user.getString("username"));
        assertEquals(PHONE, user.getString("phoneNum"));
        assertSubscribedAndSaved(user);

        // The timer text still reads "60s" because the looper has not been idled.
        assertEquals("60s", timer.getText().toString());
        // After 61 seconds of virtual time the countdown has ended and the request button returns.
        shadowOf(extend.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, extend.findViewById(R.id.tv_request_code).getVisibility());
        assertEquals(View.GONE, timer.getVisibility());

        AVUser.logOut();
        final List<AVException> failed = new ArrayList<>();
        // A password login for the uid returns an exception to the callback.
        AVUser.logInInBackground(uid, "YOUR_USER_PASSWORD", new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser u, AVException e) {
                failed.add(e);
            }
        });
        idle();
        assertNotNull(failed.get(0));
        login = launch(LoginActivity.class, new Intent());
        click(login, R.id.tv_login_weixin);
        // The same login button now opens Main2Activity directly, as the same user.
        assertTrue(next(login) instanceof Main2Activity);
        assertEquals(user.getObjectId(), AVUser.getCurrentUser().getObjectId());
    }

    @Test
    public void shortPhoneAndWrongCodeAreRefused() throws Exception {
        Activity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.et_phone, "1380013");
        click(login, R.id.tv_request_code);
        assertEquals("请填写正确手机号", toast());
        // The refused number never reaches the server, so no code is stored for it.
        assertNull(server.lastCode("1380013"));

        // A wrong code returns the login screen without navigating, ending on the error toast.
        codeLogin(PHONE, "wrong");
        assertEquals("验证码错误", toast());
        assertNull(AVUser.getCurrentUser());
    }

    @Test
    public void emptyNicknameIsRefused() throws Exception {
        Activity info = next(codeLogin(PHONE, null));
        click(info, R.id.tv_save);
        assertEquals("用户名不能为空", toast());
        // An empty nickname starts no screen and creates no user.
        assertNull(shadowOf(info).getNextStartedActivity());
        assertNull(AVUser.getCurrentUser());
    }

    @Test
    public void extendScreenRefusesShortPhoneAndEmptyCode() throws Exception {
        Activity login = launch(LoginActivity.class, new Intent());
        click(login, R.id.tv_login_weixin);
        Activity extend = next(login);
        type(extend, R.id.et_phone, "1380013");
        click(extend, R.id.tv_request_code);
        assertEquals("请填写正确手机号", toast());
        assertEquals(View.GONE, extend.findViewById(R.id.tv_code_timer).getVisibility());

        requestCode(extend, PHONE);
        click(extend, R.id.tv_complete);
        // A code was sent but none was typed, so the completion is refused with a toast.
        assertEquals("请填写验证码", toast());
        assertNull(shadowOf(extend).getNextStartedActivity());
        assertNull(AVUser.getCurrentUser());
    }

    /**
     * LoginActivity with a code asked for the phone, then login with that code (or the one given);
     * returns the login screen once the answer has been handled.
     */
    private Activity codeLogin(String phone, String code) throws Exception {
        Activity login = launch(LoginActivity.class, new Intent());
        requestCode(login, phone);
        // A null code means the right one, read from the server.
        type(login, R.id.et_vail_code, code == null ? server.lastCode(phone) : code);
        // The toast count is taken before the click so that the wait ends on either a started
        // screen or a new toast, covering both success and refusal.
        int toasts = ShadowToast.shownToastCount();
        click(login, R.id.tv_login);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toasts);
        return login;
    }

    private void requestCode(Activity activity, String phone) throws Exception {
        type(activity, R.id.et_phone, phone);
        int toasts = ShadowToast.shownToastCount();
        click(activity, R.id.tv_request_code);
        // Waits for a toast newer than the click and then checks it is the success message.
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("验证码发送成功", toast());
    }

    /** Fills the nickname, saves, and launches the screen the sign-up opens. */
    private Activity complete(Activity info, String name) throws Exception {
        type(info, R.id.et_name, name);
        click(info, R.id.tv_save);
        // Saving finishes in the background, so the test waits for a started screen before taking
        // it.
        waitFor(() -> shadowOf(info).peekNextStartedActivity() != null);
        return next(info);
    }

    /**
     * Sets the text directly on the view, with no key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The installation holds the user's channel, and the stored user its installationId. */
    private static void assertSubscribedAndSaved(AVUser user) {
        String installationId = AVInstallation.getCurrentInstallation().getInstallationId();
        // Exactly one installation row must have the user's objectId as a channel and this
        // device's installationId.
        assertEquals(1, TestSupport.find(AVInstallation.getQuery().whereEqualTo("channels", user.getObjectId())
                .whereEqualTo("installationId", installationId)).size());
        // The stored user, read back by query rather than from the cache, must hold the same
        // installationId.
        assertEquals(installationId, TestSupport.find(AVUser.getQuery().whereEqualTo("objectId", user.getObjectId()))
                .get(0).getString("installationId"));
    }
}
