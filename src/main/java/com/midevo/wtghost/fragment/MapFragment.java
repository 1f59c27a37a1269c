/*
 * Shows the current user's image records on a clustered map, along with an own-location marker and
 * two fixed tower markers. onCreateView prepares the bitmaps, then initViews builds the
 * marker-list dialog and map listeners and starts initData, while initLocation asks for a position
 * fix. initData queries the user's "imageInfo" records, mergeData wraps each one in a map, and
 * showMarkers feeds them to a ClusterOverlay, whose clear callback re-adds the location and tower
 * markers. Tapping a one-item cluster opens an info window built by render. Tapping a larger
 * cluster zooms to it or, if the zoom stays the same, lists its items in a full-screen dialog
 * backed by MyAdapter and the shared dialogData list.
 */
package com.midevo.wtghost.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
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
import com.amap.api.maps.SupportMapFragment;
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
import com.midevo.wtghost.activity.InfoActivity;
import com.midevo.wtghost.activity.MainUserActivity;
import com.midevo.wtghost.activity.TowerNewActivity;
import com.midevo.wtghost.common.amap.Cluster;
import com.midevo.wtghost.common.amap.ClusterClickListener;
import com.midevo.wtghost.common.amap.ClusterItem;
import com.midevo.wtghost.common.amap.ClusterOverlay;
import com.midevo.wtghost.common.amap.RegionItem;
import com.midevo.wtghost.common.utils.Utils;
import com.midevo.wtghost.common.utils.ViewHolder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Hosts its own MapView inside the inflated layout and forwards the map lifecycle from
 * onCreateView, onResume, onPause, onSaveInstanceState and onDestroy.
 */
public class MapFragment extends SupportMapFragment {

