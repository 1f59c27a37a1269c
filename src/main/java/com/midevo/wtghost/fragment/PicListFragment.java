/*
 * Shows the current user's own photos as a two-column pull-to-refresh grid, or a placeholder
 * layout when there are none. onCreateView inflates the layout, wires the views in initView and
 * then runs initData. initData queries the imageInfo class for records whose user is the current
 * user, newest first; each successful non-empty result replaces the data field and installs a
 * fresh MyAdapter. Pulling the grid, or an OK result from InfoActivity carrying isNeedFresh,
 * reruns the same query. Tapping a cell looks up its record in data by position and opens
 * InfoActivity with that record's objectId.
 */
package com.midevo.wtghost.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.midevo.wtghost.R;
import com.midevo.wtghost.activity.CameraActivity;
import com.midevo.wtghost.activity.InfoActivity;
import com.midevo.wtghost.common.utils.ToolDateTime;
import com.midevo.wtghost.common.utils.ViewHolder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 功能描述:内容中心的照片列表
 */
public class PicListFragment extends Fragment {

    private LinearLayout llNone;
    private TextView tvStart;
    private PullToRefreshGridView gridView;
    private View view;
    /**
     * Latest successful non-empty query result; the click handler indexes it by position, so it
     * stays null until the first such result arrives.
     */
    private List<AVObject> data;

    public PicListFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_pic_list, container, false);
        // initView must run before initData because the query callback touches gridView and
        // llNone.
        initView();
        initData();
        return view;
    }

    private void initData() {

        AVQuery<AVObject> query = new AVQuery<AVObject>("imageInfo");

        query.whereEqualTo("user", AVUser.getCurrentUser());
        query.orderByDescending("createdAt");
        // With cache-then-network the callback can run twice: first with cached rows, then with
        // the server result.
        query.setCachePolicy(AVQuery.CachePolicy.CACHE_THEN_NETWORK);

        query.findInBackground(new FindCallback<AVObject>() {
            // Per-query flag set once any run of this callback succeeds, so a network failure
            // after cached rows were shown keeps them instead of switching to the empty layout.
            private boolean hasCache = false;

            @Override
            public void done(List<AVObject> list, AVException e) {
                // Called on every outcome so a pull-triggered refresh always stops its indicator.
                gridView.onRefreshComplete();
                if (e == null) {
                    hasCache = true;
                    // An empty result hides the grid but leaves data holding the previous list.
                    if (list.isEmpty()) {
                        gridView.setVisibility(View.GONE);
                        llNone.setVisibility(View.VISIBLE);

                    } else {
                        data = list;
                        llNone.setVisibility(View.GONE);
                        gridView.setVisibility(View.VISIBLE);
                        gridView.setAdapter(new MyAdapter(list));
                    }
                } else {
                    if (!hasCache){
                        gridView.setVisibility(View.GONE);
                        llNone.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    private void initView() {

        // 如果没有照片,显示这个布局
        llNone = ((LinearLayout) view.findViewById( R.id.ll_none));

        tvStart = ((TextView) view.findViewById(R.id.tv_start));

        // The start link opens CameraActivity, the action offered while the empty layout is
        // visible.
        tvStart.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), CameraActivity.class));
            }
        });

        gridView = ((PullToRefreshGridView) view.findViewById( R.id.gv_pic_list));
        // Spacing and padding are passed as raw pixels, not dp.
        gridView.getRefreshableView().setNumColumns(2);
        gridView.getRefreshableView().setVerticalSpacing(20);
        gridView.getRefreshableView().setHorizontalSpacing(20);
        gridView.getRefreshableView().setPadding(20,0,20,0);

        gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {

                    initData();
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("gridView","click");
                // The bounds check covers a tap before any data has loaded or beyond the current
                // list.
                if (data!=null&&data.size()>position) {
                    AVObject imgInfo = data.get(position);
                    String objectId = imgInfo.getObjectId();
                    // umeng统计
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id", objectId);
                    MobclickAgent.onEvent(getActivity(), "mEachMyPic", map);
                    Intent intent = new Intent(getActivity(), InfoActivity.class);
                    intent.putExtra("objectId", objectId);
                    startActivityForResult(intent, 100);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK return reloads, but only when the returned intent sets isNeedFresh to
        // true; the parameter named data here is that intent and shadows the field.
        if (resultCode == Activity.RESULT_OK) {
            boolean isFresh = data.getBooleanExtra("isNeedFresh", false);
            if (isFresh) {
                initData();
            }
        }
    }

    /**
     * Binds each record to a cell: a placeholder, the record's image file loaded through
     * ImageLoader with memory and disk caching, and the creation date split into day and month
     * labels.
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
                // Rows are inflated with a null parent, so layout params from the item's root are
                // not applied.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.rl_pic_list_item,
                        null);
            }
            // 获取控件
            ImageView img = ((ImageView) ViewHolder.get( convertView, R.id.img_user_pics_item_img));
            TextView tvDay = ((TextView) ViewHolder.get(convertView,R.id.tv_user_pics_item_day));
            TextView tvMonth = ((TextView) ViewHolder.get(convertView,R.id.tv_user_pics_item_month));

            // 获取object
            AVObject imgInfo = data.get(position);

            // Loads the full image file by its URL rather than a thumbnail.
            String url = imgInfo.getAVFile("image").getUrl();

            // 获取默认埋入的bitmap
            img.setImageResource(R.drawable.bg_loding_tower);

            // 显示图片
            DisplayImageOptions displayImageOptions = new DisplayImageOptions
                    .Builder()
                    .showImageOnLoading(R.drawable.bg_loding_tower)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            // Resetting the view to the placeholder just before this call keeps a recycled cell
            // from showing its previous photo while the new one loads.
            ImageLoader.getInstance().displayImage( url, img, displayImageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });

            // 处理日期
            Date date = imgInfo.getCreatedAt();
            String month = ToolDateTime.getCNMonth(date);
            int day = ToolDateTime.getDayOfMonth(date);
            // The day is turned into a String because setText(int) would look the number up as a
            // resource id; day 7 is shown as the text 7.
            tvDay.setText(day+"");
            tvMonth.setText(month);

            return convertView;
        }
    }

}
