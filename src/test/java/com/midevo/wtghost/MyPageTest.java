/*
 * Robolectric tests for UserInfoActivity, reached through the map's user button. They cover the
 * header, the three tabs (catch grid, map and beaten list) and the comment list. myPage wraps the
 * page in an ActivityController, so a test can pause it before a child activity opens and resume
 * it afterwards; a result is handed back by hand with receiveResult. Catches, comments and beats
 * are saved through TestSupport before the page opens. Static helpers read texts, pick rows out of
 * lists or grids, unwrap pull-to-refresh widgets and send touch gestures.
 */
package com.midevo.wtghost;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.midevo.wtghost.activity.CameraActivity;
import com.midevo.wtghost.activity.CommentActivity;
import com.midevo.wtghost.activity.InfoActivity;
import com.midevo.wtghost.activity.Main2Activity;
import com.midevo.wtghost.activity.UserInfoActivity;
import com.midevo.wtghost.common.utils.ToolDateTime;
import com.midevo.wtghost.fragment.UserListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My page (UserInfoActivity) from the map's button: header, its three tabs and the comments. */
@RunWith(RobolectricTestRunner.class)
public class MyPageTest {

    /**
     * Catches differ only in name, latitude and description; longitude stays 116.4. The three
     * counts are 1, 2 and 3, so each counter in a row can be told apart.
     */
    static AVObject catchOf(AVUser user, String name, double lat) {
        return TestSupport.save("imageInfo", "user", user, "ghostName", name, "isNormal", true,
                "image", new AVFile(name + ".png", new byte[]{1}), "location", new AVGeoPoint(lat, 116.4),
                "description", "about " + name, "beatCount", 1, "commentCount", 2, "shareCount", 3);
    }

