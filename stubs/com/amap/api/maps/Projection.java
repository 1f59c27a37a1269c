// Stand-in for the AMap SDK's Projection: Web Mercator between LatLng and the MapView's pixels,
// at the map's current camera (the world is 256 * 2^zoom pixels wide; the camera target is the
// centre of the view). It always follows the camera, also when kept across camera moves.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public final class Projection {
    private static final double WORLD = 256;
    private final AMap map;

    Projection(AMap map) {
        this.map = map;
    }

    public Point toScreenLocation(LatLng latLng) {
        CameraPosition camera = map.getCameraPosition();
        double scale = Math.pow(2, camera.zoom);
        double dx = (worldX(latLng.longitude) - worldX(camera.target.longitude)) * scale;
        double dy = (worldY(latLng.latitude) - worldY(camera.target.latitude)) * scale;
        return new Point((int) Math.round(map.width() / 2.0 + dx), (int) Math.round(map.height() / 2.0 + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        CameraPosition camera = map.getCameraPosition();
        double scale = Math.pow(2, camera.zoom);
        double x = worldX(camera.target.longitude) + (point.x - map.width() / 2.0) / scale;
        double y = worldY(camera.target.latitude) + (point.y - map.height() / 2.0) / scale;
        return new LatLng(latitude(y), longitude(x));
    }

    static double worldX(double longitude) {
        return (longitude + 180) / 360 * WORLD;
    }

    static double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * WORLD;
    }

    static double longitude(double worldX) {
        return worldX / WORLD * 360 - 180;
    }

    static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / WORLD))));
    }
}
