/*
 * Shows one fixed user's profile header above a two-column grid of that user's image records, both
 * loaded from AVOS Cloud in background queries. The grid sits inside a
 * TouchInterceptionFrameLayout that slides vertically between 0 (collapsed) and topHeight (header
 * fully shown). The grid's scroll offset, stored in gvScrollY by onScrollChanged, decides whether
 * a drag moves that wrapper or scrolls the grid. On release, the wrapper, the header and the
 * name's alpha snap together to one of the two end states. Tapping a grid cell opens
 * MainInfoActivity with that record's objectId.
 */
package com.midevo.wtghost.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.midevo.wtghost.R;
import com.midevo.wtghost.common.observablescrollview.ObservableGridView;
import com.midevo.wtghost.common.observablescrollview.ObservableScrollViewCallbacks;
import com.midevo.wtghost.common.observablescrollview.ScrollState;
import com.midevo.wtghost.common.observablescrollview.TouchInterceptionFrameLayout;
import com.midevo.wtghost.common.utils.Utils;
import com.midevo.wtghost.common.utils.ViewHolder;
import com.midevo.wtghost.widget.BeautifulTextView;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import net.grobas.view.PolygonImageView;

public class MainUserActivity extends Activity implements ObservableScrollViewCallbacks{
    /**
     * Header height in pixels (208dp). It is the wrapper's largest translation and the value the
     * intercept logic compares against exactly, so the snap animations must end on 0 or topHeight.
     */
    private int topHeight;

    private LinearLayout llTop;
    private TouchInterceptionFrameLayout touchInterceptionFrameLayout;
    private ImageView imgReturn;
    private PolygonImageView imgUserInfoHeadImg;
    private BeautifulTextView tvUserInfoUserName;
    private BeautifulTextView tvMainUserDesc;
    private ObservableGridView gv;
    /**
     * Last grid scroll offset reported through onScrollChanged; 0 means the grid is at its top,
     * which is the only case where a downward drag on the collapsed wrapper is taken over.
     */
    private float gvScrollY = 0;

