/*
 * Lists the photos the current user has liked, as a pull-to-refresh list, with an image
 * placeholder when there are none. initData queries the beatInfo class for the current user's
 * records, newest first, including each linked imageInfo and its publisher, and installs a new
 * MyAdapter on success. Tapping a row stores its view and position and opens InfoActivity. When
 * the fragment resumes, onResume either refetches that one imageInfo to refresh the row's three
 * counters, or, if the static isNeedFresh flag is set, clears the flag and reloads the whole list.
 */
package com.midevo.wtghost.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.midevo.wtghost.R;
import com.midevo.wtghost.activity.InfoActivity;
import com.midevo.wtghost.common.utils.ToolDateTime;
import com.midevo.wtghost.common.utils.Utils;
import com.midevo.wtghost.common.utils.ViewHolder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

/**
 * 功能描述:内容中心的点赞列表
 */
public class UserListFragment extends Fragment {
    private PullToRefreshListView listView;
    private View view;
    private List<AVObject> data;
    private DisplayImageOptions options;
    private ImageView imgNone;
    /**
     * Static, so it is shared by all instances and can be set from outside to force a full reload
     * on the next onResume, which resets it.
     */
    public static boolean isNeedFresh = false;
    /**
     * Index into data of the last tapped row; only meaningful while currentItem is non-null.
     */
    private int currentPosition = 0;
    /**
     * Row view of the last tapped entry; because list rows are recycled, it may later show another
     * position, which onResume checks before writing to it.
     */
    private View currentItem;

