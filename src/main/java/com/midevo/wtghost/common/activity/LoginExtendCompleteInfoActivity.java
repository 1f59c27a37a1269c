/*
 * Finishes a third-party login by binding a phone number. The account details arrive as intent
 * extras, the user asks for an SMS code, and then submits it for checking. Requesting a code
 * starts a 60-second countdown on tvTimer and sends the check request. Complete sends the phone
 * and code to the validation endpoint and, on success, signs up an AVUser carrying the login
 * profile, subscribes to push, saves the device installation and opens the main screen. The phone
 * field links the two click handlers: Complete uses the number stored at the last code request,
 * not the current text of etPhone.
 */
package com.midevo.wtghost.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.SignUpCallback;
import com.midevo.wtghost.MyApplication;
import com.midevo.wtghost.R;
import com.midevo.wtghost.activity.Main2Activity;
import com.midevo.wtghost.common.utils.JsonObjectBaseAuthActionRequest;
import com.midevo.wtghost.common.utils.SystemUtils;
import com.midevo.wtghost.common.widget.MyToast;
import com.midevo.wtghost.widget.BeautifulEditText;
import com.midevo.wtghost.widget.BeautifulTextView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import net.grobas.view.PolygonImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginExtendCompleteInfoActivity extends Activity {

    private BeautifulEditText etPhone;
    private BeautifulEditText etVailCode;

    private PolygonImageView imgHead;
    private BeautifulTextView tvRequestCode;
    private BeautifulTextView tvComplete;
    private BeautifulTextView tvTimer;
    private TextView tvUserName;
    private ImageView imgReturn;

    private RequestQueue mQueue;
    /**
     * Written only when a code is requested for a number of 11 or more characters. Complete
     * refuses to proceed while it is still empty.
     */
    private String phone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_extend_complete_info);
        // Uses the application-wide Volley queue shared with the rest of the app.
        mQueue = MyApplication.mQueue;
        initViews();
    }

    private void initViews() {
        // The caller must supply these extras. userId becomes the cloud username and unionId the
        // password at sign-up, and the others are stored as profile fields.
        Bundle bundle = getIntent().getExtras();
        final String unionId = bundle.getString("unionId");
        final String userId = bundle.getString("userId");
        final String openId = bundle.getString("openId");
        final String headImgUrl = bundle.getString("headImgUrl");
        final String nickName = bundle.getString("nickName");
        final String loginType = bundle.getString("loginType");
        imgReturn = (ImageView) findViewById(R.id.img_return);
        imgHead = (PolygonImageView) findViewById(R.id.img_head);
        etPhone = (BeautifulEditText) findViewById(R.id.et_phone);
        etVailCode = (BeautifulEditText) findViewById(R.id.et_vail_code);
        tvRequestCode = (BeautifulTextView) findViewById(R.id.tv_request_code);
        tvTimer = (BeautifulTextView) findViewById(R.id.tv_code_timer);
        tvComplete = (BeautifulTextView) findViewById(R.id.tv_complete);
        tvUserName = (TextView) findViewById(R.id.tv_user_name);

        // With an empty URL no load is started, and the avatar view keeps its layout default.
        if (!TextUtils.isEmpty(headImgUrl)) {
            ImageLoader.getInstance().displayImage(headImgUrl, imgHead);
        }
        tvUserName.setText(nickName);

        tvRequestCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phone = etPhone.getText().toString();
                // Only the length is checked. An 11-character entry passes, and a 10-character
                // entry shows the "enter a valid number" toast without storing anything past this
                // read.
                if (!TextUtils.isEmpty(phone) && phone.length() >= 11) {
                    // Hiding the request button during the countdown stops repeat requests until
                    // the timer ends.
                    tvRequestCode.setVisibility(View.GONE);
                    tvTimer.setVisibility(View.VISIBLE);
                    // 60 秒倒计时，结束后可重新获取验证码
                    tvTimer.post(new Runnable() {
                        // The counter lives in this Runnable, so each successful tap starts a new
                        // countdown from 60.
                        int t = 60;
                        @Override
                        public void run() {
                            // Trace: the first run shows "60s" and reposts itself every second.
                            // After "1s" is shown, t is 0, and the next run, about 60 seconds
                            // after the start, brings the request button back.
                            if (t <= 0) {
                                tvRequestCode.setVisibility(View.VISIBLE);
                                tvTimer.setVisibility(View.GONE);
                                // Removes any pending repost of this runnable, so the timer stops
                                // updating.
                                tvTimer.removeCallbacks(this);
                                t = 60;
                            } else {
                                tvTimer.setText(t + "s");
                                t--;
                                tvTimer
                                        .postDelayed(this, 1000);
                            }
                        }
                    });

                    // The number is inserted into the URL path, and the request has no body. A
                    // code of 0 shows "sent", any other integer shows "failed", and a response
                    // without a code key shows nothing.
                    JsonObjectBaseAuthActionRequest request = new JsonObjectBaseAuthActionRequest(String.format("http://www.bookapi.example:8000/validation/mobile/mobile_number/%s/type/check",phone), null, new Response.Listener<JSONObject>()
                    {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            Log.d("yzm", jsonObject.toString());
                            if (jsonObject.has("code")) {
                                try {
                                    if (jsonObject.getInt("code") == 0) {
                                        MyToast.showToast(LoginExtendCompleteInfoActivity.this, "验证码发送成功", 0, Toast.LENGTH_LONG);
                                    } else {
                                        MyToast.showToast(LoginExtendCompleteInfoActivity.this, "验证码发送失败", 0, Toast.LENGTH_LONG);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // Network or HTTP errors only show a toast. The countdown keeps
                            // running, so a new request has to wait until it ends.
                            MyToast.showToast(LoginExtendCompleteInfoActivity.this, "获取验证码失败", R.drawable.xx, Toast.LENGTH_LONG);
                        }

                    }) ;
                    request.showDialog(LoginExtendCompleteInfoActivity.this, "", "获取验证码", true);
                    mQueue.add(request);
                } else {
                    MyToast.showToast(LoginExtendCompleteInfoActivity.this, "请填写正确手机号",
                            R.drawable.xx, Toast.LENGTH_LONG);
                }
            }
        });

        tvComplete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String reqCode = etVailCode.getText().toString();
                // Checks the stored phone, so a user who never requested a code is stopped here
                // even if a number is typed.
                if (TextUtils.isEmpty(phone)) {
                    MyToast.showToast(LoginExtendCompleteInfoActivity.this, "请填写手机号码或获取验证码",
                            R.drawable.xx, Toast.LENGTH_LONG);
                } else {
                    if (TextUtils.isEmpty(reqCode)) {
                        MyToast.showToast(LoginExtendCompleteInfoActivity.this, "请填写验证码",
                                R.drawable.xx, Toast.LENGTH_LONG);

                    } else {
                        // Complete is hidden while the check is in flight so it cannot be
                        // submitted twice. The branches below that report failure make it visible
                        // again.
                        tvComplete.setVisibility(View.INVISIBLE);
                        // The phone and code fill the two positional slots of the URL path in that
                        // order.
                        JsonObjectBaseAuthActionRequest request = new JsonObjectBaseAuthActionRequest(String.format("http://www.bookapi.example:8000/common/user/validation/%1$s/%2$s", phone, reqCode), null, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.has("code")) {
                                    try {
                                        int code = response.getInt("code");
                                        // Only code 1 means a wrong code. Any other integer,
                                        // including 0, goes on to sign-up.
                                        if (code == 1) {
                                            tvComplete.setVisibility(View.VISIBLE);
                                            MyToast.showToast(LoginExtendCompleteInfoActivity.this, "验证码错误",
                                                    R.drawable.xx, Toast.LENGTH_LONG);
                                        } else {
                                            MyToast.showToast(LoginExtendCompleteInfoActivity.this, "正在登录",
                                                    0, Toast.LENGTH_LONG);
                                            // The new cloud user takes userId as its username and
                                            // unionId as its password. installationId here is
                                            // whatever MyApplication holds now, and it is
                                            // refreshed once the installation save succeeds.
                                            final AVUser user = new AVUser();
                                            user.setUsername(userId);
                                            user.setPassword(unionId);
                                            user.put("nickName", nickName);
                                            user.put("headImageUrl", headImgUrl);
                                            user.put("unionid", unionId);
                                            user.put("openid", openId);
                                            user.setPassword(unionId);
                                            user.put("loginType", loginType);
                                            user.put("installationId", MyApplication.installationId);
                                            user.put("phoneNum", phone);
                                            // If reading the version name throws, both version
                                            // fields stay unset and sign-up continues.
                                            try {
                                                user.put("loginVersion", SystemUtils.getVersionName(LoginExtendCompleteInfoActivity.this));
                                                user.put("createdVersion", SystemUtils.getVersionName(LoginExtendCompleteInfoActivity.this));
                                            } catch (Exception e) {
                                            }
                                            user.put("createdPhoneType", "android");
                                            user.put("loginPhoneType", "android");
                                            // Sign-up runs in the background. On failure Complete
                                            // is shown again so the user can retry with the same
                                            // code.
                                            user.signUpInBackground(new SignUpCallback() {
                                                @Override
                                                public void done(AVException e) {
                                                    if (e == null) {
                                                        // Subscribes push on a channel named by the new
                                                        // user's objectId, and notifications open
                                                        // Main2Activity.
                                                        PushService.subscribe(LoginExtendCompleteInfoActivity.this, user.getObjectId(), Main2Activity.class);
                                                        AVInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
                                                            @Override
                                                            public void done(AVException e) {
                                                                if (e == null) {
                                                                    // The installation id is available only after the
                                                                    // installation save, so it is copied into
                                                                    // MyApplication and the user is saved again with it.
                                                                    MyApplication.installationId = AVInstallation.getCurrentInstallation().getInstallationId();
                                                                    // 更新用户的installationId
                                                                    user.put("installationId", MyApplication.installationId);
                                                                    user.saveInBackground();
                                                                } else {
                                                                    tvComplete.setVisibility(View.VISIBLE);
                                                                    MyToast.showToast(LoginExtendCompleteInfoActivity.this, "登录失败", 0, Toast.LENGTH_LONG);
                                                                }
                                                            }
                                                        });
                                                        // Navigation does not wait for the installation save
                                                        // or this fetch. Both keep running in the background
                                                        // after finish().
                                                        user.fetchInBackground(null);
                                                        Intent intent = new Intent(LoginExtendCompleteInfoActivity.this, Main2Activity.class);
                                                        // NEW_TASK with CLEAR_TASK empties the back stack,
                                                        // so Back from the main screen cannot return to this
                                                        // login flow.
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        startActivity(intent);
                                                        finish();
                                                    } else {
                                                        MyToast.showToast(LoginExtendCompleteInfoActivity.this, "登录失败",
                                                                R.drawable.xx, Toast.LENGTH_LONG);
                                                        tvComplete.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            });
                                        }
                                    } catch (JSONException e) {
                                        // Reached when the code field is present but cannot be
                                        // read as an int. The user gets the login failure toast
                                        // and Complete back.
                                        MyToast.showToast(LoginExtendCompleteInfoActivity.this, "登录失败",
                                                R.drawable.xx, Toast.LENGTH_LONG);
                                        tvComplete.setVisibility(View.VISIBLE);
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Network or HTTP errors from the validation call restore Complete
                                // so the user can try again.
                                tvComplete.setVisibility(View.VISIBLE);
                                MyToast.showToast(LoginExtendCompleteInfoActivity.this, "登录失败",
                                        R.drawable.xx, Toast.LENGTH_LONG);
                            }
                        });
                        mQueue.add(request);

                    }
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics session tracking, paired with MobclickAgent.onPause in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
