/*
 * Shows one imageInfo record chosen by the objectId intent extra. A background query loads it with
 * its owner, fills a list header with the image, owner nickname, time, description and ghost name,
 * and then loads its comments into both the list and a tag cloud. Shared fields carry the state:
 * imgInfo gates praising and commenting until the query returns, while commentFlag and
 * currentComment decide whether the dialog sends a plain comment or a reply linked to an earlier
 * comment. Sending raises commentCount, saves the comment, reloads the comments and, when the
 * commenter is not the owner, pushes a notice on the owner's channel. Tapping praise toggles a
 * praise record, and scrolling hides the top and bottom bars until the list rests.
 */
package com.midevo.wtghost.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVPush;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.AVUtils;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.SendCallback;
import com.midevo.wtghost.MyApplication;
import com.midevo.wtghost.R;
import com.midevo.wtghost.common.activity.ShareActivity;
import com.midevo.wtghost.common.utils.ToolDateTime;
import com.midevo.wtghost.common.utils.Utils;
import com.midevo.wtghost.common.utils.ViewHolder;
import com.midevo.wtghost.common.widget.MyToast;
import com.midevo.wtghost.common.widget.Tag;
import com.midevo.wtghost.common.widget.TagCloudView;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nineoldandroids.animation.Animator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is filled through initView from onCreate. The network-backed ones, imgInfo and
 * imageInfoOwnId, stay null or empty until the imageInfo query succeeds.
 */
public class InfoActivity_old extends Activity {

    private ImageView imgReturn;
    private PullToRefreshListView plv;
    private RelativeLayout rlTopBar;
    private RelativeLayout rlBottomBar;
    /**
     * True while the top and bottom bars are visible; the scroll listener clears it when it hides
     * them and sets it again when scrolling stops.
     */
    private boolean isShowBar = true;

    private LinearLayout llShare;
    private LinearLayout llComment;
    private LinearLayout llPraise;
    private Dialog editDialog;
    private EditText etComment;
    /**
     * Main-thread handler, used only to delay the keyboard request after the comment dialog opens.
     */
    private Handler handler;
    private TextView tvGhostName;
    private TextView tvUserName;
    private TextView tvTime;

    private View headView;
    private ImageView headImageView;
    private TextView headTextView;
    private ImageView imgHeadViewBg;
    /**
     * Display width in pixels, read once in onCreate; the header image is scaled to it and the tag
     * cloud is built with it.
     */
    private int screenW;
    private AVObject imgInfo;
    /**
     * Holds the tag cloud inside the header; initComments replaces its content on each successful
     * reload.
     */
    private LinearLayout llTags;
    private TagCloudView tagCloudView;
    private TextView tvMarque1;
    private TextView tvMarque2;
    /**
     * The two marquee views, used in turn by startMarque through index % 2.
     */
    private TextView[] tvMarques;
    /**
     * Every animation technique the library defines; startMarque picks one at random for each
     * step.
     */
    private Techniques[] techniques = Techniques.values();

