/*
 * Shows a share sheet anchored to the bottom of the screen with four share targets. When a share
 * completes, it adds one to the shared image's share count in the cloud store, and it closes after
 * every share result. onCreate sizes the window, hands the Umeng controller to ShareUtils, then
 * calls initView. initView reads the intent extras, has initShareContent format every title, body
 * and link, and wires each target's click to a ShareUtils call. Each template comes from the
 * remote config under its key, or from the field's default, and is then filled by String.format;
 * the picture shared is the static shareBitmap.
 */
package com.midevo.wtghost.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVObject;
import com.midevo.wtghost.R;
import com.midevo.wtghost.common.utils.ShareUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMSsoHandler;

/**
 * 分享页，分享至好友中
 */
public class ShareActivity extends Activity {
    /**
     * The four share buttons are looked up only when the intent carries extras; without extras no
     * click handler is wired.
     */
    private LinearLayout llSina;
    private LinearLayout llFriend;
    private LinearLayout llWX;
    private LinearLayout llQQZone;
    /**
     * One listener serves all four buttons and every helper method below.
     */
    private SocializeListeners.SnsPostListener snsPostListener;

    /**
     * ShareUtils.init configures this controller, every share call passes it, and onActivityResult
     * asks it for the SSO handler, so all of them must use this one instance.
     */
    UMSocialService mController = UMServiceFactory
            .getUMSocialService("com.umeng.share");
    String downloadUrl = "";
    /**
     * These are the defaults used when no remote value exists. Positional specifiers fix each
     * slot: %1$s is the address, %2$s the ghostName, %3$s the desc and %4$s the weibo link.
     */
    String weiboTitle = "#捉妖记#我在%1$s捕捉了一只%2$s。%3$s#捕捉魔幻都市妖怪，记录华夏奇闻异事#%4$s";
    String weiboContent = "#捉妖记#我在%1$s捕捉了一只%2$s。%3$s#捕捉魔幻都市妖怪，记录华夏奇闻异事#%4$s";
    String weiboShareUrl = "";
    String wxTitle = "【捉妖记】我在%1$s捕捉了一只%2$s。";
    String wxContent = "捕捉魔幻都市妖怪，记录华夏奇闻异事。";
    /**
     * A URL default is itself a template whose %s takes imageInfoId; for example, id abc gives the
     * same address ending in ?str=abc.
     */
    String wxShareUrl = "http://share.example:3005/weixin?str=%s";
    String friendTitle = "【捉妖记】我在%1$s捕捉了一只%2$s。";
    String friendContent = "【捉妖记】我在%1$s捕捉一只%2$s。";
    String friendShareUrl = "http://share.example:3005/weixin?str=%s";
    String qqZoneTitle = "【捉妖记】我在%1$s捕捉了一只%2$s。#捕捉魔幻都市妖怪，记录华夏奇闻异事#";
    String qqZoneContent = "【捉妖记】我在%1$s捕捉了一只%2$s。#捕捉魔幻都市妖怪，记录华夏奇闻异事#";
    String qqZoneShareUrl = "http://share.example:3005/weixin?str=%s";

    /**
     * These are used only when the address extra is empty or null, since TextUtils.isEmpty treats
     * both alike.
     */
    String weiboTitleWithoutAddress = "#捉妖记#我捕捉了一只%1$s。%2$s#捕捉魔幻都市妖怪，记录华夏奇闻异事#%3$s";
    String weiboContentWithoutAddress = "#捉妖记#我捕捉了一只%1$s。%2$s#捕捉魔幻都市妖怪，记录华夏奇闻异事#%3$s";
    String wxTitleWithoutAddress = "【捉妖记】我捕捉了一只%1$s。";
    String wxContentWithoutAddress = "捕捉魔幻都市妖怪，记录华夏奇闻异事。";
    String friendTitleWithoutAddress = "【捉妖记】我捕捉了一只%1$s。";
    String friendContentWithoutAddress = "【捉妖记】我捕捉一只%1$s。";
    String qqZoneTitleWithoutAddress = "【捉妖记】我捕捉了一只%1$s。#捕捉魔幻都市妖怪，记录华夏奇闻异事#";
    String qqZoneContentWithoutAddress = "【捉妖记】我捕捉了一只%1$s。#捕捉魔幻都市妖怪，记录华夏奇闻异事#";

