/*
 * Lets the user describe a captured image, saves it with its location and ghost fields as an
 * "imageInfo" cloud object, and then optionally shares it to Weibo and one WeChat or Qzone target
 * before returning to the main screen. onCreate prepares the share SDK, binds views using the
 * intent's fileName, ghostName and ghostDesc extras, and starts an AMap location request whose
 * listener fills the address fields that saveImage later writes. Tapping the done view runs
 * saveImage, whose callback receives the saved object id, builds share texts through
 * initShareContent and calls the ShareUtils method for the checked boxes. Fields shared across
 * callbacks (isSave, imageInfoId, isShare, isFinishShare and the address fields) decide whether a
 * second tap uploads again and whether onResume leaves for Main2Activity.
 */
package com.midevo.wtghost.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.midevo.wtghost.R;
import com.midevo.wtghost.common.utils.ShareUtils;
import com.midevo.wtghost.common.utils.Utils;
import com.midevo.wtghost.common.widget.MyProgressDialog;
import com.midevo.wtghost.common.widget.MyToast;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class EditCompleteActivity extends Activity {
    /**
     * Request code for LocationActivity; onActivityResult reads the picked address only when both
     * this code and RESULT_OK match.
     */
    public static int REQUEST_CODE = 100;
    private ImageView imgShow;

    private ImageView imgClose;
    private EditText etDesc;
    private TextView tvCount;
    private TextView tvDone;
    private CheckBox cbWeixin;
    private CheckBox cbQQZone;
    private CheckBox cbFriend;
    private CheckBox cbWeiBo;

    private String shareUrl = "http://share.example:3005/weixin?str=%s";
    /**
     * Share controller passed to ShareUtils.init in onCreate and to every share call, and asked
     * for an SSO handler in onActivityResult.
     */
    UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

    /**
     * Fallback templates for the no-address branch of initShareContent; the Weibo ones take ghost
     * name, description and share URL in slots 1 to 3.
     */
    String weiboTitleWithoutAddress="#捉妖记#我捕捉了一只%1$s。%2$s#捕捉魔幻都市妖怪，记录华夏奇闻异事#%3$s";
    String weiboContentWithoutAddress="#捉妖记#我捕捉了一只%1$s。%2$s#捕捉魔幻都市妖怪，记录华夏奇闻异事#%3$s";
    String wxTitleWithoutAddress="【捉妖记】我捕捉了一只%1$s。";
    String wxContentWithoutAddress="捕捉魔幻都市妖怪，记录华夏奇闻异事。";
    String friendTitleWithoutAddress="【捉妖记】我捕捉了一只%1$s。";
    String friendContentWithoutAddress="【捉妖记】我捕捉一只%1$s。";
    String qqZoneTitleWithoutAddress="【捉妖记】我捕捉了一只%1$s。#捕捉魔幻都市妖怪，记录华夏奇闻异事#";
    String qqZoneContentWithoutAddress="【捉妖记】我捕捉了一只%1$s。#捕捉魔幻都市妖怪，记录华夏奇闻异事#";

    String weiboTitleSup="#捉妖记#我在%1$s里发现了一只%2$s。#捕捉魔幻都市妖怪，记录华夏奇闻异事#%3$s";
    String weiboContentSup="#捉妖记#我在%1$s里发现了一只%2$s。#捕捉魔幻都市妖怪，记录华夏奇闻异事#%3$s";
    String wxTitleSup="【捉妖记】我从%1$s分享了一只%2$s。";
    String wxContentSup="#捕捉魔幻都市妖怪，记录华夏奇闻异事#";
    String friendTitleSup="【捉妖记】我从%1$s分享了一只%2$s。#捕捉魔幻都市妖怪，记录华夏奇闻异事#";
    String friendContentSup="【捉妖记】我从%1$s分享了一只%2$s。#捕捉魔幻都市妖怪，记录华夏奇闻异事#";
    String qqZoneTitleSup="【捉妖记】我从%1$s内分享了一只%2$s。#捕捉魔幻都市妖怪，记录华夏奇闻异事#";
    String qqZoneContentSup="【捉妖记】我在%1$s内分享了一只%2$s。#捕捉魔幻都市妖怪，记录华夏奇闻异事#";

    /**
     * Listener for the WeChat, Moments and Qzone share calls. onStart sets isFinishShare so the
     * next onResume leaves for the main screen, and onComplete re-enables the done view and leaves
     * directly.
     */
    private SocializeListeners.SnsPostListener tencentListener;
    /**
     * Shown on each done tap; dismissed in onPause and when the cloud save fails.
     */
    private MyProgressDialog progressDialog;

    /**
     * Reads the template stored under key in the AVAnalytics online config, falling back to
     * defaultMsg, then formats it with args. For example, if share_wx_url is unset, the default
     * "...?str=%s" with args ("abc") gives "...?str=abc". String.format ignores extra arguments
     * but throws when the template has more slots than args.
     */
    private String getOnlineString(String key,String defaultMsg,Object... args){
        String template = AVAnalytics.getConfigParams(this, key,defaultMsg);
        return String.format(template,args);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ShareUtils.init runs before initViews because the share listeners set up there use
        // mController.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_complete);
        ShareUtils.init(this,mController);
        initViews();
        // Runs even when initViews has called finish() for a missing fileName; onDestroy then
        // removes the location listener.
        initLocation();
    }
    /**
     * Picks share texts and URLs. Without an address, the WithoutAddress templates serve as local
     * defaults under keys of their own, because their slots do not include a place. The wx, friend
     * and Qzone URLs get imageInfoId in their %s slot, for example "...?str=%s" becomes "...?str="
     * followed by the id.
     */
    private void initShareContent(String address,String ghostName,String desc,String imageInfoId){
        // Each branch writes the formatted text back into the same fields, so a later call uses
        // that text, not the original template, as its default.
        if(!TextUtils.isEmpty(address)) {
            // The share URLs are formatted before the titles, because the Weibo title and content
            // take weiboShareUrl as their last argument.
            weiboShareUrl = getOnlineString("share_weibo_url", weiboShareUrl);
            wxShareUrl = getOnlineString("share_wx_url", wxShareUrl,imageInfoId);
            friendShareUrl = getOnlineString("share_friend_url", friendShareUrl,imageInfoId);
            qqZoneShareUrl = getOnlineString("share_qq_zone_url", qqZoneShareUrl,imageInfoId);
            downloadUrl = getOnlineString("apk_download_url", downloadUrl);


            // With an address, the slots are filled address first. The Weibo texts take address,
            // ghost name, description and URL as %1$s to %4$s.
            weiboTitle = getOnlineString("share_weibo_title_user", weiboTitle, address, ghostName,desc,weiboShareUrl);
            weiboContent = getOnlineString("share_weibo_content_user", weiboContent, address, ghostName,desc,weiboShareUrl);
            wxTitle = getOnlineString("share_wx_title_user", wxTitle, addressName, ghostName);
            wxContent = getOnlineString("share_wx_content_user", wxContent, address, ghostName);
            friendTitle = getOnlineString("share_friend_title_user", friendTitle, address, ghostName);
            friendContent = getOnlineString("share_friend_content_user", friendContent, address, ghostName);
            qqZoneTitle = getOnlineString("share_qq_title_user", qqZoneTitle, address, ghostName);
            qqZoneContent = getOnlineString("share_qq_content_user", qqZoneContent, address, ghostName);

        }else{
            weiboShareUrl = getOnlineString("share_weibo_url", weiboShareUrl);
            wxShareUrl = getOnlineString("share_wx_url", wxShareUrl,imageInfoId);
            friendShareUrl = getOnlineString("share_friend_url", friendShareUrl,imageInfoId);
            qqZoneShareUrl = getOnlineString("share_qq_zone_url", qqZoneShareUrl,imageInfoId);
            downloadUrl = getOnlineString("apk_download_url", downloadUrl);

            // Without an address, every slot shifts one place left, so the ghost name fills %1$s.
            // For example, wxTitleWithoutAddress with ghostName "X" ends up with "X" where %1$s
            // stood.
            weiboTitle = getOnlineString("share_weibo_title_user_without_address", weiboTitleWithoutAddress, ghostName,desc,weiboShareUrl);
            weiboContent = getOnlineString("share_weibo_content_user_without_address", weiboContentWithoutAddress, ghostName,desc,weiboShareUrl);
            wxTitle = getOnlineString("share_wx_title_user_without_address", wxTitleWithoutAddress, ghostName);
            wxContent = getOnlineString("share_wx_content_user_without_address", wxContentWithoutAddress, ghostName);
            friendTitle = getOnlineString("share_friend_title_user_without_address", friendTitleWithoutAddress, ghostName);
            friendContent = getOnlineString("share_friend_content_user_without_address", friendContentWithoutAddress, ghostName);
            qqZoneTitle = getOnlineString("share_qq_title_user_without_address", qqZoneTitleWithoutAddress, ghostName);
            qqZoneContent = getOnlineString("share_qq_content_user_without_address", qqZoneContentWithoutAddress, ghostName);
        }
    }


    private void initViews() {
        fileName = getIntent().getStringExtra("fileName");
        ghostName = getIntent().getStringExtra("ghostName");
        ghostDesc = getIntent().getStringExtra("ghostDesc");
        if (fileName == null) {
            finish();
        } else {
            // onStart marks the share as begun, so that when the share app hands control back,
            // onResume goes to the main screen even if onComplete never arrives.
            tencentListener = new SocializeListeners.SnsPostListener() {
                @Override
                public void onStart() {
                    isFinishShare = true;
                }

                @Override
                public void onComplete(SHARE_MEDIA share_media, int i, SocializeEntity socializeEntity) {
                    tvDone.setClickable(true);
                    start2MainActivity();
                }
            };

            //分享方式选择
            cbWeiBo=(CheckBox) findViewById(R.id.cb_weibo);
            cbFriend=(CheckBox) findViewById(R.id.cb_friend);
            cbWeixin=(CheckBox) findViewById(R.id.cb_wx);
            cbQQZone=(CheckBox) findViewById(R.id.cb_qqZone);
            // Each cancel listener logs its analytics event at most once per activity instance,
            // guarded by its own flag.
            cbWeiBo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                private boolean flag = true;

                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (!isChecked && flag) {
                        MobclickAgent.onEvent(EditCompleteActivity.this, "eCancelShareSina");
                        flag = false;
                    }
                }
            });
            cbQQZone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                private boolean flag = true;

                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (!isChecked && flag) {
                        MobclickAgent.onEvent(EditCompleteActivity.this, "eCancelShareQQZone");
                        flag = false;
                    }
                }
            });
            // Checking Moments unticks WeChat and Qzone. The WeChat and Qzone listeners do the
            // same for the other two, so at most one of these three stays checked, while Weibo can
            // be combined with any of them.
            cbFriend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                private boolean flag = true;

                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        cbWeixin.setChecked(false);
                        cbQQZone.setChecked(false);
                    } else if (flag) {
                        flag = false;
                        MobclickAgent.onEvent(EditCompleteActivity.this, "eCancelShareFriend");
                    }
                }
            });
            // WeChat has no cancel event; it only clears the other two targets.
            cbWeixin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        cbFriend.setChecked(false);
                        cbQQZone.setChecked(false);
                    }
                }
            });
            // Replaces the Qzone listener set above, because a CompoundButton holds only one
            // OnCheckedChangeListener, so this one records the cancel event too.
            cbQQZone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                private boolean flag = true;

                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        cbWeixin.setChecked(false);
                        cbFriend.setChecked(false);
                    } else if (flag) {
                        flag = false;
                        MobclickAgent.onEvent(EditCompleteActivity.this, "eCancelShareQQZone");
                    }
                }
            });

            //关闭当前界面
            imgClose = (ImageView) findViewById(R.id.img_edit_complete_return);
            imgClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            //描述剩余字数
            tvCount = (TextView) findViewById(R.id.tv_edit_desc_count);
            //完成
            tvDone = (TextView) findViewById(R.id.tv_done);
            tvDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MobclickAgent.onEvent(EditCompleteActivity.this, "eShare");
                    // Stays disabled until a share completes, the save fails, saveImage throws, or
                    // onResume runs without a started share.
                    tvDone.setClickable(false);
                    MyToast.showToast(EditCompleteActivity.this, "正在分享", 0, Toast.LENGTH_LONG);
                    try {
                        Utils.saveImageToGallery(EditCompleteActivity.this, fileName.substring("file://".length(), fileName.length()));
                    } catch (Exception e) {
                    }

                    // Flags read by Main2Activity so it reloads when it is shown again.
                    Main2Activity.isNeedRefresh = true;
                    Main2Activity.isNeedRefreshAfterCamera = true;
                    progressDialog = MyProgressDialog.show(EditCompleteActivity.this, "", "", true, true);
                    try {

                        // Computed before saveImage so its success callback knows whether to go
                        // straight to the main screen (nothing to share) or leave that to a share
                        // listener.
                        isShare = cbWeiBo.isChecked() || cbFriend.isChecked() || cbWeixin.isChecked() || cbQQZone.isChecked();
                        saveImage(new SaveCallBack() {
                            @Override
                            public void done(String imageInfoId) {
                                EditCompleteActivity.this.imageInfoId = imageInfoId;
                                // perception holds the description taken at the first save. On a
                                // repeat tap, saveImage returns the stored id without re-reading
                                // the text box.
                                initShareContent(addressName, ghostName, perception, imageInfoId);
                                // Weibo goes first. Its onStart chains the single checked WeChat,
                                // Moments or Qzone share with tencentListener, and when none is
                                // checked it sets flag so this onComplete returns to the main
                                // screen.
                                if (cbWeiBo.isChecked()) {
                                    ShareUtils.shareSinaCustom(EditCompleteActivity.this, mController,
                                            weiboContent,
                                            weiboTitle, weiboShareUrl,
                                            new UMImage(EditCompleteActivity.this, new File(fileName.substring("file://".length(), fileName.length()))),
                                            new SocializeListeners.SnsPostListener() {
                                                private boolean flag = false;

                                                @Override
                                                public void onStart() {
                                                    if (cbFriend.isChecked()) {
                                                        isFinishShare = true;
                                                        ShareUtils.shareWxCircle(EditCompleteActivity.this, mController,
                                                                friendContent,
                                                                friendTitle, friendShareUrl,
                                                                new UMImage(EditCompleteActivity.this, new File(fileName.substring("file://".length(), fileName.length()))), tencentListener);
                                                    } else if (cbWeixin.isChecked()) {
                                                        isFinishShare = true;
                                                        ShareUtils.shareWx(EditCompleteActivity.this, mController,
                                                                wxContent,
                                                                wxTitle, wxShareUrl,
                                                                new UMImage(EditCompleteActivity.this, new File(fileName.substring("file://".length(), fileName.length()))), tencentListener);
                                                    } else if (cbQQZone.isChecked()) {
                                                        ShareUtils.shareQQZone(EditCompleteActivity.this, mController,
                                                                qqZoneContent,
                                                                qqZoneTitle, qqZoneShareUrl,
                                                                new UMImage(EditCompleteActivity.this, new File(fileName.substring("file://".length(), fileName.length()))), tencentListener);
                                                    } else {
                                                        // flag becomes true only when Weibo is the sole
                                                        // target; otherwise tencentListener of the chained
                                                        // share does the navigation.
                                                        flag = true;
                                                    }
                                                }

                                                @Override
                                                public void onComplete(SHARE_MEDIA share_media, int i, SocializeEntity socializeEntity) {
                                                    tvDone.setClickable(true);
                                                    if (flag) {
                                                        start2MainActivity();
                                                    }
                                                }
                                            });
                                } else if (cbFriend.isChecked()) {
                                    ShareUtils.shareWxCircle(EditCompleteActivity.this, mController,
                                            friendContent,
                                            friendTitle, friendShareUrl,
                                            new UMImage(EditCompleteActivity.this, new File(fileName.substring("file://".length(), fileName.length()))), tencentListener);
                                } else if (cbWeixin.isChecked()) {
                                    ShareUtils.shareWx(EditCompleteActivity.this, mController,
                                            wxContent,
                                            wxTitle, wxShareUrl,
                                            new UMImage(EditCompleteActivity.this, new File(fileName.substring("file://".length(), fileName.length()))), tencentListener);
                                } else if (cbQQZone.isChecked()) {
                                    ShareUtils.shareQQZone(EditCompleteActivity.this, mController,
                                            qqZoneContent,
                                            qqZoneTitle, qqZoneShareUrl,
                                            new UMImage(EditCompleteActivity.this, new File(fileName.substring("file://".length(), fileName.length()))), tencentListener);
                                }
                            }
                        });
                    } catch (IOException e) {
                        // Re-enables the done view; the progress dialog stays until onPause.
                        e.printStackTrace();
                        tvDone.setClickable(true);
                    }
                }
            });


            //描述
            etDesc = (EditText) findViewById(R.id.et_edit_desc);
            etDesc.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Shows the characters left out of 100; for example, 30 typed characters
                    // display "70".
                    String desc = etDesc.getText().toString();
                    tvCount.setText((100 - desc.length()) + "");
                }
            });

            imgShow = (ImageView) findViewById(R.id.img_show);
            ImageLoader.getInstance().displayImage(fileName, imgShow);

            tvAddress = (TextView) findViewById(R.id.tv_address);
            llLocation = (RelativeLayout) findViewById(R.id.ll_location);
            // The picker receives the current coordinates, which stay 0.0 until a location fix
            // arrives.
            llLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(EditCompleteActivity.this, "eChoseLocation");
                    Intent intent = new Intent(EditCompleteActivity.this, LocationActivity.class);
                    intent.putExtra("latitude", latitude);
                    intent.putExtra("longitude", longitude);
                    startActivityForResult(intent, REQUEST_CODE);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //分享回调
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }


        //地址选择
        if (RESULT_OK == resultCode && REQUEST_CODE == requestCode) {
            // A picked address replaces only addressName, the place shown and used in share texts;
            // address and the other geo fields keep the values from the location fix.
            String address = data.getStringExtra("address");
            tvAddress.setText(address);
            addressName = address;
        }


    }

    /**
     * The first call sets isSave before uploading. Later calls skip the upload and pass the stored
     * imageInfoId, which the done-tap callback records when the save succeeds.
     */
    private void saveImage(final SaveCallBack saveCallBack) throws IOException {
        if (isSave) {
            if (saveCallBack != null) {
                saveCallBack.done(imageInfoId);
            }
        } else {
            isSave = true;
            final String desc = etDesc.getText().toString();
            perception = desc;

            final AVObject object = new AVObject("imageInfo");
            object.put("user", AVUser.getCurrentUser());
            final AVFile file = AVFile.withAbsoluteLocalPath(UUID.randomUUID().toString() + ".jpg", fileName.substring("file://".length(), fileName.length()));
            object.put("image", file);
            object.put("user", AVUser.getCurrentUser());
            // Coordinates are stored twice, as decimal strings and as an AVGeoPoint.
            object.put("latitude", "" + latitude);
            object.put("longitude", "" + longitude);
            object.put("location", new AVGeoPoint(latitude, longitude));
            object.put("address", address);
            object.put("country", country);
            object.put("province", province);
            object.put("city", city);
            object.put("district", district);
            object.put("street", street);
            object.put("streetNumber", streetNumber);
            object.put("description", desc);
            object.put("addressName", addressName);
            object.put("ghostName", ghostName);
            object.put("ghostDesc", ghostDesc);
            object.put("isNormal", true);

            // On success the callback runs first and starts any share. The user's imageInfoCount
            // is then incremented, and when nothing is to be shared, the object's shareCount is
            // incremented and the activity leaves.
            object.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException avException) {
                    if (avException == null) {
                        isSave = true;
                        if (saveCallBack != null) {
                            saveCallBack.done(object.getObjectId());
                        }

                        final AVUser user = AVUser.getCurrentUser();
                        user.increment("imageInfoCount", 1);
                        user.saveInBackground();


                        if (!isShare) {
                            object.increment("shareCount", 1);
                            object.saveInBackground();
                            start2MainActivity();
                        }

                    } else {
                        // Clearing isSave makes the next done tap upload again instead of reusing
                        // a missing id.
                        isSave = false;
                        progressDialog.dismiss();
                        MyToast.showToast(EditCompleteActivity.this, "保存失败，请重试", 0, Toast.LENGTH_SHORT);
                        tvDone.setClickable(true);
                    }
                }
            });
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing Main2Activity forward by removing activities
     * above it, and finish() closes this one.
     */
    private void start2MainActivity() {
        Intent intent = new Intent(EditCompleteActivity.this, Main2Activity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        if (isFinishShare) {
            start2MainActivity();
        } else {
            tvDone.setClickable(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes updates in case no successful fix arrived; a successful fix already removes the
        // listener itself.
        mLocationManagerProxy.removeUpdates(myListener);
    }

    /**
     * Receives the objectId of the saved imageInfo object.
     */
    private interface SaveCallBack {
        public void done(String imageInfoId);
    }

    private String address = "";
    private String country = "";
    private String province = "";
    private String city = "";
    private String district = "";
    private String street = "";
    private String streetNumber = "";
    /**
     * Place name shown to the user and put into share texts. The location listener fills it from
     * the street only while it is empty, so a picked address is not overwritten.
     */
    private String addressName = "";
    private String ghostName = "";
    private String ghostDesc = "";
    private String fileName = "";
    /**
     * Description text captured when the image is first saved.
     */
    private String perception = "";


    /*************定位相关*************/
    private LocationManagerProxy mLocationManagerProxy;
    private AMapLocationListener myListener = new MyLocationListener();
    private RelativeLayout llLocation;
    private TextView tvAddress;
    private double latitude;
    private double longitude;
    /**
     * True when any share box was checked at the done tap; read by the save callback.
     */
    private boolean isShare = false;
    /**
     * Set when a share starts; makes onResume leave for the main screen.
     */
    private boolean isFinishShare = false;
    String downloadUrl = "";
    /**
     * Default templates with the address in %1$s; initShareContent replaces them with formatted
     * text.
     */
    String weiboTitle = "#捉妖记#我在%1$s捕捉了一只%2$s。%3$s#捕捉魔幻都市妖怪，记录华夏奇闻异事#%4$s";
    String weiboContent = "#捉妖记#我在%1$s捕捉了一只%2$s。%3$s#捕捉魔幻都市妖怪，记录华夏奇闻异事#%4$s";
    String weiboShareUrl = "";
    String wxTitle = "【捉妖记】我在%1$s捕捉了一只%2$s。";
    String wxContent = "捕捉魔幻都市妖怪，记录华夏奇闻异事。";
    String wxShareUrl = "http://share.example:3005/weixin?str=%s";
    String friendTitle = "【捉妖记】我在%1$s捕捉了一只%2$s。";
    String friendContent = "【捉妖记】我在%1$s捕捉一只%2$s。";
    String friendShareUrl = "http://share.example:3005/weixin?str=%s";
    String qqZoneTitle = "【捉妖记】我在%1$s捕捉了一只%2$s。#捕捉魔幻都市妖怪，记录华夏奇闻异事#";
    String qqZoneContent = "【捉妖记】我在%1$s捕捉了一只%2$s。#捕捉魔幻都市妖怪，记录华夏奇闻异事#";
    String qqZoneShareUrl = "http://share.example:3005/weixin?str=%s";
    /**
     * Guards saveImage against a second upload; reset only on save failure.
     */
    private boolean isSave =false;
    private String imageInfoId =null;
    private class MyLocationListener implements AMapLocationListener {


        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // Only fixes whose AMap error code is 0 update the fields.
            if (aMapLocation != null && aMapLocation.getAMapException().getErrorCode() == 0) {
                //获取位置信息
                latitude = aMapLocation.getLatitude();
                longitude = aMapLocation.getLongitude();
                address = aMapLocation.getAddress();//详细地址信息
                country = aMapLocation.getCountry();//国家信息
                province = aMapLocation.getProvince();//省信息
                city = aMapLocation.getCity();//城市信息
                district = aMapLocation.getDistrict();//城区信息
                street = aMapLocation.getStreet();
                if (TextUtils.isEmpty(addressName)) {
                    addressName = aMapLocation.getStreet();//街道信息
                }
                Double geoLat = aMapLocation.getLatitude();
                Double geoLng = aMapLocation.getLongitude();
                // Removing the listener after the first good fix makes the request one-shot.
                mLocationManagerProxy.removeUpdates(myListener);
                String cityCode = "";
                String desc = "";
                Bundle locBundle = aMapLocation.getExtras();
                if (locBundle != null) {
                    cityCode = locBundle.getString("citycode");
                    desc = locBundle.getString("desc");
                }
                // This summary is only written to the debug log.
                String summary = ("定位成功:(" + geoLng + "," + geoLat + ")"
                        + "\n精    度    :" + aMapLocation.getAccuracy() + "米"
                        + "\n定位方式:" + aMapLocation.getProvider() + "\n城市编码:" + cityCode
                        + "\n位置描述:" + desc + "\n省:" + aMapLocation.getProvince() + "\n市:" + aMapLocation.getCity()
                        + "\n区(县):" + aMapLocation.getDistrict()
                        + "\n区域编码:" + aMapLocation.getAdCode());
                Log.d("map",summary);

            }
        }

        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    }

    private void initLocation() {
        mLocationManagerProxy = LocationManagerProxy.getInstance(EditCompleteActivity.this);
        // Requests updates from the "lbs" provider at most every 60 000 ms or 15 m of movement,
        // delivered to myListener. GPS is then disabled for the proxy.
        mLocationManagerProxy.requestLocationData(
                "lbs", 60 * 1000, 15, myListener);
        mLocationManagerProxy.setGpsEnable(false);
    }

    private void searchPoi() {
    }
}
