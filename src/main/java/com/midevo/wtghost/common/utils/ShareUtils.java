package com.midevo.wtghost.common.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.midevo.wtghost.common.activity.ShareActivity;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

/**
 * Sharing to Sina Weibo, WeChat, WeChat Moments and Qzone through the social service, and the
 * share sheet of the detail screens.
 */
public class ShareUtils {

    /**
     * Called in onCreate before any share. The social service stand-in serves every platform
     * without registration or SSO set-up, so there is nothing to register on the controller.
     */
    public static void init(Activity activity, UMSocialService controller) {
    }

    /**
     * Opens ShareActivity for one catch. The image goes through ShareActivity.shareBitmap because
     * it is too large for an intent; desc and isNormal are not read by ShareActivity.
     */
    public static void openShare(Activity activity, Bitmap shareBitmap, String imageInfoId,
                                 String address, String ghostName, String desc, boolean isNormal) {
        // The field is static, so a later call replaces the image for any ShareActivity that has
        // not read it yet.
        ShareActivity.shareBitmap = shareBitmap;
        Intent intent = new Intent(activity, ShareActivity.class);
        // Only these three keys travel in the extras; desc and isNormal stop here.
        Bundle bundle = new Bundle();
        bundle.putString("imageInfoId", imageInfoId);
        bundle.putString("address", address);
        bundle.putString("ghostName", ghostName);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Sina Weibo. The four public share methods differ only in the platform they pass to share.
     */
    public static void shareSinaCustom(Activity activity, UMSocialService controller, String content,
                                       String title, String targetUrl, UMImage image,
                                       SocializeListeners.SnsPostListener listener) {
        share(activity, controller, SHARE_MEDIA.SINA, content, title, targetUrl, image, listener);
    }

    public static void shareWx(Activity activity, UMSocialService controller, String content,
                               String title, String targetUrl, UMImage image,
                               SocializeListeners.SnsPostListener listener) {
        share(activity, controller, SHARE_MEDIA.WEIXIN, content, title, targetUrl, image, listener);
    }

    public static void shareWxCircle(Activity activity, UMSocialService controller, String content,
                                     String title, String targetUrl, UMImage image,
                                     SocializeListeners.SnsPostListener listener) {
        share(activity, controller, SHARE_MEDIA.WEIXIN_CIRCLE, content, title, targetUrl, image, listener);
    }

    public static void shareQQZone(Activity activity, UMSocialService controller, String content,
                                   String title, String targetUrl, UMImage image,
                                   SocializeListeners.SnsPostListener listener) {
        share(activity, controller, SHARE_MEDIA.QZONE, content, title, targetUrl, image, listener);
    }

    /**
     * Posts the text, title, target URL and image to one platform; the listener hears the start
     * and the result.
     */
    private static void share(Activity activity, UMSocialService controller, SHARE_MEDIA platform,
                              String content, String title, String targetUrl, UMImage image,
                              SocializeListeners.SnsPostListener listener) {
        // Every field is set on each call, so values left on the controller by an earlier share
        // are overwritten.
        controller.setShareContent(content);
        controller.setShareTitle(title);
        controller.setTargetUrl(targetUrl);
        controller.setShareMedia(image);
        // Posts whatever the controller holds at this moment.
        controller.postShare(activity, platform, listener);
    }
}