    /**
     * The Sup texts are sent instead of the ones above when isNormal is false. They are always
     * formatted with the address in the first slot, even when it is empty.
     */
    String weiboTitleSup = "#捉妖记#我在%1$s里发现了一只%2$s。#捕捉魔幻都市妖怪，记录华夏奇闻异事#%3$s";
    String weiboContentSup = "#捉妖记#我在%1$s里发现了一只%2$s。#捕捉魔幻都市妖怪，记录华夏奇闻异事#%3$s";
    String wxTitleSup = "【捉妖记】我从%1$s分享了一只%2$s。";
    String wxContentSup = "#捕捉魔幻都市妖怪，记录华夏奇闻异事#";
    String friendTitleSup = "【捉妖记】我从%1$s分享了一只%2$s。#捕捉魔幻都市妖怪，记录华夏奇闻异事#";
    String friendContentSup = "【捉妖记】我从%1$s分享了一只%2$s。#捕捉魔幻都市妖怪，记录华夏奇闻异事#";
    String qqZoneTitleSup = "【捉妖记】我从%1$s内分享了一只%2$s。#捕捉魔幻都市妖怪，记录华夏奇闻异事#";
    String qqZoneContentSup = "【捉妖记】我在%1$s内分享了一只%2$s。#捕捉魔幻都市妖怪，记录华夏奇闻异事#";


    /**
     * These are the pictures used by the four helper share methods near the end of the class, in
     * place of shareBitmap.
     */
    private UMImage image;
    private UMImage logoImg;

    /**
     * The bitmap is static so the launching screen can hand it over without putting it in the
     * intent. Each tap wraps its current value in a new UMImage, so it is read at tap time.
     */
    public static Bitmap shareBitmap;

    /**
     * The slide-out animation plays on every close, including the one triggered by the share
     * listener.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.dialog_out_bottom, R.anim.dialog_out_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // Full width but only as tall as the content; with the bottom gravity below, the activity
        // appears as a panel at the foot of the screen.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().getAttributes().gravity = Gravity.BOTTOM;
        // This must run before initView so the controller is configured before any button can
        // start a share.
        ShareUtils.init(this, mController);
        initView();
    }

    /**
     * initView overwrites the first three of these from the intent extras, and a missing key
     * yields null.
     */
    private String imageInfoId = "", address = "", ghostName = "", desc = "";
    /**
     * Each click handler picks the regular texts when this is true and the Sup texts otherwise.
     */
    private boolean isNormal = true;

    /**
     * Takes the remotely configured value for key, or defaultVal, and formats it with params.
     * Extra params are ignored, so a template may use fewer slots than it is given. A remote value
     * that names a slot beyond the params makes String.format throw. For example,
     * wxTitleWithoutAddress with ghostName G gives that text with G in its one slot.
     */
    private String getOnlineString(String key, String defaultVal, Object... params) {
        String text = AVAnalytics.getConfigParams(this, key, defaultVal);
        return String.format(text, params);
    }

