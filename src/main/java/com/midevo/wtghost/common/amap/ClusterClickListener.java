/*
 * Callback receiving the tapped map marker and the cluster it draws.
 */
package com.midevo.wtghost.common.amap;

import com.amap.api.maps.model.Marker;

public interface ClusterClickListener {

    void onClick(Marker marker, Cluster cluster);
}