    public UserListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_user_list, container, false);
        initView();
        initData(false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A full reload would make the single-row refresh redundant, so this runs only without
        // isNeedFresh and only after a row was tapped.
        if (!isNeedFresh && currentItem != null){
            // 刷新单个数据
            final AVObject imageInfo = data.get(currentPosition).getAVObject("imageInfo");
            imageInfo.fetchInBackground(new GetCallback<AVObject>() {
                @Override
                public void done(AVObject avObject, AVException e) {
                    // Writes into the saved row view only while it still shows that position; a
                    // row bound later reads the fetched counts from data.
                    if (e == null && currentItem != null && listView.getRefreshableView().getPositionForView(currentItem)
                            == currentPosition + listView.getRefreshableView().getHeaderViewsCount()){

                        // The header count is added because getPositionForView counts header rows;
                        // with one header, data index 3 must sit at list position 4.
                        TextView tvPraiseCount = ((TextView) currentItem.findViewById( R.id.tv_user_list_praise_count));
                        // Counts are turned into Strings because setText(int) would treat them as
                        // resource ids.
                        tvPraiseCount.setText(imageInfo.getInt("beatCount")+"");

                        TextView tvCommentCount = ((TextView) currentItem.findViewById(R.id.tv_user_list_comment_count));
                        tvCommentCount.setText(imageInfo.getInt("commentCount")+"");

                        TextView tvShareCount = ((TextView) currentItem.findViewById(R.id.tv_user_list_share_count));
                        tvShareCount.setText(imageInfo.getInt("shareCount")+"");
                    }
                }
            });
        }
        if (isNeedFresh){
            isNeedFresh = false;
            initData(false);
        }
    }

    private void initView() {

        imgNone = ((ImageView) view.findViewById(R.id.img_dianzang_none));

        // 头像圆角
        options = new DisplayImageOptions.Builder()
                .displayer( new RoundedBitmapDisplayer(180,0))
                .imageScaleType( ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        listView = (PullToRefreshListView) view.findViewById( R.id.lv_dianzan_user_list);
        // Both pull directions are enabled; only pull-down does anything, through a user-triggered
        // reload.
        listView.setMode(PullToRefreshBase.Mode.BOTH);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Passing true marks the reload as user-triggered, which adds the slide-up
                // animation once results arrive.
                initData(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
    }

    /**
     * fromUser is true only for pull-down; the calls from onCreateView and onResume pass false.
     */
    private void initData(final boolean fromUser) {

        AVQuery<AVObject> query = new AVQuery<AVObject>("beatInfo");
        query.whereEqualTo("user",AVUser.getCurrentUser());
        // Including imageInfo and imageInfo.user lets getView read the photo and publisher fields
        // without a separate fetch per row.
        query.include("imageInfo");
        query.include("imageInfo.user");
        query.orderByDescending("createdAt");
        query.setCachePolicy(AVQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.findInBackground(new FindCallback<AVObject>() {
            // Set after the first successful run, so a later network error keeps the cached list
            // on screen instead of showing the empty image.
            private boolean hasCache = false;

            @Override
            public void done(List<AVObject> list, AVException e) {
                listView.onRefreshComplete();
                if (fromUser){
                    // Shifts the list up by 50 dp, converted to pixels for this screen; the
                    // translation is absolute, so repeated pulls end at the same offset.
                    ViewPropertyAnimator.animate(listView).translationY(-Utils.dip2px(getActivity(),50)).start();
                }
                if (e == null){
                    hasCache = true;
                    // The clicked row belongs to the list being replaced.
                    currentItem = null;
                    if (list.isEmpty()){
                        imgNone.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }else {
                        imgNone.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        // data is replaced only for a non-empty result, so after an empty one it
                        // still holds the previous list.
                        data = list;
                        listView.setAdapter(new MyAdapter(list));
                    }
                }else {
                    if (!hasCache){
                        imgNone.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Binds each beatInfo record through its linked imageInfo: counters, publisher name and
     * avatar, creation time, description and a 200 by 200 thumbnail.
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Every field below is set again for each bind because convertView may be a recycled
            // row from another entry.
            if (convertView == null){
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.ll_dianzan_user_list_item,null);
            }

            final AVObject imageInfo = data.get(position).getAVObject("imageInfo");

            // Entries whose photo is missing are shown as an empty row.
            convertView.setVisibility(imageInfo != null ? View.VISIBLE : View.GONE);
            if (imageInfo != null){
                final View finalConvertView = convertView;
                // The listener is replaced on every bind so a recycled row always opens the entry
                // it currently shows.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String,String> map = new HashMap<String, String>();
                        map.put("id",imageInfo.getObjectId());
                        MobclickAgent.onEvent(getActivity(),"mEachBeatPic",map);
                        Intent intent = new Intent(getActivity(), InfoActivity.class);
                        intent.putExtra("objectId",imageInfo.getObjectId());
                        // Storing the row and index lets onResume refresh just this row when
                        // InfoActivity closes; startActivity is used, so no result comes back
                        // here.
                        currentItem = finalConvertView;
                        currentPosition = position;
                        startActivity(intent);
                    }
                });

                LinearLayout layout = ((LinearLayout) ViewHolder.get(convertView,R.id.ll_share));

                // 点赞数
                TextView tvPraiseCount = ((TextView) ViewHolder.get(convertView,R.id.tv_user_list_praise_count));
                tvPraiseCount.setText(imageInfo.getInt("beatCount")+"");

                // 评论数
                TextView tvCommentCount = ((TextView) ViewHolder.get(convertView,R.id.tv_user_list_comment_count));
                tvCommentCount.setText(imageInfo.getInt("commentCount")+"");

                // 分享数
                TextView tvShareCount = ((TextView) ViewHolder.get(convertView,R.id.tv_user_list_share_count));
                tvShareCount.setText(imageInfo.getInt("shareCount")+"");

                // 发布者头像
                ImageView imgHead = ((ImageView) ViewHolder.get(convertView,R.id.img_praise_item_head_img));
                // 照片
                ImageView img = ((ImageView) ViewHolder.get(convertView,R.id.img_praise_item_img));
                // 发布者用户名
                TextView tvUserName = ((TextView) ViewHolder.get(convertView,R.id.tv_praise_item_user_name));
                // 发布时间
                TextView tvDate = ((TextView) ViewHolder.get(convertView,R.id.tv_praise_item_date));
                // 描述
                TextView tvDescription = ((TextView) ViewHolder.get(convertView,R.id.tv_praise_item_description));

                AVUser user = imageInfo.getAVUser("user");
                tvUserName.setText(user.getString("nickName"));
                // Formats the creation time as month-day and hour:minute.
                tvDate.setText(ToolDateTime.formatDateTime(imageInfo.getCreatedAt(),"MM-dd HH:mm"));
                tvDescription.setText(imageInfo.getString("description"));

                // Requests a 200 by 200 thumbnail instead of the full image.
                String url = imageInfo.getAVFile("image").getThumbnailUrl(true, 200, 200);
                String headImgUrl = user.getString("headImageUrl");

                // The placeholder is set before loading so a recycled row does not show the
                // previous photo meanwhile.
                img.setImageResource(R.drawable.bg_loding_tower);
                ImageLoader.getInstance().displayImage(url,img);

                // An empty avatar URL skips loading and shows the default avatar.
                imgHead.setImageResource(R.drawable.default_user_head_icon);
                if (!TextUtils.isEmpty(headImgUrl)){
                    ImageLoader.getInstance().displayImage(headImgUrl,imgHead,options);
                } else {
                    // Cancelling any pending load for this view stops an earlier entry's avatar
                    // from replacing the default after the row is recycled.
                    ImageLoader.getInstance().cancelDisplayTask(imgHead);
                }

            }
            return convertView;
        }
    }
}
