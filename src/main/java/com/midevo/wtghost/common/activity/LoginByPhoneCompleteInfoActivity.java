/*
 * Collects a display name and an optional cropped avatar for a user arriving by phone, then
 * registers them with the app's server and as a cloud user before opening the main screen. Tapping
 * the avatar starts a gallery pick with request 2, whose result is passed to a crop intent with
 * request 3. The cropped bitmap is saved, shown, and kept in headImg once the image loader
 * finishes. Save uploads headImg if present, then sign() posts to the server and signWithInfo()
 * creates the cloud user, subscribes to push and stores the installation id. userName, phone,
 * userId and headImgUrl are shared fields filled along this path.
 */
package com.midevo.wtghost.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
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
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.SignUpCallback;
import com.midevo.wtghost.MyApplication;
import com.midevo.wtghost.R;
import com.midevo.wtghost.activity.Main2Activity;
import com.midevo.wtghost.common.model.User;
import com.midevo.wtghost.common.utils.AvosUserUtils;
import com.midevo.wtghost.common.utils.BitmapUtils;
import com.midevo.wtghost.common.utils.UserUtils;
import com.midevo.wtghost.common.widget.MyToast;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedVignetteBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.UUID;

import net.grobas.view.PolygonImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginByPhoneCompleteInfoActivity extends Activity {

    private ImageView imgLoginPhoneInfoReturn;
    private TextView etLoginByPhoneInfoUserName; // et 用作用户名
    private TextView tvSave;

    private String path = "";
    /**
     * Stays an empty string unless the avatar upload succeeds; sign() and signWithInfo() send
     * whatever it holds at the time they run.
     */
    private String headImgUrl = "";
    private String userName = "";
    private String phone = "";
    private String userId = "";
    /**
     * Set only when the image loader finishes showing the cropped avatar. While it is null, Save
     * skips the upload and registers without a picture.
     */
    private Bitmap headImg;

    private RequestQueue mQueue;
    private DisplayImageOptions options;
    private PolygonImageView imgHead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_by_phone_complete_info);
        initViews();
    }

    private void initViews() {
        // Uses the application-wide Volley queue, so requests from this screen share it with the
        // rest of the app.
        mQueue = MyApplication.mQueue;
        Intent intent = getIntent();
        // phone and userId come from the starting intent and are null if the caller did not put
        // those extras.
        phone = intent.getStringExtra("phone");
        userId = intent.getStringExtra("userId");

        options = new DisplayImageOptions.Builder()
                .displayer(new RoundedVignetteBitmapDisplayer(180, 0))
                .build();
        imgHead = (PolygonImageView) findViewById(R.id.img_head);
        tvSave = (TextView) findViewById(R.id.tv_save);
        imgLoginPhoneInfoReturn = (ImageView) findViewById(R.id.img_login_phone_complete_return);
        etLoginByPhoneInfoUserName = (TextView) findViewById(R.id.et_name);

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is read at tap time, so the last edit before Save is what gets
                // registered.
                userName = etLoginByPhoneInfoUserName.getText().toString();
                if (TextUtils.isEmpty(userName)) {
                    MyToast.showToast(LoginByPhoneCompleteInfoActivity.this, "用户名不能为空", R.drawable.xx, Toast.LENGTH_LONG);
                } else {
                    if (headImg != null) {
                        MyToast.showToast(LoginByPhoneCompleteInfoActivity.this, "资料提交中", 0, Toast.LENGTH_LONG);
                        // Each upload gets a random UUID as its file name, so repeated uploads
                        // never reuse a name. The bitmap is turned into bytes by BitmapUtils.
                        final AVFile file = new AVFile(UUID.randomUUID().toString(), BitmapUtils.Bitmap2Bytes(headImg));
                        file.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                if (e == null) {
                                    headImgUrl = file.getUrl();
                                }
                                // sign() runs whether or not the upload failed. On failure
                                // headImgUrl keeps its earlier value, which is empty on the first
                                // try, and the user is registered without an avatar.
                                sign();
                            }
                        });
                    } else {
                        sign();
                    }
                }
            }
        });

        imgLoginPhoneInfoReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imgHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 2 sends the picked image on to the crop step in onActivityResult.
                startActivityForResult(i, 2);
            }
        });
    }

    // 注册
    private void sign() {
        // Registers on the app's server through UserUtils.signUp with empty strings as the first
        // and third arguments, plus the typed name, the intent's phone and the current avatar URL.
        UserUtils.signUp("", userName, "", phone, headImgUrl, mQueue, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("新增用户", response.toString());
                try {
                    // A response whose code is the string "1" goes straight to signWithInfo with
                    // the phone and userId from the intent. Any other response, or a code that
                    // cannot be read, falls through to json2User.
                    if (response.has("code") && response.getString("code").equals("1")) {
                        signWithInfo(phone, userId, userName);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Otherwise the response is parsed into a User, and its phone and id are passed on
                // instead of the intent's. A null User shows the add-user failure toast.
                User user = UserUtils.json2User(response, LoginByPhoneCompleteInfoActivity.this);
                if (user != null) {
                    signWithInfo(user.getPhone(), user.getUserid(), userName);
                } else {
                    MyToast.showToast(LoginByPhoneCompleteInfoActivity.this, R.string.user_sign_up_add_user_fail, R.drawable.xx, Toast.LENGTH_SHORT);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors end here with the same failure toast, and no cloud user
                // is created.
                MyToast.showToast(LoginByPhoneCompleteInfoActivity.this, R.string.user_sign_up_add_user_fail, R.drawable.xx, Toast.LENGTH_SHORT);
            }
        });
    }

    private void signWithInfo(String phone, String userId, final String userName) {
        // Creates the cloud user through AvosUserUtils with login type "phone" and the avatar URL
        // held in headImgUrl, then ties this device's installation to that user.
        AvosUserUtils.signAvosUser(phone, "", userId, userName, headImgUrl, "phone", new SignUpCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    final AVUser avUser = AVUser.getCurrentUser();
                    // Makes later saves of this user refresh its fields from the server.
                    avUser.setFetchWhenSave(true);
                    // Subscribes push on a channel named by the user's objectId, and notifications
                    // open Main2Activity.
                    PushService.subscribe(LoginByPhoneCompleteInfoActivity.this, avUser.getObjectId(), Main2Activity.class);
                    AVInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if (e == null) {
                                // The installation id is read only after the installation save
                                // succeeds. It is copied into MyApplication and onto the user, and
                                // that user save runs without a callback.
                                MyApplication.installationId = AVInstallation.getCurrentInstallation().getInstallationId();
                                avUser.put("installationId", MyApplication.installationId);
                                avUser.saveInBackground();
                                Intent intent = new Intent(LoginByPhoneCompleteInfoActivity.this, Main2Activity.class);
                                // NEW_TASK with CLEAR_TASK empties the back stack, so Back from
                                // the main screen cannot return to these login screens.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            } else {

                                MyToast.showToast(LoginByPhoneCompleteInfoActivity.this, "登录失败", 0, Toast.LENGTH_LONG);
                            }
                        }
                    });

                } else {
                    MyToast.showToast(LoginByPhoneCompleteInfoActivity.this, R.string.user_sign_up_add_user_fail, R.drawable.xx, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 expects a "path" extra from the returning activity and shows that file
        // through the image loader as a file URI.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String path = data.getStringExtra("path");
            Log.d("照片保存路径", path);
            if (!"".equals(path)) {
                ImageLoader.getInstance().displayImage("file://" + path, imgHead);
            } else {
                MyToast.showToast(this, "文件保存出错", R.drawable.xx, Toast.LENGTH_LONG).show();
            }

        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // Crops to a 1:1 square of 300 by 300. return-data makes the crop activity send the
            // bitmap back in the result extras instead of writing a file.
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(data.getData(), "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);// 裁剪框比例
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 300);// 输出图片大小
            intent.putExtra("outputY", 300);
            intent.putExtra("return-data", true);
            intent.putExtra("noFaceDetection", true); // 去除人脸识别
            startActivityForResult(intent, 3);
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            // The cropped bitmap comes back in the "data" extra because return-data was set on the
            // crop intent.
            Bitmap b = extras.getParcelable("data");
            try {
                // The crop is saved through BitmapUtils and read back by the loader. headImg is
                // set only in onLoadingComplete, so tapping Save before loading finishes registers
                // without the new avatar.
                path = BitmapUtils.saveImageToGallery(this, b);
                ImageLoader.getInstance().displayImage(path, imgHead, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        headImg = loadedImage;
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            } catch (IOException e) {
                // A failed save is only logged, and headImg keeps whatever it held before.
                e.printStackTrace();
            }
        }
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
