/*
 * Robolectric tests that drive the catch detail screens, sharing and push notifications end to
 * end, then check both the views and the stored cloud rows. Each test signs up users and saves a
 * catch through catchOf, and the rows it checks record the user signed up last as the one acting.
 * It opens a screen through open with the objectId and canBeat extras, then acts by clicks and by
 * the send action of the comment dialog. Loads and saves finish through posted and delayed work,
 * so settle runs after each action before row, rows or fetch read the results.
 */
package com.midevo.wtghost;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVPush;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.PushService;
import com.midevo.wtghost.activity.InfoActivity;
import com.midevo.wtghost.activity.Main2Activity;
import com.midevo.wtghost.activity.MainInfoActivity;
import com.midevo.wtghost.common.activity.AvosReceiverActivity;
import com.midevo.wtghost.common.activity.LoginActivity;
import com.midevo.wtghost.common.activity.ShareActivity;
import com.midevo.wtghost.common.utils.ToolDateTime;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The detail screens (InfoActivity, MainInfoActivity), sharing and pushes, through the real screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailTest {

    @Test
    public void infoShowsCatchCommentsAndFlyingTags() throws Exception {
        // The owner's own comment is saved directly, so it shows both as a list row and as the
        // single flying tag.
        AVUser ann = TestSupport.signUp("ann", "Ann");
        AVObject info = catchOf(ann, true);
        TestSupport.signUp("bob", "Bob");
        TestSupport.save("comment", "user", ann, "imageInfo", info, "content", "hello");
        InfoActivity a = open(InfoActivity.class, info, true);
        assertEquals("Fox", text(a, R.id.tv_ghost_name));
        // The name line joins the owner's nickname and a fixed suffix with a bullet.
        assertEquals("Ann • 捕获", text(a, R.id.tv_info_user_name));
        // The time view uses the catch's createdAt in "MM-dd HH:mm" form, computed here the same
        // way so the test does not depend on the clock.
        assertEquals(ToolDateTime.formatDateTime(info.getCreatedAt(), "MM-dd HH:mm"), text(a, R.id.tv_info_time));
        assertEquals("seen at dusk", text(a, R.id.tv_info_item_description));
        assertTrue(row(a, "hello") != null);
        final ViewGroup tags = (ViewGroup) a.findViewById(R.id.fl_tags);
        // Tags are filled later than the list, so the test waits for the single child instead of
        // reading it right away.
        TestSupport.waitFor(() -> tags.getChildCount() == 1);
        assertEquals("hello", ((TextView) tags.findViewById(R.id.tv_comment_tag_content)).getText().toString());
        // The control toggles the tag layer, so two clicks go from INVISIBLE back to VISIBLE.
        TestSupport.click(a, R.id.img_tag_show_control);
        assertEquals(View.INVISIBLE, tags.getVisibility());
        TestSupport.click(a, R.id.img_tag_show_control);
        assertEquals(View.VISIBLE, tags.getVisibility());
    }

    @Test
    public void commentAndPraiseBeforeTheCatchLoadsWaitForIt() {
        AVObject info = catchOf(TestSupport.signUp("ann", "Ann"), true);
        TestSupport.signUp("bob", "Bob");
        // Only create() runs and nothing is idled, so the clicks below land before the catch has
        // loaded.
        InfoActivity a = Robolectric.buildActivity(InfoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                InfoActivity.class).putExtra("objectId", info.getObjectId()).putExtra("canBeat", true)).create().get();
        a.findViewById(R.id.ll_info_praise).performClick();
        a.findViewById(R.id.ll_info_comment).performClick();
        EditText et = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_comment);
        et.setText("early");
        et.onEditorAction(EditorInfo.IME_ACTION_SEND);
        settle();
        // The praise clicked before loading left no beat row behind.
        assertTrue(rows("beatInfo").isEmpty());
        // A second send after loading saves a comment, and its row must point at the loaded catch.
        et.onEditorAction(EditorInfo.IME_ACTION_SEND);
        settle();
        assertEquals(info.getObjectId(), rows("comment").get(0).getAVObject("imageInfo").getObjectId());
    }

    @Test
    public void commentRefusedWhenEmptyElseSavedWithStatusForOwner() throws Exception {
        AVUser ann = TestSupport.signUp("ann", "Ann");
        AVObject info = catchOf(ann, true);
        TestSupport.signUp("bob", "Bob");
        InfoActivity a = open(InfoActivity.class, info, true);
        // Blank text of two spaces counts as empty, so it is refused with a toast and no row is
        // written.
        send(a, "  ", false);
        assertEquals("内容不能为空", TestSupport.toast());
        assertTrue(rows("comment").isEmpty());
        send(a, "nice", false);
        assertEquals("nice", rows("comment").get(0).getString("content"));
        assertTrue(row(a, "nice") != null);
        // The status row that marks unread comments goes to the catch owner, not to the commenter.
        assertEquals(ann.getObjectId(), rows("commentStatus").get(0).getAVUser("user").getObjectId());
        // Each saved comment also raises the catch's commentCount, from 0 to 1 here.
        assertEquals(1, fetch("imageInfo", info).getInt("commentCount"));
    }

    @Test
    public void commentRowOffersDeleteOnOwnAndReportOrReplyOnOthers() throws Exception {
        AVObject info = catchOf(TestSupport.signUp("ann", "Ann"), true);
        AVUser carl = TestSupport.signUp("carl", "Carl");
        // The other user's comment is saved before the acting user signs up, so it is the earliest
        // comment row and the parent of the reply below.
        AVObject hi = TestSupport.save("comment", "user", carl, "imageInfo", info, "content", "hi");
        AVUser bob = TestSupport.signUp("bob", "Bob");
        TestSupport.save("comment", "user", bob, "imageInfo", info, "content", "mine");
        InfoActivity a = open(InfoActivity.class, info, true);

        View mine = row(a, "mine");
        // Tapping a row reveals its action buttons, and which ones show depends on who wrote the
        // comment.
        mine.performClick();
        // actions lists delete, answer and report in that order, so "VISIBLE GONE GONE" means only
        // delete is offered on the acting user's own comment.
        assertEquals("del answer report", "VISIBLE GONE GONE", actions(mine));
        mine.findViewById(R.id.img_del).performClick();
        settle();
        assertNull(row(a, "mine"));
        // Only the other user's comment remains after the delete.
        assertEquals(1, rows("comment").size());

        View other = row(a, "hi");
        other.performClick();
        assertEquals("GONE VISIBLE VISIBLE", actions(other));
        other.findViewById(R.id.img_report).performClick();
        settle();
        // The report row records the reporting user, and the comment's reportCount goes from 0 to
        // 1.
        assertEquals(bob.getObjectId(), rows("commentReport").get(0).getAVUser("user").getObjectId());
        assertEquals(1, fetch("comment", hi).getInt("reportCount"));

        other.performClick();
        other.findViewById(R.id.img_answer).performClick();
        EditText et = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_comment);
        // Answering prefills the dialog with "@", the commenter's nickname and a space.
        assertEquals("@Carl ", et.getText().toString());
        // reply is true because the dialog is already open from the answer button.
        send(a, "@Carl thanks", true);
        AVObject reply = rows("comment").get(1);
        // The stored reply drops the "@Carl " prefix and keeps only "thanks", while the list still
        // shows the full text.
        assertEquals("thanks", reply.getString("content"));
        assertEquals(hi.getObjectId(), reply.getAVObject("comment").getObjectId());
        assertTrue(row(a, "@Carl thanks") != null);
        // Comments made through TestSupport.save wrote no status rows, so the first one comes from
        // the reply and goes to the replied-to commenter.
        assertEquals(carl.getObjectId(), rows("commentStatus").get(0).getAVUser("user").getObjectId());
    }

    @Test
    public void praiseTogglesBeatRowAndCount() throws Exception {
        AVObject info = catchOf(TestSupport.signUp("ann", "Ann"), true);
        AVUser bob = TestSupport.signUp("bob", "Bob");
        // With canBeat false the praise button is not clickable at all.
        assertFalse(open(InfoActivity.class, info, false).findViewById(R.id.ll_info_praise).isClickable());

        InfoActivity a = open(InfoActivity.class, info, true);
        TestSupport.click(a, R.id.ll_info_praise);
        assertEquals(bob.getObjectId(), rows("beatInfo").get(0).getAVUser("user").getObjectId());
        assertEquals(1, fetch("imageInfo", info).getInt("beatCount"));
        // After one praise the button turns off for this screen.
        assertFalse(a.findViewById(R.id.ll_info_praise).isClickable());

        // Opened again as beatable while the beat exists: the praise is taken back.
        a = open(InfoActivity.class, info, true);
        TestSupport.click(a, R.id.ll_info_praise);
        assertTrue(rows("beatInfo").isEmpty());
        assertEquals(0, fetch("imageInfo", info).getInt("beatCount"));
    }

    @Test
    public void reportAnotherUsersCatch() throws Exception {
        // The catch belongs to another user, so the menu from img_right_item offers a report.
        AVObject info = catchOf(TestSupport.signUp("ann", "Ann"), true);
        AVUser bob = TestSupport.signUp("bob", "Bob");
        InfoActivity a = open(InfoActivity.class, info, true);
        TestSupport.click(a, R.id.img_right_item);
        ShadowDialog.getLatestDialog().findViewById(R.id.img_report).performClick();
        // The report is saved in the background and then a toast confirms it.
        TestSupport.idle();
        AVObject report = rows("imageInfoReport").get(0);
        assertEquals(bob.getObjectId(), report.getAVUser("user").getObjectId());
        assertEquals(info.getObjectId(), report.getAVObject("imageInfo").getObjectId());
        assertEquals("举报成功", TestSupport.toast());
    }

    @Test
    public void deleteOwnCatchRemovesBeatsAndLowersCounts() throws Exception {
        AVUser ann = TestSupport.signUp("ann", "Ann");
        // The counts start at 1 so the decrements done by the delete can be seen as 0.
        ann.put("imageInfoCount", 1);
        ann.saveInBackground();
        AVObject info = catchOf(ann, true);
        AVUser bob = TestSupport.signUp("bob", "Bob");
        bob.put("beatCount", 1);
        bob.saveInBackground();
        TestSupport.save("beatInfo", "user", bob, "imageInfo", info);
        // Logs back in as the catch owner so that the screen offers deletion.
        AVUser.logInInBackground("ann", "secret", null);
        InfoActivity a = open(InfoActivity.class, info, false);
        TestSupport.click(a, R.id.img_right_item);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.img_del).performClick();
        settle();
        // Deleting the catch also removes the beat rows that point at it, which lowers the beating
        // user's beatCount.
        assertTrue(rows("beatInfo").isEmpty());
        assertTrue(rows("imageInfo").isEmpty());
        assertEquals(0, fetch("_User", bob).getInt("beatCount"));
        assertEquals(0, fetch("_User", ann).getInt("imageInfoCount"));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The screen closes with RESULT_OK and isNeedFresh set.
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("isNeedFresh", false));
    }

    @Test
    public void mainInfoShowsTowerCatchWithPraiseAndComment() throws Exception {
        AVUser tower = TestSupport.signUp("tower", "Tower");
        // The catch is saved with isNormal false.
        AVObject info = catchOf(tower, false);
        TestSupport.signUp("bob", "Bob");
        MainInfoActivity a = open(MainInfoActivity.class, info, false);
        assertEquals("Fox", text(a, R.id.tv_ghost_name));
        assertEquals("Tower • 捕获", text(a, R.id.tv_info_user_name));
        // Unlike InfoActivity, this screen hides the time view.
        assertEquals(View.GONE, a.findViewById(R.id.tv_info_time).getVisibility());
        // Praise is clickable here even though canBeat is false, because no beat exists yet.
        assertTrue(a.findViewById(R.id.ll_info_praise).isClickable());
        TestSupport.click(a, R.id.ll_info_praise);
        assertEquals(1, rows("beatInfo").size());
        assertEquals(1, fetch("imageInfo", info).getInt("beatCount"));
        send(a, "wow", false);
        assertTrue(row(a, "wow") != null);
        final ViewGroup tags = (ViewGroup) a.findViewById(R.id.fl_tags);
        TestSupport.waitFor(() -> tags.getChildCount() == 1);
        // A comment sets hasCommentsWithoutRead on the catch owner.
        assertTrue(fetch("_User", tower).getBoolean("hasCommentsWithoutRead"));
        // Already beaten: the praise button is off.
        assertFalse(open(MainInfoActivity.class, info, false).findViewById(R.id.ll_info_praise).isClickable());
    }

    @Test
    public void mainInfoDeletingTheLastCommentEmptiesListAndTags() throws Exception {
        AVObject info = catchOf(TestSupport.signUp("tower", "Tower"), false);
        AVUser bob = TestSupport.signUp("bob", "Bob");
        TestSupport.save("comment", "user", bob, "imageInfo", info, "content", "mine");
        MainInfoActivity a = open(MainInfoActivity.class, info, false);
        final ViewGroup tags = (ViewGroup) a.findViewById(R.id.fl_tags);
        TestSupport.waitFor(() -> tags.getChildCount() == 1);
        View mine = row(a, "mine");
        mine.performClick();
        mine.findViewById(R.id.img_del).performClick();
        settle();
        assertNull(row(a, "mine"));
        // Removing the only comment also clears the flying tag.
        assertEquals(0, tags.getChildCount());
    }

    @Test
    public void shareEachPlatformPostsAndRaisesShareCount() throws Exception {
        AVObject info = catchOf(TestSupport.signUp("ann", "Ann"), true);
        TestSupport.signUp("bob", "Bob");
        InfoActivity a = open(InfoActivity.class, info, true);
        // Buttons and the platform names expected in the log are paired by index.
        int[] buttons = {R.id.ll_share_sina, R.id.ll_share_friend, R.id.ll_share_weixin, R.id.ll_share_qqZone};
        String[] platforms = {"SINA", "WEIXIN_CIRCLE", "WEIXIN", "QZONE"};
        for (int i = 0; i < buttons.length; i++) {
            // Each round opens a new share screen, which closes itself after one post.
            TestSupport.click(a, R.id.ll_info_share);
            Activity share = TestSupport.next(a);
            assertTrue(share instanceof ShareActivity);
            TestSupport.click(share, buttons[i]);
            assertTrue(share.isFinishing());
            // shareCount grows by one per post, so it equals i + 1.
            assertEquals(i + 1, fetch("imageInfo", info).getInt("shareCount"));
            List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("UMSocialService");
            // The newest entry in the share log has its fields split on " | ". The first field
            // names the platform and holds the text, which includes the catch's address and ghost
            // name.
            String[] posted = log.get(log.size() - 1).msg.split(" \\| ");
            assertTrue(posted[0], posted[0].startsWith(platforms[i] + ": ") && posted[0].contains("在Park捕捉了一只Fox"));
            // The first platform is skipped here, and every later post carries the link ending in
            // the catch's objectId as its third field.
            if (i > 0) {
                assertEquals("http://share.example:3005/weixin?str=" + info.getObjectId(), posted[2]);
            }
        }
    }

    @Test
    public void commentPushBecomesNotificationOpeningInfo() throws Exception {
        AVUser ann = TestSupport.signUp("ann", "Ann");
        // The owner subscribes to the channel named by their objectId, which is where the comment
        // push is sent.
        PushService.subscribe(RuntimeEnvironment.getApplication(), ann.getObjectId(), Main2Activity.class);
        AVObject info = catchOf(ann, true);
        TestSupport.signUp("bob", "Bob");
        send(open(InfoActivity.class, info, true), "nice", false);
        Notification n = notification();
        assertEquals("捉妖记—您收到一条新评论", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("nice", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent stacks two intents, Main2Activity first and then the screen to show.
        Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(Main2Activity.class.getName(), intents[0].getComponent().getClassName());
        // Launching the second intent loads the same catch from the objectId it carries.
        InfoActivity opened = TestSupport.launch(InfoActivity.class, intents[1]);
        settle();
        assertEquals("Fox", text(opened, R.id.tv_ghost_name));
    }

    @Test
    public void advertisementPushOpensTextUrlOrLogin() throws Exception {
        TestSupport.signUp("bob", "Bob");
        // The installation is saved so that the push below can reach this device.
        AVInstallation.getCurrentInstallation().saveInBackground();
        Activity textScreen = TestSupport.launch(AvosReceiverActivity.class,
                advertise(new JSONObject().put("type", "text").put("pushTitle", "News").put("pushContent", "Hi all")));
        assertEquals("News", text(textScreen, R.id.tv_push_title));
        assertEquals("Hi all", text(textScreen, R.id.tv_push_content));
        // A text push shows the title and content and hides the web view.
        assertEquals(View.GONE, textScreen.findViewById(R.id.wb_push).getVisibility());

        Activity urlScreen = TestSupport.launch(AvosReceiverActivity.class,
                advertise(new JSONObject().put("type", "url").put("url", "http://127.0.0.1/ad")));
        assertEquals("http://127.0.0.1/ad", shadowOf((WebView) urlScreen.findViewById(R.id.wb_push)).getLastLoadedUrl());
        // A url push loads the URL into the web view and hides the text block.
        assertEquals(View.GONE, urlScreen.findViewById(R.id.ll_push_text).getVisibility());

        Intent other = advertise(new JSONObject().put("type", "game"));
        // Any other type resolves to LoginActivity, so only the intent is checked and no screen is
        // launched.
        assertEquals(LoginActivity.class.getName(), other.getComponent().getClassName());
    }

    // Sends an advertisement push as the backend would and returns the screen its notification opens.
    private static Intent advertise(JSONObject data) throws Exception {
        // Every call adds the advertisement action to the data. The test's notification must
        // therefore come from this push.
        AVPush push = new AVPush();
        push.setData(data.put("action", "com.midevo.wtghost.push.advertisement"));
        push.sendInBackground(null);
        TestSupport.idle();
        // The screen opened by the notification is the second of its stacked intents, after
        // Main2Activity.
        Intent[] intents = shadowOf(notification().contentIntent).getSavedIntents();
        assertEquals(Main2Activity.class.getName(), intents[0].getComponent().getClassName());
        return intents[1];
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are read under the id R.drawable.notice_icon with no tag, so this gets the
        // one most recently posted under that id.
        return shadowOf(manager).getNotification(R.drawable.notice_icon);
    }

    // Writes the text in the comment box (opened from the bottom bar unless a reply opened it) and sends it.
    private static void send(Activity a, String text, boolean reply) {
        if (!reply) {
            TestSupport.click(a, R.id.ll_info_comment);
        }
        // The dialog is looked up as the latest one shown, so a dialog opened by an earlier step
        // must be the comment box.
        EditText et = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_comment);
        et.setText(text);
        // Sending through the editor's IME_ACTION_SEND is what submits the comment, not a button.
        et.onEditorAction(EditorInfo.IME_ACTION_SEND);
        settle();
    }

    // The comment row whose text is content, or null.
    private static View row(Activity a, String content) {
        settle();
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.plv_info)).getRefreshableView();
        // Scrolling to the last item lays out the newest rows, since only attached children are
        // scanned below.
        list.setSelection(list.getAdapter().getCount() - 1);
        settle();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a comment content view, such as the header, are skipped by the null
            // check.
            TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.tv_comment_item_content);
            if (tv != null && tv.getText().toString().equals(content)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String actions(View row) {
        String s = "";
        for (int id : new int[]{R.id.img_del, R.id.img_answer, R.id.img_report}) {
            // Any state other than VISIBLE, INVISIBLE included, is written as "GONE".
            s += (s.isEmpty() ? "" : " ") + (row.findViewById(id).getVisibility() == View.VISIBLE ? "VISIBLE" : "GONE");
        }
        return s;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // Runs what is posted, the delayed comment load and layout passes among it.
    private static void settle() {
        // Advances the main looper by one second of virtual time, running delayed posts that fall
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static <T extends Activity> T open(Class<T> cls, AVObject info, boolean canBeat) {
        T activity = TestSupport.launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra("objectId", info.getObjectId()).putExtra("canBeat", canBeat));
        settle();
        return activity;
    }

    private static AVObject catchOf(AVUser owner, boolean normal) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 100 by 200 PNG serves as the catch image.
        Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return TestSupport.save("imageInfo", "user", owner, "image", new AVFile("g.png", png.toByteArray()),
                "ghostName", "Fox", "description", "seen at dusk", "isNormal", normal, "addressName", "Park");
    }

    private static AVObject fetch(String table, AVObject object) {
        // A new object with the same id avoids reading the values cached on the test's own copy.
        AVObject fresh = AVObject.createWithoutData(table, object.getObjectId());
        fresh.fetchInBackground(null);
        // The object is returned right after the fetch call, and the assertions read it at once,
        // so they depend on the fetch having completed by then.
        return fresh;
    }

    private static List<AVObject> rows(String table) {
        // Ascending createdAt makes get(0) the earliest row and get(1) the next, as the reply test
        // needs.
        return TestSupport.find(new AVQuery<AVObject>(table).orderByAscending("createdAt"));
    }
}
