package com.midevo.wtghost.common.amap;

import com.amap.api.maps.model.LatLng;

/**
 * Items given to an overlay must also be RegionItem, as Cluster casts them.
 */
public interface ClusterItem {
    /**
     * ClusterItem 接口，要接入聚合功能，需实现此接口
     *
     * Returns the position of this item.
     */
    LatLng getPosition();

}
