/*
 * Prepares two scaled map-marker icons from drawables and inflates a content layout. Its static
 * helpers decode a drawable downsampled to about 50 pixels wide.
 */
package com.midevo.wtghost.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.midevo.wtghost.R;
import com.midevo.wtghost.common.utils.Utils;

@Deprecated
public class MapActivity extends Activity {


    private LinearLayout llShowContent;
    private ImageView imgLoc;
    private BitmapDescriptor bitmapDescriptorGray;
    private BitmapDescriptor bitmapDescriptorRed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // Each marker is decoded at full size, passed to Utils.zoomBitmap with 80 and 120, and
        // wrapped as a map BitmapDescriptor.
        bitmapDescriptorGray = BitmapDescriptorFactory.fromBitmap(Utils.zoomBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ghost_location_gray), 80, 120));
        bitmapDescriptorRed = BitmapDescriptorFactory.fromBitmap(Utils.zoomBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ghost_location_red), 80, 120));
        initLocation();
        initViews();
    }

    private void initViews() {
        // Inflated without a parent and held only in this field.
        llShowContent = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.ll_map_content, null);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Two-pass decode: the bounds pass fills outWidth without allocating pixels, then the second
     * pass decodes with the computed sample size.
     */
    public static Bitmap getBitmap(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // read only the bounds first to pick a sample size
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        options.inSampleSize = calculateInSampleSize(options, 50);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    /**
     * Only the width is considered, and widths at or below reqWidth keep a sample size of 1. A
     * 120-pixel width gives round(2.4) = 2. The decoder rounds values that are not powers of two
     * down to a power of two.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth) {
        int width = options.outWidth;
        int inSampleSize = 1;
        if (width > reqWidth) {
            inSampleSize = Math.round((float) width / reqWidth);
        }
        return inSampleSize;
    }

    private void initLocation() {
    }
}
