// Stand-in for the AVOS Cloud SDK's PushService: subscribing adds the channel to this device's
// installation and saves it, so pushes sent to that channel reach this device (see AVPush).
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PushService {
    /**
     * defaultActivity is ignored here. In the SDK it is the activity a tapped notification opens.
     */
    public static void subscribe(Context context, String channel, Class<? extends Activity> defaultActivity) {
        AVInstallation installation = AVInstallation.getCurrentInstallation();
        List<Object> channels = new ArrayList<>();
        Object old = installation.data.get("channels");
        if (old instanceof List) {
            channels.addAll((List<?>) old);
        }
        if (!channels.contains(channel)) {
            channels.add(channel);
        }
        installation.put("channels", channels);
        installation.saveNow();
    }
}
