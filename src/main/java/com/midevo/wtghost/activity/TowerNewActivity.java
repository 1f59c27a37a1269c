/*
 * Shows a two-column grid of image records from the cloud "imageInfo" class, in one of two modes
 * chosen by two lantern images. In the new mode, pages are fetched newest first; in the hot mode,
 * one list ordered by topOrderNO is fetched. A touch listener on the wrapper layout drags a
 * collapsible header between translation 0 and topHeight and snaps it on release, using gvScrollY
 * from onScrollChanged to decide when to take the touch. The fields lanternFlag, dataList,
 * firstFlag and loadDataFlag are shared by the click handler, the scroll listener and the query
 * callbacks, and the adapter draws straight from dataList. Tapping a cell queries "beatInfo" to
 * set canBeat before opening InfoActivity.
 */
package com.midevo.wtghost.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.avos.avoscloud.AVAnalytics;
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

import java.util.ArrayList;
import java.util.List;

/**
 * 灯塔里显示最新图片列表
 */
public class TowerNewActivity extends Activity implements
        ObservableScrollViewCallbacks, View.OnClickListener {
    /**
     * Last vertical scroll offset of the grid, written by onScrollChanged; the touch interceptor
     * reads a value of 0 or less as the grid sitting at its top.
     */
    private float gvScrollY = 0;
    private BeautifulTextView tvUserInfoUserName, tvMainUserDesc;
    private ObservableGridView gv;
    /**
     * One options object shared by every grid cell: images are scaled exactly to the view and
     * cached both in memory and on disk.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true)
            .cacheOnDisk(true).build();
    /**
     * Result of the last beatInfo lookup, handed to InfoActivity; it is written only inside the
     * cell click callback.
     */
    private boolean canBeat = false;
    private ImageView imgReturn;
    private MyAdapter towerAdapter;
    /**
     * Backing list for MyAdapter. In the new mode each page is appended and the list size serves
     * as the skip offset; in the hot mode loadHotData replaces the whole reference with the
     * returned list.
     */
    private List<AVObject> dataList = new ArrayList<AVObject>();
    /**
     * Page size used by loadNewDataByPage.
     */
    public static final int LOADDATANUM = 30;
    private TouchInterceptionFrameLayout touchInterceptionFrameLayout;
    /**
     * Header travel in pixels, 276dp converted; it is the upper bound of the wrapper's
     * translationY and the divisor for the parallax and fade.
     */
    private int topHeight;
    private LinearLayout llTop;
    /**
     * True until the first non-empty new-mode page arrives; while it is true the query carries no
     * createdAt bound.
     */
    private boolean firstFlag;
    private RelativeLayout lanternTopLayout;
    private ImageView newLantern, hotLantern;
    /**
     * Set true only after a new-mode page has been added. The scroll listener clears it before
     * asking for the next page, so reaching the bottom once starts at most one request.
     */
    private boolean loadDataFlag;
    public static final String HOT = "hot";
    public static final String NEW = "new";
    // 表示现在是灯塔属于什么模式，最新页或者是热门页
    private String lanternFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tower_new);
        // Must be set before initViews, because initViews already issues the first page query.
        firstFlag = true;
        initViews();
    }

    /**
     * 初始化页面
     */
    private void initViews() {
        topHeight = Utils.dip2px(TowerNewActivity.this, 276);
        llTop = (LinearLayout) findViewById(R.id.ll_top);
        lanternTopLayout = (RelativeLayout) findViewById(R.id.tower_new_landtern_top);
        towerAdapter = new MyAdapter();
        newLantern = (ImageView) findViewById(R.id.tower_new_left_lantern);
        hotLantern = (ImageView) findViewById(R.id.tower_new_right_lantern);
        touchInterceptionFrameLayout = (TouchInterceptionFrameLayout) findViewById(R.id.scroll_wrapper);
        // 设置拖动改变大小，完成后可以弹回的效果。
        touchInterceptionFrameLayout
                .setScrollInterceptionListener(new TouchInterceptionFrameLayout.TouchInterceptionListener() {
                    @Override
                    public boolean shouldInterceptTouchEvent(MotionEvent ev,
                                                             boolean moving, float diffX, float diffY) {
                        boolean shouldIntercept;
                        // At translation 0 (header collapsed), only a downward drag with the grid
                        // at its top is taken. At topHeight (fully open), only an upward drag is
                        // taken. Anywhere in between every move is taken, so a started drag keeps
                        // going.
                        float currentTranslationY = ViewHelper
                                .getTranslationY(touchInterceptionFrameLayout);
                        if (currentTranslationY == 0) {
                            // 顶部收起时，只有列表在最上方且向下拖动才拦截
                            if (diffY > 0 && gvScrollY <= 0) {
                                shouldIntercept = true;
                            } else {
                                shouldIntercept = false;
                            }
                        } else if (currentTranslationY == topHeight) {
                            if (diffY < 0) {
                                shouldIntercept = true;
                            } else {
                                shouldIntercept = false;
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
                    public void onMoveMotionEvent(MotionEvent ev, float diffX,
                                                  float diffY) {
                        // Adds diffY to the current translation and clamps it to 0..topHeight. For
                        // example, with topHeight 552 at t = 276, llTop and the lantern bar move
                        // to (276-552)/2 = -138, half the wrapper's travel, and the name's alpha
                        // becomes 0.5. At t = 0 they sit at -276 with alpha 1.
                        if (ViewHelper
                                .getTranslationY(touchInterceptionFrameLayout) >= 0) {
                            float translationY = ViewHelper
                                    .getTranslationY(touchInterceptionFrameLayout)
                                    + diffY;
                            if (translationY < 0) {
                                translationY = 0;
                            }
                            if (translationY > topHeight) {
                                translationY = topHeight;
                            }
                            ViewHelper.setTranslationY(llTop,
                                    (translationY - topHeight) / 2);
                            ViewHelper.setTranslationY(lanternTopLayout,
                                    (translationY - topHeight) / 2);
                            tvUserInfoUserName.setAlpha(1 - translationY
                                    / topHeight);
                            ViewHelper.setTranslationY(
                                    touchInterceptionFrameLayout, translationY);
                        }
                    }

                    @Override
                    public void onUpOrCancelMotionEvent(MotionEvent ev) {
                        float currentTranslationY = ViewHelper
                                .getTranslationY(touchInterceptionFrameLayout);
                        // On release past half of topHeight the header snaps fully open, unless it
                        // is already there; at or below half it snaps closed.
                        if (currentTranslationY > topHeight / 2
                                && currentTranslationY != topHeight) {
                            ViewPropertyAnimator
                                    .animate(touchInterceptionFrameLayout)
                                    .translationY(topHeight).setDuration(500)
                                    .start();
                            ViewPropertyAnimator.animate(llTop)
                                    .translationY(0).setDuration(500).start();
                            ViewPropertyAnimator
                                    .animate(lanternTopLayout)
                                    .translationY(0).setDuration(500).start();
                            ViewPropertyAnimator.animate(tvUserInfoUserName)
                                    .alpha(0).setDuration(500).start();
                        } else if (currentTranslationY > 0
                                && currentTranslationY <= topHeight / 2) {
                            // The closing snap returns the header parts to -topHeight/2, the same
                            // value onMoveMotionEvent gives at translation 0, and fades the name
                            // back in; a translation of exactly 0 triggers neither branch.
                            ViewPropertyAnimator.animate(llTop)
                                    .translationY(-topHeight / 2)
                                    .setDuration(500).start();
                            ViewPropertyAnimator
                                    .animate(lanternTopLayout)
                                    .translationY(-topHeight / 2)
                                    .setDuration(500).start();
                            ViewPropertyAnimator
                                    .animate(touchInterceptionFrameLayout)
                                    .translationY(0).setDuration(500).start();
                            ViewPropertyAnimator.animate(tvUserInfoUserName)
                                    .alpha(1).setDuration(500).start();
                        }
                    }
                });
        imgReturn = (ImageView) findViewById(R.id.img_return);
        imgReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TowerNewActivity.this.finish();
            }
        });
        // Assigned after the touch listener is installed; the listener reads it only during
        // touches, which come after initViews has returned.
        tvUserInfoUserName = (BeautifulTextView) findViewById(R.id.tv_user_info_user_name);
        tvMainUserDesc = (BeautifulTextView) findViewById(R.id.tv_main_user_desc);
        gv = (ObservableGridView) findViewById(R.id.gv_main_user);
        // Registers this activity for onScrollChanged, which keeps gvScrollY current for the touch
        // interceptor.
        gv.setScrollViewCallbacks(this);
        gv.setNumColumns(2);
        gv.setVerticalSpacing(20);
        gv.setHorizontalSpacing(20);
        gv.setPadding(20, 0, 20, 0);
        gv.setAdapter(towerAdapter);
        // The description comes from the remote config key "new_tower_desc"; the literal is used
        // when the key is absent.
        String desc = AVAnalytics.getConfigParams(TowerNewActivity.this,
                "new_tower_desc", "每日新鲜速递，被送到此处的妖怪魔性太强捉妖师无法毁之，唯有众人合力打妖才可灭其形毁其魄。");
        tvMainUserDesc.setText(desc);
        // 设置两种灯笼的监听器
        newLantern.setOnClickListener(this);
        hotLantern.setOnClickListener(this);
        // 初始化变量，进入到列表界面初始加载显示最新数据
        dataList.clear();
        loadDataFlag = false;
        lanternFlag = NEW;
        changeLanternColor(NEW);
        loadNewDataByPage();
        // 根据上次状态，添加滚动监听器，当滑动到底部才load新数据
        gv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A page load happens only when scrolling stops while the last cell is in view.
                // The loadDataFlag check is posted 20 ms later to the main thread's queue.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && isLastItemVisible) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Only a successful non-empty new-mode load sets this flag, so hot
                            // mode and failed or empty loads never page further from here.
                            if (loadDataFlag) {
                                loadDataFlag = false;
                                // 执行网络数据加载
                                loadNewDataByPage();
                            }
                        }
                    }, 20);

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Also true for an empty grid, since 0 + 0 >= 0.
                isLastItemVisible = firstVisibleItem + visibleItemCount >= totalItemCount;
            }
        });

    }

    /**
     * 状态参数，表示gv是否滚到最后一个child
     */
    private boolean isLastItemVisible;

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * 加载新的，按照page来加载
     */
    private void loadNewDataByPage() {
        AVQuery<AVObject> imgQuery = AVQuery.getQuery("imageInfo");
        imgQuery.whereEqualTo("isNormal", true);
        // After the first successful page, results are limited to images no newer than the first
        // loaded item, so newly created images do not shift the skip offset.
        if (!firstFlag) {
            if (dataList != null && dataList.size() > 0) {
                imgQuery.whereLessThanOrEqualTo("createdAt", dataList.get(0)
                        .getCreatedAt());
            }
        }
        //加载30条
        imgQuery.setLimit(LOADDATANUM);
        // The skip offset equals the items already shown. With 30 loaded, the second request
        // returns results 30 to 59 of the descending createdAt order, bounded by the first item's
        // time.
        imgQuery.setSkip(dataList.size());
        imgQuery.orderByDescending("createdAt");
        // Start time for the elapsed-milliseconds log written in the callback.
        long time = System.currentTimeMillis();
        imgQuery.findInBackground(new FindCallback<AVObject>() {
            private boolean hasCache = false;

            @Override
            public void done(List<AVObject> imgObjs, AVException exp) {
                Log.i("TowerNewActivityLog", "" + (System.currentTimeMillis() - time));
                // A failed or empty result leaves loadDataFlag false, so scrolling to the bottom
                // triggers no further loads until the mode is reset. A late answer after a switch
                // to the hot mode is dropped.
                if (exp == null && !imgObjs.isEmpty() && NEW.equals(lanternFlag)) {
                    // Cleared here so that every later page request adds the createdAt bound taken
                    // from dataList.get(0).
                    firstFlag = false;
                    for (AVObject imgObj : imgObjs) {
                        dataList.add(imgObj);
                    }
                    towerAdapter.notifyDataSetChanged();
                    loadDataFlag = true;
                }
            }
        });
    }

    /**
     * Fetches every isTop image ordered by topOrderNO ascending in a single request with no limit
     * or skip set. If the request fails or returns nothing, the grid stays empty, because onClick
     * has already cleared dataList. A result that arrives after a switch back to the new mode is
     * dropped by the HOT check.
     */
    private void loadHotData() {
        AVQuery<AVObject> imgQuery = AVQuery.getQuery("imageInfo");
        imgQuery.whereEqualTo("isTop", true);
        imgQuery.orderByAscending("topOrderNO");
        long time = System.currentTimeMillis();
        imgQuery.findInBackground(new FindCallback<AVObject>() {
            private boolean hasCache = false;

            @Override
            public void done(List<AVObject> imgObjs, AVException exp) {
                Log.i("TowerNewActivityLog", "" + (System.currentTimeMillis() - time));
                if (exp == null && !imgObjs.isEmpty() && HOT.equals(lanternFlag)) {
                    // From here on dataList is the list returned by the query; a later switch to
                    // the new mode calls clear() on that list before the first page is added.
                    dataList = imgObjs;
                    towerAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * 控制两个灯笼颜色的
     *
     * @param lanternFlag
     */
    private void changeLanternColor(String lanternFlag) {
        // A null or empty flag, or any value other than NEW or HOT, leaves both images unchanged.
        if (!"".equals(lanternFlag) && lanternFlag != null) {
            if (NEW.equals(lanternFlag)) {
                newLantern
                        .setImageResource(R.drawable.activity_tower_new_new_selected);
                hotLantern
                        .setImageResource(R.drawable.activity_tower_new_hot_disable);
            }
            if (HOT.equals(lanternFlag)) {
                newLantern
                        .setImageResource(R.drawable.activity_tower_new_new_disable);
                hotLantern
                        .setImageResource(R.drawable.activity_tower_new_hot_selected);
            }
        }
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tower_new_left_lantern:
                // Tapping the lantern that is already active does nothing. Otherwise the paging
                // state is reset before the request, so page one runs with skip 0 and no createdAt
                // bound.
                if (!NEW.equals(lanternFlag) && !"".equals(lanternFlag) && lanternFlag != null) {
                    lanternFlag = NEW;
                    loadDataFlag = false;
                    firstFlag = true;
                    dataList.clear();
                    changeLanternColor(NEW);
                    loadNewDataByPage();
                }
                break;
            case R.id.tower_new_right_lantern:
                if (!HOT.equals(lanternFlag) && !"".equals(lanternFlag) && lanternFlag != null) {
                    // Clearing loadDataFlag stops the scroll listener from paging while the hot
                    // list is shown.
                    loadDataFlag = false;
                    lanternFlag = HOT;
                    dataList.clear();
                    changeLanternColor(HOT);
                    loadHotData();
                }
                break;
        }
    }

    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return dataList.size();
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
                convertView = LayoutInflater.from(TowerNewActivity.this)
                        .inflate(R.layout.rl_pic_list_item, null);
            }
            final AVObject imgInfo = dataList.get(position);

            ImageView imgUserPicsItemImg = ViewHolder.get(convertView,
                    R.id.img_user_pics_item_img);
            // The placeholder is set first so that a recycled cell does not keep showing its
            // previous image while the new one loads.
            imgUserPicsItemImg.setImageResource(R.drawable.bg_loding_tower);
            ImageLoader.getInstance().displayImage(imgInfo.getAVFile("image").getUrl(),
                    imgUserPicsItemImg, options);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looks up beatInfo rows linking the current user and this image. canBeat is
                    // true when no row exists and the image belongs to another user. It is false
                    // when a row exists or the image is the user's own, and true when the query
                    // fails. InfoActivity then opens with the objectId and that flag.
                    AVQuery<AVObject> query = new AVQuery<AVObject>("beatInfo");
                    query.whereEqualTo("user", AVUser.getCurrentUser());
                    query.whereEqualTo("imageInfo", imgInfo);
                    query.findInBackground(new FindCallback<AVObject>() {
                        @Override
                        public void done(List<AVObject> avObjects,
                                         AVException e) {
                            if (e == null) {
                                if (avObjects.isEmpty()) {
                                    if (AVUser.getCurrentUser().equals(imgInfo.getAVUser("user"))) {
                                        canBeat = false;
                                    } else {
                                        canBeat = true;
                                    }
                                } else {
                                    canBeat = false;
                                }
                            } else {
                                canBeat = true;
                            }
                            Intent intent = new Intent(TowerNewActivity.this,
                                    InfoActivity.class);
                            intent.putExtra("objectId", imgInfo.getObjectId());
                            intent.putExtra("canBeat", canBeat);
                            startActivity(intent);
                        }
                    });
                }
            });
            return convertView;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
