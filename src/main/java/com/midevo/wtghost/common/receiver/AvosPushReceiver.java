/*
 * Turns two custom push broadcasts into system notifications. Each branch reads the JSON string
 * stored under the push data extra and fills alert, title and message from it. It then builds a
 * PendingIntent that opens Main2Activity with a detail activity on top. A comment push needs an
 * objectId and opens InfoActivity. An advertisement push picks AvosReceiverActivity or
 * LoginActivity by its "type" field. Both branches post the notification with the same id.
 */
package com.midevo.wtghost.common.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.midevo.wtghost.R;
import com.midevo.wtghost.activity.InfoActivity;
import com.midevo.wtghost.activity.Main2Activity;
import com.midevo.wtghost.common.activity.AvosReceiverActivity;
import com.midevo.wtghost.common.activity.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AvosPushReceiver extends BroadcastReceiver{
    private static final String TAG = "AvosPushReceiver";
    /**
     * Text used for ticker, title and body when an advertisement payload lacks alert, title or
     * message; the comment branch first replaces all three with its own defaults.
     */
    private String alert = "抓妖记";
    private String title = "抓妖记";
    private String message = "抓妖记";
    private String objectId = "";
    /**
     * With "none" or any value other than "url" or "text", the advertisement opens LoginActivity.
     */
    private String type = "none";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "启动avosReceiver");
        // A null intent or one without extras ends the method before any parsing.
        if(intent == null){
            return;
        }
        String action = intent.getAction();

        if(intent.getExtras() == null){
            return;
        }

        if ("com.midevo.wtghost.push.comment".equals(action)) {
            try {

                // If the extra is missing, no notification is shown.
                String data = intent.getExtras().getString("com.avos.avoscloud.Data");
                if (data != null) {
                    JSONObject jsonObj = new JSONObject(data);
                    alert = "您有一条新的评论。";
                    title = "抓妖记—您收到一条新评论";
                    message = "您有一条新的评论。";
                    // Cleared before parsing, so a payload without objectId yields an empty id and
                    // no notification.
                    objectId = "";
                    if (jsonObj.has("alert")) {
                        alert = jsonObj.getString("alert");
                    }
                    if (jsonObj.has("title")) {
                        title = jsonObj.getString("title");
                    }
                    if (jsonObj.has("message")) {
                        message = jsonObj.getString("message");
                    }
                    if (jsonObj.has("objectId")) {
                        objectId = jsonObj.getString("objectId");
                    }

                    // An empty objectId skips the notification and lets the method end quietly.
                    if (!TextUtils.isEmpty(objectId)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("objectId", objectId);
                        Intent intentRe = new Intent(context, InfoActivity.class);
                        intentRe.putExtras(bundle);
                        Intent mainIntent = new Intent(context, Main2Activity.class);

                        // The request code comes from uptime cast to int, so each notification
                        // gets its own PendingIntent and does not overwrite the extras of an
                        // earlier one. The array opens Main2Activity under InfoActivity, so Back
                        // from the detail screen returns to the main screen.
                        PendingIntent pending = PendingIntent.getActivities(context, (int) SystemClock.uptimeMillis(), new Intent[]{mainIntent, intentRe}, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationManager manager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

                        Notification.Builder builder = new Notification.Builder(context);
                        builder.setDefaults(Notification.DEFAULT_ALL);
                        // Tapping removes the notification, and it is not ongoing, so it can be
                        // swiped away.
                        builder.setAutoCancel(true);
                        builder.setWhen(System.currentTimeMillis());
                        builder.setOngoing(false);
                        builder.setTicker(alert);
                        builder.setContentTitle(title);
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                            builder.setContentText(message);
                        } else {
                            builder.setContentText(message);
                        }
                        builder.setSmallIcon(R.drawable.notice_icon);
                        builder.setContentIntent(pending);
                        // The id is the icon's resource id, which does not change, so a new
                        // notification replaces the last one posted by this receiver; the
                        // advertisement branch uses the same id.
                        manager.notify(R.drawable.notice_icon, builder.build());
                        return;
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if("com.midevo.wtghost.push.advertisement".equals(action)){
            String data = intent.getExtras().getString("com.avos.avoscloud.Data");
            if (data != null) {
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    if (jsonObj.has("alert")) {
                        alert = jsonObj.getString("alert");
                    }
                    if (jsonObj.has("title")) {
                        title = jsonObj.getString("title");
                    }
                    if (jsonObj.has("message")) {
                        message = jsonObj.getString("message");
                    }
                    if(jsonObj.has("type")){
                        type = jsonObj.getString("type");
                    }
                    // The bundle always carries "type"; the switch adds only the fields that type
                    // needs.
                    Bundle bundle = new Bundle();
                    bundle.putString("type",type);
                    String url = "";
                    String pushTitle = "";
                    String pushContent = "";
                    Intent intentRe = null;
                    // "text" copies pushTitle and pushContent, empty if absent, and "url" copies
                    // url. Any other type adds nothing. Example: {"type":"url","url":"u"} gives
                    // the bundle type=url, url=u and opens AvosReceiverActivity.
                    switch (type){
                        case "text":
                            pushTitle = "";
                            pushContent = "";
                            if(jsonObj.has("pushTitle")){
                                pushTitle = jsonObj.getString("pushTitle");
                            }
                            if(jsonObj.has("pushContent")){
                                pushContent = jsonObj.getString("pushContent");
                            }
                            bundle.putString("pushTitle",pushTitle);
                            bundle.putString("pushContent",pushContent);
                        break;
                        case "url":
                            url = "";
                            if(jsonObj.has("url")) {
                                url = jsonObj.getString("url");
                            }
                            bundle.putString("url",url);
                    }
                    if("url".equals(type) || "text".equals(type)){
                        intentRe = new Intent(context,AvosReceiverActivity.class);
                    }else {
                        intentRe = new Intent(context, LoginActivity.class);
                    }
                    intentRe.putExtras(bundle);
                    Intent mainIntent = new Intent(context,Main2Activity.class);

                    PendingIntent pending = PendingIntent.getActivities(context, (int) SystemClock.uptimeMillis(), new Intent[]{mainIntent, intentRe}, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationManager manager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

                    Notification.Builder builder = new Notification.Builder(context);
                    builder.setDefaults(Notification.DEFAULT_ALL);
                    builder.setAutoCancel(true);
                    builder.setWhen(System.currentTimeMillis());
                    // Ongoing means the user cannot swipe it away; auto-cancel still removes it
                    // when tapped.
                    builder.setOngoing(true);
                    builder.setTicker(alert);
                    builder.setContentTitle(title);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                        builder.setContentText(message);
                    } else {
                        builder.setContentText(message);
                    }
                    builder.setSmallIcon(R.drawable.notice_icon);
                    builder.setContentIntent(pending);
                    manager.notify(R.drawable.notice_icon, builder.build());
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
