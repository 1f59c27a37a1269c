// Stand-in for the AMap SDK's MapView: a plain FrameLayout holding one AMap (no tiles are drawn).
// A touch that ends on it (ACTION_UP) is a tap on the map; info windows are its child views.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final AMap map;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new AMap(this);
    }

    public AMap getMap() {
        return map;
    }

    // The lifecycle calls the SDK wants forwarded; this map holds nothing that needs them.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posted so the map counts as loaded once the view has been laid out.
        post(new Runnable() {
            @Override
            public void run() {
                map.mapLoaded();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Unlike the SDK's map, drags never pan here; any touch ending here is a tap.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            map.tap(event.getX(), event.getY());
        }
        return true;
    }
}
