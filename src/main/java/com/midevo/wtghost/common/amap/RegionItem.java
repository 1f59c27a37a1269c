/*
 * Holds one map point for clustering: its LatLng, returned by getPosition, plus the AVObject
 * record and int type set at construction; only the type can change later, through setType.
 */
package com.midevo.wtghost.common.amap;

import com.amap.api.maps.model.LatLng;
import com.avos.avoscloud.AVObject;

/**
 *    Marker的点元素
 */
public class RegionItem implements ClusterItem {

    private LatLng mLatLng;
    private AVObject imageInfo;
    private int type;

    public AVObject getImageInfo() {
        return imageInfo;
    }
    public int getType() {
        return type;
    }

    public RegionItem(LatLng latLng,AVObject imageInfo,int type) {
        this.mLatLng = latLng;
        this.imageInfo = imageInfo;
        this.type = type;
    }

    @Override
    public LatLng getPosition() {
        return mLatLng;
    }

    public void setType(int type){
        this.type = type;
    }

}