    /**
     * Shared by every grid cell; cells get no loading image here because getView sets a
     * placeholder itself.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .imageScaleType(ImageScaleType.EXACTLY)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_user_2);
        initViews();
    }

    private void initViews() {
        topHeight = Utils.dip2px(MainUserActivity.this, 208);
        llTop = (LinearLayout) findViewById(R.id.ll_top);
        touchInterceptionFrameLayout = (TouchInterceptionFrameLayout) findViewById(R.id.scroll_wrapper);
        touchInterceptionFrameLayout.setScrollInterceptionListener(new TouchInterceptionFrameLayout.TouchInterceptionListener() {
            @Override
            public boolean shouldInterceptTouchEvent(MotionEvent ev, boolean moving, float diffX, float diffY) {
                // 收起时只在列表位于顶部且向下拖动时拦截；展开时只拦截向上拖动；中间状态一律拦截
                boolean shouldIntercept = false;
                // Exact float comparisons work because the resting positions come from the
                // clamping in onMoveMotionEvent or from the snap animations, which both land
                // exactly on 0 or topHeight.
                float currentY = ViewHelper.getTranslationY(touchInterceptionFrameLayout);
                if (currentY == 0) {
                    // Negative diffY is an upward drag, which is left to the grid so it can scroll
                    // its content.
                    if (diffY < 0) {
                        shouldIntercept = false;
                    } else {
                        // The grid is scrolled down, so a downward drag scrolls it back before the
                        // header may open.
                        if (gvScrollY > 0) {
                            shouldIntercept = false;
                        } else {
                            if (diffY > 0) {
                                shouldIntercept = true;
                            }
                        }
                    }
                } else if(currentY == topHeight) {
                    if (diffY < 0){
                        shouldIntercept = true;
                    }
                } else {
                    shouldIntercept = true;
                }

                return shouldIntercept;
            }

            @Override
            public void onDownMotionEvent(MotionEvent ev) {

            }

            @Override
            public void onMoveMotionEvent(MotionEvent ev, float diffX, float diffY) {
                // Adds the drag delta to the current offset and clamps it to [0, topHeight].
                if (ViewHelper.getTranslationY(touchInterceptionFrameLayout) >= 0) {
                    float ty = ViewHelper.getTranslationY(touchInterceptionFrameLayout) + diffY;

                    if (ty < 0) {
                        ty = 0;
                    }
                    if (ty > topHeight) {
                        ty = topHeight;
                    }

                    // The header moves at half the wrapper's speed and the name fades as it opens;
                    // e.g. topHeight 600 and ty 300 give header -150, alpha 0.5, wrapper 300.
                    ViewHelper.setTranslationY(llTop, (ty - topHeight) / 2);
                    tvUserInfoUserName.setAlpha(1 - ty / topHeight);
                    ViewHelper.setTranslationY(touchInterceptionFrameLayout, ty);
                }
            }
            @Override
            public void onUpOrCancelMotionEvent(MotionEvent ev) {
                // Snaps past the midpoint to open, otherwise to closed; with topHeight 600, y 400
                // animates to 600, y 200 to 0, and y 0 or 600 starts no animation. topHeight / 2
                // is integer division.
                float y = ViewHelper.getTranslationY(touchInterceptionFrameLayout);

                // 松手后吸附到完全展开或完全收起
                if (y > (topHeight / 2) && y != topHeight) {
                    ViewPropertyAnimator.animate(touchInterceptionFrameLayout).translationY(topHeight).setDuration(500).start();
                    ViewPropertyAnimator.animate(llTop).translationY(0).setDuration(500).start();
                    ViewPropertyAnimator.animate(tvUserInfoUserName).alpha(0).setDuration(500).start();

                } else if (y > 0 && y <= (topHeight / 2)) {
                    // Collapsed end state matches what onMoveMotionEvent produces at ty 0: header
                    // at -topHeight/2 and name fully opaque.
                    ViewPropertyAnimator.animate(llTop).translationY(- topHeight / 2).setDuration(500).start();
                    ViewPropertyAnimator.animate(touchInterceptionFrameLayout).translationY(0).setDuration(500).start();
                    ViewPropertyAnimator.animate(tvUserInfoUserName).alpha(1).setDuration(500).start();
                }
            }
        });



        imgReturn = (ImageView) findViewById(R.id.img_return);
        imgReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imgUserInfoHeadImg = (PolygonImageView) findViewById(R.id.img_user_info_head_img);

        tvUserInfoUserName = (BeautifulTextView) findViewById(R.id.tv_user_info_user_name);

        tvMainUserDesc = (BeautifulTextView) findViewById(R.id.tv_main_user_desc);

        gv = (ObservableGridView) findViewById(R.id.gv_main_user);
        // Registers this activity so onScrollChanged keeps gvScrollY current for the intercept
        // logic.
        gv.setScrollViewCallbacks(this);
        gv.setNumColumns(2);
        gv.setVerticalSpacing(20);
        gv.setHorizontalSpacing(20);
        // Spacing and padding are raw pixels, not dp.
        gv.setPadding(20, 0, 20, 0);


        // The first cache policy set here is overwritten below, before the query runs.
        AVQuery<AVObject> query = AVQuery.getQuery("imageInfo");
        query.setCachePolicy(AVQuery.CachePolicy.CACHE_THEN_NETWORK);

        // Restricts the images to records whose isNormal field is false.
        query.whereEqualTo("isNormal", false);

        // This user object only carries an objectId; it serves as the value for the "user"
        // equality filter below, so only that user's records match.
        AVUser user = new AVUser();
        user.setObjectId("559b3ffee4b0796c19346fe1");

        AVQuery<AVUser> userQuery = AVUser.getQuery();
        userQuery.whereEqualTo("objectId", "559b3ffee4b0796c19346fe1");
        // Fills the header from the same fixed user id; on an error or an empty result the header
        // keeps whatever the layout shows.
        userQuery.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
        userQuery.findInBackground(new FindCallback<AVUser>() {
            @Override
            public void done(List<AVUser> list, AVException e) {
                if(e == null && !list.isEmpty()) {
                    AVUser headUser = list.get(0);
                    String url = headUser.getString("headImageUrl");
                    DisplayImageOptions headImgOptions = new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.drawable.bg_loding_tower)
                            .imageScaleType(ImageScaleType.EXACTLY)
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .build();

                    // The tower drawable is shown while the avatar loads.
                    ImageLoader.getInstance().displayImage(url, imgUserInfoHeadImg, headImgOptions);
                    tvUserInfoUserName.setText(headUser.getString("nickName"));
                    tvMainUserDesc.setText(headUser.getString("description"));
                }
            }
        });

        // All constraints are added before findInBackground, which runs the query as configured at
        // that moment.
        query.whereEqualTo("user", user);
        // Caps the result at 1000 records.
        query.limit(1000);
        query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);

        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // The adapter is set only on a non-empty success, so on failure the grid stays
                // empty.
                if(e == null && !list.isEmpty()) {
                    gv.setAdapter(new MyAdapter(list));
                }
            }
        });
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        gvScrollY = scrollY;
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    /**
     * Binds the fetched image records to grid cells; getCount is all the grid needs from it.
     */
    private class MyAdapter extends BaseAdapter {
        private List<AVObject> data;

        public MyAdapter(List<AVObject> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(MainUserActivity.this).inflate(R.layout.rl_pic_list_item, null);
            }

            // Captured as final so the click listener opens the record for this position.
            final AVObject imgInfo = data.get(position);

            ImageView img = ViewHolder.get(convertView, R.id.img_user_pics_item_img);
            // Resets a recycled cell to the placeholder so it does not show the previous
            // position's image while the new one loads.
            img.setImageResource(R.drawable.bg_loding_tower);
            ImageLoader.getInstance().displayImage(imgInfo.getAVFile("image").getUrl(), img, options);

            // The listener is replaced on every bind because a recycled cell still holds the one
            // from its previous position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainUserActivity.this, MainInfoActivity.class);
                    intent.putExtra("objectId", imgInfo.getObjectId());
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause so the analytics SDK can track the session of this screen.
        MobclickAgent.onResume( this );
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
