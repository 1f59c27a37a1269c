/*
 * Checks the newest and hot tower screens, the fixed account's user screen and the settings
 * screens, each reached by clicking from Main2Activity or from MyPageTest's page. Rows come from
 * TestSupport.save, topCatch and MyPageTest.catchOf. Each next screen is then launched from the
 * intent the previous one started, via TestSupport.next. Assertions cover grid counts, the
 * objectId and canBeat extras of opened cells, drag translations, toasts, and which intents get
 * started. The helpers towerNew, settings, row, openCell and handledElsewhere are shared by the
 * tests.
 */
package com.midevo.wtghost;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.amap.api.maps.MapView;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.midevo.wtghost.activity.InfoActivity;
import com.midevo.wtghost.activity.Main2Activity;
import com.midevo.wtghost.activity.MainInfoActivity;
import com.midevo.wtghost.activity.MainUserActivity;
import com.midevo.wtghost.common.activity.AboutUsActivity;
import com.midevo.wtghost.common.activity.LoginActivity;
import com.midevo.wtghost.common.activity.MoreAppActivity;
import com.midevo.wtghost.common.activity.UserInfoSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The two tower screens and the settings, each from its button. */
@RunWith(RobolectricTestRunner.class)
public class TowerSettingTest {

    /** The newest-catches tower, from the map's notice bar. */
    static Activity towerNew() throws Exception {
        // An empty intent is enough for Main2Activity. Clicking its notice bar starts the tower
        // screen, which next() then launches.
        Activity main = TestSupport.launch(Main2Activity.class, new Intent());
        TestSupport.click(main, R.id.tv_notice_msg);
        return TestSupport.next(main);
    }

    @Test
    public void towerNewLoadsTheNextPageAtTheEnd() throws Exception {
        AVUser other = TestSupport.signUp("other", "Other");
        // 31 catches make one more than the first page, which shows 30 cells.
        for (int i = 0; i < 31; i++) {
            MyPageTest.catchOf(other, "g" + i, 30.0);
        }
        Activity tower = towerNew();
        GridView grid = (GridView) tower.findViewById(R.id.gv_main_user);
        assertEquals(30, grid.getAdapter().getCount());
        // Selection 29 scrolls to the last loaded cell, so the drag that follows happens at the
        // end of the grid. After 30 ms of looper time the next page is in, giving 30 + 1 = 31
        // cells.
        grid.setSelection(29);
        TestSupport.idle();
        MyPageTest.drag(grid, 100, 100, 140);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        assertEquals(31, grid.getAdapter().getCount());
    }

    static AVObject topCatch(AVUser user, int order) {
        // Saves a catch with isNormal false and isTop true, ranked by topOrderNO, with a one-byte
        // image file. They are saved as 2, 3, 1 and the hot list opens 1 before 2, so lower
        // numbers come first.
        return TestSupport.save("imageInfo", "user", user, "isNormal", false, "isTop", true, "topOrderNO", order,
                "image", new AVFile("t.png", new byte[]{1}));
    }

