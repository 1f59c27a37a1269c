/*
 * Shows the signed-in user's profile: avatar, nickname, image count and a red dot for comment
 * status, above three radio-button tabs that swap fragments inside fl_user_main. onCreate builds
 * the views and adds the picture-list fragment. Each onResume calls noti, which refreshes the user
 * for imageInfoCount and queries commentStatus to toggle the red dot. Checking a tab unchecks the
 * others, hides every other added fragment and shows the chosen one.
 */
package com.midevo.wtghost.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.RefreshCallback;
import com.midevo.wtghost.R;
import com.midevo.wtghost.fragment.MapFragment;
import com.midevo.wtghost.fragment.PicListFragment;
import com.midevo.wtghost.fragment.UserListFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import net.grobas.view.PolygonImageView;

// 用于显示个人的页面
public class UserInfoActivity extends FragmentActivity {
    private ImageView imgReturn;
    private ImageView imgRed;
    private RadioButton rb1, rb2, rb3;
    private RadioButton[] rbs;
    private PicListFragment picListFragment = new PicListFragment();
    private UserListFragment userListFragment = new UserListFragment();
    private MapFragment mapFragment = new MapFragment();
    /**
     * Index order matches the tabs: 0 is the picture list (rb1), 1 the map (rb2), 2 the user list
     * (rb3). Entry 1 is replaced each time the map tab is chosen.
     */
    private Fragment[] fragments = {picListFragment, mapFragment, userListFragment};
    /**
     * Index of the tab last shown, written by changeShowFragment.
     */
    private int currentIndex = 0;
    private TextView tvCount, tvUserName;
    private ImageView imgComment;
    private PolygonImageView imgHeadImg;

    private DisplayImageOptions options;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs' fragments are not restored: initView adds the first one anew.
        super.onCreate(null);
        setContentView(R.layout.activity_user_info);
        initView();
    }

    /**
     * Current user captured in initView; noti reads it, so onResume depends on initView having run
     * first, which onCreate ensures.
     */
    AVUser user;

    private void noti() {
        // The count text is set even when the refresh fails, from whatever values user holds at
        // that point.
        user.refreshInBackground(new RefreshCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException e) {
                tvCount.setText("" + user.getInt("imageInfoCount"));
            }
        });
        AVQuery<AVObject> commentStatusQuery = AVQuery.getQuery("commentStatus");
        commentStatusQuery.whereEqualTo("user", user);
        commentStatusQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                // The red dot shows only when at least one commentStatus row exists for the user;
                // no rows or a query error hide it.
                if (e == null) {
                    if (avObjects == null || avObjects.isEmpty()) {
                        imgRed.setVisibility(View.INVISIBLE);
                    } else {
                        imgRed.setVisibility(View.VISIBLE);
                    }
                } else {
                    imgRed.setVisibility(View.INVISIBLE);
                }

            }
        });
    }

    /**
     * 初始化页面方法
     */
    private void initView() {
        imgRed = (ImageView) findViewById(R.id.img_red_point);
        imgComment = (ImageView) findViewById(R.id.img_comment);
        imgComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(UserInfoActivity.this, "mComments");
                startActivity(new Intent(UserInfoActivity.this, CommentActivity.class));
            }
        });
        options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(180, 0))
                .imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true).build();
        imgHeadImg = (PolygonImageView) findViewById(R.id.img_user_info_head_img);
        user = AVUser.getCurrentUser();
        // The avatar is loaded only when a user is signed in and has a non-empty headImageUrl.
        if (user != null) {
            String url = user.getString("headImageUrl");
            if (!TextUtils.isEmpty(url)) {
                ImageLoader.getInstance().displayImage(url, imgHeadImg);

            }
        }

        imgReturn = (ImageView) findViewById(R.id.img_return);
        imgReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfoActivity.this.finish();
            }
        });
        rb1 = (RadioButton) findViewById(R.id.rb_user_info_1);
        rb2 = (RadioButton) findViewById(R.id.rb_user_info_2);
        rb3 = (RadioButton) findViewById(R.id.rb_user_info_3);
        rbs = new RadioButton[]{rb1, rb2, rb3};
        initRadioButtonsStatus();
        // The picture fragment is added directly here, so no tab listener is needed for the first
        // screen.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_user_main, fragments[0]).commit();

        tvUserName = (TextView) findViewById(R.id.tv_user_info_user_name);
        tvUserName.setText(AVUser.getCurrentUser().getString("nickName"));
        tvCount = (TextView) findViewById(R.id.tv_user_info_count);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        noti();
    }

    /**
     * 初始化界面三个按钮的监听
     */
    private void initRadioButtonsStatus() {
        // Each listener acts only on becoming checked, so the setChecked(false) calls from
        // clearOtherRadioButtonStatus do not start another switch.
        rb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    changeShowFragment(0);
                }
            }
        });
        rb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    MobclickAgent.onEvent(UserInfoActivity.this, "mTabMap");
                    changeShowFragment(1);
                }
            }
        });
        rb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    MobclickAgent.onEvent(UserInfoActivity.this,"mTabBeat");
                    changeShowFragment(2);
                }
            }
        });
    }

    private void changeShowFragment(int index) {
        clearOtherRadioButtonStatus(index);
        // A fresh MapFragment is created every time the map tab is chosen; the previous instance
        // is removed.
        if (index == 1) {
            // The old map instance is removed in its own transaction; the new one is added by the
            // transaction built below.
            if (fragments[1].isAdded()) {
                getSupportFragmentManager().beginTransaction().remove(fragments[1]).commit();
            }
            fragments[1] = new MapFragment();
        }
        Fragment fragment = fragments[index];
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Hides every other fragment that is already added and clears its user-visible hint. For
        // example, with index 2 this hides entries 0 and 1 if they are added.
        for (int i = 0; i < fragments.length; i++) {
            Fragment otherFragment = fragments[i];
            if (i != index) {
                if (otherFragment != null && otherFragment.isAdded()) {
                    fragmentTransaction.hide(otherFragment);
                    otherFragment.setUserVisibleHint(false);
                }
            }
        }

        // A fragment is added on its first display only; after that it is just shown again.
        if (!fragment.isAdded()) {
            fragmentTransaction.add(R.id.fl_user_main, fragment);
        }
        fragment.setUserVisibleHint(true);
        fragmentTransaction.show(fragment);
        fragmentTransaction.commit();
        currentIndex = index;
    }

    private void clearOtherRadioButtonStatus(int index) {
        for (int i = 0; i < rbs.length; i++) {
            if (index != i) {
                rbs[i].setChecked(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
