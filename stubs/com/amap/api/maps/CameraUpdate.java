// Stand-in for the AMap SDK's CameraUpdate: a camera move made by CameraUpdateFactory and
// applied at once by AMap.moveCamera/animateCamera.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    /** NaN keeps the current zoom. */
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this move, for a view of the given size. */
    CameraPosition apply(CameraPosition current, int width, int height) {
        LatLng newTarget = target != null ? target : current.target;
        float newZoom = Float.isNaN(zoom) ? current.zoom : zoom;
        if (bounds != null) {
            // Centre on the bounds and take the largest zoom at which they fit inside the view
            // less the padding on each side (world coordinates at zoom 0 are 0..256).
            double x1 = Projection.worldX(bounds.southwest.longitude);
            double x2 = Projection.worldX(bounds.northeast.longitude);
            double y1 = Projection.worldY(bounds.northeast.latitude);
            double y2 = Projection.worldY(bounds.southwest.latitude);
            newTarget = new LatLng(Projection.latitude((y1 + y2) / 2), Projection.longitude((x1 + x2) / 2));
            double fit = Math.min(Math.max(1, width - 2 * padding) / Math.abs(x2 - x1),
                    Math.max(1, height - 2 * padding) / Math.abs(y2 - y1));
            newZoom = (float) (Math.log(fit) / Math.log(2));
        }
        return new CameraPosition(newTarget, Math.max(AMap.MIN_ZOOM, Math.min(AMap.MAX_ZOOM, newZoom)));
    }
}
