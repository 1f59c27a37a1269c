/*
 * Shows the app's label, taken from its application info, and its version name.
 */
package com.midevo.wtghost.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.midevo.wtghost.R;
import com.midevo.wtghost.common.utils.SystemUtils;

/**
 * The app's name and version.
 */
public class AboutUsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        TextView tvAppName = (TextView) findViewById(R.id.tv_app_name);
        // loadLabel gives the label declared for the application.
        tvAppName.setText(getApplicationInfo().loadLabel(getPackageManager()));
        TextView tvVersion = (TextView) findViewById(R.id.tv_version);
        // Any failure to read the version is swallowed, and the version view keeps whatever text
        // the layout gave it.
        try {
            tvVersion.setText("版本 " + SystemUtils.getVersionName(this));
        } catch (Exception e) {
        }

        findViewById(R.id.tv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
