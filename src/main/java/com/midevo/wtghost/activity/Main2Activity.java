/*
 * Runs the main map screen. It sends users who are not signed in to the login screen, gets one
 * network location fix, and loads image records from the cloud store. Those records are classed
 * against the user's own beat records and shown as clustered map markers. A marker's info window,
 * or a full-screen list for a crowded cluster, lets the user open an image or add a beat to it. A
 * handler repeats a refresh of the newest-catch notice and the day or night map style while the
 * screen is resumed. Static flags let the resume logic skip reloading markers while the list
 * dialog is in use.
 */
package com.midevo.wtghost.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.midevo.wtghost.MyApplication;
import com.midevo.wtghost.R;
import com.midevo.wtghost.common.activity.LoginActivity;
import com.midevo.wtghost.common.activity.SettingActivity;
import com.midevo.wtghost.common.amap.Cluster;
import com.midevo.wtghost.common.amap.ClusterClickListener;
import com.midevo.wtghost.common.amap.ClusterItem;
import com.midevo.wtghost.common.amap.ClusterOverlay;
import com.midevo.wtghost.common.amap.RegionItem;
import com.midevo.wtghost.common.utils.BitmapUtils;
import com.midevo.wtghost.common.utils.ToolDateTime;
import com.midevo.wtghost.common.utils.Utils;
import com.midevo.wtghost.common.utils.ViewHolder;
import com.midevo.wtghost.common.widget.ShowTipsBuilder;
import com.midevo.wtghost.common.widget.ShowTipsRectView2;
import com.midevo.wtghost.common.widget.ShowTipsView;
import com.midevo.wtghost.common.widget.ShowTipsViewInterface;
import com.easyandroidanimations.library.SlideInAnimation;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Main2Activity extends Activity{

    /**
     * List view inside markersDialog that shows every item of a cluster too crowded to split by
     * zooming.
     */
    private ListView lvMarker;
    /**
     * Static so it outlives this instance. It gates the marker reload in onResume, and it is
     * cleared whenever the marker list dialog is shown so returning from a detail screen keeps the
     * current markers.
     */
    public static boolean isNeedRefresh = true;
    /**
     * When set, the next onResume moves the camera to the current location at two steps below the
     * map's maximum zoom, then clears the flag.
     */
    public static boolean isNeedRefreshAfterCamera = false;
    private Dialog markersDialog;
    private ImageView imgCloseDialog;
    /**
     * Rows built by mergeData; each map holds one image record under its row index as a string
     * key, plus an Integer under "type".
     */
    private List<HashMap<String,Object>> data;
    /**
     * Static backing list for the dialog adapter, so the static updateDialogData can change an
     * item's type from outside an instance. It is cleared and refilled in place rather than
     * replaced, because the adapter keeps a reference to this exact list.
     */
    private static List<ClusterItem> dialogData = new ArrayList<ClusterItem>();
    private MyAdapter dialogAdapter;
    private TextView tvNoticeDate,tvNoticeMsg;
    private AVUser currentUser;
    private ImageView imgLocTower;
    private ImageView imgSetting;
    private ImageView imgCamera;
    private ImageView imgUserInfo;
    private ImageView imgLoc;
    private MapView mMapView;
    private AMap aMap;
    /**
     * Receives location fixes; it removes itself after the first good fix, so later position
     * changes are not tracked.
     */
    private AMapLocationListener myListener = new MyLocationListener();
    private Handler handler;
    private LatLng currentLatLng;
    private Runnable noticeRunnable;
    private LocationManagerProxy mLocationManagerProxy;
    /**
     * Marker icons scaled in onCreate; the gray and red ones are 40 dp, day and night are 50 dp.
     * The red icon is put on a marker after the user beats it.
     */
    private BitmapDescriptor bitmapDescriptorGray, bitmapDescriptorRed, bitmapDescriptorNight, bitmapDescriptorDay;
    private BitmapDescriptor bitmapTower;
    private BitmapDescriptor bitmapTowerNew;
    private BitmapDescriptor bitmapDescriptorLocBlue, bitmapDescriptorLocAzure, bitmapDescriptorSelf;
    /**
     * Holds the two my-location icons in a fixed order, blue first.
     */
    private ArrayList<BitmapDescriptor> bitmapDescriptorLocs = new ArrayList<BitmapDescriptor>();
    private BitmapDescriptor[] bitmapDescriptors;
    /**
     * Zoom level shared by the camera buttons and the cluster click; the cluster click overwrites
     * it with the zoom from before its animation so onFinish can tell whether the camera zoomed at
     * all.
     */
    private float zoomLevel = 5;
    private int screenW,screenH;
    SharedPreferences sharedPreferences;
    /**
     * Object id and record of the image shown in the notice bar, set by updateNotice on each
     * successful query.
     */
    private String notiImageInfoId = "";
    AVObject imageNoticeInfo;
    private boolean showMarksFlag;

    /**
     * Row position of the list item the user last opened; -1 means none. onResume passes it to
     * updateSingleRow, and -1 matches no row, so nothing is redrawn.
     */
    private int  currentMarkerListItemId = -1;
    private LinearLayout llShowContent;
    private ImageView imgShowInfo,imgBeat;
    private TextView tvUserName, tvGhostName,tvBeatCount;
    /**
     * Marker whose info window was last opened; the beat button in render changes its icon, and a
     * tap on the map hides its window.
     */
    private Marker currentMarker;
    private boolean isShowTips = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Everything below assumes a signed-in user; without one, the login screen opens as a
        // fresh task and this activity finishes before any view or map exists, so mMapView stays
        // null (onDestroy checks for that).
        super.onCreate(savedInstanceState);

        UmengUpdateAgent.update(this);
        UmengUpdateAgent.setUpdateOnlyWifi(false);

        AVUser user = AVUser.getCurrentUser();
        if (user == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        // Refreshes the cached user record in the background with no callback; the screen does not
        // wait for it.
        user.fetchInBackground(null);



        setContentView(R.layout.activity_main2);
        mMapView = (MapView) findViewById(R.id.mapView);
        // MapView needs the lifecycle calls forwarded to it, starting here with onCreate; the
        // matching onResume, onPause, onSaveInstanceState and onDestroy forwards are further down.
        mMapView.onCreate(savedInstanceState);

        // Converts 40 and 50 dp to pixels for this screen's density before the marker bitmaps are
        // scaled to those sizes.
        int markSize1 = Utils.dip2px(this, 40);
        int markSize2 = Utils.dip2px(this, 50);
        bitmapDescriptorGray = BitmapDescriptorFactory.fromBitmap(BitmapUtils.zoomBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ghost_location_gray), markSize1, 0));
        bitmapDescriptorRed = BitmapDescriptorFactory.fromBitmap(BitmapUtils.zoomBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ghost_location_red), markSize1, 0));
        bitmapDescriptorSelf = BitmapDescriptorFactory.fromBitmap(BitmapUtils.zoomBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ghost_location_self), markSize1, 0));
        bitmapDescriptorDay = BitmapDescriptorFactory.fromBitmap(BitmapUtils.zoomBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ghost_location_day), markSize2, 0));
        bitmapDescriptorNight = BitmapDescriptorFactory.fromBitmap(BitmapUtils.zoomBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ghost_location_night), markSize2, 0));
        bitmapTower = BitmapDescriptorFactory.fromResource(R.drawable.main_tower_normal);
        bitmapTowerNew = BitmapDescriptorFactory.fromResource(R.drawable.main_tower_new);


        bitmapDescriptorLocBlue = BitmapDescriptorFactory.fromResource(R.drawable.my_loc_1);
        bitmapDescriptorLocAzure = BitmapDescriptorFactory.fromResource(R.drawable.my_loc_2);

        bitmapDescriptorLocs.add(bitmapDescriptorLocBlue);
        bitmapDescriptorLocs.add(bitmapDescriptorLocAzure);

        // The handler only serves as a queue on the main thread for delayed runnables (notice
        // refresh, guide steps); it handles no messages.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            }
        };
        // The "guide" preferences file stores one-time flags such as "welcome" and "isFirst".
        sharedPreferences = getSharedPreferences("guide", MODE_PRIVATE);

        showMarksFlag = false;

        // Location is requested before initViews creates aMap; the fix arrives later through the
        // listener, which then uses aMap.
        initLocation();
        initViews();

    }

    @Deprecated
    private void animateTopBar() {
        imgSetting.post(new Runnable() {
            @Override
            public void run() {
                new SlideInAnimation(imgSetting).setDirection(3).setDuration(2000).animate();
                new SlideInAnimation(imgUserInfo).setDirection(3).setDuration(2000).animate();
            }
        });
    }

    /**
     * Adds the two fixed tower markers. Their snippets "tower" and "towerNew" are what the
     * other-marker click handler in showMarkers matches to pick which screen to open. The
     * listener's title "other" and zIndex 250 are set the same way on both. Called on each resume
     * and after each cluster overlay clears the map, so towers are redrawn whenever the map is
     * rebuilt.
     */
    private void initTower() {

        LatLng latLngTower = new LatLng(39.901652, 116.404844);

        MarkerOptions markerOption = new MarkerOptions()
                .position(latLngTower)
                .title("other")
                .snippet("tower")
                .zIndex(250)
                .icon(bitmapTower);
        aMap.addMarker(markerOption);

        LatLng latLngTowerNew = new LatLng(23.117055,113.275995);
        MarkerOptions NewTowerOptions = new MarkerOptions()
                .position(latLngTowerNew)
                .title("other")
                .snippet("towerNew")
                .zIndex(250)
                .icon(bitmapTowerNew);
        aMap.addMarker(NewTowerOptions);
    }

    /**
     * Builds the marker list dialog, the notice bar, the top buttons and the map itself; runs once
     * from onCreate after the user check.
     */
    private void initViews() {
        //屏幕信息
        Display display = getWindowManager().getDefaultDisplay();
        screenW = display.getWidth();
        screenH = display.getHeight();

        //弹出列表dialog
        markersDialog = new Dialog(this, R.style.full_dialog);
        markersDialog.setContentView(R.layout.ll_main_marker_list);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copies the dialog's current window attributes first so only width and height change; the
        // screen size makes the dialog cover the whole display.
        lp.copyFrom(markersDialog.getWindow().getAttributes());
        lp.width = screenW;
        lp.height = screenH;
        markersDialog.getWindow().setAttributes(lp);

        lvMarker = (ListView) markersDialog.findViewById(R.id.lv_markers);
        imgCloseDialog = (ImageView) markersDialog.findViewById(R.id.img_dialog_close);
        imgCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide keeps the dialog and its list for reuse by the next cluster click, unlike
                // dismiss, which onDestroy uses.
                markersDialog.hide();
            }
        });
        // Taps on the list's parent area, outside the rows, also close the dialog.
        RelativeLayout rlMarker = (RelativeLayout)lvMarker.getParent();
        rlMarker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markersDialog.hide();
            }
        });
        //使得外部点击可以消失
        markersDialog.setCanceledOnTouchOutside(true);
        markersDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Once the list is visible, the next onResume must not reload markers, since that
                // would rebuild the clusters under the list the user came back to.
                isNeedRefresh = false;
            }
        });

        dialogAdapter = new MyAdapter(dialogData);
        lvMarker.setAdapter(dialogAdapter);

        currentUser = AVUser.getCurrentUser();

        // Refreshes the notice and map style, then posts itself again after 100000 ms, so it
        // repeats until onPause removes it from the handler.
        noticeRunnable = new Runnable() {
            @Override
            public void run() {
                updateNotice();

                updateMapType();
                //100秒后再次运行
                handler.postDelayed(this, 100000);
            }
        };

        tvNoticeDate = (TextView) findViewById(R.id.tv_notice_date);
        tvNoticeMsg = (TextView) findViewById(R.id.tv_notice_msg);

        tvNoticeMsg.setOnClickListener(new View.OnClickListener() {
            private boolean canBeat = false;

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Main2Activity.this, TowerNewActivity.class);
                startActivity(intent);
            }
        });

        // Zooms the map back out to a fixed point at zoom 5, the same view the map shows once
        // loaded.
        imgLocTower = (ImageView) findViewById(R.id.img_loc_tower);
        imgLocTower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMarksFlag = false;
                zoomLevel = 5;
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(34.7568711, 113.663221), zoomLevel));
            }
        });

        imgCamera = (ImageView) findViewById(R.id.img_camera);
        // Starts the frame animation of the camera button; this cast requires the drawable set on
        // img_camera in the layout to be an AnimationDrawable.
        AnimationDrawable animationDrawable = (AnimationDrawable)imgCamera.getDrawable();
        animationDrawable.start();
        imgCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(Main2Activity.this, "mainCamera");

                startActivity(new Intent(Main2Activity.this, CameraActivity.class));
            }
        });

        imgSetting = (ImageView) findViewById(R.id.img_main_setting);
        imgSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(Main2Activity.this, "mainSetting");
                startActivity(new Intent(Main2Activity.this, SettingActivity.class));
            }
        });

        imgUserInfo = (ImageView) findViewById(R.id.img_user_info);
        imgUserInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(Main2Activity.this, "mainMyPhoto");
                startActivity(new Intent(Main2Activity.this, UserInfoActivity.class));
            }
        });

        imgLoc = (ImageView) findViewById(R.id.img_custom_loc);
        // Moves the camera to the last fix at zoom 16; before the first fix arrives, currentLatLng
        // is null and the tap only updates the fields.
        imgLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(Main2Activity.this, "mainMyLocation");
                showMarksFlag = true;
                zoomLevel = 16;
                if (currentLatLng != null)
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, zoomLevel));
            }
        });

        aMap = mMapView.getMap();
        UiSettings settings = aMap.getUiSettings();//设置地图属性
        settings.setZoomControlsEnabled(false);

        aMap.setTrafficEnabled(false);
        aMap.setMyLocationEnabled(true);
        aMap.setMyLocationType(1);
        // Both adapter methods return the same custom view from render, so the whole window, frame
        // included, comes from ll_map_content.
        aMap.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {
            // 设置自定义InfoWindow样式
            @Override
            public View getInfoWindow(Marker marker) {
                return render(marker);
            }

            // 设置自定义显示信息
            @Override
            public View getInfoContents(Marker marker) {
                return render(marker);
            }
        });

        // A tap on empty map closes the info window of the marker last opened, if any.
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (currentMarker != null){
                    currentMarker.hideInfoWindow();


                }

            }
        });

        aMap.getUiSettings().setLogoPosition(0);

        // Once the map tiles finish loading, the camera is sent to the same fixed point at zoom 5
        // used by the tower button.
        aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                zoomLevel = 5;
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(34.7568711, 113.663221), zoomLevel));
            }
        });
    }

    /**
     * Builds a fresh info window view for a marker. The cluster click stores the tapped RegionItem
     * on the marker right before showing the window, and the item type decides the beat button.
     * Type 1 shows the beat count, type 2 offers a beat, and the rest show a disabled button.
     * Views are inflated again on each call, and the fields are overwritten, so the beat listener
     * only ever touches the latest window.
     */
    private View render(Marker marker) {
        llShowContent = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.ll_map_content,null);
        imgShowInfo = (ImageView) llShowContent.findViewById(R.id.img_show_info);
        tvUserName = (TextView) llShowContent.findViewById(R.id.tv_show_info_user_name);
        tvGhostName = (TextView) llShowContent.findViewById(R.id.tv_ghost_name);
        imgBeat = (ImageView)llShowContent.findViewById(R.id.img_beat);
        tvBeatCount = (TextView)llShowContent.findViewById(R.id.tv_main_beat_count);

        final RegionItem regionItem = (RegionItem) marker.getObject();
        // Type 4 returns the inflated layout with no data filled in and no click handlers.
        if (regionItem.getType() == 4) {
            return llShowContent;
        }
        final AVObject imgInfo = regionItem.getImageInfo();
        AVUser user = imgInfo.getAVUser("user");

        final String objectId = imgInfo.getObjectId();
        // Asks the file service for a 106 by 106 thumbnail URL, not the full image.
        String url = imgInfo.getAVFile("image").getThumbnailUrl(true, 106, 106);
        String userName = user.getString("nickName");
        final String ghostName = imgInfo.getString("ghostName");

        //add umeng event enter this
        HashMap<String, String> map = new HashMap<>();
        map.put("id", objectId);
        MobclickAgent.onEvent(this, "eachMarkerClick", map);

        ImageLoader.getInstance().displayImage(url, imgShowInfo, MyApplication.displayImageOptionsCircleCorner);

        tvBeatCount.setText("");

        if (regionItem.getType() == 1) {
            //已点过 显示次数
            imgBeat.setImageResource(R.drawable.bg_main_beat_count);
            tvBeatCount.setText("" + imgInfo.getInt("beatCount"));
        } else if (regionItem.getType() == 2) {
            //没点过 设置点击
            imgBeat.setImageResource(R.drawable.bg_main_beat);
            imgBeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A beat writes three records in the background without waiting: a beatInfo
                    // row linking user and image, plus an increment of beatCount on the user and
                    // on the image. The local item switches to type 1 at once, so reopening this
                    // window shows the count instead of the button.
                    AVObject beat = new AVObject("beatInfo");
                    beat.put("user", AVUser.getCurrentUser());
                    beat.put("imageInfo", imgInfo);
                    beat.saveInBackground();

                    AVUser cUser = AVUser.getCurrentUser();
                    cUser.increment("beatCount", 1);
                    cUser.saveInBackground();

                    regionItem.setType(1);

                    imgInfo.increment("beatCount");
                    imgInfo.saveInBackground();

                    imgBeat.setImageResource(R.drawable.bg_main_beat_count);
                    imgBeat.setClickable(false);
                    // Reads the image's beatCount after the local increment; for example a count
                    // of 7 before the tap shows 8.
                    tvBeatCount.setText("" + imgInfo.getInt("beatCount"));
                    // currentMarker is the marker whose window this is, because the cluster click
                    // sets it right after showing the window.
                    currentMarker.setIcon(bitmapDescriptorRed);

                }
            });
        } else {
            //自己的或者不在范围内的
            imgBeat.setImageResource(R.drawable.bg_main_not_beat);
            tvBeatCount.setText("");
            imgBeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //do nothing
                }
            });
        }
        llShowContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Main2Activity.this, InfoActivity.class);
                intent.putExtra("objectId", objectId);
                intent.putExtra("canBeat", regionItem.getType() == 2);
                startActivity(intent);
            }
        });
        tvUserName.setText(userName);
        tvGhostName.setText(ghostName);

        return llShowContent;

    }

    /**
     * Second step of the first-run guide, started from the welcome overlay in showMarkers. It pans
     * to a fixed point, waits 300 ms for the map to settle, and projects the first tower's
     * coordinates to screen pixels. Then it places an invisible 250 by 250 target view there and
     * shows a tip over it. Pressing the tip's button leads on to showCameraTip, also after 300 ms.
     */
    private void showTowerGuide() {
        aMap.animateCamera(CameraUpdateFactory.changeLatLng(
                new LatLng(34.7568711, 113.663221)),
                new AMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ImageView imageView = new ImageView(Main2Activity.this);
                                imageView.setImageResource(R.drawable.guide_tower);
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                params.topMargin = Utils.dip2px(Main2Activity.this,80);



                                imageView.setLayoutParams(params);

                                Point p = aMap.getProjection().toScreenLocation(new LatLng(39.901652, 116.404844));
                                View view = new ImageView(Main2Activity.this);
                                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(250, 250);
                                // The target's top-left is pulled up 190 px and left 130 px from
                                // the projected point; for a point at (500, 800) the view spans
                                // left 370 to 620 and top 610 to 860.
                                params1.topMargin = p.y - 120 - 70;
                                params1.leftMargin = p.x - 120 - 10;
                                view.setLayoutParams(params1);

                                // The tip target must be a child of the layout's root view,
                                // assumed here to be a RelativeLayout, so the margins above place
                                // it by screen position.
                                RelativeLayout relativeLayout = (RelativeLayout) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
                                relativeLayout.addView(view);

                                ShowTipsView showtips = new ShowTipsBuilder(Main2Activity.this)
                                        .setTarget(view)
                                        .setCustomView(imageView)
                                        .setCircleColor(Color.TRANSPARENT)
                                        .setBackgroundColor(Color.BLACK)
                                        .setCallback(new ShowTipsViewInterface() {
                                            @Override
                                            public void gotItClicked() {
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showCameraTip();
                                                    }
                                                },300);
                                            }
                                        })
                                        .build();
                                showtips.show(Main2Activity.this);
                            }
                        }, 300);
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled pan still shows the guide, at whatever position the camera
                        // stopped.
                        onFinish();

                    }
                });
    }

    /**
     * Shows a tip over the middle marker currently on screen, for example index 2 of 5 markers;
     * with no markers on screen, get(0) on the empty list throws. The 140 by 140 target sits just
     * below the marker's point, centered horizontally by the 70 px offset, and the tip's button
     * chains to showCameraTip.
     */
    private void showGhostTip() {
        List<Marker> markers = aMap.getMapScreenMarkers();
        int size = markers.size();
        int middleIndex = size / 2;
        Marker m = markers.get(middleIndex);

        ImageView imageView = new ImageView(Main2Activity.this);
        imageView.setImageResource(R.drawable.guide_ghost);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.topMargin = Utils.dip2px(Main2Activity.this,150);
        imageView.setLayoutParams(params);

        Point p = aMap.getProjection().toScreenLocation(m.getPosition());
        View view = new ImageView(Main2Activity.this);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(140, 140);
        params1.topMargin = p.y;
        params1.leftMargin = p.x - 70;
        view.setLayoutParams(params1);

        RelativeLayout relativeLayout = (RelativeLayout) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        relativeLayout.addView(view);

        ShowTipsView showtips = new ShowTipsBuilder(Main2Activity.this)
                .setTarget(view)
                .setCustomView(imageView)
                .setCircleColor(Color.TRANSPARENT)
                .setBackgroundColor(Color.BLACK)
                .setCallback(new ShowTipsViewInterface() {
                    @Override
                    public void gotItClicked() {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showCameraTip();
                            }
                        },300);
                    }
                })
                .build();
        showtips.show(Main2Activity.this);
    }

    /**
     * Last guide step: a tip anchored on the camera button, with the guide image placed above it
     * at the bottom right, and no callback, so the chain ends here.
     */
    private void showCameraTip() {


        ImageView imageView = new ImageView(Main2Activity.this);
        imageView.setImageResource(R.drawable.guide_camera);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.bottomMargin = Utils.dip2px(Main2Activity.this,120);
        params.rightMargin = Utils.dip2px(Main2Activity.this,30);

        imageView.setLayoutParams(params);

        ShowTipsView showtips = new ShowTipsBuilder(Main2Activity.this)
                .setTarget(imgCamera)
                .setCustomView(imageView)
                .setCircleColor(Color.TRANSPARENT)
                .setBackgroundColor(Color.BLACK)
                .build();
        showtips.show(Main2Activity.this);
    }


    @Deprecated
    private void showDialogListTip() {
        ImageView imageView = new ImageView(Main2Activity.this);
        imageView.setImageResource(R.drawable.guide_ghost);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.topMargin = Utils.dip2px(Main2Activity.this,80);

        imageView.setLayoutParams(params);

        ShowTipsRectView2 showtips = new ShowTipsRectView2(Main2Activity.this);
        // Targets the list's second visible child, so the list must already show at least two
        // rows.
        showtips.setTarget(lvMarker.getChildAt(1));
        showtips.setViewGroup((ViewGroup) lvMarker.getParent());
        showtips.setCustomView(imageView);
        showtips.setCircleColor(Color.TRANSPARENT);
        showtips.setBackground_color(Color.BLACK);
        showtips.setDelay(300);
        showtips.show(Main2Activity.this);
    }

    /**
     * Fetches the single newest record marked isNormal that has a user, and includes that user so
     * the nickname in the notice needs no second query.
     */
    private void updateNotice() {

        AVQuery<AVObject> query = new AVQuery<>("imageInfo");
        query.limit(1);
        query.include("user");
        query.whereEqualTo("isNormal", true);
        query.whereExists("user");
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // Shows the newest normal image that has a user (its nickname is part of the
                // message). Nothing changes on an error or an empty result.
                if (e == null && !list.isEmpty()) {
                    AVObject imgInfo = list.get(0);
                    tvNoticeDate.setText(ToolDateTime.formatFriendly(imgInfo.getCreatedAt()));
                    notiImageInfoId = imgInfo.getObjectId();
                    imageNoticeInfo = imgInfo;
                    if (!TextUtils.isEmpty(imgInfo.getString("addressName"))) {
                        // The message text includes the address only when addressName is
                        // non-empty; otherwise it names just the ghost and the user.
                        tvNoticeMsg.setText("一只" + imgInfo.getString("ghostName") + "在" + imgInfo.getString("addressName") + "被" + imgInfo.getAVUser("user").getString("nickName") + "抓住了");
                    }else {
                        tvNoticeMsg.setText("一只" + imgInfo.getString("ghostName") + "被" + imgInfo.getAVUser("user").getString("nickName") + "抓住了");
                    }
                }
            }
        });
    }

    /**
     * Switches to the normal style in daytime and the night style otherwise, calling setMapType
     * only when the type must change.
     */
    private void updateMapType() {
        if (ToolDateTime.isDay()) {
            if (aMap.getMapType() != AMap.MAP_TYPE_NORMAL) {
                aMap.setMapType(AMap.MAP_TYPE_NORMAL);
            }
        } else {
            if (aMap.getMapType() != AMap.MAP_TYPE_NIGHT) {
                aMap.setMapType(AMap.MAP_TYPE_NIGHT);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The proxy is released first; stopLocation allows a null proxy, and mMapView is null when
        // onCreate redirected to login, which is why the map and dialog calls are guarded.
        stopLocation();
        if (mMapView != null) {
            mMapView.onDestroy();
            markersDialog.dismiss();
        }
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        mMapView.onResume();

        // These run immediately and also once more straight away from noticeRunnable posted below,
        // which then keeps repeating them every 100 seconds.
        updateNotice();
        updateMapType();
        // Adds both tower markers again on each resume, on top of any already on the map.
        initTower();

        handler.post(noticeRunnable);

        // Markers reload only when a fix exists and no list dialog has blocked the refresh; the
        // first load otherwise comes from the location listener.
        if (currentLatLng != null && isNeedRefresh) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    initMarkers(currentLatLng.latitude, currentLatLng.longitude);
                }
            });
            // run() executes the Runnable on the calling thread, so initMarkers starts its queries
            // here before the flag below is cleared.
            thread.run();

            isNeedRefresh = false;
        }

        if (isNeedRefreshAfterCamera) {
            if (currentLatLng != null) {
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, aMap.getMaxZoomLevel() - 2));
            }
            isNeedRefreshAfterCamera = false;
        }

        // While the list stays open, only the row the user opened is redrawn, so a beat made on
        // the detail screen and written into dialogData shows without rebuilding the list.
        if (markersDialog != null && markersDialog.isShowing()) {
            isNeedRefresh = false;
            dialogAdapter.updateSingleRow(lvMarker,currentMarkerListItemId);
        }


    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        mMapView.onPause();

        handler.removeCallbacks(noticeRunnable);
    }

    /**
     * Loads markers in three chained background queries, each starting only if the previous one
     * succeeded. First come up to 150 newest normal images, then up to 150 normal images within 10
     * km of the given point. Last come up to 150 of the current user's beatInfo rows. mergeData
     * then classes the images and showMarkers draws them. Any query error stops the chain silently
     * and the map keeps its old markers.
     */
    private void initMarkers(final double geoLat, final double geoLng) {


        final AVQuery<AVObject> allQuery = new AVQuery<>("imageInfo");
        allQuery.include("user");
        allQuery.whereEqualTo("isNormal", true);
        allQuery.limit(150);

        allQuery.orderByDescending("updatedAt");
        allQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(final List<AVObject> listAll, AVException e) {
                if (e == null) {
                    AVGeoPoint point = new AVGeoPoint(geoLat, geoLng);
                    AVQuery<AVObject> query = new AVQuery<>("imageInfo");
                    // The 10 km radius matches the 10000 m circle drawn by initMyLocation, so type
                    // 2 markers fall inside that circle.
                    query.whereWithinKilometers("location", point, 10.0);
                    query.include("user");
                    query.limit(150);
                    query.orderByDescending("updatedAt");
                    query.whereEqualTo("isNormal", true);
                    query.findInBackground(new FindCallback<AVObject>() {
                        @Override
                        public void done(final List<AVObject> listScope, AVException e) {
                            if (e == null) {
                                final AVQuery<AVObject> beatQuery = AVQuery.getQuery("beatInfo");
                                beatQuery.whereEqualTo("user", AVUser.getCurrentUser());
                                beatQuery.limit(150);
                                beatQuery.include("user");
                                beatQuery.orderByDescending("updatedAt");

                                beatQuery.findInBackground(new FindCallback<AVObject>() {
                                    @Override
                                    public void done(final List<AVObject> list, AVException e) {
                                        if (e == null) {
                                            Thread thread = new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    data = mergeData(listAll, listScope, list);

                                                    showMarkers(data);
                                                }
                                            });
                                            // As in onResume, run() executes mergeData and
                                            // showMarkers on the thread that delivered this
                                            // callback.
                                            thread.run();

                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });


    }

    /**
     * Builds a new cluster overlay with a 50 dp cluster size and gives it three listeners. One
     * redraws the location circle and towers after the overlay clears the map. One sends tower
     * taps to their screens. One handles cluster taps. It then turns each data row into a
     * RegionItem at the image's stored location. The first time this runs, it also shows the
     * welcome overlay that starts the guide chain.
     */
    private void showMarkers(final List<HashMap<String, Object>> data) {
        final ClusterOverlay clusterOverlay = new ClusterOverlay(aMap, Utils.dip2px(getApplicationContext(), 50), getApplicationContext());
        clusterOverlay.setOnMapClearFinishedListener(new ClusterOverlay.OnMapClearFinishedListener() {
            @Override
            public void onMapClearFinished() {
                initMyLocation();
                initTower();
            }
        });
        clusterOverlay.setOnOtherMarkerClickListener(new ClusterOverlay.OnOtherMarkerClickListener() {
            @Override
            public boolean onOtherMarkerClick(Marker marker) {
                String type = marker.getSnippet();
                if ("tower".equalsIgnoreCase(type)) {

                    MobclickAgent.onEvent(Main2Activity.this, "mianTower");
                    startActivity(new Intent(Main2Activity.this, MainUserActivity.class));
                } else if ("towerNew".equalsIgnoreCase(type)) {

                    MobclickAgent.onEvent(Main2Activity.this, "towerNew");

                    startActivity(new Intent(Main2Activity.this, TowerNewActivity.class));
                }
                // Returning true marks the tap as handled for any marker routed here, towers or
                // not.
                return true;
            }
        });
        clusterOverlay.setOnClusterClickListener(new ClusterClickListener() {
            @Override
            public void onClick(Marker marker, Cluster cluster) {
                final List<ClusterItem> clusterItems = cluster.getClusterItems();
                // A single-item cluster opens its info window; the item is stored on the marker
                // first because render reads it from marker.getObject().
                if (clusterItems.size() == 1) {

                    MobclickAgent.onEvent(Main2Activity.this, "mainMarkers");
                    marker.setTitle("");
                    marker.setObject(clusterItems.get(0));
                    marker.showInfoWindow();
                    currentMarker = marker;


                } else {
                    final LatLng southwest = new LatLng(cluster.getMinLatitude(), cluster.getMinLongitude());
                    final LatLng northeast = new LatLng(cluster.getMaxLatitude(), cluster.getMaxLongitude());
                    // Remembers the zoom before animating to the cluster's bounds with 100 px
                    // padding. If the zoom is unchanged when the animation ends, the items cannot
                    // be split by zooming, for example when all share one spot. In that case they
                    // are shown in the list dialog instead.
                    zoomLevel = aMap.getCameraPosition().zoom;
                    aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(southwest, northeast), 100), new AMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            if (aMap.getCameraPosition().zoom == zoomLevel) {
                                dialogData.clear();
                                dialogData.addAll(clusterItems);
                                dialogAdapter.notifyDataSetChanged();
                                markersDialog.show();

                                isNeedRefresh = false;
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            }
        });
        List<ClusterItem> items = new ArrayList<ClusterItem>();
        for (int i = 0; i < data.size(); i++) {
            HashMap<String, Object> dataItem = data.get(i);
            // Reads the type and the record stored by mergeData; the record's key is the row index
            // as a string, so row i is read with key "" + i.
            int type = (Integer) dataItem.get("type");

            final AVObject imgInfo = (AVObject) dataItem.get("" + i);
            AVGeoPoint point = imgInfo.getAVGeoPoint("location");
            LatLng pLatLng = new LatLng(point.getLatitude(),
                    point.getLongitude());

            RegionItem item = new RegionItem(pLatLng, imgInfo, type);
            items.add(item);

        }
        clusterOverlay.addClusterItems(items);

        // The welcome overlay shows once; the flag is committed right away, so even if the user
        // never taps the overlay it will not show again.
        boolean isWelcomeShown = sharedPreferences.getBoolean("welcome",false);
        if (!isWelcomeShown) {
            final View view = findViewById(R.id.rl_guide_welcome_2);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    view.setVisibility(View.GONE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showTowerGuide();
                        }
                    },500);
                }
            });

            sharedPreferences.edit().putBoolean("welcome",true).commit();
        }
    }

    /**
     * Removes the listener and destroys the proxy, then clears the field so a second call does
     * nothing.
     */
    private void stopLocation() {
        if (mLocationManagerProxy != null) {
            mLocationManagerProxy.removeUpdates(myListener);
            mLocationManagerProxy.destory();
        }
        mLocationManagerProxy = null;
    }


    /**
     * @param listAll     所有图片
     * @param scopeList   周围10公里内的图片
     * @param beatedList  自己点过的
     * @return 0，自己的 1.点过的 2.我在周围没点过的 3.其他的
     */
    private List<HashMap<String, Object>> mergeData(List<AVObject> listAll, List<AVObject> scopeList, List<AVObject> beatedList) {


        // Walks listAll in order and skips records with no user. Each kept record is stored under
        // its output index, so if the second of three records is skipped, the third gets key "1".
        // Types are tested in order: own image 0, already beaten 1, within 10 km 2, anything else
        // 3. An image both beaten and nearby becomes 1, and one of the user's own images stays 0
        // even when nearby.
        List<HashMap<String, Object>> data = new ArrayList<>();
        List<String> scopeIds = getAVObjectIds(scopeList);
        List<String> beatedIds = getBeatInfoAVObjectIds(beatedList);
        for (int i = 0; i < listAll.size(); i++) {
            AVObject object = listAll.get(i);
            AVUser user = object.getAVUser("user");
            if (user == null) {
                continue;
            }

            HashMap<String, Object> map = new HashMap<>();
            map.put("" + data.size(), object);

            // With no current user, no record can be type 0.
            if (currentUser != null && currentUser.getObjectId().equals(user.getObjectId())) {
                //自己的
                map.put("type", 0);
            } else if (!beatedIds.isEmpty() && beatedIds.contains(object.getObjectId())) {
                //抓过来的 已点到
                map.put("type", 1);
            } else if (!scopeIds.isEmpty() && scopeIds.contains(object.getObjectId())) {
                //抓过来的 未点到
                map.put("type", 2);
            } else {
                //别人的
                map.put("type", 3);
            }
            data.add(map);
        }
        return data;
    }

    private List<String> getAVObjectIds(List<AVObject> data) {
        List<String> list = new ArrayList<>();
        if (data != null) {
            for (AVObject object : data) {
                list.add(object.getObjectId());
            }
        }
        return list;
    }

    /**
     * Collects the id of the image each beatInfo row points to, so mergeData can match them
     * against image ids; every row must have its imageInfo pointer set.
     */
    private List<String> getBeatInfoAVObjectIds(List<AVObject> data) {
        List<String> list = new ArrayList<>();
        if (data != null) {
            for (AVObject object : data) {
                list.add(object.getAVObject("imageInfo").getObjectId());
            }
        }
        return list;
    }

    /**
     * Requests fixes from the network provider only, at most every 60 s and after 15 m of
     * movement; the listener removes itself after the first good fix.
     */
    private void initLocation() {
        mLocationManagerProxy = LocationManagerProxy.getInstance(this);
        //只使用网络定位
        mLocationManagerProxy.requestLocationData("lbs", 60 * 1000, 15f, myListener);
        mLocationManagerProxy.setGpsEnable(false);
    }

    private class MyLocationListener implements AMapLocationListener {

        @Override
        public void onLocationChanged(AMapLocation amapLocation) {

            // Uses a fix only when it exists and reports error code 0; other callbacks are ignored
            // and updates stay active until a good one arrives.
            if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
                Double geoLat = amapLocation.getLatitude();
                Double geoLng = amapLocation.getLongitude();
                mLocationManagerProxy.removeUpdates(myListener);

                Bundle locBundle = amapLocation.getExtras();
                if (locBundle != null) {
                    String cityCode = locBundle.getString("citycode");
                    String desc = locBundle.getString("desc");
                }

                // Centers on the fix, draws the 10 km circle, then zooms to 11 if the "isFirst"
                // preference is true or to 4 otherwise, and loads markers around this point.
                currentLatLng = new LatLng(geoLat, geoLng);
                aMap.moveCamera(CameraUpdateFactory.changeLatLng(currentLatLng));
                initMyLocation();

                boolean isFirst = sharedPreferences.getBoolean("isFirst", false);
                if (isFirst) {
                    aMap.animateCamera(CameraUpdateFactory.zoomTo(11));
                } else {
                    aMap.animateCamera(CameraUpdateFactory.zoomTo(4));
                }

                initMarkers(geoLat, geoLng);

            }
        }

        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }

    private void classifyByArea() {


    }

    /**
     * 按照面积分类
     *
     * @param latLngs 左右的经纬度
     * @param areaNum 分区数量
     * @return 暂时返回null
     */
    private List<Map<String, Double>> getClassifyArea(LatLng[] latLngs, int areaNum) {

        LatLng latLngLeft = latLngs[0];
        LatLng latLngBottom = latLngs[1];
        double left = latLngLeft.latitude;
        double right = latLngBottom.latitude;
        double top = latLngLeft.longitude;
        double bottom = latLngBottom.longitude;

        double perAreaWidth = (left - right) / areaNum;
        double perAreaHeight = (top - bottom) / areaNum;

        for (int i = 0; i < areaNum; i++) {
            Map<String, Double> map = new HashMap<>();
            map.put("left", left + i * perAreaWidth);
        }


        return null;
    }

    /**
     * Binds cluster items, all of which must be RegionItems, to rows of the marker list dialog. It
     * shares the static dialogData list, so changes made through updateDialogData show on the next
     * bind. Item ids are the row positions, which updateSingleRow relies on.
     */
    private class MyAdapter extends BaseAdapter {

        private List<ClusterItem> data;

        private MyAdapter(List<ClusterItem> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field and listener below is set on each call, or a
            // reused row would keep the previous item's image, count or beat handler.
            if (convertView == null) {
                convertView = LayoutInflater.from(Main2Activity.this).inflate(R.layout.ll_main_markers_item, null);
            }
            final RegionItem regionItem = (RegionItem) data.get(position);
            final AVObject imgInfo = regionItem.getImageInfo();

            ImageView imgShowInfo = (ImageView) ViewHolder.get(convertView, R.id.img_show_info);
            TextView tvUserName = (TextView) ViewHolder.get(convertView, R.id.tv_show_info_user_name);
            TextView tvGhostName = (TextView) ViewHolder.get(convertView, R.id.tv_ghost_name);
            final ImageView imgBeat = (ImageView) ViewHolder.get(convertView, R.id.img_beat);
            final TextView tvBeatCount = (TextView) ViewHolder.get(convertView, R.id.tv_main_beat_count);

            tvBeatCount.setText("");
            if (regionItem.getType() == 1) {
                //已点过 显示次数
                imgBeat.setImageResource(R.drawable.bg_main_beat_count);
                tvBeatCount.setText("" + imgInfo.getInt("beatCount"));
            } else if (regionItem.getType() == 2) {
                //没点过 设置点击
                imgBeat.setImageResource(R.drawable.bg_main_beat);

            } else {
                //自己的或者不在范围内的
                imgBeat.setImageResource(R.drawable.bg_main_not_beat);

            }

            AVUser user = imgInfo.getAVUser("user");

            final String objectId = imgInfo.getObjectId();
            String url = imgInfo.getAVFile("image").getThumbnailUrl(true, 106, 106);
            String userName = user.getString("nickName");
            String ghostName = imgInfo.getString("ghostName");

            // The placeholder goes in before loading starts, so a recycled row does not show the
            // previous item's thumbnail while the new one loads.
            imgShowInfo.setImageResource(R.drawable.bg_loding_tower);
            ImageLoader.getInstance().displayImage(url, imgShowInfo, MyApplication.displayImageOptionsCircleCorner);

            if (regionItem.getType() == 2) {
                imgBeat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row is made unclickable first so a second tap cannot record another
                        // beat; the writes then match the ones in render, and the count reflects
                        // the local increment.
                        imgBeat.setClickable(false);
                        AVObject beat = new AVObject("beatInfo");
                        beat.put("user", AVUser.getCurrentUser());
                        beat.put("imageInfo", imgInfo);
                        beat.saveInBackground();

                        AVUser cUser = AVUser.getCurrentUser();
                        cUser.increment("beatCount", 1);
                        cUser.saveInBackground();

                        regionItem.setType(1);

                        imgInfo.increment("beatCount");
                        imgInfo.saveInBackground();

                        imgBeat.setImageResource(R.drawable.bg_main_beat_count);
                        tvBeatCount.setText(imgInfo.getNumber("beatCount").toString());
                    }
                });
            } else {
                if (regionItem.getType() != 1) {
                    tvBeatCount.setText("");
                }
                imgBeat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //do nothing
                    }
                });
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(Main2Activity.this, "mainMarkers");
                    currentMarkerListItemId = position;

                    Intent intent = new Intent(Main2Activity.this, InfoActivity.class);
                    intent.putExtra("objectId", objectId);
                    //此处 canBeat 是点击未点过的才可点击，= true
                    intent.putExtra("canBeat", regionItem.getType() == 2);
                    intent.putExtra("position",position);
                    startActivity(intent);

                }
            });
            tvGhostName.setText(ghostName);
            tvUserName.setText(userName);

            return convertView;
        }
        /**
         * Rebinds just one visible row by calling getView on its existing child view. The loop
         * runs over the visible positions, from first to last. Since getItemId returns the
         * position, id is matched against the row position, and a row scrolled out of view, or id
         * -1, matches nothing, so no row is redrawn.
         */
        private void updateSingleRow(ListView listView, long id) {
            if (listView != null) {
                int start = listView.getFirstVisiblePosition();
                for (int i = start, j = listView.getLastVisiblePosition(); i <= j; i++)
                    if (id == listView.getItemIdAtPosition(i)) {
                        View view = listView.getChildAt(i - start);
                        getView(i, view, listView);
                        break;
                    }
            }
        }
    }

    /**
     * Draws a 10000 m circle around the last fix with a translucent red fill and no visible
     * stroke; without a fix it draws nothing.
     */
    private void initMyLocation() {
        if (currentLatLng != null) {
            CircleOptions circleOptions = new CircleOptions();
            circleOptions.center(currentLatLng);

            circleOptions.fillColor(Color.argb(40, 239, 81, 81));
            circleOptions.strokeColor(Color.BLUE);
            circleOptions.radius(10000);
            circleOptions.strokeWidth(0);
            aMap.addCircle(circleOptions);

        }
    }


    @Override
    public void onBackPressed() {
        // Sends the task to the background instead of finishing, so the map and its loaded markers
        // are kept for the next return.
        moveTaskToBack(true);//默认执行的是finish();回到桌面
    }

    /**
     * Changes the type of one dialog item in place; positions outside 0 to size-1, or an empty
     * list, are ignored. The change shows when the row is next bound, for example by
     * updateSingleRow in onResume.
     */
    public static void updateDialogData(int position, int type) {
        if (dialogData != null && !dialogData.isEmpty() && position < dialogData.size() && position >= 0) {
            RegionItem regionItem = (RegionItem) dialogData.get(position);
            regionItem.setType(type);
        }
    }
}
