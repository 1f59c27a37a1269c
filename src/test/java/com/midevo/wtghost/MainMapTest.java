/*
 * Robolectric tests for Main2Activity, the map screen, run against records saved through
 * TestSupport. setUp signs up two users, saves four catches around FIX and a beat, and fixes the
 * local hour at noon. open() must run before any helper that touches map or mapView: it launches
 * the activity, feeds it a network fix and waits for the first catch markers. Marker grouping runs
 * off the main thread, so the tap helpers repeat inside TestSupport.waitFor until the map reacts.
 * Marker colours are checked by reading each marker's bitmap through reflection and comparing one
 * pixel with the centre of a drawable.
 */
package com.midevo.wtghost;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.midevo.wtghost.activity.CameraActivity;
import com.midevo.wtghost.activity.InfoActivity;
import com.midevo.wtghost.activity.Main2Activity;
import com.midevo.wtghost.activity.MainUserActivity;
import com.midevo.wtghost.activity.TowerNewActivity;
import com.midevo.wtghost.activity.UserInfoActivity;
import com.midevo.wtghost.common.activity.SettingActivity;
import com.midevo.wtghost.common.amap.ClusterItem;
import com.midevo.wtghost.common.amap.ClusterOverlay;
import com.midevo.wtghost.common.amap.RegionItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main map: catches as typed cluster markers, beat, the list dialog, notice, towers, buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMapTest {

    /**
     * The simulated fix. own sits 0.0018° north of it and near 0.0018° south, each about 200 m
     * away; beaten sits 0.0021° east, about 200 m at this latitude; far sits 0.3° north.
     */
    private static final LatLng FIX = new LatLng(30.0, 120.0);

    private AVUser ann;
    private AVUser bob;
    private AVObject own, beaten, near, far;
    private Main2Activity activity;
    private MapView mapView;
    private AMap map;
    /**
     * Captured when JUnit creates the instance for each test, before setUp calls setHour, so
     * tearDown can put back the zone that was there before.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /** Ann (current) has one catch; Bob has one Ann beat, one within 10 km and one 33 km away. */
    @Before
    public void setUp() {
        bob = TestSupport.signUp("bob", "Bob");
        // Ann is signed up after Bob, and the tests treat her as the current user.
        ann = TestSupport.signUp("ann", "Ann");
        own = ghost(ann, "own", 30.0018, 120.0, true);
        beaten = ghost(bob, "beaten", 30.0, 120.0021, true);
        near = ghost(bob, "near", 29.9982, 120.0, true);
        far = ghost(bob, "far", 30.3, 120.0, true);
        // This beatInfo row marks beaten as already beaten by Ann, which is why its marker is red
        // and its beat button does nothing.
        TestSupport.save("beatInfo", "user", ann, "imageInfo", beaten);
        // Noon gives day mode, so the map type starts as normal and an in-range catch uses the day
        // icon.
        setHour(12);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Moves the default time zone so that the local hour now is the given one (ToolDateTime.isDay). */
    private static void setHour(int hour) {
        // Milliseconds since the epoch, divided by 3,600,000 and taken mod 24, give the current
        // UTC hour. For example, at 09:xx UTC, setHour(12) builds an offset of (12 − 9) ×
        // 3,600,000 = +3 h; at 20:xx UTC it builds −8 h.
        long utcHour = System.currentTimeMillis() / 3600000 % 24;
        TimeZone.setDefault(new SimpleTimeZone((int) ((hour - utcHour) * 3600000), "T"));
    }

    /**
     * Stores the position twice, as a geo point and as latitude and longitude strings. Every catch
     * gets the same address name and a beatCount of 3, so a beat is seen as the count going from 3
     * to 4.
     */
    private static AVObject ghost(AVUser user, String name, double lat, double lng, boolean normal) {
        return TestSupport.save("imageInfo", "user", user, "location", new AVGeoPoint(lat, lng),
                "latitude", "" + lat, "longitude", "" + lng, "isNormal", normal, "ghostName", name,
                "addressName", "西湖", "image", new AVFile("g.png", new byte[]{1}), "beatCount", 3);
    }

    /** Launches the map, gives it a network fix at FIX and waits for the first markers. */
    private void open() throws Exception {
        activity = TestSupport.launch(Main2Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), Main2Activity.class));
        mapView = (MapView) activity.findViewById(R.id.mapView);
        map = mapView.getMap();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(FIX.latitude);
        fix.setLongitude(FIX.longitude);
        fix.setTime(System.currentTimeMillis());
        // The shadow LocationManager delivers the fix to listeners the activity has registered;
        // the activity reacts by recentring on it.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Markers are built off the main thread, so the method waits until at least one catch
        // marker is on screen.
        TestSupport.waitFor(() -> !ghosts().isEmpty());
    }

    /** Catch markers (towers carry a snippet) whose point lies in the view. */
    private List<Marker> ghosts() {
        List<Marker> list = new ArrayList<>();
        for (Marker m : map.getMapScreenMarkers()) {
            if (m.getSnippet() == null) {
                list.add(m);
            }
        }
        return list;
    }

    private void tap(LatLng at) {
        tap(at, 0);
    }

    /** Taps dy pixels below the point (towers' icons stand above their point). */
    private void tap(LatLng at, int dy) {
        // Converts the point to screen pixels. A positive dy moves the tap down and a negative dy
        // moves it up; the tower taps use −10.
        Point p = map.getProjection().toScreenLocation(at);
        p.y += dy;
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same time and place make a tap with no movement.
        // TestSupport.idle then runs the click handlers the tap queued.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y, 0));
        TestSupport.idle();
    }

    /** The catch marker drawn nearest to the catch (its cluster's). */
    private Marker markerOf(AVObject ghost) {
        // Picks the marker at the smallest screen distance from the catch, so a catch hidden
        // inside a cluster resolves to that cluster's marker. The result is null when no catch
        // marker is on screen.
        Point p = map.getProjection().toScreenLocation(latLng(ghost));
        Marker best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Marker m : ghosts()) {
            Point q = map.getProjection().toScreenLocation(m.getPosition());
            double d = Math.hypot(p.x - q.x, p.y - q.y);
            if (d < bestDistance) {
                best = m;
                bestDistance = d;
            }
        }
        return best;
    }

    private static LatLng latLng(AVObject ghost) {
        AVGeoPoint point = ghost.getAVGeoPoint("location");
        return new LatLng(point.getLatitude(), point.getLongitude());
    }

    /**
     * Taps the catch's marker until the map reacts (grouping runs on a pool, so a tap can fall
     * between a regrouping and its redraw), then waits for the redraw of that many markers.
     */
    private void zoomInto(AVObject ghost, int markersAfter) throws Exception {
        // The zoom before the taps is the reference: the loop stops only once the camera zoom
        // differs from it.
        final float zoom = map.getCameraPosition().zoom;
        // A copy of the markers before the zoom, so redrawn can tell the new markers from the old
        // ones.
        List<Marker> before = new ArrayList<>(ghosts());
        TestSupport.waitFor(() -> {
            tap(markerOf(ghost).getPosition());
            return map.getCameraPosition().zoom != zoom;
        });
        redrawn(before, markersAfter);
    }

    private void redrawn(List<Marker> before, int count) throws Exception {
        // A matching count alone could come from the old drawing. Requiring that no marker in the
        // list was there before means the count comes from the redraw.
        TestSupport.waitFor(() -> ghosts().size() == count && Collections.disjoint(ghosts(), before));
    }

    /** Taps the catch's own marker until its info window shows, and returns the window. */
    private View window(AVObject ghost) throws Exception {
        TestSupport.waitFor(() -> {
            tap(latLng(ghost));
            // The info window is added as the MapView's child, so one child means it shows; a tap
            // on empty map brings the count back to 0.
            return mapView.getChildCount() == 1;
        });
        return mapView.getChildAt(0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Centre colour of the marker's ghost image (its bottom 40 dp) and of a drawable. */
    private int iconColour(Marker marker) throws Exception {
        // Marker keeps its bitmap descriptor in a private field, and BitmapDescriptor exposes its
        // bitmap only through a private method, so both are reached by reflection.
        Field icon = Marker.class.getDeclaredField("icon");
        icon.setAccessible(true);
        Method get = BitmapDescriptor.class.getDeclaredMethod("getBitmap", Context.class);
        get.setAccessible(true);
        Bitmap b = (Bitmap) get.invoke(icon.get(marker), activity);
        float density = activity.getResources().getDisplayMetrics().density;
        // Samples the horizontal centre, 20 dp above the bottom edge, which is the middle of the
        // bottom 40 dp ghost image. At density 2 that is 40 px up from the bottom.
        return b.getPixel(b.getWidth() / 2, b.getHeight() - Math.round(20 * density));
    }

    private int colour(int drawable) {
        Bitmap b = BitmapFactory.decodeResource(activity.getResources(), drawable);
        // Centre pixel of the decoded drawable. It is compared with iconColour, so each of the
        // four ghost drawables must have a centre colour that tells it apart.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static List<AVObject> find(String table, String key, Object value) {
        return TestSupport.find(new AVQuery<AVObject>(table).whereEqualTo(key, value));
    }

    private static int stored(AVObject object, String key) {
        // Users live in the "_User" class and catches in "imageInfo". Only an exact AVUser object
        // is looked up as a user.
        AVObject row = AVObject.createWithoutData(object.getClass() == AVUser.class ? "_User" : "imageInfo",
                object.getObjectId());
        // Fetches a fresh copy so the check reads what was stored, not the test's in-memory
        // object; idle lets the background fetch finish.
        row.fetchInBackground(null);
        TestSupport.idle();
        return row.getInt(key);
    }

    @Test
    public void mapShowsCatchesTypedOwnBeatenInRangeOther() throws Exception {
        // Ann also beats her own catch, to show that "own" wins over "beaten" when both apply.
        TestSupport.save("beatInfo", "user", ann, "imageInfo", own);
        // farBeaten lies 0.0025° east of far, so both show once the camera sits on far.
        AVObject farBeaten = ghost(bob, "farBeaten", 30.3, 120.0025, true);
        TestSupport.save("beatInfo", "user", ann, "imageInfo", farBeaten);
        // A not-normal catch about 200 m west of FIX; it must not add a fourth marker.
        ghost(bob, "hidden", 30.0, 119.9979, false);
        open();
        // The fix recentres at zoom 4, where every catch falls in one cluster; towers stay drawn.
        assertEquals(4f, map.getCameraPosition().zoom, 0f);
        assertEquals(FIX.latitude, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(1, ghosts().size());
        // Markers with a snippet are towers; two of them stay on screen at zoom 4.
        assertEquals(2, map.getMapScreenMarkers().size() - ghosts().size());

        List<Marker> before = new ArrayList<>(ghosts());
        // The locate button zooms to 16 on the fix, which splits the single cluster into own,
        // beaten and near.
        TestSupport.click(activity, R.id.img_custom_loc);
        redrawn(before, 3);
        // Own wins over beaten; a not-normal catch is not drawn.
        assertEquals(colour(R.drawable.ghost_location_self), iconColour(markerOf(own)));
        assertEquals(colour(R.drawable.ghost_location_red), iconColour(markerOf(beaten)));
        assertEquals(colour(R.drawable.ghost_location_day), iconColour(markerOf(near)));

        map.moveCamera(CameraUpdateFactory.changeLatLng(latLng(far)));
        // Only far and farBeaten fall in view around far, and they are far enough apart to draw as
        // two markers.
        assertEquals(2, ghosts().size());
        // Beaten out of range stays beaten; the rest out of range is "other".
        assertEquals(colour(R.drawable.ghost_location_normal), iconColour(markerOf(far)));
        assertEquals(colour(R.drawable.ghost_location_red), iconColour(markerOf(farBeaten)));
    }

    @Test
    public void singleMarkerWindowBeatsOnlyAnUnbeatenCatchInRange() throws Exception {
        open();
        List<Marker> before = new ArrayList<>(ghosts());
        TestSupport.click(activity, R.id.img_custom_loc);
        redrawn(before, 3);

        View w = window(near);
        assertEquals("near", text(w, R.id.tv_ghost_name));
        assertEquals("Bob", text(w, R.id.tv_show_info_user_name));
        // An unbeaten catch shows no count. Once beaten, the stored count (3 + 1) shows.
        assertEquals("", text(w, R.id.tv_main_beat_count));
        w.findViewById(R.id.img_beat).performClick();
        TestSupport.idle();
        List<AVObject> beats = find("beatInfo", "imageInfo", near);
        assertEquals(1, beats.size());
        assertEquals(ann, beats.get(0).getAVUser("user"));
        // A beat adds one to the catch's beatCount (3 to 4) and one to Ann's (0 to 1).
        assertEquals(4, stored(near, "beatCount"));
        assertEquals(1, stored(ann, "beatCount"));
        assertEquals("4", text(w, R.id.tv_main_beat_count));
        assertEquals(colour(R.drawable.ghost_location_red), iconColour(markerOf(near)));

        // A tap on the map closes the window.
        tap(new LatLng(30.001, 119.998));
        assertEquals(0, mapView.getChildCount());

        // Already beaten: the count shows, beat does nothing; own: nothing either.
        w = window(beaten);
        assertEquals("3", text(w, R.id.tv_main_beat_count));
        w.findViewById(R.id.img_beat).performClick();
        w = window(own);
        assertEquals("", text(w, R.id.tv_main_beat_count));
        w.findViewById(R.id.img_beat).performClick();
        TestSupport.idle();
        // Still only the row from setUp: beating an already beaten catch adds nothing.
        assertEquals(1, find("beatInfo", "imageInfo", beaten).size());
        // Beating her own catch writes no row.
        assertEquals(0, find("beatInfo", "imageInfo", own).size());
        assertEquals(1, stored(ann, "beatCount"));

        // The window opens the catch.
        w.performClick();
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        assertEquals(own.getObjectId(), intent.getStringExtra("objectId"));
        // Ann's own catch opens with canBeat false.
        assertFalse(intent.getBooleanExtra("canBeat", true));
        assertEquals(InfoActivity.class, TestSupport.next(activity).getClass());
    }

    @Test
    public void clusterZoomsInUntilItCannotSplitThenListsItsCatchesToBeat() throws Exception {
        // The twins share one point about 240 m west of FIX, so no zoom can split them. One
        // belongs to Bob and one to Ann.
        AVObject twinA = ghost(bob, "twinA", 30.0, 119.9975, true);
        AVObject twinB = ghost(ann, "twinB", 30.0, 119.9975, true);
        open();
        // Each tap on near's cluster zooms in further: first to 2 markers on screen, then to 4.
        zoomInto(near, 2);
        zoomInto(near, 4);
        // Twins stay one marker at the deepest zoom; a second tap there lists them.
        zoomInto(twinA, 1);
        assertEquals(19f, map.getCameraPosition().zoom, 0f);
        // At the deepest zoom a tap cannot zoom any further, so it opens the list dialog instead;
        // the tap repeats because of pool redraws.
        TestSupport.waitFor(() -> {
            tap(latLng(twinA));
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        final ListView list = (ListView) dialog.findViewById(R.id.lv_markers);
        // The ListView lays out its rows after the dialog shows, so the test waits for both rows.
        TestSupport.waitFor(() -> list.getChildCount() == 2);
        View rowA = null;
        View rowB = null;
        // Row order is not fixed, so each row is identified by its catch name.
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            if ("twinA".equals(text(row, R.id.tv_ghost_name))) {
                rowA = row;
            } else {
                rowB = row;
            }
        }
        assertEquals("Bob", text(rowA, R.id.tv_show_info_user_name));
        assertEquals("Ann", text(rowB, R.id.tv_show_info_user_name));

        // A row opens the catch with whether it can be beaten and its place in the list.
        int positionA = list.getPositionForView(rowA);
        rowA.performClick();
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        assertEquals(twinA.getObjectId(), intent.getStringExtra("objectId"));
        // twinA is Bob's, in range and not yet beaten, so it opens with canBeat true and with its
        // row position.
        assertTrue(intent.getBooleanExtra("canBeat", false));
        assertEquals(positionA, intent.getIntExtra("position", -1));
        assertEquals(InfoActivity.class, TestSupport.next(activity).getClass());

        rowA.findViewById(R.id.img_beat).performClick();
        rowB.findViewById(R.id.img_beat).performClick();
        TestSupport.idle();
        assertEquals(1, find("beatInfo", "imageInfo", twinA).size());
        // twinB is Ann's own catch, so its beat button writes nothing.
        assertEquals(0, find("beatInfo", "imageInfo", twinB).size());
        assertEquals(4, stored(twinA, "beatCount"));
        assertEquals(1, stored(ann, "beatCount"));
        assertEquals("4", text(rowA, R.id.tv_main_beat_count));
        rowA.performClick();
        // After the beat, the same row opens with canBeat false.
        assertFalse(shadowOf(activity).getNextStartedActivity().getBooleanExtra("canBeat", true));

        dialog.findViewById(R.id.img_dialog_close).performClick();
        TestSupport.idle();
        assertFalse(dialog.isShowing());
    }

    /** A regrouping built the item's cluster and posted its redraw; the item joins before the draw. */
    @Test
    public void clusterOverlayJoinsAnItemToAClusterNotDrawnYet() throws Exception {
        // A bare MapView is used, with no activity and no location, so only ClusterOverlay is
        // tested.
        AMap m = new MapView(RuntimeEnvironment.getApplication(), null).getMap();
        LatLng at = m.getCameraPosition().target;
        List<ClusterItem> items = new ArrayList<>(Collections.singletonList(new RegionItem(at, null, 0)));
        // The overlay gets one item at the camera target and a cluster radius of 50.
        ClusterOverlay overlay = new ClusterOverlay(m, items, 50, RuntimeEnvironment.getApplication());
        // Sleeps in 10 ms steps, up to 500 times (5 s), while the main looper is idle. The loop
        // ends once the overlay's worker has posted its redraw but before that redraw runs.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // A second item at the same point, added between the grouping and its draw, must join the
        // pending cluster instead of adding a marker.
        overlay.addClusterItem(new RegionItem(at, null, 1));
        TestSupport.idle();
        assertEquals(1, m.getMapScreenMarkers().size());
    }

    @Test
    public void noticeBarAndMapTypeFollowNewestNormalCatchAndTheClock() throws Exception {
        // A newer catch that is not normal; the notice must skip it.
        ghost(bob, "secret", 30.0, 120.0, false);
        open();
        TextView msg = (TextView) activity.findViewById(R.id.tv_notice_msg);
        // far is the last normal catch saved in setUp, so it is the newest. Its address puts the
        // place between name and catcher.
        assertEquals("一只far在西湖被Bob抓住了", msg.getText().toString());
        assertFalse(text(activity.getWindow().getDecorView(), R.id.tv_notice_date).isEmpty());
        assertEquals(AMap.MAP_TYPE_NORMAL, map.getMapType());

        // Every 100 s: the newest catch (this one names no place), and night after 18:00.
        TestSupport.save("imageInfo", "user", ann, "isNormal", true, "ghostName", "late",
                "image", new AVFile("g.png", new byte[]{1}));
        setHour(23);
        // Advancing the main looper clock 100 s runs the periodic refresh, which picks up both the
        // new catch and the 23:00 hour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        assertEquals("一只late被Ann抓住了", msg.getText().toString());
        assertEquals(AMap.MAP_TYPE_NIGHT, map.getMapType());

        msg.performClick();
        assertEquals(TowerNewActivity.class, TestSupport.next(activity).getClass());
    }

    @Test
    public void noticeBarPassesOverANewestCatchWithoutUser() throws Exception {
        // The newest normal catch has no user, so the notice falls back to far.
        TestSupport.save("imageInfo", "isNormal", true, "ghostName", "stray", "image", new AVFile("g.png", new byte[]{1}));
        open();
        assertEquals("一只far在西湖被Bob抓住了", text(activity.getWindow().getDecorView(), R.id.tv_notice_msg));
    }

    @Test
    public void buttonsTowersGuidesAndBack() throws Exception {
        open();
        // First run: the welcome guide, then the tower guide, then the camera guide.
        View welcome = activity.findViewById(R.id.rl_guide_welcome_2);
        assertEquals(View.VISIBLE, welcome.getVisibility());
        // Showing the welcome guide records the "welcome" flag in the "guide" preferences, so it
        // will not show on a later run.
        assertTrue(activity.getSharedPreferences("guide", Context.MODE_PRIVATE).getBoolean("welcome", false));
        welcome.performClick();
        assertEquals(View.GONE, welcome.getVisibility());
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // 800 ms after the welcome guide closes, the tower guide is added as a second child of the
        // content view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(2, content.getChildCount());
        View tip = content.getChildAt(1);
        long t = SystemClock.uptimeMillis();
        // Lifting a finger on the tower guide swaps it, 300 ms later, for another view in the same
        // slot: the camera guide.
        tip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(2, content.getChildCount());
        assertTrue(content.getChildAt(1) != tip);

        TestSupport.click(activity, R.id.img_custom_loc);
        // The locate button centres on the fix at zoom 16. The tower button then zooms out to 5.
        assertEquals(16f, map.getCameraPosition().zoom, 0f);
        assertEquals(FIX.longitude, map.getCameraPosition().target.longitude, 1e-6);
        TestSupport.click(activity, R.id.img_loc_tower);
        assertEquals(5f, map.getCameraPosition().zoom, 0f);

        // Tower icons stand above their point, so each tap lands 10 px above the point. The first
        // tower opens MainUserActivity and the second opens TowerNewActivity.
        tap(new LatLng(39.901652, 116.404844), -10);
        assertEquals(MainUserActivity.class, TestSupport.next(activity).getClass());
        tap(new LatLng(23.117055, 113.275995), -10);
        assertEquals(TowerNewActivity.class, TestSupport.next(activity).getClass());
        TestSupport.click(activity, R.id.img_camera);
        assertEquals(CameraActivity.class, TestSupport.next(activity).getClass());
        TestSupport.click(activity, R.id.img_main_setting);
        assertEquals(SettingActivity.class, TestSupport.next(activity).getClass());
        TestSupport.click(activity, R.id.img_user_info);
        assertEquals(UserInfoActivity.class, TestSupport.next(activity).getClass());

        activity.onBackPressed();
        // Back on the map does not finish the activity and starts nothing.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
