/*
 * Collects ClusterItem objects around a centre set at construction, held as both a screen point
 * and a LatLng. As each item is added, it widens a lat/lng bounding box and recomputes one display
 * type. An overlay reads the count, type and centre to draw a marker, then stores that marker back
 * here so a tap can be matched to this cluster.
 */
package com.midevo.wtghost.common.amap;

import android.graphics.Point;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class Cluster {

    private Point mPoint; // 聚合元素中心点位置
    private LatLng mLatLng; // 聚合元素中心点经纬度
    private List<ClusterItem> mClusterItems; // 聚合元素
    private Marker mMarker;

    /**
     * Lets the first position added seed all four bounds. Comparing against the 0 defaults instead
     * would, for items all at latitude 30, leave minLatitude at 0.
     */
    private boolean isFirst = true;
    private double maxLongitude = 0D;
    private double maxLatitude = 0D;
    private double minLongitude = 0D;
    private double minLatitude = 0D;
    private float nextZoom = 0F;
    private int type = -1;//类型

    public float getNextZoom() {
        return nextZoom;
    }

    public double getMinLatitude() {
        return minLatitude;
    }

    public double getMaxLongitude() {
        return maxLongitude;
    }

    public double getMaxLatitude() {
        return maxLatitude;
    }

    public double getMinLongitude() {
        return minLongitude;
    }

    public int getType() {
        return type;
    }

    /**
     * Items must be RegionItem instances, or the cast in the type update throws
     * ClassCastException. By then the item is already in the list and the bounds are already
     * widened.
     */
    public void addClusterItem(ClusterItem clusterItem) {
        mClusterItems.add(clusterItem);
        LatLng latLng = clusterItem.getPosition();
        updateLatLng(latLng);
        updateType((RegionItem) clusterItem);
    }

    public int getClusterCount() {
        return mClusterItems.size();
    }

    public Cluster(Point point, LatLng latLng) {
        mPoint = point;
        mLatLng = latLng;
        mClusterItems = new ArrayList<ClusterItem>();
    }


    public Point getCenterPoint() {
        return mPoint;
    }

    public LatLng getCenterLatLng() {
        return mLatLng;
    }


    public void setMarker(Marker marker) {
        mMarker = marker;
    }

    public Marker getMarker() {
        return mMarker;
    }

    public List<ClusterItem> getClusterItems() {
        return mClusterItems;
    }

    private void updateType(RegionItem regionItem) {
        int tempType = regionItem.getType();
        // The first item sets the type outright. After that, a differing type replaces it unless
        // the type is already 2. Example: types 1 then 0 give 0, while 1, 2, 0 give 2.
        if (mClusterItems.size() == 1) {
            type = regionItem.getType();
        } else {
            // 类型 2 一旦出现就保持不变
            if (tempType != type && type != 2) {
                type = tempType;
            }
        }
    }

    private void updateLatLng(LatLng latLng) {
        double longitude = latLng.longitude;
        double latitude = latLng.latitude;
        if (isFirst) {
            maxLatitude = latitude;
            maxLongitude = longitude;
            minLatitude = latitude;
            minLongitude = longitude;
            isFirst = false;
        } else {
            maxLongitude = Math.max(maxLongitude, longitude);
            maxLatitude = Math.max(maxLatitude, latitude);
            minLongitude = Math.min(minLongitude, longitude);
            minLatitude = Math.min(minLatitude, latitude);
        }
    }
}