    /** My page from the map's button, under a controller for pause and resume. */
    static ActivityController<UserInfoActivity> myPage() {
        // The map opens with an empty Intent, and only its user button is pressed.
        Activity main = TestSupport.launch(Main2Activity.class, new Intent());
        TestSupport.click(main, R.id.img_user_info);
        // The page is built from the Intent the map actually fired, so it gets the same extras.
        // setup() runs it through create, start and resume.
        ActivityController<UserInfoActivity> page = Robolectric.buildActivity(UserInfoActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // Lets the loads queued during setup finish before a test reads the page.
        TestSupport.idle();
        return page;
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The rows of a list or grid that hold the view with that id, top first. */
    static List<View> rows(ViewGroup list, int id) {
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Skips children without the id, such as pull-to-refresh headers. Only rows that are
            // laid out at the moment are seen.
            if (list.getChildAt(i).findViewById(id) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    static GridView picGrid(Activity page) {
        // The id names the pull-to-refresh wrapper; the rows live in the GridView inside it.
        return ((PullToRefreshBase<GridView>) page.findViewById(R.id.gv_pic_list)).getRefreshableView();
    }

    static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** A slow drag from y0 to y1 in steps of 10 px, 100 ms apart, then the finger lifts. */
    static void drag(View view, float x, float y0, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        // (y1 − y0) must be a multiple of 10, or y never equals y1 and the loop never ends. For
        // example, 10 to 400 sends 39 moves.
        for (float y = y0; y != y1; ) {
            y += y1 > y0 ? 10 : -10;
            t += 100;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // Lifts the finger at y1, 100 ms after the last move.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y1, 0));
        TestSupport.idle();
    }

    /** Taps just above the marker's point, on its icon whether anchored at its centre or foot. */
    static void tap(MapView mapView, Marker marker) {
        Point p = mapView.getMap().getProjection().toScreenLocation(marker.getPosition());
        touch(mapView, MotionEvent.ACTION_DOWN, p.x, p.y - 1);
        touch(mapView, MotionEvent.ACTION_UP, p.x, p.y - 1);
        TestSupport.idle();
    }

    /** Taps the marker with that snippet (null: a catch) until taken: overlays redraw from workers. */
    static void tapUntil(final MapView mapView, final String snippet, final Callable<Boolean> taken)
            throws Exception {
        TestSupport.waitFor(() -> {
            for (Marker m : mapView.getMap().getMapScreenMarkers()) {
                // A null snippet matches a marker with neither title nor snippet, taken to be a
                // catch; otherwise the snippet must match exactly.
                if (snippet == null ? m.getTitle() == null && m.getSnippet() == null : snippet.equals(m.getSnippet())) {
                    tap(mapView, m);
                    // Only the first matching marker is tapped in each attempt, and taken decides
                    // whether that attempt counts.
                    return taken.call();
                }
            }
            // No matching marker is drawn yet, so waitFor tries again.
            return false;
        });
    }

    static int items(AdapterView<?> view) {
        Adapter adapter = view.getAdapter();
        // A list with headers or footers wraps its adapter, and the count is taken from the inner
        // adapter so those extra rows are left out.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter.getCount();
    }

    @Test
    public void headerCatchesAndCommentsClearTheRedPoint() throws Exception {
        AVUser other = TestSupport.signUp("other", "Other");
        // me is signed up last and is the user whose page opens.
        AVUser me = TestSupport.signUp("me", "Ghostbuster");
        AVObject older = catchOf(me, "older", 39.9);
        AVObject newer = catchOf(me, "newer", 30.0);
        AVObject theirs = catchOf(other, "theirs", 31.0);
        TestSupport.save("comment", "user", other, "imageInfo", older, "content", "first");
        TestSupport.save("comment", "user", other, "imageInfo", theirs, "content", "not mine");
        TestSupport.save("comment", "user", other, "imageInfo", newer, "content", "second");
        // The commentStatus row for me is what leaves the red point visible at first.
        TestSupport.save("commentStatus", "user", me);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 7×5 PNG; its width of 7 later shows that this exact image was loaded into the header.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        AVFile head = new AVFile("head.png", png.toByteArray());
        head.saveInBackground(null);
        // A separate user object with me's id, so these fields reach the page only through the
        // store.
        AVUser stored = new AVUser();
        stored.setObjectId(me.getObjectId());
        stored.put("headImageUrl", head.getUrl());
        stored.put("imageInfoCount", 2);
        stored.saveInBackground();

        ActivityController<UserInfoActivity> page = myPage();
        UserInfoActivity a = page.get();
        assertEquals("Ghostbuster", text(a, R.id.tv_user_info_user_name));
        assertEquals("2", text(a, R.id.tv_user_info_count));
        assertEquals(View.VISIBLE, a.findViewById(R.id.img_red_point).getVisibility());
        ImageView headView = (ImageView) a.findViewById(R.id.img_user_info_head_img);
        // The head image loads asynchronously, so the test waits for a bitmap 7 pixels wide.
        TestSupport.waitFor(() -> headView.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) headView.getDrawable()).getBitmap().getWidth() == 7);
        List<View> cells = rows(picGrid(a), R.id.tv_user_pics_item_day);
        assertEquals(2, cells.size());
        // newer was saved last and fills the first cell; the day and month come from its creation
        // time.
        assertEquals("" + ToolDateTime.getDayOfMonth(newer.getCreatedAt()), text(cells.get(0), R.id.tv_user_pics_item_day));
        assertEquals(ToolDateTime.getCNMonth(newer.getCreatedAt()), text(cells.get(0), R.id.tv_user_pics_item_month));

        TestSupport.click(a, R.id.img_comment);
        // Pausing the page stands in for the page going behind the comment screen.
        page.pause();
        Activity comments = TestSupport.next(a);
        assertTrue(comments instanceof CommentActivity);
        ListView list = (ListView) comments.findViewById(R.id.lv_comment);
        List<View> lines = rows(list, R.id.tv_comment_item_content);
        assertEquals(2, lines.size());
        // Only comments on my catches are listed, newest first. "not mine" sits on someone else's
        // catch and does not appear.
        assertEquals("second", text(lines.get(0), R.id.tv_comment_item_content));
        assertEquals("Other", text(lines.get(0), R.id.tv_comment_item_user_name));
        assertEquals("first", text(lines.get(1), R.id.tv_comment_item_content));
        // Position 1 is the "first" comment, which opens the catch it belongs to, older.
        list.performItemClick(lines.get(1), 1, 0);
        assertEquals(older.getObjectId(), shadowOf(comments).getNextStartedActivity().getStringExtra("objectId"));
        TestSupport.click(comments, R.id.tv_return);
        // The count changes in the store while the page is paused, so the resume must read it
        // again.
        stored.put("imageInfoCount", 3);
        stored.saveInBackground();
        page.resume();
        TestSupport.idle();
        // After the comment screen has been visited, resuming hides the red point.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.img_red_point).getVisibility());
        assertEquals("3", text(a, R.id.tv_user_info_count));
    }

    @Test
    public void deleteInInfoAndPullReloadTheCatches() throws Exception {
        AVUser me = TestSupport.signUp("me", "Ghostbuster");
        catchOf(me, "older", 39.9);
        AVObject newer = catchOf(me, "newer", 30.0);
        ActivityController<UserInfoActivity> page = myPage();
        UserInfoActivity a = page.get();
        GridView grid = picGrid(a);
        // The first cell is newer, the most recent catch; the Intent is kept so its result can be
        // delivered back by hand.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent open = shadowOf(a).peekNextStartedActivityForResult().intent;
        page.pause();
        Activity info = TestSupport.next(a);
        assertEquals(newer.getObjectId(), info.getIntent().getStringExtra("objectId"));
        TestSupport.click(info, R.id.img_right_item);
        // The delete button in the info menu dialog removes the catch and finishes InfoActivity
        // with a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.img_del).performClick();
        TestSupport.idle();
        assertTrue(info.isFinishing());
        // Robolectric does not route the result itself, so the finished activity's code and Intent
        // are passed to the page.
        shadowOf(a).receiveResult(open, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        page.resume();
        TestSupport.idle();
        // The result makes the grid reload, leaving one cell.
        assertEquals(1, rows(grid, R.id.tv_user_pics_item_day).size());

        catchOf(me, "newest", 31.0);
        // Dragging down 390 px from the top pulls to refresh, and the reload finds the new catch.
        drag(a.findViewById(R.id.gv_pic_list), 50, 10, 400);
        assertEquals(2, rows(grid, R.id.tv_user_pics_item_day).size());
    }

    @Test
    public void emptyTabsShowTheirPlaceholders() throws Exception {
        TestSupport.signUp("me", "Ghostbuster");
        UserInfoActivity a = myPage().get();
        // With no catches, the grid is hidden and the empty view shows instead; its start button
        // opens the camera.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_none).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.gv_pic_list).getVisibility());
        TestSupport.click(a, R.id.tv_start);
        assertEquals(CameraActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        TestSupport.click(a, R.id.rb_user_info_2);
        // The map and beaten tabs each swap in their own placeholder when empty.
        assertEquals(View.VISIBLE, a.findViewById(R.id.img_none).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.my_bmapView).getVisibility());

        TestSupport.click(a, R.id.rb_user_info_3);
        assertEquals(View.VISIBLE, a.findViewById(R.id.img_dianzang_none).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.lv_dianzan_user_list).getVisibility());
    }

    @Test
    public void tabsKeepOneFragmentEachAcrossVisitsAndRecreation() throws Exception {
        TestSupport.signUp("me", "Ghostbuster");
        ActivityController<UserInfoActivity> page = myPage();
        TestSupport.click(page.get(), R.id.rb_user_info_2);
        TestSupport.click(page.get(), R.id.rb_user_info_1);
        TestSupport.click(page.get(), R.id.rb_user_info_2);
        // Tab 1, tab 2, tab 1 and tab 2 again leave two children: one fragment per tab, reused
        // rather than added again.
        assertEquals(2, ((ViewGroup) page.get().findViewById(R.id.fl_user_main)).getChildCount());
        TestSupport.click(page.get(), R.id.rb_user_info_1);
        page.recreate();
        TestSupport.idle();
        // A recreated activity holds only the fragment of the tab that is shown.
        assertEquals(1, ((ViewGroup) page.get().findViewById(R.id.fl_user_main)).getChildCount());
    }

    @Test
    public void mapTabMarkerWindowOpensInfo() throws Exception {
        AVUser me = TestSupport.signUp("me", "Ghostbuster");
        AVObject mine = catchOf(me, "mine", 39.9);
        UserInfoActivity a = myPage().get();
        TestSupport.click(a, R.id.rb_user_info_2);
        MapView mapView = (MapView) a.findViewById(R.id.my_bmapView);
        assertEquals(View.VISIBLE, mapView.getVisibility());
        // The info window is added to the MapView, so a new child means the tap took.
        tapUntil(mapView, null, () -> mapView.getChildCount() > 0);
        // The window is the most recently added child.
        View window = mapView.getChildAt(mapView.getChildCount() - 1);
        assertEquals("mine", text(window, R.id.tv_ghost_name));
        assertEquals("Ghostbuster", text(window, R.id.tv_show_info_user_name));
        window.performClick();
        Activity info = TestSupport.next(a);
        assertTrue(info instanceof InfoActivity);
        assertEquals(mine.getObjectId(), info.getIntent().getStringExtra("objectId"));
    }

    @Test
    public void leavingMyPageBeforeAFixReleasesTheMapTabsLocation() throws Exception {
        TestSupport.signUp("me", "Ghostbuster");
        ActivityController<UserInfoActivity> page = myPage();
        TestSupport.click(page.get(), R.id.rb_user_info_2);
        LocationManager lm = (LocationManager) page.get().getSystemService(Context.LOCATION_SERVICE);
        // Counts the location listeners while the map tab is open and before any fix arrives.
        int listeners = shadowOf(lm).getLocationUpdateListeners().size();
        // Tearing down the page must remove exactly one listener, the map tab's.
        page.pause().stop().destroy();
        assertEquals(listeners - 1, shadowOf(lm).getLocationUpdateListeners().size());
    }

    @Test
    public void beatenTabRefreshesARowAndReloadsOnRequest() throws Exception {
        AVUser other = TestSupport.signUp("other", "Other");
        AVObject first = catchOf(other, "first", 30.0);
        AVObject second = catchOf(other, "second", 31.0);
        AVObject third = catchOf(other, "third", 32.0);
        AVUser me = TestSupport.signUp("me", "Ghostbuster");
        // Beats on first and second only; third is beaten later to test the reload.
        TestSupport.save("beatInfo", "user", me, "imageInfo", first);
        TestSupport.save("beatInfo", "user", me, "imageInfo", second);
        ActivityController<UserInfoActivity> page = myPage();
        UserInfoActivity a = page.get();
        TestSupport.click(a, R.id.rb_user_info_3);
        ListView list = ((PullToRefreshBase<ListView>) a.findViewById(R.id.lv_dianzan_user_list)).getRefreshableView();
        // Counted through the adapter, because not every row may be laid out.
        assertEquals(2, items(list));
        // The top row is second, beaten after first; its counters come from catchOf.
        View row = rows(list, R.id.tv_user_list_comment_count).get(0);
        assertEquals("about second", text(row, R.id.tv_praise_item_description));
        assertEquals("Other", text(row, R.id.tv_praise_item_user_name));
        assertEquals("1", text(row, R.id.tv_user_list_praise_count));
        assertEquals("2", text(row, R.id.tv_user_list_comment_count));
        assertEquals("3", text(row, R.id.tv_user_list_share_count));

        row.performClick();
        // Paused, as when InfoActivity covers the page.
        page.pause();
        Activity info = TestSupport.next(a);
        assertEquals(second.getObjectId(), info.getIntent().getStringExtra("objectId"));
        TestSupport.click(info, R.id.ll_info_comment);
        EditText edit = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_comment);
        edit.setText("boo");
        // The send action posts the comment, raising second's comment count from 2 to 3.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        TestSupport.idle();
        TestSupport.click(info, R.id.img_return);
        page.resume();
        TestSupport.idle();
        // On resume, the clicked row shows the new comment count.
        assertEquals("3", text(row, R.id.tv_user_list_comment_count));

        TestSupport.save("beatInfo", "user", me, "imageInfo", third);
        page.pause();
        // isNeedFresh is a static flag: setting it while paused makes the next resume reload the
        // whole list and clear the flag.
        UserListFragment.isNeedFresh = true;
        page.resume();
        TestSupport.idle();
        assertFalse(UserListFragment.isNeedFresh);
        // The reloaded list shows the newest beat, third, at the top.
        assertEquals(3, items(list));
        assertEquals("about third", text(rows(list, R.id.tv_praise_item_description).get(0), R.id.tv_praise_item_description));
    }

    @Test
    public void beatenTabForgetsTheClickedRowOnceReloaded() throws Exception {
        AVUser other = TestSupport.signUp("other", "Other");
        AVObject first = catchOf(other, "first", 30.0);
        AVObject second = catchOf(other, "second", 31.0);
        AVUser me = TestSupport.signUp("me", "Ghostbuster");
        TestSupport.save("beatInfo", "user", me, "imageInfo", first);
        AVObject beat = TestSupport.save("beatInfo", "user", me, "imageInfo", second);
        ActivityController<UserInfoActivity> page = myPage();
        TestSupport.click(page.get(), R.id.rb_user_info_3);
        ListView list = ((PullToRefreshBase<ListView>) page.get().findViewById(R.id.lv_dianzan_user_list)).getRefreshableView();
        // Scrolling to the second item puts first's row at the top of the laid-out rows.
        list.setSelection(list.getHeaderViewsCount() + 1);
        TestSupport.idle();
        View row = rows(list, R.id.tv_user_list_comment_count).get(0);
        assertEquals("about first", text(row, R.id.tv_praise_item_description));
        // Clicks position 1, first's row, before the list shrinks.
        row.performClick();
        // Deleting second's beat leaves one item, so position 1 no longer exists after the reload.
        beat.deleteInBackground();
        page.pause();
        UserListFragment.isNeedFresh = true;
        page.resume();
        TestSupport.idle();
        assertEquals(1, items(list));
        // A plain resume after the reload must not act on the old position 1; the sole row still
        // shows first.
        page.pause().resume();
        TestSupport.idle();
        assertEquals("about first", text(rows(list, R.id.tv_praise_item_description).get(0), R.id.tv_praise_item_description));
    }
}