    /** Clicks the grid's cell and returns the InfoActivity intent it sends after its beat query. */
    static Intent openCell(Activity screen, GridView grid, int position) {
        // getChildAt counts visible children, so the position equals the adapter position only
        // while the grid is scrolled to its top. The intent is null if the click started nothing.
        grid.getChildAt(position).performClick();
        TestSupport.idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void towerNewListsNewestAndHotCatchesAndOpensThem() throws Exception {
        // The three top catches are isNormal false and stay out of the newest list. It shows only
        // the three normal catches: "mine", "beaten" and "fresh".
        AVUser other = TestSupport.signUp("other", "Other");
        AVObject top2 = topCatch(other, 2);
        topCatch(other, 3);
        AVObject top1 = topCatch(other, 1);
        AVUser me = TestSupport.signUp("me", "Ghostbuster");
        AVObject mine = MyPageTest.catchOf(me, "mine", 30.0);
        AVObject beaten = MyPageTest.catchOf(other, "beaten", 30.0);
        AVObject fresh = MyPageTest.catchOf(other, "fresh", 30.0);
        // This beatInfo marks "beaten" as already beaten by me, so its cell opens with canBeat
        // false.
        TestSupport.save("beatInfo", "user", me, "imageInfo", beaten);

        Activity tower = towerNew();
        GridView grid = (GridView) tower.findViewById(R.id.gv_main_user);
        assertEquals(3, grid.getAdapter().getCount());
        grid.getChildAt(0).performClick();
        TestSupport.idle();
        Activity info = TestSupport.next(tower);
        assertTrue(info instanceof InfoActivity);
        // The newest catch, "fresh", comes first and opens with canBeat true. My own catch "mine"
        // opens with canBeat false at position 2.
        assertEquals(fresh.getObjectId(), info.getIntent().getStringExtra("objectId"));
        assertTrue(info.getIntent().getBooleanExtra("canBeat", false));
        Intent open = openCell(tower, grid, 1);
        assertEquals(beaten.getObjectId(), open.getStringExtra("objectId"));
        assertFalse(open.getBooleanExtra("canBeat", true));
        open = openCell(tower, grid, 2);
        assertEquals(mine.getObjectId(), open.getStringExtra("objectId"));
        assertFalse(open.getBooleanExtra("canBeat", true));

        // The right lantern switches the same grid to the hot list, which also holds three cells:
        // the top catches.
        TestSupport.click(tower, R.id.tower_new_right_lantern);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(top1.getObjectId(), openCell(tower, grid, 0).getStringExtra("objectId"));
        assertEquals(top2.getObjectId(), openCell(tower, grid, 1).getStringExtra("objectId"));

        View wrapper = tower.findViewById(R.id.scroll_wrapper);
        // After the drag and 600 ms of settling, the wrapper rests at translationY 276.
        MyPageTest.drag(wrapper, 100, 20, 220);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(276f, wrapper.getTranslationY(), 0);
    }

    @Test
    public void mainUserShowsTheFixedAccountAndItsHeaderFollowsDrags() throws Exception {
        // The account is saved with a fixed objectId rather than signed up. It does not become the
        // current user, and "me" signs up after it.
        AVUser owner = new AVUser();
        owner.setObjectId("559b3ffee4b0796c19346fe1");
        owner.put("nickName", "塔主");
        owner.put("description", "塔的故事");
        owner.saveInBackground();
        // The grid counts 2: "first" and the top catch, both isNormal false. The owner's normal
        // catch is not counted, nor my catch turned non-normal at 581. Cell 0 opens
        // MainInfoActivity with "first".
        AVObject first = TestSupport.save("imageInfo", "user", owner, "isNormal", false,
                "image", new AVFile("t.png", new byte[]{1}));
        topCatch(owner, 1);
        MyPageTest.catchOf(owner, "normal", 30.0);
        AVUser me = TestSupport.signUp("me", "Ghostbuster");
        AVObject mine = MyPageTest.catchOf(me, "mine", 30.0);
        mine.put("isNormal", false);
        mine.saveInBackground();

        final Activity page = MyPageTest.myPage().get();
        TestSupport.click(page, R.id.rb_user_info_2);
        // Taps the map on the second tab until a started activity is pending, then launches it as
        // the user screen.
        MyPageTest.tapUntil((MapView) page.findViewById(R.id.my_bmapView), "tower",
                () -> shadowOf(page).peekNextStartedActivity() != null);
        Activity user = TestSupport.next(page);
        assertTrue(user instanceof MainUserActivity);
        assertEquals("塔主", MyPageTest.text(user, R.id.tv_user_info_user_name));
        assertEquals("塔的故事", MyPageTest.text(user, R.id.tv_main_user_desc));
        GridView grid = (GridView) user.findViewById(R.id.gv_main_user);
        assertEquals(2, grid.getAdapter().getCount());
        grid.getChildAt(0).performClick();
        Activity info = TestSupport.next(user);
        assertTrue(info instanceof MainInfoActivity);
        assertEquals(first.getObjectId(), info.getIntent().getStringExtra("objectId"));

        View wrapper = user.findViewById(R.id.scroll_wrapper);
        View top = user.findViewById(R.id.ll_top);
        // A long drag down leaves the wrapper at 208 with the header at 0. Dragging back up to 0
        // moves the header to -104, half of 208. A shorter drag down, after 600 ms, settles the
        // wrapper at 208 again.
        MyPageTest.drag(wrapper, 100, 20, 320);
        assertEquals(208f, wrapper.getTranslationY(), 0);
        assertEquals(0f, top.getTranslationY(), 0);
        MyPageTest.drag(wrapper, 100, 300, 0);
        assertEquals(0f, wrapper.getTranslationY(), 0);
        assertEquals(-104f, top.getTranslationY(), 0);
        MyPageTest.drag(wrapper, 100, 20, 170);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(208f, wrapper.getTranslationY(), 0);
    }

    static Activity settings() throws Exception {
        // Signs up first so the settings screen has a current user to show and edit.
        TestSupport.signUp("me", "Ghostbuster");
        Activity main = TestSupport.launch(Main2Activity.class, new Intent());
        TestSupport.click(main, R.id.img_main_setting);
        return TestSupport.next(main);
    }

    static void row(Activity screen, int listId, int position) {
        ListView list = (ListView) screen.findViewById(listId);
        // Clicks the list's visible child at that position with id 0, then idles so what the click
        // posts runs.
        list.performItemClick(list.getChildAt(position), position, 0);
        TestSupport.idle();
    }

    /** Lets the package manager answer the intent with some other app's activity. */
    static void handledElsewhere(Intent intent) {
        // A ResolveInfo from a foreign package makes the package manager find a match for exactly
        // this intent.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void settingRowsOpenAboutAndMoreAppsAndRateDoesNothing() throws Exception {
        Activity setting = settings();
        row(setting, R.id.lv_setting, 1);
        Activity about = TestSupport.next(setting);
        assertTrue(about instanceof AboutUsActivity);
        assertEquals("版本 1.0", MyPageTest.text(about, R.id.tv_version));
        assertEquals(about.getString(R.string.app_name), MyPageTest.text(about, R.id.tv_app_name));

        // Row 3 starts no activity at all, so nothing is pending afterwards.
        row(setting, R.id.lv_setting, 3);
        assertNull(shadowOf(setting).getNextStartedActivity());

        row(setting, R.id.lv_setting, 4);
        Activity more = TestSupport.next(setting);
        assertTrue(more instanceof MoreAppActivity);
        ListView apps = (ListView) more.findViewById(R.id.lv_more_app_list);
        assertEquals("给孩子的诗", MyPageTest.text(apps.getChildAt(0), R.id.tv_app_name));
        assertEquals("张爱玲", MyPageTest.text(apps.getChildAt(1), R.id.tv_app_name));
        // Without a market handler the first app row starts nothing. After handledElsewhere,
        // filterEquals confirms the same action and URI were started, ignoring extras.
        row(more, R.id.lv_more_app_list, 0);
        assertNull(shadowOf(more).getNextStartedActivity());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=me.xieba.poems.app"));
        handledElsewhere(market);
        row(more, R.id.lv_more_app_list, 0);
        assertTrue(market.filterEquals(shadowOf(more).getNextStartedActivity()));
    }

    @Test
    public void feedbackSendsTheMailTextOrToastsWithoutAMailApp() throws Exception {
        Activity setting = settings();
        // With activity checking on, a start that no activity resolves fails, and this test
        // expects the toast and no started intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row(setting, R.id.lv_setting, 2);
        assertEquals("调用邮箱服务失败", TestSupport.toast());
        assertNull(shadowOf(setting).getNextStartedActivity());

        // Once a handler for the mailto SENDTO intent exists, the row starts it. Its text extra is
        // mail_text formatted with version "1.0", the device model and the OS release.
        handledElsewhere(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@mailbox.example")));
        row(setting, R.id.lv_setting, 2);
        Intent mail = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(setting.getString(R.string.mail_text, "1.0", Build.MODEL, Build.VERSION.RELEASE),
                mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void editProfileSavesTheNicknameRefusesAnEmptyOneAndLogsOut() throws Exception {
        Activity setting = settings();
        row(setting, R.id.lv_setting, 0);
        Activity edit = TestSupport.next(setting);
        assertTrue(edit instanceof UserInfoSettingActivity);
        EditText name = (EditText) edit.findViewById(R.id.et_name);
        assertEquals("Ghostbuster", name.getText().toString());
        // A name of a single space is refused with a toast, and "Hunter" is then saved.
        name.setText(" ");
        TestSupport.click(edit, R.id.tv_save);
        assertEquals("昵称不能为空", TestSupport.toast());
        name.setText("Hunter");
        TestSupport.click(edit, R.id.tv_save);
        assertEquals("保存成功", TestSupport.toast());
        // A fresh AVUser with the same objectId is fetched to check the stored nickName, not just
        // the cached current user.
        AVUser stored = new AVUser();
        stored.setObjectId(AVUser.getCurrentUser().getObjectId());
        stored.fetchInBackground(null);
        assertEquals("Hunter", stored.getString("nickName"));

        // Logout clears the current user and starts login with exactly NEW_TASK and CLEAR_TASK as
        // flags.
        TestSupport.click(edit, R.id.tv_logout);
        assertNull(AVUser.getCurrentUser());
        Intent login = shadowOf(edit).peekNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertTrue(TestSupport.next(edit) instanceof LoginActivity);
    }
}
