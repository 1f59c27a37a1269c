// Stand-in for the Umeng social SDK's share and sign-in service. A share reaches no platform: it
// writes what it would post to the log (tag "UMSocialService": "<platform>: <title> | <content> |
// <target URL>"), then reports onStart and onComplete(platform, 200, what was shared) on the main
// thread. A sign-in answers on the main thread with this device's account of the platform: its ids
// are derived from the device id and the platform name, so signing in again gives the same account.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UMSocialService {
    private final SocializeConfig config = new SocializeConfig();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String shareContent;
    private String shareTitle;
    private String targetUrl;
    private UMImage shareMedia;

    public SocializeConfig getConfig() {
        return config;
    }

    public void setShareContent(String content) {
        shareContent = content;
    }

    public void setShareTitle(String title) {
        shareTitle = title;
    }

    public void setTargetUrl(String url) {
        targetUrl = url;
    }

    public void setShareMedia(UMImage image) {
        shareMedia = image;
    }

    public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
        directShare(context, platform, listener);
    }

    public void directShare(Context context, final SHARE_MEDIA platform,
                            final SocializeListeners.SnsPostListener listener) {
        final SocializeEntity entity = new SocializeEntity(shareContent, shareTitle, targetUrl, shareMedia);
        Log.i("UMSocialService", platform + ": " + shareTitle + " | " + shareContent + " | " + targetUrl);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                listener.onComplete(platform, 200, entity);
            }
        });
    }

    /**
     * Sign-in always succeeds here, so onError is never called, unlike the real service, which
     * reports a failed authorization through it.
     */
    public void doOauthVerify(Context context, final SHARE_MEDIA platform,
                              final SocializeListeners.UMAuthListener listener) {
        final Bundle value = new Bundle();
        value.putString("uid", accountId(context, platform, "uid"));
        value.putString("unionid", accountId(context, platform, "unionid"));
        value.putString("openid", accountId(context, platform, "openid"));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                listener.onComplete(value, platform);
            }
        });
    }

    public void getPlatformInfo(Context context, SHARE_MEDIA platform,
                                final SocializeListeners.UMDataListener listener) {
        final Map<String, Object> info = new HashMap<String, Object>();
        String uid = accountId(context, platform, "uid");
        info.put("uid", uid);
        info.put("unionid", accountId(context, platform, "unionid"));
        info.put("openid", accountId(context, platform, "openid"));
        // The nickname is the lowercase platform name, an underscore and the first six hex digits
        // of the uid, so "weixin_" and six digits for WEIXIN, and the avatar URL is empty; the
        // real service fetches both from the signed-in user's profile on the platform.
        info.put("nickname", platform.name().toLowerCase() + "_" + uid.substring(0, 6));
        info.put("headimgurl", "");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                listener.onComplete(200, info);
            }
        });
    }

    private static String accountId(Context context, SHARE_MEDIA platform, String kind) {
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = kind + ":" + platform.name() + ":" + device;
        return UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "");
    }
}
