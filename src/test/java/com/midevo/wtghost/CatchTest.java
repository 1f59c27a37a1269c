/*
 * Robolectric tests that drive the catch flow through its real screens: the map, camera, sticker
 * editor, label lists, place screen and the finishing screen that saves and shares. Three shadows
 * make the platform give useful answers: the camera yields a decodable JPEG, the geocoder returns
 * one fixed address for any point, and the social service records each platform before its share
 * goes on. fix, touch and result end by idling the main looper through TestSupport, so posted work
 * has run before the next assertion. Shares.platforms is static, so tests clear it right before
 * tapping the done button.
 */
package com.midevo.wtghost;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.midevo.wtghost.activity.EditActivity2;
import com.midevo.wtghost.activity.EditCompleteActivity;
import com.midevo.wtghost.activity.Main2Activity;
import com.midevo.wtghost.common.utils.BitmapUtils;
import com.midevo.wtghost.common.widget.ShowTipsView;
import com.midevo.wtghost.widget.FlowLayout;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Catching a ghost: camera, editor with its labels, publishing, and back to the map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CatchTest.JpegCamera.class, CatchTest.Places.class, CatchTest.Shares.class},
        instrumentedPackages = "com.umeng.socialize.controller")
public class CatchTest {

    /** Robolectric's camera, except that the picture it takes is a real (grey 320x240) JPEG. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The Camera being shadowed, handed to the JPEG callback as the camera that took the
         * picture.
         */
        @RealObject
        private Camera camera;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The parent gets null for the JPEG callback and handles only shutter and raw, so the
            // JPEG callback is called just once, below, with real encoded bytes.
            super.takePicture(shutter, raw, null);
            Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.GRAY);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    /** A geocoder that knows one place (Robolectric's answers only the instance it was told). */
    @Implements(Geocoder.class)
    public static class Places {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the coordinates and the maximum, so every lookup yields this one address; the
         * country-to-street fields and the address line asserted later all come from here.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address place = new Address(Locale.CHINA);
            place.setCountryName("中国");
            place.setAdminArea("河南省");
            place.setLocality("郑州市");
            place.setSubLocality("金水区");
            place.setThoroughfare("花园路");
            place.setAddressLine(0, "河南省郑州市金水区花园路1号");
            return Collections.singletonList(place);
        }
    }

    /** The social service stand-in, noting each platform shared to. */
    @Implements(UMSocialService.class)
    public static class Shares {
        /**
         * Order is kept, so tests can assert which platforms were shared and in what sequence.
         */
        static final List<SHARE_MEDIA> platforms = new ArrayList<>();
        @RealObject
        private UMSocialService service;

        @Implementation
        protected void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
            platforms.add(platform);
            // After noting the platform, the share still goes on through the real service.
            service.directShare(context, platform, listener);
        }
    }

    // Pushes a network fix with the current time to the location manager's listeners, then idles
    // so the screens react before the caller goes on.
    private static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        TestSupport.idle();
    }

    /** Touch events with raw coordinates: DOWN at (x, y), a MOVE by each (dx, dy) pair, UP. */
    private static void touch(View view, float x, float y, float... moves) {
        // All events share time t, and the moves add up: touch(v, 0, 0, 30, 40) sends DOWN (0, 0),
        // MOVE (30, 40) and UP (30, 40). With no moves it is a plain tap.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 0; i < moves.length; i += 2) {
            x += moves[i];
            y += moves[i + 1];
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        TestSupport.idle();
    }

    /** Hands the result the finished screen set back to the screen that started it. */
    private static void result(Activity from, Activity to) {
        // The finished screen's own starting intent is passed back, so receiveResult can match it
        // to the request the starting screen made.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        TestSupport.idle();
    }

    private static Bitmap picture(String fileUrl) throws Exception {
        byte[] bytes = Files.readAllBytes(Paths.get(fileUrl.substring("file://".length())));
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    // Opens the editor straight on a blank 320x240 picture saved to the gallery, without going
    // through the map and camera.
    private static EditActivity2 editor() throws Exception {
        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        String path = BitmapUtils.saveImageToGallery(RuntimeEnvironment.getApplication(), photo);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditActivity2.class).putExtra("path", path);
        return TestSupport.launch(EditActivity2.class, intent);
    }

    private static ViewGroup stickers(Activity edit) {
        return (ViewGroup) edit.findViewById(R.id.fl_edit);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the sticker, types into the edit dialog it opens and completes it. */
    private static Dialog edit(View sticker, String name, String desc) {
        // A tap at (5, 5) inside the sticker opens its dialog. A null name leaves the title field
        // as it was, and the counters in the dialog stay readable after it closes.
        touch(sticker, 5, 5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.et_edit_title)).setText(name);
        }
        ((EditText) dialog.findViewById(R.id.et_edit_content)).setText(desc);
        dialog.findViewById(R.id.tv_edit_complete).performClick();
        assertFalse(dialog.isShowing());
        return dialog;
    }

    @Test
    public void catchAGhostFromTheMap() throws Exception {
        // Two accounts: the catch is expected to be saved under the second, and a row under the
        // first shows up on the map later.
        AVUser other = TestSupport.signUp("13900000000", "Bob");
        AVUser me = TestSupport.signUp("13800000000", "Ann");
        ActivityController<Main2Activity> mainController = Robolectric.buildActivity(Main2Activity.class).setup();
        Main2Activity main = mainController.get();
        // This first fix is where the map recentres on return, while the saved catch takes the
        // later fix made before the place screen.
        fix(34.75, 113.66);
        TestSupport.click(main, R.id.img_camera);
        // Pausing and stopping the map here, and restarting it near the end, follows its lifecycle
        // while other screens cover it.
        mainController.pause().stop();

        Activity camera = TestSupport.next(main);
        TestSupport.click(camera, R.id.tv_shutter);
        assertTrue(camera.isFinishing());
        EditActivity2 edit = (EditActivity2) TestSupport.next(camera);
        assertEquals(320, picture(edit.getIntent().getStringExtra("path")).getWidth());
        final ImageView shown = (ImageView) edit.findViewById(R.id.img_content);
        // The photo is loaded into the view asynchronously, so the test polls until a drawable
        // appears.
        TestSupport.waitFor(() -> shown.getDrawable() != null);

        // The default stickers: an empty name, an empty description, a picture. No name, no catch.
        ViewGroup stickers = stickers(edit);
        // Default order: name sticker at 0, description bubble at 1, picture at 2.
        assertEquals(3, stickers.getChildCount());
        assertEquals("", text(stickers.getChildAt(0), R.id.tv_edit_name));
        TestSupport.click(edit, R.id.imgEditComplete);
        assertEquals("请填写妖怪名称", TestSupport.toast());
        assertNull(shadowOf(edit).getNextStartedActivity());

        Dialog dialog = edit(stickers.getChildAt(0), "路灯精", "夜里眨眼的灯");
        // With a 3-character name and a 6-character description, the counters read 5 and 24.
        assertEquals("5", text(dialog.getWindow().getDecorView(), R.id.tv_edit_title_count));
        assertEquals("24", text(dialog.getWindow().getDecorView(), R.id.tv_edit_content_count));
        assertEquals("路灯精", text(stickers.getChildAt(0), R.id.tv_edit_name));
        TestSupport.click(edit, R.id.imgEditComplete);
        Activity complete = TestSupport.next(edit);
        // Once the editor has finished, the picture sticker's delete button is hidden. The
        // composed image is as wide as the sticker area, and its corner is still the grey photo,
        // within 3 per channel because JPEG is lossy.
        assertEquals(View.INVISIBLE, stickers.getChildAt(2).findViewById(R.id.img_del).getVisibility());
        assertEquals("路灯精", complete.getIntent().getStringExtra("ghostName"));
        assertEquals("夜里眨眼的灯", complete.getIntent().getStringExtra("ghostDesc"));
        Bitmap composed = picture(complete.getIntent().getStringExtra("fileName"));
        assertEquals(stickers.getWidth(), composed.getWidth());
        int corner = composed.getPixel(0, 0);
        assertEquals(Color.red(Color.GRAY), Color.red(corner), 3);
        assertEquals(Color.blue(Color.GRAY), Color.blue(corner), 3);

        // The saved latitude and longitude strings, 34.76 and 113.67, come from this fix; the
        // prefilled address comes from the geocoder shadow.
        fix(34.76, 113.67);
        TestSupport.click(complete, R.id.ll_location);
        Activity location = TestSupport.next(complete);
        EditText place = (EditText) location.findViewById(R.id.et_location);
        assertEquals("河南省郑州市金水区花园路1号", place.getText().toString());
        place.setText("二七塔下");
        TestSupport.click(location, R.id.tv_confirm);
        // The typed place name comes back as the shown address and is saved as addressName, while
        // address keeps the geocoded line.
        result(location, complete);
        assertEquals("二七塔下", text(complete.getWindow().getDecorView(), R.id.tv_address));
        ((EditText) complete.findViewById(R.id.et_edit_desc)).setText("半夜在路口");
        // After the 5-character description the counter reads 95.
        assertEquals("95", text(complete.getWindow().getDecorView(), R.id.tv_edit_desc_count));

        // While the user was away another catch turned up next to them.
        TestSupport.save("imageInfo", "user", other, "isNormal", true, "location", new AVGeoPoint(34.7502, 113.6602));
        ((CheckBox) complete.findViewById(R.id.cb_weibo)).setChecked(true);
        ((CheckBox) complete.findViewById(R.id.cb_wx)).setChecked(true);
        // The row saved just above lies next to the first fix and has isNormal set, so the
        // reloaded map should show it. Weibo and WeChat together are allowed, and the shares go
        // out SINA first.
        Shares.platforms.clear();
        TestSupport.click(complete, R.id.tv_done);
        assertEquals(Arrays.asList(SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN), Shares.platforms);
        // Only one row belongs to the second account, so get(0) is the catch just published; its
        // position is stored both as strings and as a geo point.
        AVObject row = TestSupport.find(AVQuery.getQuery("imageInfo").whereEqualTo("user", me)).get(0);
        assertEquals("34.76", row.getString("latitude"));
        assertEquals("113.67", row.getString("longitude"));
        assertEquals(34.76, row.getAVGeoPoint("location").getLatitude(), 1e-9);
        assertEquals("河南省郑州市金水区花园路1号", row.getString("address"));
        assertEquals("中国/河南省/郑州市/金水区/花园路", row.getString("country") + "/" + row.getString("province")
                + "/" + row.getString("city") + "/" + row.getString("district") + "/" + row.getString("street"));
        assertEquals("半夜在路口", row.getString("description"));
        assertEquals("二七塔下", row.getString("addressName"));
        assertEquals("路灯精", row.getString("ghostName"));
        assertEquals("夜里眨眼的灯", row.getString("ghostDesc"));
        assertTrue(row.getBoolean("isNormal"));
        assertEquals(stickers.getWidth(), picture(row.getAVFile("image").getUrl()).getWidth());
        // Publishing raised the user's imageInfoCount from 0 to 1.
        assertEquals(1, TestSupport.find(AVUser.getQuery().whereEqualTo("objectId", me.getObjectId())).get(0).getInt("imageInfoCount"));

        // Both shares done, the screen goes back to the map, which recentres and reloads.
        Intent back = shadowOf(complete).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), back.getComponent().getClassName());
        assertTrue(complete.isFinishing());
        // Coming back, the camera sits on the first fix at two levels below the map's maximum
        // zoom.
        mainController.restart().resume();
        final AMap map = ((MapView) main.findViewById(R.id.mapView)).getMap();
        assertEquals(34.75, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(map.getMaxZoomLevel() - 2, map.getCameraPosition().zoom, 1e-6);
        // Markers load asynchronously; the wait ends once one sits at the latitude of the other
        // account's row.
        TestSupport.waitFor(() -> {
            for (Marker marker : map.getMapScreenMarkers()) {
                if (Math.abs(marker.getPosition().latitude - 34.7502) < 1e-9) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void stickersMoveScaleTurnMirrorAndGoAway() throws Exception {
        TestSupport.signUp("13800000000", "Ann");
        EditActivity2 edit = editor();
        ViewGroup content = (ViewGroup) edit.findViewById(android.R.id.content);
        // The guide is added after a short delay as the last child of the content view, hence the
        // 100 ms idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof ShowTipsView);

        ViewGroup stickers = stickers(edit);
        View picture = stickers.getChildAt(2);
        ImageView img = (ImageView) picture.findViewById(R.id.img_img);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) picture.getLayoutParams();
        // Dragging the picture by (30, 40) gives margins 180 and 240, so it started at 150 and
        // 200.
        touch(img, 0, 0, 30, 40);
        assertEquals(180, params.leftMargin);
        assertEquals(240, params.topMargin);
        View scale = picture.findViewById(R.id.img_scale);
        // Dragging the scale handle 50 right gives 324 by 428; a further 500 stops at 468 by 488
        // rather than growing by the full drag, and a drag 15 down turns the image 15 degrees.
        touch(scale, 0, 0, 50, 0);
        assertEquals(324, params.width);
        assertEquals(428, params.height);
        touch(scale, 0, 0, 500, 0);
        assertEquals(468, params.width);
        assertEquals(488, params.height);
        touch(scale, 0, 0, 0, 15);
        assertEquals(15f, img.getRotation(), 0.01f);

        // A 2x1 red-blue bitmap makes a mirror checkable: after the reverse button the two pixels
        // swap.
        Bitmap redBlue = Bitmap.createBitmap(new int[]{Color.RED, Color.BLUE}, 2, 1, Bitmap.Config.ARGB_8888);
        img.setImageBitmap(redBlue);
        picture.findViewById(R.id.img_reverse).performClick();
        Bitmap mirrored = ((BitmapDrawable) img.getDrawable()).getBitmap();
        assertEquals(Color.BLUE, mirrored.getPixel(0, 0));
        assertEquals(Color.RED, mirrored.getPixel(1, 0));
        picture.findViewById(R.id.img_del).performClick();
        stickers.getChildAt(1).findViewById(R.id.img_slove_del).performClick();
        // Deleting the picture and the bubble leaves only the name sticker.
        assertEquals(1, stickers.getChildCount());
        // Without a description, text typed in the dialog brings a new bubble.
        edit(stickers.getChildAt(0), "伞妖", "下雨才来");
        // The new bubble is appended, at index 1 here because nothing else is left.
        assertEquals(2, stickers.getChildCount());
        assertEquals("下雨才来", text(stickers.getChildAt(1), R.id.tv_slove_content));

        // The guide shows once.
        content = (ViewGroup) editor().findViewById(android.R.id.content);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A second editor launch in the same test shows no guide, so its having been shown
        // persists between launches.
        assertFalse(content.getChildAt(content.getChildCount() - 1) instanceof ShowTipsView);
    }

    @Test
    public void stickerShrinksToAFloorAndADescriptionTypedAfterComingBackShows() throws Exception {
        TestSupport.signUp("13800000000", "Ann");
        EditActivity2 edit = editor();
        ViewGroup stickers = stickers(edit);
        View picture = stickers.getChildAt(2);
        // Dragging 1000 left floors the picture sticker at 150 by 150.
        touch(picture.findViewById(R.id.img_scale), 0, 0, -1000, 0);
        assertEquals(150, picture.getLayoutParams().width);
        assertEquals(150, picture.getLayoutParams().height);

        // Completed without a description, then back in the editor, one is typed.
        edit(stickers.getChildAt(0), "伞妖", "");
        TestSupport.click(edit, R.id.imgEditComplete);
        // Completing with an empty description removes the bubble, leaving name and picture. The
        // editor stays open, and a description typed later appends a new bubble at index 2.
        assertEquals(2, stickers.getChildCount());
        edit(stickers.getChildAt(0), null, "下雨才来");
        assertEquals(3, stickers.getChildCount());
        assertEquals("下雨才来", text(stickers.getChildAt(2), R.id.tv_slove_content));
    }

    @Test
    public void normalLabelsAskOnlyBeforeReplacingOwnText() throws Exception {
        TestSupport.signUp("13800000000", "Ann");
        // Labels come out in ascending orderNo, so the one saved second, with orderNo 1, is child
        // 0.
        TestSupport.save("label", "name", "树妖", "description", "长在路边", "orderNo", 2);
        TestSupport.save("label", "name", "灯怪", "description", "只在夜里亮", "orderNo", 1);
        EditActivity2 edit = editor();
        TestSupport.click(edit, R.id.imgEditLabNormal);
        Activity list = TestSupport.next(edit);
        // flag is false while the editor holds no text typed by the user.
        assertFalse(list.getIntent().getBooleanExtra("flag", true));
        FlowLayout labels = (FlowLayout) list.findViewById(R.id.flowLayout);
        assertEquals(2, labels.getChildCount());
        assertEquals("树妖", ((TextView) labels.getChildAt(1)).getText().toString());
        labels.getChildAt(0).performClick();
        result(list, edit);
        ViewGroup stickers = stickers(edit);
        assertEquals(3, stickers.getChildCount());
        assertEquals("灯怪", text(stickers.getChildAt(0), R.id.tv_edit_name));
        assertEquals("只在夜里亮", text(stickers.getChildAt(1), R.id.tv_slove_content));

        // A label's own text is not the user's: no question.
        TestSupport.click(edit, R.id.imgEditLabNormal);
        assertFalse(shadowOf(edit).getNextStartedActivity().getBooleanExtra("flag", true));

        // Once the user has typed their own name, flag turns true. A pick then asks first: cancel
        // keeps the list open, and ok replaces the name.
        edit(stickers.getChildAt(0), "我的妖", "只在夜里亮");
        TestSupport.click(edit, R.id.imgEditLabNormal);
        list = TestSupport.next(edit);
        assertTrue(list.getIntent().getBooleanExtra("flag", false));
        labels = (FlowLayout) list.findViewById(R.id.flowLayout);
        labels.getChildAt(1).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.tv_cancel).performClick();
        assertFalse(ask.isShowing());
        assertFalse(list.isFinishing());
        labels.getChildAt(1).performClick();
        // The test presses ok on the dialog it captured earlier, which the second pick shows
        // again.
        ask.findViewById(R.id.tv_ok).performClick();
        result(list, edit);
        assertEquals("树妖", text(stickers.getChildAt(0), R.id.tv_edit_name));
    }

    @Test
    public void supernaturalLabelsReplaceTheStickers() throws Exception {
        TestSupport.signUp("13800000000", "Ann");
        EditActivity2 edit = editor();
        ViewGroup stickers = stickers(edit);
        edit(stickers.getChildAt(0), "我的妖", "");
        TestSupport.click(edit, R.id.imgEditLabSup);
        Activity list = TestSupport.next(edit);
        assertTrue(list.getIntent().getBooleanExtra("flag", false));
        ListView rows = (ListView) list.findViewById(R.id.lv_sup);
        // The supernatural list has 17 presets. flag is true because a name was typed, so picking
        // row 3 needs the ok.
        assertEquals(17, rows.getAdapter().getCount());
        rows.performItemClick(null, 3, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        result(list, edit);
        assertEquals(3, stickers.getChildCount());
        // A preset replaces the stickers with three that include no name sticker, yet on
        // completion the preset's name still goes out as ghostName.
        assertNull(stickers.findViewById(R.id.tv_edit_name));
        assertTrue(text(stickers, R.id.tv_slove_content).startsWith("常出现于电视"));

        // A preset's text is not the user's: the next pick needs no confirming.
        TestSupport.click(edit, R.id.imgEditLabSup);
        list = TestSupport.next(edit);
        assertFalse(list.getIntent().getBooleanExtra("flag", true));
        ((ListView) list.findViewById(R.id.lv_sup)).performItemClick(null, 16, 0);
        result(list, edit);
        assertEquals(3, stickers.getChildCount());
        TestSupport.click(edit, R.id.imgEditComplete);
        Intent complete = shadowOf(edit).getNextStartedActivity();
        assertEquals("诅咒罗汉", complete.getStringExtra("ghostName"));
        assertTrue(complete.getStringExtra("ghostDesc").startsWith("常附于古迹中"));
    }

    @Test
    public void shareBoxesExcludeEachOtherButWeibo() throws Exception {
        TestSupport.signUp("13800000000", "Ann");
        String picture = BitmapUtils.saveImageToGallery(RuntimeEnvironment.getApplication(),
                Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditCompleteActivity.class)
                .putExtra("fileName", picture).putExtra("ghostName", "伞妖").putExtra("ghostDesc", "");
        Activity complete = TestSupport.launch(EditCompleteActivity.class, intent);
        CheckBox weibo = (CheckBox) complete.findViewById(R.id.cb_weibo);
        CheckBox friend = (CheckBox) complete.findViewById(R.id.cb_friend);
        CheckBox wx = (CheckBox) complete.findViewById(R.id.cb_wx);
        CheckBox qzone = (CheckBox) complete.findViewById(R.id.cb_qqZone);
        // Each state string lists weibo, friend, wx, qzone. The sequence shows friend, wx and
        // qzone turning each other off, while weibo joins whichever one is checked: after weibo,
        // friend stays on (1100), then wx replaces friend (1010).
        CheckBox[] boxes = {weibo, friend, wx, qzone};
        CheckBox[] clicks = {wx, friend, qzone, wx, qzone, friend, weibo, wx, qzone};
        String[] states = {"0010", "0100", "0001", "0010", "0001", "0100", "1100", "1010", "1001"};
        for (int i = 0; i < clicks.length; i++) {
            clicks[i].setChecked(true);
            StringBuilder state = new StringBuilder();
            for (CheckBox box : boxes) {
                state.append(box.isChecked() ? '1' : '0');
            }
            assertEquals(states[i], state.toString());
        }
        Shares.platforms.clear();
        TestSupport.click(complete, R.id.tv_done);
        // Only weibo and qzone were left checked, so only SINA and QZONE are shared, then the map
        // screen is started.
        assertEquals(Arrays.asList(SHARE_MEDIA.SINA, SHARE_MEDIA.QZONE), Shares.platforms);
        assertEquals(Main2Activity.class.getName(), shadowOf(complete).getNextStartedActivity().getComponent().getClassName());

        // Nothing checked: no share; the catch counts as shared and the screen goes back at once.
        complete = TestSupport.launch(EditCompleteActivity.class, intent);
        // With every box cleared, tapping done shares nothing and the screen finishes at once.
        for (int id : new int[]{R.id.cb_weibo, R.id.cb_friend, R.id.cb_wx, R.id.cb_qqZone}) {
            ((CheckBox) complete.findViewById(id)).setChecked(false);
        }
        Shares.platforms.clear();
        TestSupport.click(complete, R.id.tv_done);
        assertTrue(Shares.platforms.isEmpty());
        assertTrue(complete.isFinishing());
        // Ordered by creation, index 0 is the shared catch with shareCount 0 and index 1 the
        // unshared one with 1.
        List<AVObject> catches = TestSupport.find(AVQuery.getQuery("imageInfo").orderByAscending("createdAt"));
        assertEquals(0, catches.get(0).getInt("shareCount"));
        assertEquals(1, catches.get(1).getInt("shareCount"));
    }

    @Test
    public void sharesWithoutAPlaceLeaveThePlaceOut() throws Exception {
        TestSupport.signUp("13800000000", "Ann");
        String picture = BitmapUtils.saveImageToGallery(RuntimeEnvironment.getApplication(),
                Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
        Activity complete = TestSupport.launch(EditCompleteActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                EditCompleteActivity.class).putExtra("fileName", picture).putExtra("ghostName", "伞妖").putExtra("ghostDesc", ""));
        ((CheckBox) complete.findViewById(R.id.cb_weibo)).setChecked(true);
        ((CheckBox) complete.findViewById(R.id.cb_friend)).setChecked(true);
        // Clearing first leaves only the messages this tap logs under the UMSocialService tag.
        ShadowLog.clear();
        TestSupport.click(complete, R.id.tv_done);
        String id = TestSupport.find(AVQuery.getQuery("imageInfo")).get(0).getObjectId();
        List<String> shared = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UMSocialService")) {
            shared.add(item.msg);
        }
        String weibo = "#捉妖记#我捕捉了一只伞妖。#捕捉魔幻都市妖怪，记录华夏奇闻异事#";
        // Each entry is the platform, then two texts and a link joined by " | ". The friend box
        // goes out as WEIXIN_CIRCLE, the weibo link is empty, and the circle link ends with the
        // saved row's objectId. No place appears, as no fix was made.
        assertEquals(Arrays.asList("SINA: " + weibo + " | " + weibo + " | ",
                "WEIXIN_CIRCLE: 【捉妖记】我捕捉了一只伞妖。 | 【捉妖记】我捕捉一只伞妖。 | http://share.example:3005/weixin?str=" + id), shared);
    }
}
