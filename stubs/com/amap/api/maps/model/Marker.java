// Stand-in for the AMap SDK's Marker: a marker kept by an AMap. Its info window is asked from the
// map's InfoWindowAdapter and shown on the MapView.
package com.amap.api.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.amap.api.maps.AMap;

public final class Marker {
    /** Half the side of the square that counts as a hit on a marker that has no icon bitmap. */
    private static final int TOUCH_RADIUS = 40;

    private final AMap map;
    private final LatLng position;
    private final float anchorU;
    private final float anchorV;
    private String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private float zIndex;
    private Object object;

    /** Made by {@link AMap#addMarker}. */
    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        if (icon == null && options.icons != null && !options.icons.isEmpty()) {
            icon = options.icons.get(0);
        }
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        zIndex = options.zIndex;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public float getZIndex() {
        return zIndex;
    }

    /** Puts the marker above every other one. */
    public void setToTop() {
        zIndex = Float.MAX_VALUE;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }

    /**
     * Stand-in internal: the screen rectangle the icon covers when the position is drawn at
     * {@code point}; without an icon bitmap, a square of TOUCH_RADIUS around the point.
     */
    public Rect iconRect(Point point, Context context) {
        Bitmap bitmap = icon == null ? null : icon.getBitmap(context);
        if (bitmap == null) {
            return new Rect(point.x - TOUCH_RADIUS, point.y - TOUCH_RADIUS,
                    point.x + TOUCH_RADIUS, point.y + TOUCH_RADIUS);
        }
        int left = Math.round(point.x - anchorU * bitmap.getWidth());
        int top = Math.round(point.y - anchorV * bitmap.getHeight());
        return new Rect(left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
    }
}
