/*
 * Groups ClusterItem positions into Cluster objects by screen-pixel distance and draws one AMap
 * marker per cluster, regrouping when the camera settles at a new zoom. A regroup job on a
 * four-thread pool rebuilds mClusters from every item in mPoints, then posts to a Handler. That
 * Handler's redraw clears the map and adds one marker per cluster. Single adds use the same pixel
 * test and patch or add just one marker. Marker clicks are matched to clusters through the marker
 * each cluster stores.
 */
package com.midevo.wtghost.common.amap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.midevo.wtghost.R;
import com.midevo.wtghost.common.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 聚合管理器
 */
public class ClusterOverlay_old implements AMap.OnCameraChangeListener,
        AMap.OnMarkerClickListener {
    private AMap mAMap;
    private Context mContext;

    /**
     * Current groups, cleared and rebuilt by each regroup job and extended by single adds. List
     * order decides which cluster an item joins when several are in range.
     */
    private List<Cluster> mClusters;
    /**
     * Grouping radius in screen pixels, used by every grouping path in this class.
     */
    private int mClusterSize;
    /**
     * Every item ever added. A list passed to the constructor is kept rather than copied, so adds
     * also grow the caller's list.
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

    private ExecutorService executor;

    /**
     * 构造函数
     *
     * @param amap        地图对象
     * @param clusterSize 聚合范围的大小（指点像素单位距离内的点会聚合到一个点显示）
     * @param context     上下文对象
     */
    public ClusterOverlay_old(AMap amap, int clusterSize, Context context) {
        this(amap, null, clusterSize, context);
    }

    public ClusterOverlay_old(AMap amap, List<ClusterItem> clusterItems,
                              int clusterSize,
                              Context context) {
        if (clusterItems != null) {
            // A null list falls back to an empty one, so regroups and adds always have a list to
            // work on.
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
        // Only the affected cluster's marker is added or re-iconed; no full redraw happens.
        assignSingleCluster(item);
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
        for (Cluster cluster : mClusters) {
            addSingleClusterToMap(cluster);
        }

    }

    //将聚合元素添加至地图上
    private void addSingleClusterToMap(Cluster cluster) {
        LatLng latlng = cluster.getCenterLatLng();
        MarkerOptions markerOptions = new MarkerOptions();
        // Anchored at the icon's centre over the cluster centre; no z-index is set.
        markerOptions.anchor(0.5f, 0.5f).icon(getBitmapDes(cluster)).position(latlng);
        Marker marker = mAMap.addMarker(markerOptions);
        cluster.setMarker(marker);

    }

    public BitmapDescriptor getBitmapDes(Cluster cluster) {
        // A fresh view is inflated on each call, so each marker gets its own rendered icon.
        LinearLayout ll = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.ll_main_marker, null);
        TextView tvCount = (TextView) ll.findViewById(R.id.tv_count);
        ImageView imgGhost = (ImageView) ll.findViewById(R.id.img_ghost);
        int num = cluster.getClusterCount();
        // Multi-item clusters always show the normal icon with a count badge, and the type matters
        // only for single items. Counts of three or more digits set the badge to 50 by 50 raw
        // pixels, not dp, so its size varies with screen density.
        if (num > 1) {
            String countText = String.valueOf(num);
            if (countText.length() > 2) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvCount.getLayoutParams();
                layoutParams.width = 50;
                layoutParams.height = 50;
                tvCount.setLayoutParams(layoutParams);
            }
            tvCount.setText(countText);
            imgGhost.setImageResource(R.drawable.ghost_location_normal);

        } else {
            tvCount.setVisibility(View.GONE);
            // Reads the sole item directly, so items must be RegionItem instances or this cast
            // throws.
            int type = ((RegionItem) cluster.getClusterItems().get(0)).getType();
            switch (type) {
                case 0:
                    imgGhost.setImageResource(R.drawable.ghost_location_self);
                    break;
                case 1:
                    imgGhost.setImageResource(R.drawable.ghost_location_red);
                    break;
                // Type 2 gets the same icon as any unknown type.
                case 2:
                    imgGhost.setImageResource(R.drawable.ghost_location_normal);

                    break;
                default:
                    imgGhost.setImageResource(R.drawable.ghost_location_normal);
                    break;
            }
        }

        return BitmapDescriptorFactory.fromView(ll);
    }

   /**
    * Builds a bitmap through BitmapUtils instead of a view, with the same icon choice as
    * getBitmapDes: normal for multi-item clusters, and the single item's type otherwise.
    */
   public BitmapDescriptor getBitmapDes2(Cluster cluster) {
        Bitmap bitmap = null;
        int num = cluster.getClusterCount();
        if (num > 1) {
            bitmap = BitmapUtils.createMarkerBitmap(mContext, R.drawable.ghost_location_normal, num);
        } else {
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

            // Holds the overlay's lock, so pool runs take turns with each other and with the
            // drawing, adds and marker clicks on the overlay's thread.
            @Override
            public void run() {
                synchronized (ClusterOverlay_old.this) {
                    // Rebuilds from nothing with pixel distances from the projection, so the
                    // grouping matches the current zoom. Old markers stay until the posted redraw
                    // clears them.
                    mClusters.clear();
                    for (ClusterItem clusterItem : mPoints) {
                        LatLng latlng = clusterItem.getPosition();
                        Point point = mProjection.toScreenLocation(latlng);
                        // Joins the first cluster, in creation order, whose centre is under
                        // mClusterSize pixels away. The centre stays at the first item's point.
                        Cluster cluster = getCluster(point);
                        if (cluster != null) {
                            cluster.addClusterItem(clusterItem);
                        } else {
                            cluster = new Cluster(point, latlng);
                            mClusters.add(cluster);
                            cluster.addClusterItem(clusterItem);
                        }
                    }
                    // Drawing is posted to the handler's thread rather than done on this pool
                    // thread.
                    handler.sendEmptyMessage(0);
                }
            }
        });

    }

    /**
     * 将单个聚合元素添加至地图并添加到聚合
     *
     * @param clusterItem
     */
    private void assignSingleCluster(ClusterItem clusterItem) {
        LatLng latlng = clusterItem.getPosition();
        Point point = mProjection.toScreenLocation(latlng);
        // Uses the same pixel test as a regroup. An existing cluster's icon is redrawn in place;
        // otherwise a new one-item cluster is drawn straight away.
        Cluster cluster = getCluster(point);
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
        Cluster cluster;
        double distance;
        Point centerPoint;
        // Returns the first match, not the nearest. Example with mClusterSize 100: a point 60 px
        // across and 80 px down from a centre is exactly 100 px away. It fails the strict < test
        // and starts its own cluster.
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



    @Override
    public void onCameraChange(CameraPosition cameraPosition) {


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
        // Only the "other" listener's answer is returned. Cluster taps, matched or not, return
        // false, so the map's default click handling still runs after onClick.
        boolean flag = false;
        String title = marker.getTitle();
        // Markers titled "other", in any letter case, bypass the cluster lookup entirely.
        if ("other".equalsIgnoreCase(title)) {
            flag = onOtherMarkerClickListener.onOtherMarkerClick(marker);
        } else {
            if (mClusterClickListener != null) {
                Cluster cluster;
                for (Iterator iterator = mClusters.iterator(); iterator.hasNext(); ) {
                    cluster = (Cluster) iterator.next();
                    if (marker.equals(cluster.getMarker())) {
                        mClusterClickListener.onClick(marker, cluster);
                        break;
                    }
                }
            }
        }

        return flag;
    }

}