    /**
     * Object id of the record's owner, set only when the loaded record has a user. It is both the
     * owner check before a push and the push channel, and stays empty otherwise.
     */
    private String imageInfoOwnId = "";
    /**
     * Author id of the last comment row tapped; a tap on one's own comment stops there and opens
     * no reply.
     */
    private String commentOwnId = "";
    /**
     * True while the dialog is set up as a reply to currentComment. A tap on someone else's row
     * sets it; sending a reply, emptying the text or opening the dialog from the comment bar
     * clears it.
     */
    private boolean commentFlag = false;
    private AVObject currentComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        screenW = getWindowManager().getDefaultDisplay().getWidth();
        initView();
    }

    /**
     * Shows the comment at index in one of the two marquee views, colours it at random, plays a
     * random two-second animation, and on its end clears the text and calls itself with index + 1,
     * so the loop goes on until an animation is cancelled. An index at or past the size wraps to
     * 0: with 3 items the calls go 0, 1, 2, 0 on views 0, 1, 0, 0. data must hold at least one
     * item, since index 0 is read after wrapping.
     */
    private void startMarque(final List<AVObject> data, int index){
        int len = data.size();
        if (index >= len){
            index = 0;
        }
        final int finalIndex = index;
        Random random = new Random();
        final TextView tv = tvMarques[index % 2];
        tv.setText(data.get(index).getString("content"));
        Random colorRandom = new Random();
        // Each channel is drawn from 0 to 254.
        int color = Color.rgb(colorRandom.nextInt(255), colorRandom.nextInt(255), colorRandom.nextInt(255));
        tv.setTextColor(color);
        YoYo.with(techniques[random.nextInt(techniques.length)])
                .duration(2000)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Clearing the finished view leaves it blank while the next step fills a
                        // view.
                        tv.setText("");
                        // finalIndex + 1 may equal the list size; the next call wraps it back to
                        // 0.
                        startMarque(data, finalIndex + 1);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }
                })
                .playOn(tv);
    }

    private void initView() {
        // Id of the imageInfo record to show; it also goes into the push payload so a notice
        // points back to this record. With no id nothing is loaded and imgInfo stays null.
        final String objectId = getIntent().getStringExtra("objectId");

        tvMarque1 = (TextView) findViewById(R.id.tv_marque_1);
        tvMarque2 = (TextView) findViewById(R.id.tv_marque_2);
        tvMarques = new TextView[]{tvMarque1, tvMarque2};
        tvGhostName = (TextView) findViewById(R.id.tv_ghost_name);
        // ================= head view ================
        headView = LayoutInflater.from(this).inflate(
                R.layout.ll_info_head_item, null);
        // headView is inflated without a parent and later added as the list header; the views
        // below are looked up inside it, except tvUserName, which comes from the activity layout.
        headImageView = (ImageView) headView
                .findViewById(R.id.img_info_head_img);
        headTextView = (TextView) headView
                .findViewById(R.id.tv_info_item_description);
        imgHeadViewBg = (ImageView) headView
                .findViewById(R.id.img_info_head_img_bg);
        tvUserName = (TextView) findViewById(R.id.tv_info_user_name);
        tvTime = (TextView) headView.findViewById(R.id.tv_info_time);
        llTags = (LinearLayout) headView.findViewById(R.id.ll_tags);
        // ================= head view ================

        // 编辑评论的对话框
        handler = new Handler();
        // One dialog is built here and reused for every comment and reply; it is stretched to full
        // width and pinned to the bottom of the window.
        editDialog = new Dialog(this, R.style.edit_dialog);
        View editView = LayoutInflater.from(this).inflate(
                R.layout.dialog_comment_edit, null);
        etComment = (EditText) editView.findViewById(R.id.et_comment);
        editDialog.setContentView(editView);
        editDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        editDialog.getWindow().setGravity(Gravity.BOTTOM);

        llComment = (LinearLayout) findViewById(R.id.ll_info_comment);
        llComment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opening from the comment bar drops a pending reply: the flag is cleared and the
                // '@name ' text is wiped, so the next send is a plain comment.
                if (commentFlag) {
                    commentFlag = false;
                    etComment.setText("");
                }
                editDialog.show();
                // 使dialog出现时EditText默认为可输入状态并弹出键盘
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 500 ms after show, giving the dialog time to appear before the
                        // keyboard is requested.
                        InputMethodManager inputManager = (InputMethodManager) etComment
                                .getContext().getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(etComment, 0);
                    }
                }, 500);
            }
        });

        // 回复的弹框文字监听
        etComment.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Once the field is empty the reply state is dropped, so deleting the whole '@name
                // ' prefix turns a reply into a plain comment.
                if (etComment.getText().toString().length() == 0) {
                    commentFlag = false;
                }
            }
        });

        etComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // Only the keyboard's send action is handled. Returning true consumes it even when
                // the send is refused; other actions return false for default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // Nothing can be sent until the imageInfo query has set imgInfo.
                    if (imgInfo == null) {
                        return true;
                    }
                    Log.d("", "发布评论");
                    String content = etComment.getText().toString();
                    if (TextUtils.isEmpty(content)) {
                        Toast.makeText(InfoActivity_old.this, "内容不能为空",
                                Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    if (!AVUtils.isConnected(InfoActivity_old.this)) {
                        MyToast.showToast(InfoActivity_old.this, "当前网络不可用",
                                0, Toast.LENGTH_LONG);
                        return true;
                    }

                    // A reply strips the leading '@nickname ' that the row tap inserted, quoting
                    // it so regex characters in the nickname match literally, and stores the
                    // parent under the 'comment' key. With nickname 'a.b', '@a.b hi' is saved as
                    // 'hi'; if the user edited the prefix, the text is saved unchanged.
                    if (commentFlag) {

                        // 去掉开头的 "@昵称 " 前缀
                        content = content.replaceFirst("^" + Pattern.quote("@"
                                + currentComment.getAVUser("user").getString("nickName") + " "), "");

                        // The stripped text is also what the push carries as its message.
                        final String finalContent = content;
                        
                        // 保存评论到服务器
                        AVObject comment = new AVObject("comment");
                        comment.put("user", AVUser.getCurrentUser());
                        comment.put("imageInfo", imgInfo);
                        comment.put("content", content);

                        comment.put("comment", currentComment);

                        // imgInfo对象的评论数量加1
                        imgInfo.increment("commentCount", 1);
                        // The count increment and the comment save are separate background saves,
                        // so one can succeed without the other.
                        imgInfo.saveInBackground();
                        // 清空EditText
                        etComment.setText("");

                        // The callback does not check the exception: the comments are reloaded and
                        // the push is attempted whether or not the save succeeded.
                        comment.saveInBackground(new SaveCallback() {

                            @Override
                            public void done(AVException exception) {

                                initComments();
                                // No push goes out when the current user owns the record; the
                                // owner id doubles as the push channel.
                                if (!imageInfoOwnId.equals(AVUser
                                        .getCurrentUser().getObjectId())) {
                                    sendPush(imageInfoOwnId, objectId,
                                            finalContent);
                                }
                            }
                        });
                        // Reply state is cleared as soon as the save is started, not in the
                        // callback.
                        commentFlag = false;
                    } else {
                        // A plain comment has no 'comment' key, so its row shows no '@' prefix.
                        final String finalContent = content;
                        // 保存评论到服务器
                        AVObject comment = new AVObject("comment");
                        comment.put("user", AVUser.getCurrentUser());
                        comment.put("imageInfo", imgInfo);
                        comment.put("content", content);

                        // imgInfo对象的评论数量加1
                        imgInfo.increment("commentCount", 1);
                        imgInfo.saveInBackground();
                        // 清空EditText
                        etComment.setText("");

                        comment.saveInBackground(new SaveCallback() {

                            @Override
                            public void done(AVException exception) {

                                initComments();
                                if (!imageInfoOwnId.equals(AVUser
                                        .getCurrentUser().getObjectId())) {
                                    sendPush(imageInfoOwnId, objectId,
                                            finalContent);
                                }
                            }
                        });
                    }
                    // hide keeps the dialog and its views for reuse on the next open.
                    editDialog.hide();
                    return true;
                }
                return false;
            }
        });

        llShare = (LinearLayout) findViewById(R.id.ll_info_share);
        llShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(InfoActivity_old.this,
                        ShareActivity.class));
            }
        });

        llPraise = (LinearLayout) findViewById(R.id.ll_info_praise);
        llPraise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imgInfo == null) {
                    return;
                }
                // The praise object is built before the lookup but saved only when no existing
                // record is found.
                final AVObject praise = new AVObject("praise");
                praise.put("user", AVUser.getCurrentUser());
                praise.put("imageInfo", imgInfo);

                // Matches on both the current user and this record; when several match, only the
                // first returned is deleted.
                AVQuery<AVObject> query = new AVQuery<AVObject>("praise");
                query.whereEqualTo("user", AVUser.getCurrentUser());
                query.whereEqualTo("imageInfo", imgInfo);
                query.findInBackground(new FindCallback<AVObject>() {
                    @Override
                    public void done(List<AVObject> avObjects, AVException e) {
                        // A failed lookup changes nothing. No record adds a praise; a found record
                        // is deleted instead, which makes each tap toggle the praise.
                        if (e != null) {
                            return;
                        }
                        if (avObjects.isEmpty()) {
                            imgInfo.increment("praiseCount", 1);
                            praise.saveInBackground();
                        } else {
                            avObjects.get(0).deleteInBackground();
                            imgInfo.increment("praiseCount", -1);
                        }
                        // The record is saved in both branches so the changed praiseCount reaches
                        // the server.
                        imgInfo.saveInBackground();
                    }
                });
            }
        });

        // Pull to refresh listView
        plv = (PullToRefreshListView) findViewById(R.id.plv_info);
        // The header is added before any adapter is set, which older list views require.
        plv.getRefreshableView().addHeaderView(headView);
        // An empty adapter lets the header show before comments load; initComments swaps in a
        // filled one.
        plv.setAdapter(new MyAdapter(null));
        imgReturn = (ImageView) findViewById(R.id.img_return);
        rlTopBar = (RelativeLayout) findViewById(R.id.rl_top_bar);
        rlBottomBar = (RelativeLayout) findViewById(R.id.rl_bottom_bar);

        imgReturn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Pull gestures are turned off, so the widget works as a plain list here.
        plv.setMode(PullToRefreshBase.Mode.DISABLED);
        plv.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops, both bars come back.
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    rlTopBar.setVisibility(View.VISIBLE);
                    rlBottomBar.setVisibility(View.VISIBLE);
                    isShowBar = true;
                } else if (isShowBar && scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                        || scrollState == OnScrollListener.SCROLL_STATE_FLING) {
                    // Reached on a touch scroll while the bars show, or on any fling, since &&
                    // binds before ||.
                    rlTopBar.setVisibility(View.INVISIBLE);
                    rlBottomBar.setVisibility(View.INVISIBLE);
                    isShowBar = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });
        // Without an id no query runs and the screen keeps its empty header.
        if (!TextUtils.isEmpty(objectId)) {

            AVQuery<AVObject> query = new AVQuery<AVObject>("imageInfo");
            // Matching on objectId gives at most one record; include("user") brings the owner
            // along so its nickname and id can be read below.
            query.whereEqualTo("objectId", objectId);
            query.include("user");
            query.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> avObjects, AVException e) {
                    // An error or empty result leaves the header blank and imgInfo null.
                    if (e == null && !avObjects.isEmpty()) {
                        // imgInfo is set only here, and likes, comments and comment loading all
                        // use it. Comments load 500 ms after it is set.
                        imgInfo = avObjects.get(0);
                        plv.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                initComments();
                            }
                        }, 500);
                        // The record must carry an "image" file, as its url is read directly.
                        String url = imgInfo.getAVFile("image").getUrl();
                        Date date = imgInfo.getCreatedAt();
                        AVUser user = imgInfo.getAVUser("user");
                        String userName = "";
                        if (user != null) {
                            // The owner's nickname gets a fixed suffix; with no owner the label is
                            // empty and imageInfoOwnId stays empty.
                            userName = user.getString("nickName") + " • 捕获";
                            imageInfoOwnId = user.getObjectId();
                        }
                        tvUserName.setText(userName);
                        tvTime.setText(ToolDateTime.formatDateTime(date,
                                "MM-dd HH:mm"));
                        headTextView
                                .setText(imgInfo.getString("description"));
                        String ghostName = imgInfo.getString("ghostName");
                        // A missing or empty ghost name clears the view rather than leaving
                        // earlier text.
                        if (!TextUtils.isEmpty(ghostName)) {
                            tvGhostName.setText(ghostName);
                        } else {
                            tvGhostName.setText("");
                        }

                        ImageLoader.getInstance().loadImage(url,
                                new ImageLoadingListener() {

                                    @Override
                                    public void onLoadingStarted(
                                            String imageUri, View view) {
                                    }

                                    @Override
                                    public void onLoadingFailed(
                                            String imageUri, View view,
                                            FailReason failReason) {
                                    }

                                    @Override
                                    public void onLoadingComplete(
                                            String imageUri, View view,
                                            Bitmap loadedImage) {
                                        // Utils.zoomBitmap gets the screen width and 0; the
                                        // background view then takes the exact size of the
                                        // returned bitmap so its frame matches the shown picture.
                                        Bitmap b = Utils.zoomBitmap(
                                                loadedImage, screenW, 0);
                                        imgHeadViewBg
                                                .setLayoutParams(new RelativeLayout.LayoutParams(
                                                        b.getWidth(), b
                                                                .getHeight()));
                                        headImageView.setImageBitmap(b);
                                    }

                                    @Override
                                    public void onLoadingCancelled(
                                            String imageUri, View view) {
                                    }
                                });
                    }
                }
            });
        }

    }

    /**
     * Pushes a notice to Android and iOS installations whose channels include the given channel,
     * which callers pass as the record owner's id. The payload holds a fixed alert and title, the
     * comment text as message, an action string and the record id. A JSON error is only printed
     * and the push still goes out with the fields already set; the outcome is only logged.
     */
    private void sendPush(String channel, String objectId, String content) {
        AVQuery<AVInstallation> pushQuery = AVInstallation.getQuery();
        pushQuery.whereEqualTo("channels", channel);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("alert", "您有一条新的评论。");
            jsonObject.put("title", "捉妖记—您收到一条新评论");
            jsonObject.put("message", content);
            jsonObject.put("action", "com.midevo.wtghost.push");
            jsonObject.put("objectId", objectId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AVPush push = new AVPush();
        push.setData(jsonObject);
        push.setPushToAndroid(true);
        push.setPushToIOS(true);
        push.setQuery(pushQuery); // 设置上面定义的 Installation 查询
        push.sendInBackground(new SendCallback() {

            @Override
            public void done(AVException e) {
                if (e == null) {
                    Log.d("avos", "推送成功");
                } else {
                    Log.d("avos", e.toString());
                }
            }
        });
    }

    private void initComments() {
        AVQuery<AVObject> query = new AVQuery<AVObject>("comment");
        query.whereEqualTo("imageInfo", imgInfo);
        query.include("imageInfo");
        query.include("user");
        query.include("comment").include("comment.user");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                if (e == null && !avObjects.isEmpty()) {

                    final List<Tag> tags = createTags(avObjects);
                    // Old cloud views go at once; the new cloud is built and started in a posted
                    // runnable on the main thread.
                    llTags.removeAllViews();

                    llTags.post(new Runnable() {
                        @Override
                        public void run() {
                            tagCloudView = new TagCloudView(
                                    InfoActivity_old.this, screenW, 700,
                                    tags);
                            llTags.addView(tagCloudView);
                            tagCloudView.startAnimation();
                        }
                    });

                    // A new adapter per reload replaces the whole list rather than updating rows.
                    plv.setAdapter(new MyAdapter(avObjects));
                }
            }
        });
    }

    /**
     * Makes one tag per comment from its content and a random number from 0 to 9 as the second
     * argument, keeping the comments' order; an empty list gives an empty list.
     */
    private List<Tag> createTags(List<AVObject> avObjects) {
        List<Tag> tags = new ArrayList<Tag>();
        Random random = new Random();
        for (AVObject object : avObjects) {
            Tag tag = new Tag(object.getString("content"),
                    random.nextInt(10), "");
            tags.add(tag);
        }
        return tags;
    }

    /**
     * Adapter over the comment objects; a null list shows no rows. getItem returns null and
     * getItemId 0 for every position, so rows are reached only through getView.
     */
    private class MyAdapter extends BaseAdapter {
        private List<AVObject> data;

        public MyAdapter(List<AVObject> data) {
            super();
            this.data = data;
        }

        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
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
            // A row is inflated only when the list offers none to recycle; ViewHolder.get then
            // finds its child views.
            if (convertView == null) {
                convertView = LayoutInflater.from(InfoActivity_old.this)
                        .inflate(R.layout.ll_comment_item, null);
            }
            ImageView imgHead = ViewHolder.get(convertView,
                    R.id.img_comment_item_head_img);
            TextView tvUserName = ViewHolder.get(convertView,
                    R.id.tv_comment_item_user_name);
            TextView tvDate = ViewHolder
                    .get(convertView, R.id.tv_comment_item_date);
            TextView tvContent = ViewHolder.get(convertView,
                    R.id.tv_comment_item_content);
            final AVObject comment = data.get(position);
            // A reply carries its parent comment, fetched with its author by initComments, and the
            // row prefixes '@' and that author's nickname.
            AVObject parentComment = comment.getAVObject("comment");
            String content = "";
            if (parentComment != null) {
                AVUser cUser = parentComment.getAVUser("user");
                content = "@" + cUser.getString("nickName") + " ";
            }
            // Every comment must have an author, as its nickname and avatar url are read directly.
            final AVUser user = comment.getAVUser("user");
            tvUserName.setText(user.getString("nickName"));
            tvDate.setText(ToolDateTime.formatDateTime(comment.getCreatedAt(),
                    "MM-dd HH:mm"));
            tvContent.setText(content + comment.getString("content"));

            ImageLoader.getInstance().displayImage(
                    user.getString("headImageUrl"), imgHead,
                    MyApplication.displayImageOptions);

            // A new listener is set on each bind, so a recycled row acts on the comment it now
            // shows.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    commentOwnId = user.getObjectId();
                    // Tapping one's own comment does nothing.
                    if (commentOwnId.equals(AVUser.getCurrentUser()
                            .getObjectId())) {
                        return;
                    }
                    // Sets up a reply: flag and parent comment are stored, the field is filled
                    // with '@nickname ' and the delayed runnable moves the cursor to the end
                    // before showing the keyboard. For nickname 'Li' the field reads '@Li ' and
                    // the cursor sits at 4.
                    commentFlag = true;
                    currentComment = comment;
                    // The flag is already true when this text is set, and the watcher clears it
                    // only on empty text, so it stays a reply.
                    etComment.setText("@" + user.getString("nickName")
                            + " ");
                    editDialog.show();
                    // 使dialog出现时EditText默认为可输入状态并弹出键盘
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            etComment.setSelection(etComment.getText()
                                    .length());
                            InputMethodManager inputManager = (InputMethodManager) etComment
                                    .getContext().getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
                            inputManager.showSoftInput(etComment, 0);
                        }
                    }, 500);
                }
            });
            return convertView;
        }

    }

}
