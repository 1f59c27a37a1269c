/*
 * Signs a user in by phone number and SMS code, checked by the phone-account service, or by WeChat
 * through the UMeng social SDK. Both paths end in findUser. If AVOS already holds a user with the
 * account's id, that user is logged in, and onLogin subscribes push, saves the installation and
 * opens Main2Activity as a fresh task. Otherwise the path's complete-info screen opens with what
 * was gathered. Requests go through MyApplication.mQueue, whose stack sends the bookapi prefix to
 * the bookapi.url property when it is set.
 */
package com.midevo.wtghost.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.SaveCallback;
import com.midevo.wtghost.MyApplication;
import com.midevo.wtghost.R;
import com.midevo.wtghost.activity.Main2Activity;
import com.midevo.wtghost.common.utils.AvosUserUtils;
import com.midevo.wtghost.common.utils.JsonObjectBaseAuthActionRequest;
import com.midevo.wtghost.common.widget.MyToast;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Login by phone and SMS code through the phone-account service, or by WeChat. An account AVOS
 * already holds is logged in; a new one goes on to its complete-info screen.
 */
public class LoginActivity extends Activity {

    /**
     * The password AvosUserUtils.signAvosUser (phone, from LoginByPhoneCompleteInfoActivity) gives
     * its AVOS users; LoginExtendCompleteInfoActivity (WeChat) gives its users the sign-in's unionId.
     */
    private static final String PHONE_USER_PASSWORD = "PLACEHOLDER_PASSWORD";

    private EditText etPhone;
    private EditText etVailCode;

    /**
     * The UMeng service under the "com.umeng.login" descriptor. It authorizes with WeChat and then
     * reads the user's profile.
     */
    private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etPhone = (EditText) findViewById(R.id.et_phone);
        etVailCode = (EditText) findViewById(R.id.et_vail_code);

