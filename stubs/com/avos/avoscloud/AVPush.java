// Stand-in for the AVOS Cloud SDK's AVPush: the query runs on the stored installations; when it
// matches this device's current installation, the push arrives as the broadcast the SDK sends:
// action = the data's "action", extra "com.avos.avoscloud.Data" = the data as a JSON string,
// sent through the application Context captured by AVOSCloud.initialize.
package com.avos.avoscloud;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.util.List;

public class AVPush {
    private AVQuery<? extends AVInstallation> query;
    private JSONObject data;
    private boolean pushToAndroid = true;

    public void setQuery(AVQuery<? extends AVInstallation> query) {
        this.query = query;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public void setPushToAndroid(boolean pushToAndroid) {
        this.pushToAndroid = pushToAndroid;
    }

    // No iOS device exists in process.
    public void setPushToIOS(boolean pushToIOS) {
    }

    public void sendInBackground(SendCallback callback) {
        List<? extends AVInstallation> targets = (query != null ? query : AVInstallation.getQuery()).find();
        AVInstallation device = AVOSCloud.currentInstallation;
        Context context = AVOSCloud.context;
        String action = data == null ? null : data.optString("action", null);
        // Only this device can get the broadcast. A real push reaches every installation the query
        // matches.
        if (pushToAndroid && device != null && targets.contains(device) && context != null && action != null) {
            Intent intent = new Intent(action);
            intent.setPackage(context.getPackageName());
            intent.putExtra("com.avos.avoscloud.Data", data.toString());
            context.sendBroadcast(intent);
        }
        AVOSCloud.deliver(callback, null, null);
    }
}