    private View view;
    private MapView mMapView;
    private AMap aMap;
    private LocationManagerProxy mLocationManagerProxy;
    private ImageView imgNone;
    private LinearLayout llShowContent;
    private ImageView imgShowInfo;
    private TextView tvUserName;
    private ImageView imgBeat;
    private TextView tvBeatCount;
    private TextView tvGhostName;
    /**
     * Created with the fragment so that initLocation, the listener itself and stopLocation all
     * register and remove the same instance.
     */
    private AMapLocationListener myListener = new MyLocationListener();
    private BitmapDescriptor bitmapDescriptorGray;
    private BitmapDescriptor bitmapDescriptorRed;
    /**
     * Latest merged query result; each entry holds one record under its index as a string key,
     * plus an Integer "type".
     */
    private List<HashMap<String, Object>> data;
    private BitmapDescriptor bitmapTower;
    private BitmapDescriptor bitmapTowerNew;
    private BitmapDescriptor bitmapDescriptorLocBlue;
    private BitmapDescriptor bitmapDescriptorLocAzure;
    private LatLng currentLatLng;
    /**
     * Filled in onCreateView before any location fix arrives, then passed as the icon list of the
     * own-location marker in initMyLocation.
     */
    private ArrayList<BitmapDescriptor> bitmapDescriptorLocs = new ArrayList<BitmapDescriptor>();
    private Dialog markersDialog;
    private ListView lvMarker;
    private ImageView imgCloseDialog;
    private MyAdapter dialogAdapter;
    /**
     * Screen size in pixels, used to stretch the marker-list dialog to full screen.
     */
    private int screenW;
    private int screenH;
    /**
     * Marker whose info window was last clicked or shown, so a tap on the empty map can hide it;
     * stays null until the first marker interaction.
     */
    private Marker currentMarker;
    /**
     * Camera zoom recorded just before animating to a cluster's bounds; onFinish compares it to
     * the new zoom to decide whether to open the list dialog.
     */
    private float zoomLevel=0;
    /**
     * Static and shared with MyAdapter, which keeps this same list reference; the cluster callback
     * clears and refills it and then notifies the adapter, so the list must never be swapped for a
     * new instance.
     */
    private static List<ClusterItem> dialogData = new ArrayList<ClusterItem>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_map, container, false);
        mMapView = (MapView) view.findViewById(R.id.my_bmapView);

        // The MapView must get onCreate with the saved state before initViews calls getMap on it.
        mMapView.onCreate(savedInstanceState);

        // Ghost marker bitmaps are decoded and scaled to 110 by 140 pixels before being wrapped as
        // descriptors.
        bitmapDescriptorGray = BitmapDescriptorFactory
                .fromBitmap(Utils.zoomBitmap(BitmapFactory.decodeResource(
                        getResources(), R.drawable.ghost_location_gray), 110,
                        140));
        bitmapDescriptorRed = BitmapDescriptorFactory
                .fromBitmap(Utils.zoomBitmap(BitmapFactory.decodeResource(
                        getResources(), R.drawable.ghost_location_red), 110,
                        140));
        bitmapTower = BitmapDescriptorFactory
                .fromResource(R.drawable.main_tower_normal);
        bitmapTowerNew = BitmapDescriptorFactory
                .fromResource(R.drawable.main_tower_new);
        bitmapDescriptorLocBlue = BitmapDescriptorFactory.fromResource(R.drawable.my_loc_1);
        bitmapDescriptorLocAzure = BitmapDescriptorFactory.fromResource(R.drawable.my_loc_2);
        bitmapDescriptorLocs.add(bitmapDescriptorLocBlue);
        bitmapDescriptorLocs.add(bitmapDescriptorLocAzure);


        // initViews must run first: the location callback moves the camera on aMap, which
        // initViews assigns.
        initViews();

        initLocation();






        return view;
    }

    /**
     * Adds two fixed markers; their snippets "tower" and "towerNew" are what the other-marker
     * listener in showMarkers checks to pick the activity to open. Called again after every
     * overlay map clear.
     */
    private void initTower() {
        LatLng point = new LatLng(39.901652,116.404844);
        //构建MarkerOption，用于在地图上添加Marker
        MarkerOptions other  = new MarkerOptions()
                .position(point)
                .title("other")
                .snippet("tower")
                .icon(bitmapTower);

        //在地图上添加Marker，并显示
        aMap.addMarker(other);


        LatLng pointNew = new LatLng(29.649869,91.142578);
        //构建MarkerOption，用于在地图上添加Marker
        MarkerOptions otherNew  = new MarkerOptions()
                .position(pointNew)
                .title("other")
                .snippet("towerNew")
                .icon(bitmapTowerNew);

        //在地图上添加Marker，并显示
        aMap.addMarker(otherNew);
    }


    /**
     * Builds the full-screen list dialog once and wires the map listeners. It ends with initData,
     * so the dialog adapter is in place before any query result arrives.
     */
    private void initViews() {


        Display display = getActivity().getWindowManager().getDefaultDisplay();
        screenW = display.getWidth();
        screenH = display.getHeight();


        // The size is applied after setContentView by copying the window's current attributes and
        // overriding only width and height.
        markersDialog = new Dialog(getActivity(),R.style.full_dialog);
        markersDialog.setContentView(R.layout.ll_main_marker_list);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(markersDialog.getWindow().getAttributes());
        lp.width = screenW;
        lp.height = screenH;
        markersDialog.getWindow().setAttributes(lp);

        lvMarker = (ListView) markersDialog.findViewById(R.id.lv_markers);
        imgCloseDialog = (ImageView) markersDialog.findViewById(R.id.img_dialog_close);
        imgCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide rather than dismiss keeps the dialog and its adapter reusable for the next
                // cluster tap; onDestroy does the final dismiss.
                markersDialog.hide();
            }
        });

        // The list's parent layout surrounds the list, so a tap on the area around it also closes
        // the dialog.
        RelativeLayout relativeLayout = (RelativeLayout) lvMarker.getParent();
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markersDialog.hide();
            }
        });


        markersDialog.setCanceledOnTouchOutside(true);



        imgNone = (ImageView) view.findViewById(R.id.img_none);


        // Initial info-window view; render inflates a fresh layout on every call and reassigns
        // these fields.
        llShowContent = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.ll_map_content, null);
        imgShowInfo = (ImageView) llShowContent.findViewById(R.id.img_show_info);


        aMap = mMapView.getMap();
        aMap.setTrafficEnabled(false);// 不显示实时交通状况

        aMap.setMyLocationEnabled(true);
        //隐藏缩放按钮
        aMap.getUiSettings().setZoomControlsEnabled(false);


        // Records the tapped marker for the map-click handler and returns false, so the map still
        // applies its default marker handling.
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                Log.d("aMap", "onMarkerClick");
                currentMarker = marker;
                return false;
            }
        });

        aMap.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {
            public View getInfoWindow(Marker marker) {
                return render(marker);
            }

            public View getInfoContents(Marker marker) {
                return render(marker);
            }
        });

        // Both info-window callbacks delegate to render, which builds a complete custom view each
        // time and logs which callback asked.
        aMap.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {
            public View getInfoWindow(Marker marker) {
                Log.d("aMap","getInfoWindow");
                return render(marker);
            }

            public View getInfoContents(Marker marker) {
                Log.d("aMap","getInfoContents");
                return render(marker);
            }
        });
        //隐藏infowindow
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // The null check covers map taps made before any marker was selected.
                if (currentMarker != null){
                    currentMarker.hideInfoWindow();
                }
            }
        });
        // The adapter is handed the static dialogData list itself, not a copy.
        dialogAdapter = new MyAdapter(dialogData);
        lvMarker.setAdapter(dialogAdapter);


        initData();
    }

    /**
     * Loads the current user's "imageInfo" records. CACHE_THEN_NETWORK can call done twice, first
     * with the cached result and then with the network result. hasCache is a field of the callback
     * object, so it carries over from the first call to the second.
     */
    private void initData() {
        AVQuery<AVObject> query = new AVQuery<AVObject>("imageInfo");
        query.whereEqualTo("user", AVUser.getCurrentUser());
        query.setCachePolicy(AVQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.findInBackground(new FindCallback<AVObject>() {
            private boolean hasCache = false;
            @Override
            public void done(final List<AVObject> list, AVException e) {
                // Example: the cache returns 3 records, so markers are drawn and hasCache becomes
                // true; the network call then fails, and neither branch runs, so the map stays
                // visible.
                if (e == null && !list.isEmpty()) {
                    hasCache = true;
                    imgNone.setVisibility(View.GONE);
                    mMapView.setVisibility(View.VISIBLE);

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            data = mergeData(list);
                            showMarkers(data);
                        }
                    });

                    // run() is called directly, so mergeData and showMarkers run on the callback's
                    // own thread and finish before done returns.
                    thread.run();


                } else if (!hasCache) {
                    // Reached on an error or an empty list while nothing has been shown yet: the
                    // map is hidden and the placeholder image appears.
                    imgNone.setVisibility(View.VISIBLE);
                    mMapView.setVisibility(View.GONE);

                }
            }
        });
    }


    /**
     * Builds the info-window view from the RegionItem stored as the marker's object, which the
     * cluster click handler sets before showInfoWindow. Type 4 returns the bare inflated layout;
     * any other type fills in the thumbnail, nickname, ghost name and beat button.
     */
    private View render(Marker marker) {

        llShowContent = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.ll_map_content, null);
        imgShowInfo = (ImageView) llShowContent.findViewById(R.id.img_show_info);
        tvUserName = (TextView) llShowContent.findViewById(R.id.tv_show_info_user_name);

        tvGhostName = (TextView) llShowContent.findViewById(R.id.tv_ghost_name);
        imgBeat = (ImageView) llShowContent.findViewById(R.id.img_beat);
        tvBeatCount = (TextView) llShowContent.findViewById(R.id.tv_main_beat_count);

        final RegionItem regionItem = (RegionItem) marker.getObject();
        int type = regionItem.getType();
        if (type == 4){
           //类型为4时不填充内容
        }else {
            final AVObject imgInfo = regionItem.getImageInfo();
            // The nickname shown is the current user's, since initData only queries records whose
            // user is the current user.
            AVUser user = AVUser.getCurrentUser();
            final String objectId = imgInfo.getObjectId();
            // Asks the image file for a 106 by 106 thumbnail URL, which ImageLoader loads below
            // with circular-corner options.
            String url = imgInfo.getAVFile("image").getThumbnailUrl(true,106,106);
            String userName = user.getString("nickName");
            String ghostName = imgInfo.getString("ghostName");

            // Logs an analytics event for each rendered info window, tagged with the record's
            // objectId.
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("id", objectId);
            MobclickAgent.onEvent(getActivity(), "mEachMapPic", map);

            ImageLoader.getInstance().displayImage(url, imgShowInfo, MyApplication.displayImageOptionsCircleCorner);

            // Tapping anywhere on the window opens InfoActivity for this record's objectId.
            llShowContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), InfoActivity.class);
                    intent.putExtra("objectId",objectId);
                    startActivity(intent);

                }
            });

            /**
             *判断能否点赞
             */
            if (type == 2){
                // Type 2 means the user may still beat this record: the button gets the active
                // image and a handler that saves the beat.
                imgBeat.setImageResource(R.drawable.bg_main_beat);
                imgBeat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap writes a "beatInfo" record linking user and image, increments
                        // the "beatCount" of both the user and the image, and sets the item to
                        // type 1. The three saves run in the background with no result callback.
                        AVObject beat = new AVObject("beatInfo");
                        beat.put("user", AVUser.getCurrentUser());
                        beat.put("imageInfo", imgInfo);
                        beat.saveInBackground();

                        AVUser cUser = AVUser.getCurrentUser();
                        cUser.increment("beatCount", 1);
                        cUser.saveInBackground();

                        // Type 1 makes later renders and the list dialog show this item as already
                        // beaten, with its count.
                        regionItem.setType(1);

                        imgInfo.increment("beatCount");
                        imgInfo.saveInBackground();

                        imgBeat.setImageResource(R.drawable.bg_main_beat_count);
                        // The count is read from the local object after increment, so it shows
                        // this tap without waiting for the save.
                        tvBeatCount.setText(imgInfo.getNumber("beatCount").toString());


                    }
                });
            }else {
                // Any other type gets the inactive image and an empty count, and an empty listener
                // replaces any earlier one on the button.
                imgBeat.setImageResource(R.drawable.bg_main_not_beat);
                tvBeatCount.setText("");

                imgBeat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

            }






            tvUserName.setText(userName);
            tvGhostName.setText(ghostName);

        }


        return llShowContent;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Location updates stop before the MapView is destroyed, and the dialog is dismissed to
        // release its window.
        stopLocation();
        mMapView.onDestroy();
        markersDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        // Makes the map visible and reruns initData on each resume; if the new query comes back
        // empty or fails, its fresh callback hides the map again.
        mMapView.setVisibility(View.VISIBLE);
        setUserVisibleHint(true);
        initData();

        
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }


    private void initLocation() {
        mLocationManagerProxy = LocationManagerProxy.getInstance(getActivity());
        // Requests "lbs" updates at most every 60,000 ms and every 15 m, with GPS turned off; the
        // listener removes itself after the first successful fix.
        mLocationManagerProxy.requestLocationData(
                "lbs", 60 * 1000, 15, myListener);
        mLocationManagerProxy.setGpsEnable(false);
    }

    private void stopLocation() {
        // 移除定位请求
        if (mLocationManagerProxy != null) {
            // 移除定位请求
            mLocationManagerProxy.removeUpdates(myListener);//removeUpdates(LocationListener listener)//移除指定listener的定位请求
            mLocationManagerProxy.destory();//销毁定位
        }

        // Setting the field to null makes a second call skip the removal and destroy steps.
        mLocationManagerProxy = null;
    }

    /**
     * Does nothing until a fix sets currentLatLng. It is called from the location callback and
     * after every overlay clear, so the circle and marker are drawn again whenever the map is
     * wiped.
     */
    private void initMyLocation() {
        if (currentLatLng != null){

            //画圆
            CircleOptions circleOptions = new CircleOptions();

            circleOptions.center(currentLatLng);
            // Alpha 40 of 255 keeps the 1000 m circle mostly transparent; the zero stroke width
            // means the blue stroke color is not drawn.
            circleOptions.fillColor(Color.argb(40, 239, 81, 81));
            circleOptions.strokeColor(Color.BLUE);
            circleOptions.radius(1000);
            circleOptions.strokeWidth(0);

            aMap.addCircle(circleOptions);
            MarkerOptions markerOptions = new MarkerOptions();

            // [!]图标集合
            markerOptions.icons(bitmapDescriptorLocs);
            markerOptions.draggable(false);
            // [!]刷新location
            markerOptions.position(currentLatLng);

            // [!]添加marker显示location
            Marker marker = aMap.addMarker(markerOptions);
            // setToTop keeps the location marker above the cluster and tower markers.
            marker.setToTop();
        }
    }

    /**
     * 展示地图上的所有点.
     *
     * @param data
     */
    private void showMarkers(List<HashMap<String, Object>> data) {



        // A new overlay is built on every call, with 50 dp converted to pixels for the current
        // screen density.
        ClusterOverlay clusterOverlay = new ClusterOverlay(aMap,Utils.dip2px(getActivity(),50),getActivity());

        //当地图清除完成之后初始化其他元素
       clusterOverlay.setOnMapClearFinishedListener(new ClusterOverlay.OnMapClearFinishedListener() {
           @Override
           public void onMapClearFinished() {
               // Own location and towers are added back once the overlay reports the map cleared.
               initMyLocation();
               initTower();
           }
       });

        //点击额外的Marker（本例中为我的位置和Tower）
        clusterOverlay.setOnOtherMarkerClickListener(new ClusterOverlay.OnOtherMarkerClickListener() {
            @Override
            public boolean onOtherMarkerClick(Marker marker) {
                // The snippet set in initTower picks the activity. The handler returns true for
                // every marker it receives, including the own-location marker, which has no
                // snippet and opens nothing.
                String type = marker.getSnippet();
                if ("tower".equalsIgnoreCase(type)){
                    MobclickAgent.onEvent(getActivity(),"mianTower");
                    startActivity(new Intent(getActivity(),MainUserActivity.class));
                }else if ("towerNew".equalsIgnoreCase(type)){
                    MobclickAgent.onEvent(getActivity(),"towerNew");
                   startActivity(new Intent(getActivity(),TowerNewActivity.class));
                }
                return true;
            }
        });




        //聚合的点击事件
        clusterOverlay.setOnClusterClickListener(new ClusterClickListener() {
            @Override
            public void onClick(final Marker marker,final  Cluster cluster) {
               final List<ClusterItem> clusterItems = cluster.getClusterItems();
                if (clusterItems.size() == 1){
                    //显示Infowindow
                    marker.setTitle("");
                    // A single-item cluster puts its RegionItem on the marker, where render reads
                    // it, then shows the window and records the marker for the map-click handler.
                    marker.setObject(clusterItems.get(0));
                    marker.showInfoWindow();

                    currentMarker = marker;

                }else {
                    //放大到能够展开全部的级别
                    LatLng southwest = new LatLng(cluster.getMinLatitude(),cluster.getMinLongitude());
                    LatLng northeast = new LatLng(cluster.getMaxLatitude(),cluster.getMaxLongitude());
                    zoomLevel = aMap.getCameraPosition().zoom;
                    aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(southwest, northeast), 100), new AMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            // An unchanged zoom means fitting the bounds did not zoom in, for
                            // example when the items share nearly the same spot, so they are
                            // listed in the dialog instead. From a wider zoom the camera moves in
                            // and the cluster splits on the map, with no dialog.
                            if (aMap.getCameraPosition().zoom == zoomLevel){
                                dialogData.clear();
                                dialogData.addAll(clusterItems);
                                dialogAdapter.notifyDataSetChanged();
                                markersDialog.show();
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
            HashMap<String, Object> map = data.get(i);
            int type = (Integer) map.get("type");
            // Records are read back under their list index as a string key, matching mergeData:
            // entry 2 is read with key "2".
            AVObject imgInfo = (AVObject) map.get(""+i);

            AVGeoPoint location = imgInfo.getAVGeoPoint("location");
            LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
            // Each record becomes one RegionItem at its "location" geo point, carrying the type
            // from the merged map.
            RegionItem regionItem = new RegionItem(point, imgInfo, type);
            items.add(regionItem);
        }

        clusterOverlay.addClusterItems(items);

    }

    /**
     * Wraps each record in its own map under the key data.size() taken before the add, which
     * equals the loop index: the first record goes under "0" and the third under "2". Every entry
     * gets type 0.
     */
    private List<HashMap<String, Object>> mergeData(List<AVObject> list) {
        List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

        for (int i = 0; i < list.size(); i++) {
            AVObject object = list.get(i);
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("" + data.size(), object);
            map.put("type", 0);
            data.add(map);

        }

        return data;

    }







    /**
     * Only the AMapLocation overload does work; the plain Location callbacks are empty.
     */
    private class MyLocationListener implements AMapLocationListener {

        @Override
        public void onLocationChanged(AMapLocation location) {
            if (location != null) {
                // An error code of 0 is a successful fix; the listener then unregisters itself, so
                // only the first good fix is used.
                if (location.getAMapException().getErrorCode() == 0) {
                    Double geoLat = location.getLatitude();
                    Double geoLng = location.getLongitude();

                    // 停止定位
                    mLocationManagerProxy.removeUpdates(myListener);


                    Bundle locBundle = location.getExtras();
                    if (locBundle != null) {
                        String citycode = locBundle.getString("citycode");
                        String desc = locBundle.getString("desc");
                    }


                    // The camera is centered on the fix first and then zoomed to level 5, after
                    // which the location circle and marker are drawn.
                    currentLatLng = new LatLng(geoLat,geoLng);
                    //将地图移动到定位点
                    aMap.moveCamera(CameraUpdateFactory.changeLatLng(currentLatLng));
                    //地图放大
                    aMap.moveCamera(CameraUpdateFactory.zoomTo(5));


                    initMyLocation();


                }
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Passes the saved state to the MapView so it can restore itself in onCreate.
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * Binds dialogData items, each cast to RegionItem, to rows of ll_main_markers_item, setting
     * the beat button by type as render does. getItemId returns the position, and updateSingleRow
     * relies on that.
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
            // Rows are recycled, and ViewHolder.get fetches their children, so every value set
            // below must be reset on each bind.
            if (convertView == null){
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.ll_main_markers_item,null);
            }
                final RegionItem regionItem = (RegionItem) data.get(position);
                final AVObject imgInfo = regionItem.getImageInfo();

                ImageView imgShowInfo = ViewHolder.get(convertView, R.id.img_show_info);
                TextView tvUserName = ViewHolder.get(convertView, R.id.tv_show_info_user_name);
                TextView tvGhostName = ViewHolder.get(convertView, R.id.tv_ghost_name);
                final ImageView imgBeat = ViewHolder.get(convertView, R.id.img_beat);
                final TextView tvBeatCount = ViewHolder.get(convertView, R.id.tv_main_beat_count);

                // Cleared first because a recycled row may still show a previous item's count;
                // only type 1 writes the count back.
                tvBeatCount.setText("");
                final boolean canBeat;
                // Type 1 is already beaten and shows its stored count, type 2 can still be beaten,
                // and any other type is inactive. canBeat is final so the row click listener can
                // capture it.
                if (regionItem.getType() == 1){
                    canBeat = false;
                    imgBeat.setImageResource(R.drawable.bg_main_beat_count);
                    tvBeatCount.setText(""+imgInfo.getInt("beatCount"));
                }else if ((regionItem.getType() == 2)){
                    canBeat = true;

                    imgBeat.setImageResource(R.drawable.bg_main_beat);
                }else {
                    canBeat = false;
                    imgBeat.setImageResource(R.drawable.bg_main_not_beat);
                }

                AVUser user = AVUser.getCurrentUser();
                final String objectId = imgInfo.getObjectId();
                String url = imgInfo.getAVFile("image").getThumbnailUrl(true,106,106);
                String userName = user.getString("nickName");
                String ghostName = imgInfo.getString("ghostName");
                // A placeholder is set before the asynchronous load so a recycled row does not
                // keep showing the old thumbnail.
                imgShowInfo.setImageResource(R.drawable.bg_loding_tower);


                ImageLoader.getInstance().displayImage(url, imgShowInfo, MyApplication.displayImageOptionsCircleCorner);


            /**
             *判断能否点赞
             */
            if (regionItem.getType() == 2){
                imgBeat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button is disabled on the first tap so further taps do not repeat
                        // the background writes.
                        imgBeat.setClickable(false);
                        AVObject beat = new AVObject("beatInfo");
                        beat.put("user", AVUser.getCurrentUser());
                        beat.put("imageInfo", imgInfo);
                        beat.saveInBackground();

                        AVUser cUser = AVUser.getCurrentUser();
                        cUser.increment("beatCount", 1);
                        cUser.saveInBackground();

                        // Type 1 makes the row show as beaten, with its count, the next time it is
                        // bound.
                        regionItem.setType(1);

                        imgInfo.increment("beatCount");
                        imgInfo.saveInBackground();

                        imgBeat.setImageResource(R.drawable.bg_main_beat_count);
                        tvBeatCount.setText(imgInfo.getNumber("beatCount").toString());


                    }
                });
            }else {
                // Type 1 rows keep the count written above; any other type leaves it empty.
                if (regionItem.getType() != 1){
                    tvBeatCount.setText("");

                }

                imgBeat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

            }


            // A row tap logs an analytics event and opens InfoActivity with the objectId, the
            // canBeat flag and the row position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    MobclickAgent.onEvent(getActivity(),"mainMarkers");

                    Intent intent = new Intent(getActivity(), InfoActivity.class);
                    intent.putExtra("objectId",objectId);
                    if (canBeat){
                        intent.putExtra("canBeat", true);
                    }else {
                        intent.putExtra("canBeat", false);
                    }
                    intent.putExtra("position", position);


                    startActivity(intent);

                }
            });



            tvGhostName.setText(ghostName);
            tvUserName.setText(userName);

            return convertView;
        }

        // 只刷新列表中可见的指定一行
        private void updateSingleRow(ListView listView , long id){
            // Because item ids equal positions, the id is matched against the visible positions
            // and only that child is rebound in place; for example, with the first visible
            // position 10, id 12 rebinds child index 2.
            if (listView != null){
                int start = listView.getFirstVisiblePosition();
                for (int i = start, j = listView.getLastVisiblePosition();i <= j;i++){
                    if (id == listView.getItemIdAtPosition(i)){
                        View view = listView.getChildAt(i-start);
                        getView(i,view,listView);
                        break;
                    }
                }
            }
        }
    }


}