    /**
     * Replaces each template field with its formatted text, so it is meant to run once per
     * activity, as a second call would reformat finished strings. The links are built first
     * because the weibo texts embed weiboShareUrl as their last slot.
     */
    private void initShareContent(String address, String ghostName, String desc, String imageInfoId) {
        // weiboShareUrl gets no params, so a remote value for it must contain no specifiers.
        weiboShareUrl = getOnlineString("share_weibo_url", weiboShareUrl);
        wxShareUrl = getOnlineString("share_wx_url", wxShareUrl, imageInfoId);
        friendShareUrl = getOnlineString("share_friend_url", friendShareUrl, imageInfoId);
        qqZoneShareUrl = getOnlineString("share_qq_zone_url", qqZoneShareUrl, imageInfoId);
        downloadUrl = getOnlineString("apk_download_url", downloadUrl);

        // With an address the "%1$s" slot is the address. Without one, the *WithoutAddress
        // defaults shift every argument down by one, so ghostName becomes %1$s; their remote keys
        // are their own, so a remote template meant for the address form never gets them.
        if (!TextUtils.isEmpty(address)) {
            // With address A, ghost G, empty desc and link L, the default gives the text with A
            // and G in place, nothing where desc goes, and L at the end.
            weiboTitle = getOnlineString("share_weibo_title_user", weiboTitle,
                    address, ghostName, desc, weiboShareUrl);

            weiboContent = getOnlineString("share_weibo_content_user", weiboContent,
                    address, ghostName, desc, weiboShareUrl);

            // The wechat-style texts take only address and ghostName; wxContent's default has no
            // specifiers, so both are ignored unless a remote value uses them.
            wxTitle = getOnlineString("share_wx_title_user", wxTitle, address, ghostName);

            wxContent = getOnlineString("share_wx_content_user", wxContent,
                    address, ghostName);

            friendTitle = getOnlineString("share_friend_title_user", friendTitle,
                    address, ghostName);

            friendContent = getOnlineString("share_friend_content_user", friendContent,
                    address, ghostName);

            qqZoneTitle = getOnlineString("share_qq_title_user", qqZoneTitle,
                    address, ghostName);

            qqZoneContent = getOnlineString("share_qq_content_user", qqZoneContent,
                    address, ghostName);

        } else {
            weiboShareUrl = getOnlineString("share_weibo_url", weiboShareUrl);
            wxShareUrl = getOnlineString("share_wx_url", wxShareUrl, imageInfoId);
            friendShareUrl = getOnlineString("share_friend_url", friendShareUrl, imageInfoId);
            qqZoneShareUrl = getOnlineString("share_qq_zone_url", qqZoneShareUrl, imageInfoId);
            downloadUrl = getOnlineString("apk_download_url", downloadUrl);

            // These get three params instead of four: ghostName, desc and the link.
            weiboTitle = getOnlineString("share_weibo_title_user_without_address", weiboTitleWithoutAddress,
                    ghostName, desc, weiboShareUrl);

            weiboContent = getOnlineString("share_weibo_content_user_without_address", weiboContentWithoutAddress,
                    ghostName, desc, weiboShareUrl);

            wxTitle = getOnlineString("share_wx_title_user_without_address", wxTitleWithoutAddress, ghostName);

            wxContent = getOnlineString("share_wx_content_user_without_address", wxContentWithoutAddress,
                    ghostName);

            friendTitle = getOnlineString("share_friend_title_user_without_address", friendTitleWithoutAddress,
                    ghostName);

            friendContent = getOnlineString("share_friend_content_user_without_address", friendContentWithoutAddress,
                    ghostName);

            qqZoneTitle = getOnlineString("share_qq_title_user_without_address", qqZoneTitleWithoutAddress,
                    ghostName);

            qqZoneContent = getOnlineString("share_qq_content_user_without_address", qqZoneContentWithoutAddress,
                    ghostName);
        }

        // The Sup texts are built on both paths after the branch, with the same four params as the
        // address form.
        weiboTitleSup = getOnlineString("share_weibo_title_sup", weiboTitleSup,
                address, ghostName, desc, weiboShareUrl);

        weiboContentSup = getOnlineString("share_weibo_content_sup", weiboContentSup,
                address, ghostName, desc, weiboShareUrl);

        wxTitleSup = getOnlineString("share_wx_title_sup", wxTitleSup, address, ghostName);

        wxContentSup = getOnlineString("share_wx_content_sup", wxContentSup,
                address, ghostName);

        friendTitleSup = getOnlineString("share_friend_title_sup", friendTitleSup,
                address, ghostName);

        friendContentSup = getOnlineString("share_friend_content_sup", friendContentSup,
                address, ghostName);

        qqZoneTitleSup = getOnlineString("share_qq_title_sup", qqZoneTitleSup,
                address, ghostName);

        qqZoneContentSup = getOnlineString("share_qq_content_sup", qqZoneContentSup,
                address, ghostName);
    }

