/*
 * Groups ClusterItem positions into Cluster objects and draws one AMap marker per cluster,
 * regrouping whenever the camera settles at a new zoom. A full regroup runs on a four-thread pool:
 * it clears mClusters, assigns every item in mPoints to the first cluster within mClusterSize
 * screen pixels, and posts to a Handler. That Handler's redraw clears the whole map and adds a
 * fresh marker for each cluster. Single and batch adds instead join items by ground distance in
 * metres, then either patch one marker or redraw everything. The methods that read or change
 * mClusters and mPoints run under the overlay's lock.
 */
package com.midevo.wtghost.common.amap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.midevo.wtghost.R;
import com.midevo.wtghost.common.utils.BitmapUtils;
import com.midevo.wtghost.common.utils.ToolDateTime;
import com.midevo.wtghost.common.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 聚合管理器
 */
public class ClusterOverlay implements AMap.OnCameraChangeListener,
        AMap.OnMarkerClickListener {
    private AMap mAMap;
    private Context mContext;

    /**
     * Current groups, rebuilt from scratch by processAdd and extended in place by single and batch
     * adds. List order decides which cluster an item joins when several are in range.
     */
    private List<Cluster> mClusters;
    /**
     * Grouping radius in screen pixels. getCluster(Point) compares it directly with pixel
     * distances; getCluster(ClusterItem) converts it to metres using the map's scale.
     */
    private int mClusterSize;
    /**
     * Every item ever added. A list passed to the constructor is kept rather than copied, so later
     * adds also grow the caller's list.
     */
    private List<ClusterItem> mPoints;
    private ClusterClickListener mClusterClickListener;
    private Projection mProjection;
    private ClusterRender mClusterRender;
    /**
     * Zoom at the last regroup. It starts at 0, so the first settled camera at any other zoom
     * triggers a regroup.
     */
    private float level = 0F;

    /**
     * Receives taps on markers titled "other". It must be set before such a marker can be tapped,
     * because onMarkerClick calls it without checking for null.
     */
    private OnOtherMarkerClickListener onOtherMarkerClickListener;

    public void setOnOtherMarkerClickListener(OnOtherMarkerClickListener onOtherMarkerClickListener) {
        this.onOtherMarkerClickListener = onOtherMarkerClickListener;
    }

    public interface OnOtherMarkerClickListener {
        boolean onOtherMarkerClick(Marker marker);
    }


    /**
     * Called just before a regroup is queued, and again after every full map clear before cluster
     * markers are re-added.
     */
    private OnMapClearFinishedListener onMapClearFinishedListener;

    public void setOnMapClearFinishedListener(OnMapClearFinishedListener onMapClearFinishedListener) {
        this.onMapClearFinishedListener = onMapClearFinishedListener;
    }

    public interface OnMapClearFinishedListener {
        void onMapClearFinished();
    }

    /**
     * Four threads run regroup jobs. Each job posts its own redraw, so a quick series of zoom
     * changes can produce one redraw per job.
     */
    private ExecutorService executor;

    /**
     * 构造函数
     *
     * @param amap        地图对象
     * @param clusterSize 聚合范围的大小（指点像素单位距离内的点会聚合到一个点显示）
     * @param context     上下文对象
     */
    public ClusterOverlay(AMap amap, int clusterSize, Context context) {
        this(amap, null, clusterSize, context);
    }

    public ClusterOverlay(AMap amap, List<ClusterItem> clusterItems,
                          int clusterSize,
                          Context context) {
        // A null list falls back to an empty one, so the initial regroup and later adds always
        // have a list to work on.
        if (clusterItems != null) {
            mPoints = clusterItems;
        } else {
            mPoints = new ArrayList<>();
        }
        this.mContext = context;
        mClusters = new ArrayList<Cluster>();

        mAMap = amap;
        // These setters make this overlay the map's camera and marker-click listener, replacing
        // whatever was registered on this map before.
        mAMap.setOnCameraChangeListener(this);
        mAMap.setOnMarkerClickListener(this);

        mProjection = amap.getProjection();
        mClusterSize = clusterSize;

        executor = Executors.newFixedThreadPool(4);
        // The first regroup runs at once, even for an empty list, and ends in a full redraw on the
        // handler's thread.
        assignClusters();
    }

    /**
     * 添加一个聚合点
     *
     * @param item
     */
    public synchronized void addClusterItem(ClusterItem item) {
        mPoints.add(item);
        // The item joins a cluster by ground distance, and only that cluster's marker is added or
        // re-iconed; no full redraw happens.
        assignSingleCluster(item);
    }

    /**
     * 添加批量聚合点
     * @param list
     */
    public synchronized void addClusterItems(List<ClusterItem> list){
        // Every item is grouped first without drawing. One full redraw then clears the map and
        // rebuilds all markers, so existing clusters show their new counts.
        mPoints.addAll(list);
        for (ClusterItem item : list) {
            singleCluster(item);
        }
        addClusterToMap();
    }

    /**
     * 不显示聚合只添加点，生成Cluster
     *
     * @param clusterItem
     */
    private void singleCluster(ClusterItem clusterItem) {
        LatLng latlng = clusterItem.getPosition();
        Point point = mProjection.toScreenLocation(latlng);
        // Same grouping as assignSingleCluster, but drawing is left to the caller. A new cluster
        // takes the item's own screen point and position as its centre.
        Cluster cluster = getCluster(clusterItem);
        if (cluster != null) {
            cluster.addClusterItem(clusterItem);
        } else {
            cluster = new Cluster(point, latlng);
            mClusters.add(cluster);
            cluster.addClusterItem(clusterItem);
        }
    }


    /**
     * 设置聚合点的点击事件
     */
    public void setOnClusterClickListener(
            ClusterClickListener clusterClickListener) {
        mClusterClickListener = clusterClickListener;
    }

    /**
     * 设置聚合点的渲染样式
     */
    public void setClusterRenderer(ClusterRender render) {
        mClusterRender = render;
    }

    /**
     * Built while the overlay is constructed, so it binds to that thread's Looper; redraws posted
     * from pool threads run there. The message content is ignored.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            addClusterToMap();
        }

    };

    private synchronized void addClusterToMap() {
        // Clearing removes every marker on the map, not only cluster markers. The clear listener
        // runs between the clear and the re-adding of clusters.
        mAMap.clear();
        if (onMapClearFinishedListener != null) {
            onMapClearFinishedListener.onMapClearFinished();
        }
        for (int i = 0; i < mClusters.size(); i++) {
            Cluster cluster = mClusters.get(i);
            addSingleClusterToMap(cluster);
        }

    }

    // 将聚合元素添加至地图上
    private void addSingleClusterToMap(Cluster cluster) {
        LatLng latlng = cluster.getCenterLatLng();
        MarkerOptions markerOptions = new MarkerOptions();
        // Anchored at the icon's centre over the cluster centre, with the z-index taken from the
        // cluster's nextZoom.
        markerOptions.anchor(0.5f, 0.5f).icon(getBitmapDes(cluster)).position(latlng).zIndex(cluster.getNextZoom());
        Marker marker = mAMap.addMarker(markerOptions);
        cluster.setMarker(marker);
    }

    public BitmapDescriptor getBitmapDes(Cluster cluster) {
        // A fresh view is inflated on each call, so each marker gets its own rendered icon.
        LinearLayout ll = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.ll_main_marker, null);
        TextView tvCount = (TextView) ll.findViewById(R.id.tv_count);
        ImageView imgGhost = (ImageView) ll.findViewById(R.id.img_ghost);
        int num = cluster.getClusterCount();
        int type = cluster.getType();
        // The count badge is hidden for a single item. Counts of three or more digits get a 25dp
        // square badge; for example, 120 items gives "120", length 3.
        if (num > 1) {
            String countText = String.valueOf(num);
            if (countText.length() > 2) {
                int w = Utils.dip2px(mContext, 25);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvCount.getLayoutParams();
                layoutParams.width = w;
                layoutParams.height = w;
                tvCount.setLayoutParams(layoutParams);
            }
            tvCount.setText(countText);
        } else {
            tvCount.setVisibility(View.GONE);
        }
        // Type 0 and type 1 have fixed icons. Type 2 picks the day or night icon from
        // ToolDateTime.isDay at render time. Any other value uses the normal icon.
        switch (type) {
            case 0:
                imgGhost.setImageResource(R.drawable.ghost_location_self);
                break;
            case 1:
                imgGhost.setImageResource(R.drawable.ghost_location_red);
                break;
            case 2:
                if (ToolDateTime.isDay()) {
                    imgGhost.setImageResource(R.drawable.ghost_location_day);
                } else {
                    imgGhost.setImageResource(R.drawable.ghost_location_night);
                }
                break;
            default:
                imgGhost.setImageResource(R.drawable.ghost_location_normal);
                break;
        }

        return BitmapDescriptorFactory.fromView(ll);
    }

    /**
     * 此方法只供参考
     * @param cluster
     * @return
     */
   @Deprecated
    public BitmapDescriptor getBitmapDes2(Cluster cluster) {
        Bitmap bitmap = null;
        int num = cluster.getClusterCount();
        if (num > 1) {
            bitmap = BitmapUtils.createMarkerBitmap(mContext, R.drawable.ghost_location_normal, num);
        } else {
            // Reads the first item directly, so items must be RegionItem instances or this cast
            // throws.
            int type = ((RegionItem) cluster.getClusterItems().get(0)).getType();
            int res = R.drawable.ghost_location_normal;
            switch (type) {
                case 0:
                    res = R.drawable.ghost_location_self;
                    break;
                case 1:
                    res = R.drawable.ghost_location_red;
                    break;
                case 2:
                    res = R.drawable.ghost_location_normal;

                    break;
                default:
                    res = R.drawable.ghost_location_normal;
                    break;
            }
            bitmap = BitmapUtils.createMarkerBitmap(mContext, res, num);
        }
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }




    /**
     * A cluster that a regrouping built but the posted redraw has not drawn yet has no marker;
     * that redraw draws it with its new count.
     */
    private void updateCluster(Cluster cluster) {
        Marker marker = cluster.getMarker();
        if (marker != null) {
            marker.setIcon(getBitmapDes(cluster));
        }
    }

    /**
     * 对marker进行聚合,并show
     */
    private void assignClusters() {

        if (onMapClearFinishedListener != null) {
            onMapClearFinishedListener.onMapClearFinished();
        }
        executor.submit(new Runnable() {

            @Override
            public void run() {
                processAdd();
            }
        });

    }

    /**
     * Synchronized so runs on the four pool threads take turns with each other and with the
     * drawing, adds and marker clicks on the overlay's thread. Each run groups every item afresh
     * and posts its own redraw.
     */
    private synchronized void processAdd() {
        // Rebuilds from nothing using pixel distances from the projection, so the grouping matches
        // the current zoom. Old markers stay visible until the posted redraw clears them.
        mClusters.clear();
        int len = mPoints.size();
        for (int i = 0; i < len; i++) {
            ClusterItem clusterItem = mPoints.get(i);
            LatLng latlng = clusterItem.getPosition();
            Point point = mProjection.toScreenLocation(latlng);
            // Joins the first cluster, in creation order, whose centre is under mClusterSize
            // pixels away. The centre stays at the first item's point.
            Cluster cluster = getCluster(point);
            if (cluster != null) {
                cluster.addClusterItem(clusterItem);
            } else {
                cluster = new Cluster(point, latlng);
                mClusters.add(cluster);
                cluster.addClusterItem(clusterItem);
            }
        }
        // Drawing is posted to the handler's thread rather than done on this pool thread.
        handler.sendEmptyMessage(0);

    }

    /**
     * 将单个聚合元素添加至地图并添加到聚合
     *
     * @param clusterItem
     */
    private void assignSingleCluster(ClusterItem clusterItem) {
        LatLng latlng = clusterItem.getPosition();
        Point point = mProjection.toScreenLocation(latlng);
        // For an existing cluster the count grows and its icon is redrawn in place. Otherwise a
        // new one-item cluster is drawn straight away.
        Cluster cluster = getCluster(clusterItem);
        if (cluster != null) {
            cluster.addClusterItem(clusterItem);
            updateCluster(cluster);
        } else {
            cluster = new Cluster(point, latlng);
            mClusters.add(cluster);
            cluster.addClusterItem(clusterItem);
            addSingleClusterToMap(cluster);
        }
    }

    /**
     * 根据一个点获取是否可以依附的聚合点，不能则返回null
     *
     * @param point
     * @return
     */
    private Cluster getCluster(Point point) {
        // Returns the first match, not the nearest. Example with mClusterSize 100: a point 60 px
        // across and 80 px down from a centre is exactly 100 px away. It fails the strict < test
        // and starts its own cluster.
        Cluster cluster;
        double distance;
        Point centerPoint;
        for (Iterator iterator = mClusters.iterator(); iterator.hasNext(); ) {
            cluster = (Cluster) iterator.next();
            centerPoint = cluster.getCenterPoint();
            distance = getDistanceBetweenTwoPoints(point.x, point.y, centerPoint.x, centerPoint.y);
            if (distance < mClusterSize) {
                return cluster;
            }
        }
        return null;
    }

    /**
     * 根据一个聚合item获取是否可以依附的聚合，不能则返回null
     *
     * @param clusterItem
     * @return
     */
    private Cluster getCluster(ClusterItem clusterItem) {
        Cluster cluster;
        double distance;
        // getScalePerPixel gives metres per screen pixel, which turns the pixel radius into
        // metres. Example: mClusterSize 80 at 2.5 m/px means items within 200 m of a cluster's
        // centre join it.
        float scalePerPixel = mAMap.getScalePerPixel();
        Iterator iterator = mClusters.iterator();
        do {
            // An empty cluster list returns null before any distance is computed.
            if (!iterator.hasNext()) {
                return null;
            }
            cluster = (Cluster) iterator.next();
            distance = getDistanceBetweenTwoLatLng(cluster, clusterItem);
        } while (distance >= mClusterSize * scalePerPixel);
        return cluster;
    }

    /**
     * 根据两个点算出他们之间的距离简单算法
     *
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return
     */
    private double getDistanceBetweenTwoPoints(double x1, double y1, double x2, double y2) {
        // Plain Euclidean distance in pixels.
        return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2)
                * (y1 - y2));
    }

    /**
     * 根据两个经纬度之间的真实距离
     *
     * @param cluster
     * @param clusterItem
     * @return
     */
    private double getDistanceBetweenTwoLatLng(Cluster cluster,
                                               ClusterItem clusterItem) {
        LatLng clusterLatLng = cluster.getCenterLatLng();
        LatLng clusterItemLatLng = clusterItem.getPosition();
        // Straight-line ground distance in metres between the cluster's centre, which is its first
        // item's position, and the item.
        return AMapUtils.calculateLineDistance(clusterLatLng, clusterItemLatLng);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Only logs zoom and scale while the camera moves; regrouping waits for
        // onCameraChangeFinish.
        float leveltemp = mAMap.getCameraPosition().zoom;
        Log.d("当前", "zoom:" + leveltemp + "     " + mAMap.getScalePerPixel());
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        float leveltemp = mAMap.getCameraPosition().zoom;
        // Panning at the same zoom skips regrouping, so clusters keep their earlier grouping. Only
        // a zoom change queues a new regroup.
        if (leveltemp != level) {
            assignClusters();
            level = leveltemp;
        }
    }

    @Override
    public synchronized boolean onMarkerClick(final Marker marker) {
        String title = marker.getTitle();
        // Markers titled "other", in any letter case, bypass the cluster lookup entirely.
        if ("other".equalsIgnoreCase(title)) {
            return onOtherMarkerClickListener.onOtherMarkerClick(marker);
        } else if (mClusterClickListener != null) {
            // Once a cluster listener is set, this returns true even when no cluster owns the
            // marker, so the map's default click handling is skipped. With no listener it returns
            // false.
            Cluster cluster;
            for (Iterator iterator = mClusters.iterator(); iterator.hasNext(); ) {
                cluster = (Cluster) iterator.next();
                if (marker.equals(cluster.getMarker())) {
                    mClusterClickListener.onClick(marker, cluster);
                    return true;
                }
            }
            return true;
        }
        return false;
    }

}
