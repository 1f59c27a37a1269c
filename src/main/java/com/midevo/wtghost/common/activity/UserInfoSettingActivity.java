/*
 * Lets the current user change their nickname through AvosUserUtils.editUserName, and log out,
 * which returns to LoginActivity in a fresh task.
 */
package com.midevo.wtghost.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.midevo.wtghost.R;
import com.midevo.wtghost.common.utils.AvosUserUtils;
import com.midevo.wtghost.common.widget.MyToast;

/**
 * Edits the current user's nickname; logs out.
 */
public class UserInfoSettingActivity extends Activity {

    private EditText etName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_setting);

        etName = (EditText) findViewById(R.id.et_name);
        // A user must be logged in when this screen opens, since the current user is read at once
        // to prefill the field.
        etName.setText(AVUser.getCurrentUser().getString("nickName"));

        findViewById(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes an entry of only spaces count as empty, so it is refused with a
                // toast.
                String name = etName.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    MyToast.showToast(UserInfoSettingActivity.this, "昵称不能为空", R.drawable.xx, Toast.LENGTH_SHORT);
                } else {
                    AvosUserUtils.editUserName(name, new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            // A toast reports the outcome either way, and the field keeps the text
                            // the user typed.
                            MyToast.showToast(UserInfoSettingActivity.this, e == null ? "保存成功" : "保存失败", 0, Toast.LENGTH_SHORT);
                        }
                    });
                }
            }
        });

        findViewById(R.id.tv_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // logOut clears the cached current user before the login screen opens. NEW_TASK
                // with CLEAR_TASK removes every screen of the old session from the back stack.
                AVUser.logOut();
                Intent intent = new Intent(UserInfoSettingActivity.this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.tv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
