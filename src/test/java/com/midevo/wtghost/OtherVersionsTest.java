/*
 * Drives screens that are opened directly by explicit intent, plus the map cluster overlay, under
 * Robolectric with native graphics. Each screen test builds its rows through TestSupport, launches
 * the activity with intent(), and then clicks views and advances the main looper's clock so that
 * posted animations finish. It then checks view state, or backend rows read back through rows() or
 * TestSupport.find. The cluster tests build a MapView that is never attached to a window and feed
 * RegionItems to ClusterOverlay_old. They count screen markers and record each clicked cluster's
 * size through the overlay's listener, using tap() to click at a map point.
 */
package com.midevo.wtghost;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.midevo.wtghost.activity.EditActivity;
import com.midevo.wtghost.activity.InfoActivity_old;
import com.midevo.wtghost.activity.MapActivity;
import com.midevo.wtghost.activity.WelcomeInfoActivity;
import com.midevo.wtghost.common.amap.Cluster;
import com.midevo.wtghost.common.amap.ClusterClickListener;
import com.midevo.wtghost.common.amap.ClusterItem;
import com.midevo.wtghost.common.amap.ClusterOverlay_old;
import com.midevo.wtghost.common.amap.RegionItem;
import com.midevo.wtghost.common.utils.BitmapUtils;
import com.midevo.wtghost.common.widget.TagCloudView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens from other versions, each opened by an explicit intent, and ClusterOverlay_old. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherVersionsTest {

    /**
     * The class alone picks the screen; callers add extras such as objectId or path with putExtra
     * on the returned intent.
     */
    private static Intent intent(Class<? extends Activity> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    /**
     * Moves the main looper's fake clock forward by ms and runs every task and delayed message
     * that falls due. Animations started by a click reach their end state this way, which plain
     * idle() would not wait for.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Reads every row of the table without a filter, as collected by TestSupport.find's callback
     * during its idle.
     */
    private static List<AVObject> rows(String table) {
        return TestSupport.find(new AVQuery<AVObject>(table));
    }

    @Test
    public void welcomeInfoTogglesCounterAndSlidesDescription() {
        WelcomeInfoActivity a = TestSupport.launch(WelcomeInfoActivity.class, intent(WelcomeInfoActivity.class));
        TextView count = (TextView) a.findViewById(R.id.tv_count);
        ImageView icon = (ImageView) a.findViewById(R.id.img_count);
        // The counter starts at 380 and each click on ll_guiqi toggles it. The first click gives
        // 381 with the red icon, and the second gives 380 with the plain icon again.
        // getCreatedFromResId tells which drawable resource the icon was set from.
        assertEquals("380", count.getText().toString());

        TestSupport.click(a, R.id.ll_guiqi);
        assertEquals("381", count.getText().toString());
        assertEquals(R.drawable.info_guiqi_red, shadowOf(icon.getDrawable()).getCreatedFromResId());
        TestSupport.click(a, R.id.ll_guiqi);
        assertEquals("380", count.getText().toString());
        assertEquals(R.drawable.info_guiqi, shadowOf(icon.getDrawable()).getCreatedFromResId());

        View panel = a.findViewById(R.id.ll_welcome_info_description);
        TestSupport.click(a, R.id.img_info_description);
        // 1100 ms of looper time lets the slide run to its end. The panel is then visible at
        // translationY 0, its resting place.
        advance(1100);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(0f, panel.getTranslationY(), 0f);
        assertEquals("井底蛙人", ((TextView) a.findViewById(R.id.tv_welcome_info_description_title)).getText().toString());
        // A second click on the same button slides the panel away, and after the animation it is
        // left INVISIBLE rather than GONE.
        TestSupport.click(a, R.id.img_info_description);
        advance(1100);
        assertEquals(View.INVISIBLE, panel.getVisibility());

        TestSupport.click(a, R.id.img_info_return);
        assertTrue(a.isFinishing());
    }

    @Test
    public void infoOldShowsImageOwnerTimeCommentsAndTagCloud() throws Exception {
        // Ann owns the imageInfo, with a 60x40 red PNG as its image, and Bob comments on it. Ann's
        // reply names Bob's comment in its "comment" field, which the screen turns into the "@Bob
        // " prefix checked below.
        AVUser ann = TestSupport.signUp("ann", "Ann");
        Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        AVObject info = TestSupport.save("imageInfo", "user", ann, "description", "by the well",
                "ghostName", "Frog", "image", new AVFile("p.png", BitmapUtils.Bitmap2Bytes(photo)));
        AVUser bob = TestSupport.signUp("bob", "Bob");
        AVObject boo = TestSupport.save("comment", "user", bob, "imageInfo", info, "content", "boo");
        TestSupport.save("comment", "user", ann, "imageInfo", info, "content", "thanks", "comment", boo);

        final InfoActivity_old a = TestSupport.launch(InfoActivity_old.class,
                intent(InfoActivity_old.class).putExtra("objectId", info.getObjectId()));
        assertEquals("Ann • 捕获", ((TextView) a.findViewById(R.id.tv_info_user_name)).getText().toString());
        assertEquals("Frog", ((TextView) a.findViewById(R.id.tv_ghost_name)).getText().toString());
        // The comment adapter is wrapped in a HeaderViewListAdapter. The last header, at index n -
        // 1, is the info header with description, time and image, and comments start at position
        // n.
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.plv_info)).getRefreshableView();
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        int n = adapter.getHeadersCount();
        final View head = adapter.getView(n - 1, null, list);
        assertEquals("by the well", ((TextView) head.findViewById(R.id.tv_info_item_description)).getText().toString());
        // Only the shape of the time is checked: two digits, a dash, two digits, a space, and
        // two-digit hours and minutes.
        assertTrue(((TextView) head.findViewById(R.id.tv_info_time)).getText().toString()
                .matches("\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // The image is decoded off the main thread, so waitFor idles and polls until the header's
        // ImageView has a drawable.
        TestSupport.waitFor(() -> ((ImageView) head.findViewById(R.id.img_info_head_img)).getDrawable() != null);

        // The comments query answers later, so the adapter is read again after it. The wrapped
        // count of 2 is Bob's comment plus Ann's reply, and position n + 1 is the reply.
        advance(500);
        adapter = (HeaderViewListAdapter) list.getAdapter();
        assertEquals(2, adapter.getWrappedAdapter().getCount());
        View reply = adapter.getView(n + 1, null, list);
        assertEquals("Ann", ((TextView) reply.findViewById(R.id.tv_comment_item_user_name)).getText().toString());
        assertEquals("@Bob thanks", ((TextView) reply.findViewById(R.id.tv_comment_item_content)).getText().toString());
        // ll_tags holds one TagCloudView. With two comments it has two children, the first showing
        // Bob's "boo".
        LinearLayout tags = (LinearLayout) head.findViewById(R.id.ll_tags);
        assertEquals(1, tags.getChildCount());
        TagCloudView cloud = (TagCloudView) tags.getChildAt(0);
        assertEquals(2, cloud.getChildCount());
        assertEquals("boo", ((TextView) cloud.getChildAt(0)).getText().toString());
    }

    @Test
    public void infoOldWaitsForTheImageBeforeCommentingAndKeepsAReplysText() throws Exception {
        AVUser bob = TestSupport.signUp("bob", "Bob");
        AVUser ann = TestSupport.signUp("ann", "Ann");
        AVObject info = TestSupport.save("imageInfo", "user", ann,
                "image", new AVFile("p.png", BitmapUtils.Bitmap2Bytes(Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888))));
        TestSupport.save("comment", "user", bob, "imageInfo", info, "content", "boo");
        // Only create() runs here, so the comment dialog opens and "first" is sent before the
        // activity starts and loads its image. The final count of two rows shows this send stored
        // nothing.
        ActivityController<InfoActivity_old> c = Robolectric.buildActivity(InfoActivity_old.class,
                intent(InfoActivity_old.class).putExtra("objectId", info.getObjectId())).create();
        c.get().findViewById(R.id.ll_info_comment).performClick();
        EditText et = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_comment);
        et.setText("first");
        et.onEditorAction(EditorInfo.IME_ACTION_SEND);
        c.start().resume().visible();
        advance(500);
        ListView list = ((PullToRefreshListView) c.get().findViewById(R.id.plv_info)).getRefreshableView();
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        // Position getHeadersCount() is the first comment, Bob's. Clicking it opens the dialog as
        // a reply to him.
        adapter.getView(adapter.getHeadersCount(), null, list).performClick();
        et = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_comment);
        // The text typed with the "@Bob " prefix is stored as "see you there", so the prefix is
        // not part of the saved content.
        et.setText("@Bob see you there");
        et.onEditorAction(EditorInfo.IME_ACTION_SEND);
        TestSupport.idle();
        // Ascending createdAt puts Bob's comment at index 0 and the reply at index 1.
        List<AVObject> comments = TestSupport.find(new AVQuery<AVObject>("comment").orderByAscending("createdAt"));
        assertEquals(2, comments.size());
        assertEquals("see you there", comments.get(1).getString("content"));
    }

    @Test
    public void oldEditorBlursPhotoSlidesGridAndSavesComposedPicture() throws Exception {
        TestSupport.signUp("ann", "Ann");
        Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final EditActivity a = TestSupport.launch(EditActivity.class,
                intent(EditActivity.class).putExtra("path", "file://" + file.getAbsolutePath()));
        final View blur = a.findViewById(R.id.blurringView);
        // The blur is prepared in the background, so the test waits until blurringView turns
        // visible. The grid is visible by then too.
        TestSupport.waitFor(() -> blur.getVisibility() == View.VISIBLE);
        View grid = a.findViewById(R.id.fl_gv);
        assertEquals(View.VISIBLE, grid.getVisibility());

        // The menu button hides blur and grid with an animation that 600 ms of looper time
        // completes. The second click shows them again without any advance.
        TestSupport.click(a, R.id.img_edit_menu);
        advance(600);
        assertEquals(View.INVISIBLE, blur.getVisibility());
        assertEquals(View.INVISIBLE, grid.getVisibility());
        TestSupport.click(a, R.id.img_edit_menu);
        assertEquals(View.VISIBLE, blur.getVisibility());
        assertEquals(View.VISIBLE, grid.getVisibility());

        // Complete saves one imageInfo owned by the current user and shows fl_save_success.
        TestSupport.click(a, R.id.tv_complete);
        assertEquals(View.VISIBLE, a.findViewById(R.id.fl_save_success).getVisibility());
        List<AVObject> infos = rows("imageInfo");
        assertEquals(1, infos.size());
        assertEquals(AVUser.getCurrentUser().getObjectId(), infos.get(0).getAVUser("user").getObjectId());
        byte[] bytes = Files.readAllBytes(new File(infos.get(0).getAVFile("image").getUrl().substring(7)).toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        View edit = a.findViewById(R.id.fl_edit);
        // The saved picture has fl_edit's size, not the 300x400 photo's, so it is the composed
        // view. The user's imageInfoCount goes from unset to 1.
        assertEquals(edit.getWidth(), saved.getWidth());
        assertEquals(edit.getHeight(), saved.getHeight());
        assertEquals(1, rows("_User").get(0).getInt("imageInfoCount"));

        // The save icon leaves the screen by finishing it.
        TestSupport.click(a, R.id.img_save_icon);
        assertTrue(a.isFinishing());
    }

    @Test
    public void mapActivityOpens() {
        // Only checks that the map screen gets through launch without finishing itself.
        MapActivity a = TestSupport.launch(MapActivity.class, intent(MapActivity.class));
        assertFalse(a.isFinishing());
    }

    @Test
    public void clusterOverlayOldGroupsNearItemsAndRegroupsOnZoom() throws Exception {
        // The camera's initial target is point a, and the items are placed around it. The second
        // item is 0.001 degree north, about 111 m, and is expected to share a's cluster. The third
        // is 0.3 degree east and stands alone, which makes two markers.
        final MapView mapView = new MapView(RuntimeEnvironment.getApplication(), null);
        final AMap map = mapView.getMap();
        final LatLng a = map.getCameraPosition().target;
        List<ClusterItem> items = new ArrayList<>();
        items.add(new RegionItem(a, null, 0));
        items.add(new RegionItem(new LatLng(a.latitude + 0.001, a.longitude), null, 1));
        items.add(new RegionItem(new LatLng(a.latitude, a.longitude + 0.3), null, 2));
        ClusterOverlay_old overlay = new ClusterOverlay_old(map, items, 50, RuntimeEnvironment.getApplication());
        // Records getClusterCount of each clicked cluster in click order, so index 0 is the first
        // tap.
        final List<Integer> sizes = new ArrayList<>();
        overlay.setOnClusterClickListener(new ClusterClickListener() {
            @Override
            public void onClick(Marker marker, Cluster cluster) {
                sizes.add(cluster.getClusterCount());
            }
        });
        // Grouping runs off the main thread, so waitFor polls until the map shows the two markers.
        TestSupport.waitFor(() -> map.getMapScreenMarkers().size() == 2);
        tap(mapView, a);
        // An item 0.001 degree south of a joins the same cluster. The next tap reports 3, while
        // the marker count stays at 2.
        overlay.addClusterItem(new RegionItem(new LatLng(a.latitude - 0.001, a.longitude), null, 1));
        tap(mapView, a);
        assertEquals(2, sizes.get(0).intValue());
        assertEquals(3, sizes.get(1).intValue());
        assertEquals(2, map.getMapScreenMarkers().size());

        // At zoom 19 the near items separate and three markers are expected. Tapping a then
        // reports a cluster holding only its own item.
        map.moveCamera(CameraUpdateFactory.zoomTo(19));
        TestSupport.waitFor(() -> map.getMapScreenMarkers().size() == 3);
        tap(mapView, a);
        assertEquals(1, sizes.get(2).intValue());
    }

    /** A regrouping built the item's cluster and posted its redraw; the item joins before the draw. */
    @Test
    public void clusterOverlayOldJoinsAnItemToAClusterNotDrawnYet() throws Exception {
        AMap map = new MapView(RuntimeEnvironment.getApplication(), null).getMap();
        LatLng a = map.getCameraPosition().target;
        List<ClusterItem> items = new ArrayList<>();
        items.add(new RegionItem(a, null, 0));
        ClusterOverlay_old overlay = new ClusterOverlay_old(map, items, 50, RuntimeEnvironment.getApplication());
        // Sleeps in 10 ms steps, at most 500 times, while the main looper has nothing queued. It
        // stops once the background grouping has posted its redraw. Because the looper is never
        // idled here, that redraw is still pending when the next item is added.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // The second item at the same point is added before the posted draw runs. After idle, one
        // marker shows that it joined the pending cluster instead of getting a marker of its own.
        overlay.addClusterItem(new RegionItem(a, null, 1));
        TestSupport.idle();
        assertEquals(1, map.getMapScreenMarkers().size());
    }

    private static void tap(MapView mapView, LatLng at) {
        // The projection turns the LatLng into a screen pixel. DOWN and UP events at that pixel
        // with the same timestamp make a tap, and the idle runs the click listener it posts.
        Point p = mapView.getMap().getProjection().toScreenLocation(at);
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y, 0));
        TestSupport.idle();
    }
}
