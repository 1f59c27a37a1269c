/*
 * Offers a place name for the catch. It asks Geocoder for one address at the latitude and
 * longitude extras and prefills the field with that address's first line. On confirm it returns
 * the field's text as "address".
 */
package com.midevo.wtghost.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.midevo.wtghost.R;

import java.io.IOException;
import java.util.List;

/**
 * Place name for the catch: Geocoder's answer for the fix given, editable; returned as "address".
 */
public class LocationActivity extends Activity {

    private EditText etLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        etLocation = (EditText) findViewById(R.id.et_location);
        // A missing extra reads as 0, so without extras the lookup is made at 0, 0.
        double latitude = getIntent().getDoubleExtra("latitude", 0);
        double longitude = getIntent().getDoubleExtra("longitude", 0);
        try {
            List<Address> addresses = new Geocoder(this).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                etLocation.setText(addresses.get(0).getAddressLine(0));
            }
        } catch (IOException e) {
            // With no address found or an IOException, the field stays empty for the user to type
            // in.
            e.printStackTrace();
        }

        findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("address", etLocation.getText().toString());
                setResult(RESULT_OK, data);
                finish();
            }
        });

        findViewById(R.id.tv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving without confirming sets no result, so the caller gets RESULT_CANCELED
                // and no address.
                finish();
            }
        });
    }
}