        findViewById(R.id.tv_request_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = etPhone.getText().toString();
                // Only the length is checked. A 10-character entry is refused, while 11 or more
                // characters of any kind are sent.
                if (phone.length() < 11) {
                    MyToast.showToast(LoginActivity.this, "请填写正确手机号", R.drawable.xx, Toast.LENGTH_LONG);
                    return;
                }
                JsonObjectBaseAuthActionRequest request = new JsonObjectBaseAuthActionRequest(String.format("http://www.bookapi.example:8000/validation/mobile/mobile_number/%s/type/check", phone), null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Only code 0 counts as sent. Any other code, or a missing one (read as
                        // -1), shows the failure toast. A network or HTTP failure reaches the
                        // error listener instead.
                        if (response.optInt("code", -1) == 0) {
                            MyToast.showToast(LoginActivity.this, "验证码发送成功", 0, Toast.LENGTH_LONG);
                        } else {
                            MyToast.showToast(LoginActivity.this, "验证码发送失败", 0, Toast.LENGTH_LONG);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MyToast.showToast(LoginActivity.this, "获取验证码失败", R.drawable.xx, Toast.LENGTH_LONG);
                    }
                });
                request.showDialog(LoginActivity.this, "", "获取验证码", true);
                // Nothing is sent until the request is queued. Volley delivers the listener calls
                // on the main thread, so they may show toasts directly.
                MyApplication.mQueue.add(request);
            }
        });

        findViewById(R.id.tv_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String phone = etPhone.getText().toString();
                String code = etVailCode.getText().toString();
                // Both fields only need to be non-empty here; the service decides whether the code
                // is right.
                if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
                    MyToast.showToast(LoginActivity.this, "请填写手机号和验证码", R.drawable.xx, Toast.LENGTH_LONG);
                    return;
                }
                // %1$s and %2$s place the phone and then the code in the path. For example, phone
                // 12345678901 and code 1234 give .../validation/12345678901/1234.
                JsonObjectBaseAuthActionRequest request = new JsonObjectBaseAuthActionRequest(String.format("http://www.bookapi.example:8000/common/user/validation/%1$s/%2$s", phone, code), null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Code 1 means a wrong SMS code, and every other code is taken as a
                            // pass. A reply with no integer code throws JSONException and fails
                            // the login.
                            if (response.getInt("code") == 1) {
                                MyToast.showToast(LoginActivity.this, "验证码错误", R.drawable.xx, Toast.LENGTH_LONG);
                                return;
                            }
                        } catch (JSONException e) {
                            MyToast.showToast(LoginActivity.this, "登录失败", R.drawable.xx, Toast.LENGTH_LONG);
                            return;
                        }
                        // optString gives "" when userid is missing, and findUser then goes
                        // straight to the complete-info screen.
                        final String userId = response.optString("userid");
                        // The service's userid is looked up as the AVOS username. If no such user
                        // exists, sign-up continues with the phone and that id.
                        findUser(userId, phone, PHONE_USER_PASSWORD, new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(LoginActivity.this, LoginByPhoneCompleteInfoActivity.class);
                                intent.putExtra("phone", phone);
                                intent.putExtra("userId", userId);
                                startActivity(intent);
                            }
                        });
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MyToast.showToast(LoginActivity.this, "登录失败", R.drawable.xx, Toast.LENGTH_LONG);
                    }
                });
                MyApplication.mQueue.add(request);
            }
        });

        findViewById(R.id.tv_login_weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WeChat sign-in takes two steps: doOauthVerify authorizes, and getPlatformInfo is
                // called for the profile only once that completes.
                mController.doOauthVerify(LoginActivity.this, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMAuthListener() {
                    @Override
                    public void onStart(SHARE_MEDIA platform) {
                    }

                    @Override
                    public void onComplete(Bundle value, SHARE_MEDIA platform) {
                        mController.getPlatformInfo(LoginActivity.this, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMDataListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onComplete(int status, Map<String, Object> info) {
                                // Any status other than 200, or no profile map, ends the WeChat
                                // path with a toast.
                                if (status != 200 || info == null) {
                                    MyToast.showToast(LoginActivity.this, "微信登录失败", R.drawable.xx, Toast.LENGTH_LONG);
                                    return;
                                }
                                final Bundle bundle = new Bundle();
                                // String.valueOf turns a missing key into the text "null", not
                                // into null. So every bundle value is a non-empty string, and a
                                // missing uid still reaches the AVOS lookup as "null".
                                bundle.putString("unionId", String.valueOf(info.get("unionid")));
                                bundle.putString("userId", String.valueOf(info.get("uid")));
                                bundle.putString("openId", String.valueOf(info.get("openid")));
                                bundle.putString("headImgUrl", String.valueOf(info.get("headimgurl")));
                                bundle.putString("nickName", String.valueOf(info.get("nickname")));
                                bundle.putString("loginType", "weixin");
                                // LoginExtendCompleteInfoActivity signs up with userId as username
                                // and unionId as password.
                                findUser(bundle.getString("userId"), "", bundle.getString("unionId"), new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(LoginActivity.this, LoginExtendCompleteInfoActivity.class);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onError(SocializeException e, SHARE_MEDIA platform) {
                        MyToast.showToast(LoginActivity.this, "微信登录失败", R.drawable.xx, Toast.LENGTH_LONG);
                    }
                });
            }
        });
    }

    /**
     * Logs in the AVOS user named username with password, or runs notFound when AVOS holds none.
     */
    private void findUser(final String username, final String phone, final String password, final Runnable notFound) {
        // An empty id cannot name an AVOS user, so the lookup is skipped and the caller's sign-up
        // path runs at once.
        if (TextUtils.isEmpty(username)) {
            notFound.run();
            return;
        }
        AvosUserUtils.getAVUserByUserId(username, new FindCallback<AVUser>() {
            @Override
            public void done(List<AVUser> list, AVException e) {
                // Only a null or empty list counts as not found. e is not read, so the list alone
                // decides.
                if (list == null || list.isEmpty()) {
                    notFound.run();
                    return;
                }
                // The lookup only shows that the user exists; the login still needs the password
                // that sign-up gave. A wrong password ends in the failure toast.
                AvosUserUtils.loginAvosUser(username, password, phone, new LogInCallback<AVUser>() {
                    @Override
                    public void done(AVUser user, AVException e) {
                        if (e == null) {
                            onLogin(user);
                        } else {
                            MyToast.showToast(LoginActivity.this, "登录失败", R.drawable.xx, Toast.LENGTH_LONG);
                        }
                    }
                });
            }
        });
    }

    /**
     * As the complete-info screens do after sign-up: subscribe the user's channel, keep the
     * installation id on the user, then open the map as a new task.
     */
    private void onLogin(final AVUser user) {
        // Subscribes to the channel named by the user's objectId, with Main2Activity as the screen
        // those pushes open.
        PushService.subscribe(this, user.getObjectId(), Main2Activity.class);
        AVInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                // Only a successful installation save updates MyApplication.installationId and the
                // user's installationId. On failure those keep their old values, but the map still
                // opens.
                if (e == null) {
                    MyApplication.installationId = AVInstallation.getCurrentInstallation().getInstallationId();
                    user.put("installationId", MyApplication.installationId);
                    user.saveInBackground();
                }
                Intent intent = new Intent(LoginActivity.this, Main2Activity.class);
                // NEW_TASK with CLEAR_TASK drops the login screens from the back stack, so Back
                // from the map leaves the app.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }
}
