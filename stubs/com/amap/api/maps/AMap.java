// Stand-in for the AMap SDK's AMap: the map of one MapView, kept in memory (no tiles are drawn).
// It keeps markers, circles, the map type and the camera; camera moves apply at once and are
// reported to the camera-change listener and the callback. A tap on the MapView goes to the
// marker-click listener when it hits a marker's icon, else to the map-click listener. Info
// windows come from the InfoWindowAdapter and are shown as a child view of the MapView.
package com.amap.api.maps;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_NIGHT = 3;

    static final float MIN_ZOOM = 3f;
    static final float MAX_ZOOM = 19f;
    /** View size used while the MapView has not been laid out. */
    private static final int DEFAULT_WIDTH = 1080;
    private static final int DEFAULT_HEIGHT = 1920;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Circle> circles = new ArrayList<Circle>();
    private volatile CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private boolean myLocationEnabled;
    private int myLocationType;
    private boolean loaded;

    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapLoadedListener mapLoadedListener;
    private InfoWindowAdapter infoWindowAdapter;

    private Marker infoWindowMarker;
    private View infoWindow;

    AMap(MapView mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    /** Metres covered by one pixel at the camera's target and zoom. */
    public float getScalePerPixel() {
        CameraPosition c = camera;
        double equator = 2 * Math.PI * 6378137;
        return (float) (equator * Math.cos(Math.toRadians(c.target.latitude)) / (256 * Math.pow(2, c.zoom)));
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    /**
     * Only stored: no traffic layer is drawn, unlike the SDK.
     */
    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    /**
     * Only stored: no my-location marker is drawn, unlike the SDK.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMyLocationType(int type) {
        myLocationType = type;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    /** Removes every marker, circle and the open info window. */
    public void clear() {
        hideInfoWindow(infoWindowMarker);
        markers.clear();
        circles.clear();
    }

    /** The markers whose position lies inside the view. */
    public List<Marker> getMapScreenMarkers() {
        List<Marker> onScreen = new ArrayList<Marker>();
        for (Marker marker : markers) {
            Point p = projection.toScreenLocation(marker.getPosition());
            if (p.x >= 0 && p.x < width() && p.y >= 0 && p.y < height()) {
                onScreen.add(marker);
            }
        }
        return onScreen;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, width(), height());
        placeInfoWindow();
        // Both calls run at once, inside moveCamera. The SDK delivers them later, as the map
        // moves.
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
            cameraChangeListener.onCameraChangeFinish(camera);
        }
    }

    /** No animation: the move applies at once, like moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update);
        // onFinish comes at once and onCancel never, since nothing animates. The SDK calls
        // onCancel when another move interrupts.
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** The listener hears once, after the MapView is attached to a window. */
    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /**
     * Stand-in internal, for Marker.showInfoWindow: asks the adapter for the window (getInfoWindow,
     * else getInfoContents) and shows it above the marker's icon, closing any other one.
     */
    public void showInfoWindow(Marker marker) {
        hideInfoWindow(infoWindowMarker);
        if (infoWindowAdapter == null) {
            return;
        }
        View view = infoWindowAdapter.getInfoWindow(marker);
        if (view == null) {
            view = infoWindowAdapter.getInfoContents(marker);
        }
        if (view == null) {
            return;
        }
        infoWindowMarker = marker;
        infoWindow = view;
        mapView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        placeInfoWindow();
    }

    /** Stand-in internal, for Marker.hideInfoWindow: closes the window if it is this marker's. */
    public void hideInfoWindow(Marker marker) {
        if (marker != null && marker == infoWindowMarker) {
            mapView.removeView(infoWindow);
            infoWindowMarker = null;
            infoWindow = null;
        }
    }

    private void placeInfoWindow() {
        if (infoWindow == null) {
            return;
        }
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        infoWindow.measure(unspecified, unspecified);
        Rect icon = iconRect(infoWindowMarker);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) infoWindow.getLayoutParams();
        params.leftMargin = icon.centerX() - infoWindow.getMeasuredWidth() / 2;
        params.topMargin = icon.top - infoWindow.getMeasuredHeight();
        infoWindow.setLayoutParams(params);
    }

    private Rect iconRect(Marker marker) {
        return marker.iconRect(projection.toScreenLocation(marker.getPosition()), mapView.getContext());
    }

    /**
     * A tap at view pixel (x, y): the topmost marker whose icon covers it goes to the marker-click
     * listener (no listener, or false from it, opens its info window); elsewhere the map-click
     * listener gets the LatLng under the tap.
     */
    void tap(float x, float y) {
        List<Marker> topFirst = new ArrayList<Marker>(markers);
        Collections.reverse(topFirst);
        Collections.sort(topFirst, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Float.compare(b.getZIndex(), a.getZIndex());
            }
        });
        for (Marker marker : topFirst) {
            if (iconRect(marker).contains((int) x, (int) y)) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                }
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
        }
    }

    void mapLoaded() {
        if (!loaded) {
            loaded = true;
            if (mapLoadedListener != null) {
                mapLoadedListener.onMapLoaded();
            }
        }
    }

    int width() {
        return mapView.getWidth() > 0 ? mapView.getWidth() : DEFAULT_WIDTH;
    }

    int height() {
        return mapView.getHeight() > 0 ? mapView.getHeight() : DEFAULT_HEIGHT;
    }
}
