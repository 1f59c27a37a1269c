/*
 * Lists the comments left on the current user's catches, newest first, and deletes that user's
 * commentStatus rows when opened. onCreate starts the delete and the comment query in the
 * background. The query's callback fills the shared data list and notifies CommentAdapter, which
 * reads that list for each row. A tap uses the same list to open the catch in InfoActivity.
 */
package com.midevo.wtghost.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FindCallback;
import com.midevo.wtghost.MyApplication;
import com.midevo.wtghost.R;
import com.midevo.wtghost.common.utils.ToolDateTime;
import com.midevo.wtghost.common.utils.ViewHolder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments on the current user's catches, newest first; opening it marks them read.
 */
public class CommentActivity extends Activity {

    /**
     * Holds only comments whose catch belongs to the current user. Only the query callback fills
     * it; the adapter and the click handler read it.
     */
    private List<AVObject> data = new ArrayList<>();
    private CommentAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        final AVUser user = AVUser.getCurrentUser();

        // The commentStatus rows light the red point on My page.
        AVQuery<AVObject> statusQuery = AVQuery.getQuery("commentStatus");
        statusQuery.whereEqualTo("user", user);
        // Errors are ignored, so a failed delete leaves the rows, and the red point, in place
        // until the next opening.
        statusQuery.deleteAllInBackground(new DeleteCallback() {
            @Override
            public void done(AVException e) {
            }
        });

        ListView lvComment = (ListView) findViewById(R.id.lv_comment);
        adapter = new CommentAdapter();
        lvComment.setAdapter(adapter);
        lvComment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CommentActivity.this, InfoActivity.class);
                // The tapped position indexes data directly. imageInfo is non-null here because
                // the callback only keeps comments that have one.
                intent.putExtra("objectId", data.get(position).getAVObject("imageInfo").getObjectId());
                startActivity(intent);
            }
        });

        // Every comment is fetched newest first and narrowed to the user's catches in the
        // callback. include makes the imageInfo and user pointers come back filled, so their
        // fields can be read without further fetches.
        AVQuery<AVObject> query = new AVQuery<>("comment");
        query.include("imageInfo");
        query.include("user");
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // On an error the list is left as it was, so on first opening the screen stays
                // empty.
                if (e == null) {
                    data.clear();
                    for (AVObject comment : list) {
                        AVObject imageInfo = comment.getAVObject("imageInfo");
                        // Keeps a comment only when its catch has an owner and that owner's
                        // objectId equals the current user's. A comment on another user's catch,
                        // or on a catch with no owner, is dropped.
                        if (imageInfo != null && imageInfo.getAVUser("user") != null
                                && user.getObjectId().equals(imageInfo.getAVUser("user").getObjectId())) {
                            data.add(comment);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });

        findViewById(R.id.tv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private class CommentAdapter extends BaseAdapter {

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
                // A recycled row is reused as it is, so every view in it is set again below on
                // each call.
                convertView = LayoutInflater.from(CommentActivity.this).inflate(R.layout.ll_comment_item, null);
            }
            ImageView imgHead = ViewHolder.get(convertView, R.id.img_comment_item_head_img);
            TextView tvUserName = ViewHolder.get(convertView, R.id.tv_comment_item_user_name);
            TextView tvDate = ViewHolder.get(convertView, R.id.tv_comment_item_date);
            TextView tvContent = ViewHolder.get(convertView, R.id.tv_comment_item_content);
            // The shared row layout also carries answer, report and delete icons. They are hidden
            // here, so these rows offer no actions.
            ViewHolder.get(convertView, R.id.img_answer).setVisibility(View.GONE);
            ViewHolder.get(convertView, R.id.img_report).setVisibility(View.GONE);
            ViewHolder.get(convertView, R.id.img_del).setVisibility(View.GONE);

            AVObject comment = data.get(position);
            AVUser commenter = comment.getAVUser("user");
            tvUserName.setText(commenter.getString("nickName"));
            tvDate.setText(ToolDateTime.formatDateTime(comment.getCreatedAt(), "MM-dd HH:mm"));
            tvContent.setText(comment.getString("content"));
            String url = commenter.getString("headImageUrl");
            // An empty headImageUrl and the text "0" both mean no picture, and the default head
            // icon is shown.
            if (TextUtils.isEmpty(url) || url.equals("0")) {
                imgHead.setImageResource(R.drawable.default_user_head_icon);
            } else {
                ImageLoader.getInstance().displayImage(url, imgHead, MyApplication.displayImageOptions);
            }
            return convertView;
        }
    }
}