    private void initView() {
        // With no extras, nothing is formatted or wired, so taps do nothing and the sheet stays
        // open until it is dismissed.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            imageInfoId = bundle.getString("imageInfoId");
            address = bundle.getString("address");
            ghostName = bundle.getString("ghostName");

            // This runs before any listener is attached, so the click handlers read finished
            // texts.
            initShareContent(address, ghostName, desc, imageInfoId);

            llSina = (LinearLayout) this.findViewById(R.id.ll_share_sina);
            llFriend = (LinearLayout) this.findViewById(R.id.ll_share_friend);
            llWX = (LinearLayout) this.findViewById(R.id.ll_share_weixin);
            llQQZone = (LinearLayout) this.findViewById(R.id.ll_share_qqZone);

            snsPostListener = new SocializeListeners.SnsPostListener() {

                @Override
                public void onStart() {

                }

                @Override
                public void onComplete(SHARE_MEDIA shareMedia, int status, SocializeEntity entity) {

                    // 200 is a done share; a cancel or an error counts nothing.
                    if (status == 200) {
                        updateImageInfoShareCount();
                    }

                    // The sheet closes on every outcome, so each opening allows one share attempt.
                    finish();
                }
            };

            llSina.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isNormal) {
                        // Both branches pass the same weiboShareUrl and differ only in title and
                        // body.
                        ShareUtils.shareSinaCustom(ShareActivity.this, mController, weiboContent,
                                weiboTitle, weiboShareUrl,
                                new UMImage(ShareActivity.this, shareBitmap), snsPostListener);
                    } else {
                        ShareUtils.shareSinaCustom(ShareActivity.this, mController, weiboContentSup,
                                weiboTitleSup, weiboShareUrl,
                                new UMImage(ShareActivity.this, shareBitmap), snsPostListener);
                    }
                }
            });

            llFriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (isNormal) {
                        // The friend texts go through shareWxCircle, while the wechat texts go
                        // through shareWx below.
                        ShareUtils.shareWxCircle(ShareActivity.this, mController, friendContent,
                                friendTitle, friendShareUrl,
                                new UMImage(ShareActivity.this, shareBitmap), snsPostListener);
                    } else {
                        ShareUtils.shareWxCircle(ShareActivity.this, mController, friendContentSup,
                                friendTitleSup, friendShareUrl,
                                new UMImage(ShareActivity.this, shareBitmap), snsPostListener);
                    }
                }
            });

            llWX.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (isNormal) {
                        ShareUtils.shareWx(ShareActivity.this, mController, wxContent, wxTitle,
                                wxShareUrl, new UMImage(ShareActivity.this, shareBitmap),
                                snsPostListener);
                    } else {
                        ShareUtils.shareWx(ShareActivity.this, mController, wxContentSup,
                                wxTitleSup, wxShareUrl, new UMImage(ShareActivity.this, shareBitmap),
                                snsPostListener);
                    }
                }
            });

            llQQZone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (isNormal) {
                        // As in the other handlers, the image is taken from shareBitmap at the
                        // moment of the tap.
                        ShareUtils.shareQQZone(ShareActivity.this, mController, qqZoneContent,
                                qqZoneTitle, qqZoneShareUrl, new UMImage(ShareActivity.this,
                                        shareBitmap), snsPostListener);
                    } else {
                        ShareUtils.shareQQZone(ShareActivity.this, mController, qqZoneContentSup,
                                qqZoneTitleSup, qqZoneShareUrl, new UMImage(ShareActivity.this,
                                        shareBitmap), snsPostListener);
                    }
                }
            });
        }
    }

    /**
     * The image form passes null content and places targetUrl in the title position, with the
     * image field as the picture.
     */
    private void shareWxWithImage(String targetUrl, String urlContent) {
        ShareUtils.shareWx(this, mController, null, targetUrl, urlContent, image, snsPostListener);
    }

    /**
     * The url form shares the logo field with the given title and content.
     */
    private void shareWxWithUrl(String title, String content, String urlContent) {
        ShareUtils.shareWx(this, mController, content, title, urlContent, logoImg, snsPostListener);
    }

    private void shareCircleWithImage(String targetUrl, String urlContent) {
        ShareUtils.shareWxCircle(this, mController, null, targetUrl, urlContent, image, snsPostListener);
    }

    private void shareCircleWithUrl(String title, String content, String urlContent) {
        ShareUtils.shareWxCircle(this, mController, content, title, urlContent, logoImg, snsPostListener);
    }


    /**
     * When a share target's SSO login returns here, the handler registered for that requestCode
     * completes authorization. Request codes with no handler are skipped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /**使用SSO授权必须添加如下代码 */
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    private void updateImageInfoShareCount() {
        // Builds a reference to the imageInfo row by id without fetching it. increment sends an
        // add of 1 to be applied by the server rather than a read-modify-write, so concurrent
        // shares each count. The save runs in the background and takes no callback.
        AVObject object = AVObject.createWithoutData("imageInfo", imageInfoId);
        object.increment("shareCount",1);
        object.saveInBackground();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng session timing; each onResume call is paired with the onPause call below.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


}
