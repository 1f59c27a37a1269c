/*
 * Shows one image record, picked by the objectId extra, with its owner, time, description and
 * ghost name, and lets the viewer comment, reply, praise, share, report or delete. initView builds
 * the dialogs and the list, then runs a cache-then-network query for the record. When the record
 * arrives it loads the image and the viewer's praise state, and after a delay the comments.
 * Comments appear twice: as rows in the list through MyAdapter, and as tags flying across the
 * image, drawn by showCommentTags. Those tags need both the comment list and the image size, so
 * whichever of the two callbacks finishes second draws them, coordinated through comments,
 * isInitFLTagsFinish and isShowCommentTags.
 */
package com.midevo.wtghost.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.SendCallback;
import com.midevo.wtghost.MyApplication;
import com.midevo.wtghost.R;
import com.midevo.wtghost.common.utils.ShareUtils;
import com.midevo.wtghost.common.utils.ToolDateTime;
import com.midevo.wtghost.common.utils.Utils;
import com.midevo.wtghost.common.utils.ViewHolder;
import com.midevo.wtghost.common.widget.MyToast;
import com.midevo.wtghost.common.widget.Tag;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nineoldandroids.animation.Animator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MainInfoActivity extends Activity {
    private ImageView headImageView;

    /**
     * One generator shared by the first placement of each flying tag and by the new height it
     * picks on every repeat.
     */
    Random random = new Random();
    private TextView headTextView;
    private View headView;
    private PullToRefreshListView plv;
    private ImageView imgReturn;
    /**
     * Screen width in pixels, read in onCreate. The image is scaled to this width, and tags start
     * their flight from this x offset.
     */
    private int screenW;
    private ImageView imgHeadViewBg;
    private RelativeLayout rlTopBar;
    private LinearLayout rlBottomBar;
    /**
     * True while the top and bottom bars are shown. A touch scroll hides them only when this is
     * true; a fling hides them either way.
     */
    private boolean isShowBar = true;
    /**
     * Set once the image has loaded and the tag layer has been sized. Until then initComments
     * stores comments but cannot lay out tags.
     */
    private boolean isInitFLTagsFinish = false;
    /**
     * True once tags were drawn for the current comment list. initComments resets it so that each
     * new result draws again.
     */
    private boolean isShowCommentTags = false;
    private FrameLayout flTags;
    /**
     * Tag layer size in pixels. Both values stay 0 until the image loads; addCommentTag uses them
     * to bound the width and vertical position of each tag.
     */
    private int flTagsWidth = 0;
    private int flTagsHeight = 0;
    /**
     * Latest successful comment query result, null until the first one. The image callback draws
     * tags from it when the comments arrived first.
     */
    private List<AVObject> comments = null;
    /**
     * Every running tag animation, kept so showCommentTags and onDestroy can cancel them.
     */
    private List<AnimatorSet> flyAnimators = new ArrayList<>();
    private ImageView imgTagShowControl;
    private RelativeLayout rlControlParent;
    /**
     * startMarque picks one of these entry animations at random for each marquee step.
     */
    private Techniques[] techniques = Techniques.values();
    /**
     * startMarque alternates between these two views: even indices use the first and odd indices
     * the second.
     */
    private TextView[] tvMarques;
    private EditText etComment;
    /**
     * True while the edit box holds a reply to currentComment. It is cleared when the box empties,
     * after a reply is sent, and when the comment bar opens a fresh comment.
     */
    private boolean commentFlag = false;
    private Dialog editDialog;
    private LinearLayout llComment;
    private LinearLayout llShare;
    private LinearLayout llPraise;
    private Handler handler;
    /**
     * The comment being answered; the send handler reads it only while commentFlag is true.
     */
    private AVObject currentComment;
    /**
     * objectId of the image's owner, empty until the record loads with a user. A new comment sends
     * a push only when this differs from the current user's id.
     */
    private String imageInfoOwnId = "";
    /**
     * objectId of the author of the comment last chosen with the answer button. It stays empty
     * until that button is tapped, and the row action menu compares it with the current user.
     */
    private String commentOwnId = "";
    private TextView tvGhostName;
    private AVUser imageUser = null;
    private TextView tvMarque1;
    private TextView tvMarque2;
    private Animation slideInBottom;
    private Animation slideInTop;
    private Animation slideOutBottom;
    private Animation slideOutTop;
    private BaseAdapter adapter;
    /**
     * Backing list that the adapter shares; initComments refills it in place so
     * notifyDataSetChanged is enough to show new rows.
     */
    private List<AVObject> data = new ArrayList<>();
    private TextView tvTime;
    /**
     * Handed to ShareUtils.openShare together with address, ghostName and isNormal.
     */
    private String desc = "";
    /**
     * Copied from the record's isNormal field. It decides whether the capture time is shown, and
     * it is passed to the share call.
     */
    private boolean isNormal = true;
    private TextView tvUserName;
    private Dialog reportDialog;
    private Dialog delDialog;
    /**
     * objectId from the launching intent. When it is null or empty, no record is queried and
     * imgInfo stays null.
     */
    private String imageInfoId;
    /**
     * The unscaled image as loaded, used for sharing. It is null until the first load completes.
     */
    private Bitmap shareBitmap;
    private String address;
    private String ghostName;
    /**
     * The loaded record, null until the query returns. The send and praise handlers return early
     * while it is null, and initComments filters on it.
     */
    private AVObject imgInfo;
    private ImageView imgPraise;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_info);

        // The width must be known before initView, because the image load callback sizes the
        // header and tag layers from it.
        screenW = getWindowManager().getDefaultDisplay().getWidth();

        initView();
    }

    /**
     * Puts the comment content at index into one of two marquee views in a random colour and plays
     * a random two-second animation; on end it clears the text and moves to the next index. An
     * index past the end wraps to 0; for example, with 3 comments, indices 2 and then 3 (wrapped
     * to 0) both use tvMarques[0]. The list must not be empty, since data.get(0) would throw.
     */
    private void startMarque(final List<AVObject> data, int index) {

        final int len = data.size();
        if (index >= len) {
            index = 0;
        }

        Random random = new Random();
        final TextView tv = tvMarques[index % 2];
        tv.setText(data.get(index).getString("content"));

        final int finalIndex = index;
        Random colorRandom = new Random();
        int color = Color.rgb(colorRandom.nextInt(255), colorRandom
                .nextInt(255), colorRandom.nextInt(255));
        tv.setTextColor(color);

        YoYo.with(techniques[random.nextInt(techniques.length)]).duration(2000)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Each step starts only when the previous animation ends, so one marquee
                        // view animates at a time and the chain repeats without end.
                        tv.setText("");
                        startMarque(data, finalIndex + 1);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).playOn(tv);
    }

    /**
     * Finds every view, builds the three dialogs, wires all listeners and starts the record query.
     * It runs once from onCreate after setContentView, because each findViewById needs the
     * inflated layout.
     */
    private void initView() {
        imageInfoId = getIntent().getStringExtra("objectId");
        // Bottom-docked, full-width sheet that offers a report of this image.
        reportDialog = new Dialog(this, R.style.dialog_bottom);
        reportDialog.setContentView(R.layout.ll_report_inage_dialog);
        reportDialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER);
        reportDialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        ImageView imgReport = (ImageView) reportDialog.findViewById(R.id.img_report);
        ImageView imgCancelReport = (ImageView) reportDialog.findViewById(R.id.img_cancel);
        reportDialog.setCanceledOnTouchOutside(true); // 设置点击Dialog外部任意区域关闭Dialog
        imgReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                report(imageInfoId);
                // hide rather than dismiss keeps the dialog so the next tap can show it again.
                reportDialog.hide();
            }
        });
        imgCancelReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportDialog.hide();
            }
        });

        delDialog = new Dialog(this, R.style.dialog_bottom);
        delDialog.setContentView(R.layout.ll_del_self_inage_dialog);
        delDialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER);
        delDialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        ImageView imgDel = (ImageView) delDialog.findViewById(R.id.img_del);
        ImageView imgCancelDel = (ImageView) delDialog.findViewById(R.id.img_cancel);
        delDialog.setCanceledOnTouchOutside(true); // 设置点击Dialog外部任意区域关闭Dialog
        imgDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The delete is only started, not awaited. The caller receives RESULT_OK with
                // isNeedFresh true and the screen closes at once.
                del(imageInfoId);
                delDialog.dismiss();
                Intent data = new Intent();
                data.putExtra("isNeedFresh", true);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        imgCancelDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delDialog.hide();
            }
        });

        // Loaded once and reused by the scroll listener, which cancels each animation before
        // restarting it.
        slideInTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
        slideInBottom = AnimationUtils
                .loadAnimation(this, R.anim.slide_in_bottom);

        slideOutTop = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
        slideOutBottom = AnimationUtils.loadAnimation(this,
                R.anim.slide_out_bottom);
        tvMarque1 = (TextView) findViewById(R.id.tv_marque_1);
        tvMarque2 = (TextView) findViewById(R.id.tv_marque_2);
        tvMarques = new TextView[]{tvMarque1, tvMarque2};
        tvGhostName = (TextView) findViewById(R.id.tv_ghost_name);
        // The header is inflated on its own and added to the list, so the image, description and
        // tags scroll together with the comment rows.
        headView = LayoutInflater.from(this).inflate(
                R.layout.ll_info_head_item, null);
        headImageView = (ImageView) headView
                .findViewById(R.id.img_info_head_img);
        headTextView = (TextView) headView
                .findViewById(R.id.tv_info_item_description);
        imgHeadViewBg = (ImageView) headView
                .findViewById(R.id.img_info_head_img_bg);
        tvTime = (TextView) headView.findViewById(R.id.tv_info_time);
        flTags = (FrameLayout) headView.findViewById(R.id.fl_tags);
        rlControlParent = (RelativeLayout) headView
                .findViewById(R.id.rl_control_parent);
        imgTagShowControl = (ImageView) headView
                .findViewById(R.id.img_tag_show_control);
        imgTagShowControl.setOnClickListener(new View.OnClickListener() {
            // Starts true because the tag layer starts visible. INVISIBLE hides the tags but keeps
            // their space, so the image area does not jump.
            private boolean isOpen = true;

            @Override
            public void onClick(View v) {
                if (isOpen) {
                    imgTagShowControl
                            .setImageResource(R.drawable.bg_comment_tag_close);
                    flTags.setVisibility(View.INVISIBLE);

                } else {
                    flTags.setVisibility(View.VISIBLE);
                    imgTagShowControl
                            .setImageResource(R.drawable.bg_comment_tag_open);
                }

                isOpen = !isOpen;
            }
        });

        tvUserName = (TextView) findViewById(R.id.tv_info_user_name);

        // Created on the UI thread, so posted runnables run there and may touch views.
        handler = new Handler();
        editDialog = new Dialog(this, R.style.edit_dialog);

        View editView = LayoutInflater.from(this).inflate(
                R.layout.dialog_comment_edit, null);
        etComment = (EditText) editView.findViewById(R.id.et_comment);
        editDialog.setContentView(editView);
        editDialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        editDialog.getWindow().setGravity(Gravity.BOTTOM);

        llComment = (LinearLayout) findViewById(R.id.ll_info_comment);
        llComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clears a leftover reply prefix, so tapping the comment bar always starts a plain
                // comment.
                if (commentFlag) {
                    commentFlag = false;
                    etComment.setText("");

                }

                editDialog.show();

                // The keyboard is requested 500 ms after show, which gives the dialog window time
                // to appear and focus the edit box.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager inputManager =
                                (InputMethodManager) etComment.getContext().getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(etComment,
                                0);// 第二个参数可设置为0
                    }
                }, 500);

            }
        });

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
                // Emptying the box ends reply mode, so the next send becomes a plain comment.
                if (etComment.getText().toString().length() == 0) {
                    commentFlag = false;
                }
            }
        });

        etComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                boolean handled = false;
                // Only the send action is consumed; for any other action this returns false and
                // the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    handled = true;
                    if (imgInfo == null) {
                        return true;
                    }
                    final String content = etComment.getText().toString();

                    // When offline, the dialog stays open with the typed text so the user can
                    // retry.
                    if (!AVUtils.isConnected(MainInfoActivity.this)) {
                        MyToast.showToast(MainInfoActivity.this, "当前网络不可用",
                                0, Toast.LENGTH_LONG);

                    } else {
                        // Reply path. Pattern.quote makes the nickname match literally. For
                        // nickname Ann and text "@Ann hi", the prefix is stripped and "hi" is
                        // stored. Text whose prefix was edited is kept exactly as typed.
                        if (commentFlag) {
                            // 去掉开头的 "@昵称 "
                            String reg = "^" + Pattern.quote("@"
                                    + currentComment.getAVUser("user").getString("nickName") + " ");
                            String temp = content.replaceAll(reg, "");

                            // A reply that held only the prefix strips to empty and is refused;
                            // the dialog stays open.
                            if (TextUtils.isEmpty(temp)) {
                                Toast.makeText(MainInfoActivity.this, "内容不能为空", Toast.LENGTH_SHORT).show();

                                return true;

                            }

                            // The pointer to the parent comment in the comment field lets
                            // addCommentTag and MyAdapter show the "@nickname " prefix.
                            AVObject comment = new AVObject("comment");
                            comment.put("user", AVUser.getCurrentUser());
                            comment.put("imageInfo", imgInfo);
                            comment.put("content", temp);
                            comment.put("comment", currentComment);
                            // The count on the image is incremented and saved in a call separate
                            // from the comment save.
                            imgInfo.increment("commentCount", 1);

                            imgInfo.saveInBackground();

                            etComment.setText("");

                            // Runs when the save finishes without checking e, then reloads the
                            // list and tags and pushes to the owner unless the owner wrote the
                            // reply.
                            comment.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(AVException e) {

                                    initComments();

                                    if (!imageInfoOwnId
                                            .equals(AVUser.getCurrentUser()
                                                    .getObjectId())) {

                                        sendPush(imageInfoOwnId, imageInfoId, temp);
                                    }
                                }
                            });

                            // Leaves reply mode; setText("") above already did this through
                            // afterTextChanged, and this makes it explicit.
                            commentFlag = false;

                        } else {

                            // Plain comment path: the same save as a reply, but without a parent
                            // pointer and with no prefix to strip.
                            if (TextUtils.isEmpty(content)) {
                                Toast.makeText(MainInfoActivity.this, "内容不能为空", Toast.LENGTH_SHORT).show();

                                return true;
                            }

                            AVObject comment = new AVObject("comment");
                            comment.put("user", AVUser.getCurrentUser());
                            comment.put("imageInfo", imgInfo);
                            comment.put("content", content);
                            imgInfo.increment("commentCount", 1);

                            imgInfo.saveInBackground();

                            etComment.setText("");

                            comment.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(AVException e) {

                                    initComments();

                                    if (!imageInfoOwnId
                                            .equals(AVUser.getCurrentUser()
                                                    .getObjectId())) {
                                        sendPush(imageInfoOwnId, imageInfoId, content);
                                    }

                                }
                            });

                        }

                        // Reached only after a comment was sent; the offline and empty cases leave
                        // the dialog open.
                        editDialog.hide();
                    }

                }
                return handled;
            }

        });

        llShare = (LinearLayout) findViewById(R.id.ll_info_share);
        llShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Share reads the fields filled by the record load. Before that load they are
                // null, or still hold their initial values.
                ShareUtils.openShare(MainInfoActivity.this, shareBitmap, imageInfoId, address, ghostName, desc, isNormal);
            }
        });
        llPraise = (LinearLayout) findViewById(R.id.ll_info_praise);
        imgPraise = (ImageView) findViewById(R.id.img_praise);

        llPraise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imgInfo == null) {
                    return;
                }

                // Built before the lookup, but saved only when the lookup finds no earlier praise
                // by this user.
                final AVObject praise = new AVObject("beatInfo");
                praise.put("user", AVUser.getCurrentUser());
                praise.put("imageInfo", imgInfo);

                AVQuery<AVObject> query = new AVQuery<>("beatInfo");
                query.whereEqualTo("user", AVUser.getCurrentUser());
                query.whereEqualTo("imageInfo", imgInfo);
                query.findInBackground(new FindCallback<AVObject>() {
                    @Override
                    public void done(List<AVObject> list, AVException e) {

                        // A match means this user has already praised the image. The praise is
                        // removed and the count goes down. No match adds a new praise; a query
                        // error changes nothing.
                        if (e == null && !list.isEmpty()) {
                            list.get(0).deleteInBackground();
                            imgInfo.increment("beatCount", -1);
                            imgPraise.setImageResource(R.drawable.secltor_dianzan_dagui);
                            llPraise.setClickable(true);
                        } else if (e == null) {
                            imgInfo.increment("beatCount", 1);
                            // After praising, the button stops taking clicks until the praise
                            // state is loaded again.
                            llPraise.setClickable(false);
                            imgPraise.setImageResource(R.drawable.bg_user_dianzan_dagui_pressed);
                            praise.saveInBackground();
                        }

                        // Saved in every branch; after a query error the record is saved
                        // unchanged.
                        imgInfo.saveInBackground();

                    }
                });

            }
        });
        plv = (PullToRefreshListView) findViewById(R.id.plv_info);
        // The header is added before setAdapter, which older ListView versions require.
        // MyAdapter(null) reports zero rows until the real adapter replaces it below.
        plv.getRefreshableView().addHeaderView(headView);
        plv.setAdapter(new MyAdapter(null));
        imgReturn = (ImageView) findViewById(R.id.img_return);
        rlTopBar = (RelativeLayout) findViewById(R.id.rl_top_bar);
        rlBottomBar = (LinearLayout) findViewById(R.id.rl_bottom_bar);

        imgReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Pull-to-refresh is turned off, so the widget acts as a plain list.
        plv.setMode(PullToRefreshBase.Mode.DISABLED);

        plv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // When scrolling stops, both bars slide back in.
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {

                    slideInBottom.cancel();
                    slideInTop.cancel();

                    rlTopBar.startAnimation(slideInTop);
                    rlBottomBar.startAnimation(slideInBottom);
                    rlTopBar.setVisibility(View.VISIBLE);
                    rlBottomBar.setVisibility(View.VISIBLE);
                    isShowBar = true;
                } else if ((isShowBar && scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) || scrollState == OnScrollListener.SCROLL_STATE_FLING) {
                    slideOutBottom.cancel();
                    slideOutTop.cancel();

                    rlTopBar.startAnimation(slideOutTop);

                    rlBottomBar.startAnimation(slideOutBottom);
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

        // Shares the data field, so initComments updates the rows without building a new adapter.
        adapter = new MyAdapter(data);
        plv.setAdapter(adapter);

        if (!TextUtils.isEmpty(imageInfoId)) {
            AVQuery<AVObject> query = new AVQuery<>("imageInfo");
            query.whereEqualTo("objectId", imageInfoId);
            query.include("user");
            // With this policy the callback can run twice, first for the cached result and then
            // for the network result, so everything below may repeat.
            query.setCachePolicy(AVQuery.CachePolicy.CACHE_THEN_NETWORK);
            query.findInBackground(new FindCallback<AVObject>() {

                private boolean hasCache = false;

                @Override
                public void done(List<AVObject> list, AVException e) {
                    if (e == null) {

                        // An empty result leaves the screen unfilled and imgInfo null.
                        if (!list.isEmpty()) {
                            hasCache = true;
                            imgInfo = list.get(0);
                            // The comment query reads imgInfo, so it starts 500 ms after imgInfo is set.
                            plv.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    initComments();
                                }
                            }, 500);

                            // Sets the praise icon and its clickability from whether this user has
                            // already praised the image; a query error shows the unpraised state.
                            AVQuery<AVObject> queryBeat = new AVQuery<>("beatInfo");
                            queryBeat.whereEqualTo("user", AVUser.getCurrentUser());
                            queryBeat.whereEqualTo("imageInfo", imgInfo);
                            queryBeat.findInBackground(new FindCallback<AVObject>() {
                                @Override
                                public void done(List<AVObject> list, AVException e) {

                                    if (e == null && !list.isEmpty()) {
                                        imgPraise.setImageResource(R.drawable.bg_user_dianzan_dagui_pressed);
                                        llPraise.setClickable(false);
                                    } else {
                                        imgPraise.setImageResource(R.drawable.secltor_dianzan_dagui);
                                        llPraise.setClickable(true);
                                    }
                                }
                            });

                            String url = imgInfo.getAVFile("image").getUrl();
                            Date date = imgInfo.getCreatedAt();
                            AVUser user = imgInfo.getAVUser("user");

                            imageUser = user;

                            String userName = "";
                            // A record without a user shows an empty name, and imageInfoOwnId
                            // stays empty.
                            if (user != null) {
                                userName = user.getString("nickName") + " • 捕获";

                                imageInfoOwnId = user.getObjectId();
                            }
                            tvUserName.setText(userName);

                            isNormal = imgInfo.getBoolean("isNormal");

                            if (isNormal) {
                                // The time is shown as month-day hour:minute only for records
                                // marked normal.
                                tvTime.setText(ToolDateTime.formatDateTime(date, "MM-dd HH:mm"));
                                tvTime.setVisibility(View.VISIBLE);
                            } else {
                                tvTime.setVisibility(View.GONE);
                            }

                            String desc = imgInfo.getString("description");

                            if (!TextUtils.isEmpty(desc)) {
                                headTextView.setText(desc);
                                headTextView.setVisibility(View.VISIBLE);
                            } else {
                                headTextView.setVisibility(View.GONE);
                            }

                            address = imgInfo.getString("addressName");

                            ghostName = imgInfo.getString("ghostName");

                            String description = imgInfo.getString("description");

                            // A missing ghost name clears the view instead of keeping the layout's
                            // text.
                            if (!TextUtils.isEmpty(ghostName)) {
                                tvGhostName.setText(ghostName);
                            } else {
                                tvGhostName.setText("");
                            }

                            // The image is loaded without a target view; the listener places it
                            // itself.
                            ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                                    // The previous share bitmap is recycled before it is replaced.
                                    // With CACHE_THEN_NETWORK this callback can run twice, once
                                    // for the cached result and once for the network result; the
                                    // image loader may hand back the same bitmap, which is kept.
                                    if (shareBitmap != null && shareBitmap != loadedImage) {
                                        shareBitmap.recycle();
                                    }

                                    shareBitmap = loadedImage;
                                    // The scaled bitmap's size sets the background image, the tag
                                    // layer and the control layer, so the tags fly over exactly
                                    // the image area.
                                    Bitmap b = Utils.zoomBitmap(loadedImage, screenW, 0);
                                    imgHeadViewBg
                                            .setLayoutParams(new RelativeLayout.LayoutParams(
                                                    b.getWidth(), b.getHeight()));

                                    // From here on, initComments can draw tags itself as soon as
                                    // comments arrive.
                                    isInitFLTagsFinish = true;
                                    flTagsWidth = screenW;
                                    flTagsHeight = b.getHeight();

                                    flTags.setLayoutParams(new RelativeLayout.LayoutParams(
                                            screenW, flTagsHeight));
                                    rlControlParent
                                            .setLayoutParams(new RelativeLayout.LayoutParams(
                                                    screenW, flTagsHeight));

                                    headImageView.setImageBitmap(b);

                                    // Covers the case where comments loaded before the image: the
                                    // stored list is drawn now.
                                    if (!isShowCommentTags && comments != null) {

                                        showCommentTags(comments);
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {

                                }
                            });

                        }
                    }
                }
            });
        }

    }

    /**
     * Marks the owner as having unread comments by saving an object that carries only the owner's
     * id and that flag, then pushes to each installation whose channels include the owner's id.
     * The payload carries the comment text and the image id, so the receiver can open this image.
     * A JSON error is only printed, and the push still goes out with the keys added before it; the
     * send result is only logged.
     */
    private void sendPush(String userObjectId, String infoObjectId,
                          final String content) {

        AVUser user = new AVUser();
        user.setObjectId(userObjectId);
        user.put("hasCommentsWithoutRead", true);
        user.saveInBackground();

        AVQuery<AVInstallation> pushQuery = AVInstallation.getQuery();
        // 查询 channels 中包含该用户 objectId 的安装数据
        pushQuery.whereEqualTo("channels", userObjectId);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("alert", "您有一条新的评论。");
            jsonObject.put("title", "捉妖记—您收到一条新评论");
            jsonObject.put("message", content);
            jsonObject.put("action", "com.midevo.wtghost.push.comment");
            jsonObject.put("objectId", infoObjectId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        AVPush push = new AVPush();
        push.setData(jsonObject);
        push.setPushToAndroid(true);
        push.setPushToIOS(true);
        push.setQuery(pushQuery);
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

    /**
     * Clears the old tags and their animators before adding one tag per comment, so repeated calls
     * never stack duplicates. It needs the tag layer size, which the image load sets.
     */
    private void showCommentTags(List<AVObject> comments) {
        isShowCommentTags = true;
        for (AnimatorSet animator : flyAnimators) {
            animator.cancel();
        }
        flyAnimators.clear();
        flTags.removeAllViews();
        for (AVObject comment : comments) {
            addCommentTag(comment);
        }
    }

    private void addCommentTag(final AVObject comment) {

        final LinearLayout ll = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.ll_comment_tag, null);

        ImageView imgHead = (ImageView) ll.findViewById(R.id.img_comment_tag_head);
        final TextView tvContent = (TextView) ll.findViewById(R.id.tv_comment_tag_content);
        // Keeps 300 px of the layer width free for the avatar and the bubble ends.
        tvContent.setMaxWidth(flTagsWidth - 300);

        RelativeLayout rlBgLeft = (RelativeLayout) ll.findViewById(R.id.rl_bg_left);

        ImageView imgRight = (ImageView) ll.findViewById(R.id.img_right);

        AVUser user = comment.getAVUser("user");
        // Index 0 of colors, bgLeft and bgRight styles the viewer's own comments; index 1 styles
        // everyone else's.
        if (user.getObjectId().equals(AVUser.getCurrentUser().getObjectId())) {
            rlBgLeft.setBackgroundResource(bgLeft[0]);
            tvContent.setBackgroundColor(colors[0]);
            imgRight.setImageResource(bgRight[0]);
        } else {
            rlBgLeft.setBackgroundResource(bgLeft[1]);
            tvContent.setBackgroundColor(colors[1]);
            imgRight.setImageResource(bgRight[1]);
        }

        AVObject parentComment = comment.getAVObject("comment");
        String content = "";

        if (parentComment != null) {

            AVUser cUser = parentComment.getAVUser("user");
            content = "@" + cUser.getString("nickName") + " ";
        }

        content += comment.getString("content");

        tvContent.setText(content);

        // The avatar is loaded only when a URL is present; otherwise the layout's default image
        // stays.
        final String url = user.getString("headImageUrl");

        if (!TextUtils.isEmpty(url)) {
            ImageLoader.getInstance().displayImage(url, imgHead, MyApplication.displayImageOptions);
        }

        flTags.post(new Runnable() {
            @Override
            public void run() {
                // Posting waits until the layer is ready. measure(0, 0) measures unconstrained,
                // which gives the tag its natural width.
                ll.measure(0, 0);
                int width = ll.getMeasuredWidth();
                int height = Utils.dip2px(MainInfoActivity.this, 30);
                int leftMarginRangeMax = flTagsWidth - width - 60;
                final int topMarginRangeMax = Math.max(1, flTagsHeight - height - 60);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        width, height);
                // Picks a random top margin so the tag starts at least 30px below the top and ends
                // at least 30px above the bottom of the image area. For example, with flTagsHeight
                // 600 and height 90, the bound is 600 - 90 - 60 = 450 and the margin falls in
                // 30..479. An image too short for that keeps the bound at 1, so the margin is 30.
                params.topMargin = random.nextInt(topMarginRangeMax) + 30;
                flTags.addView(ll, params);

                AnimatorSet flyAnimatorSet = new AnimatorSet();
                ObjectAnimator objectAnimatorFly = ObjectAnimator
                        .ofFloat(ll, "translationX", screenW, -width);
                // nextInt(5) returns 0 to 4, so each tag crosses the image in 6000 to 10000 ms.
                objectAnimatorFly.setDuration((random.nextInt(5) + 6) * 1000);
                // The tag repeats until showCommentTags clears the frame or the activity is
                // destroyed; both cancel it.
                objectAnimatorFly.setRepeatCount(ValueAnimator.INFINITE);
                flyAnimatorSet.setInterpolator(new LinearInterpolator());
                objectAnimatorFly.addListener(new android.animation.Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(android.animation.Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(android.animation.Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(android.animation.Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(android.animation.Animator animation) {
                        // 每轮飞过后随机换一个高度
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ll
                                .getLayoutParams();

                        // Reuses the bound computed when the tag was placed, so new heights keep
                        // the same 30 px margins.
                        layoutParams.topMargin = random.nextInt(topMarginRangeMax) + 30;
                        ll.setLayoutParams(layoutParams);
                    }
                });

                flyAnimatorSet.play(objectAnimatorFly);

                flyAnimatorSet.start();
                // Registered so the next redraw or onDestroy can cancel it.
                flyAnimators.add(flyAnimatorSet);

            }
        });

    }

    /**
     * Translucent fills for comment text; index 0 is for the viewer's own comments and index 1 for
     * others, matching bgLeft and bgRight.
     */
    private int[] colors = {
            Color.argb(240, 242, 116, 98),
            Color.argb(240, 255, 206, 90)};
    private int[] bgLeft = {R.drawable.bg_comments_tag_left_self,
            R.drawable.bg_comments_tag_left};
    private int[] bgRight = {R.drawable.bg_comments_tag_right_self,
            R.drawable.bg_comments_tag_right};

    /**
     * Reloads the comments of imgInfo oldest first, including the author, the parent comment and
     * the parent's author, so the rows and tags need no further fetches. It is called after the
     * record loads, after a send and after a delete, and it needs imgInfo set.
     */
    private void initComments() {
        isShowCommentTags = false;

        AVQuery<AVObject> query = new AVQuery<>("comment");
        query.whereEqualTo("imageInfo", imgInfo);
        query.include("imageInfo");
        query.include("user");
        // Skips comments without an author, because both the tags and the rows read the author's
        // fields.
        query.whereExists("user");
        query.orderByAscending("createdAt");
        query.include("comment").include("comment.user");

        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {

                // An empty result clears the list and tags and hides the tag toggle; an error
                // hides the toggle and leaves the old list and tags as they were.
                if (e == null) {

                    comments = list;
                    // Tags are drawn here only when the image is already sized; otherwise the
                    // image callback draws them from comments.
                    if (isInitFLTagsFinish && !isShowCommentTags) {

                        showCommentTags(comments);
                    }

                    data.clear();
                    data.addAll(list);
                    adapter.notifyDataSetChanged();
                    imgTagShowControl.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
                } else {

                    imgTagShowControl.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Wraps each comment's content in a Tag, with a random int from 0 to 9 and an empty third
     * argument.
     */
    @Deprecated
    private List<Tag> createTags(List<AVObject> data) {
        List<Tag> tags = new ArrayList<>();

        Random random = new Random();
        for (AVObject object : data) {
            Tag tag = new Tag(object.getString("content"), random.nextInt(10),
                    "");
            tags.add(tag);
        }

        return tags;
    }

    /**
     * Saves a report row linking the current user to the image through a pointer built from its id
     * alone, so the record itself is not fetched.
     */
    private void report(String imageInfoId) {
        AVObject report = new AVObject("imageInfoReport");
        report.put("user", AVUser.getCurrentUser());
        report.put("imageInfo", AVObject.createWithoutData("imageInfo", imageInfoId));
        report.saveInBackground();
    }

    /**
     * Starts the delete through a pointer built from the id and decrements the current user's
     * imageInfoCount field.
     */
    private void del(String imageInfoId) {
        AVObject imageInfo = AVObject.createWithoutData("imageInfo", imageInfoId);
        imageInfo.deleteInBackground();

        AVUser.getCurrentUser().increment("imageInfoCount", -1);
    }

    /**
     * List rows for comments. It reads the list it was given directly, so changes to that list
     * show after notifyDataSetChanged; a null list counts as zero rows.
     */
    private class MyAdapter extends BaseAdapter {
        private List<AVObject> data;

        public MyAdapter(List<AVObject> data) {
            this.data = data;
        }

        public int getCount() {
            return data == null ? 0 : data.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(MainInfoActivity.this).inflate(R.layout.ll_comment_item, null);
            }

            ImageView imgHead = ViewHolder.get(convertView, R.id.img_comment_item_head_img);
            TextView tvUserName = ViewHolder.get(convertView, R.id.tv_comment_item_user_name);
            TextView tvDate = ViewHolder.get(convertView, R.id.tv_comment_item_date);
            TextView tvContent = ViewHolder.get(convertView, R.id.tv_comment_item_content);

            final ImageView imgAnswer = ViewHolder.get(convertView, R.id.img_answer);
            final ImageView imgReport = ViewHolder.get(convertView, R.id.img_report);
            final ImageView imgDel = ViewHolder.get(convertView, R.id.img_del);
            // A recycled row may still show another row's buttons, so every bind starts with all
            // three hidden.
            imgDel.setVisibility(View.GONE);
            imgAnswer.setVisibility(View.GONE);
            imgReport.setVisibility(View.GONE);

            final AVObject comment = data.get(position);

            AVObject parentComment = comment.getAVObject("comment");
            String content = "";

            if (parentComment != null) {

                AVUser cUser = parentComment.getAVUser("user");
                content = "@" + cUser.getString("nickName") + " ";
            }

            final AVUser user = comment.getAVUser("user");
            tvUserName.setText(user.getString("nickName"));
            tvDate.setText(ToolDateTime.formatDateTime(comment.getCreatedAt(), "MM-dd HH:mm"));
            tvContent.setText(content + comment.getString("content"));

            String url = user.getString("headImageUrl");
            // A URL of "0" is treated like an empty one and gets the default avatar.
            if (!TextUtils.isEmpty(url) && !url.equals("0")) {

                ImageLoader.getInstance().displayImage(url, imgHead, MyApplication.displayImageOptions);
            } else {
                imgHead.setImageResource(R.drawable.default_user_head_icon);
            }

            // Only one row's menu stays open at a time: tapping another row calls setToggle(false)
            // on the previous listener, and its onToggle then hides that row's buttons.
            final String currentUserId = AVUser.getCurrentUser().getObjectId();
            final ToggleOnClickListener listener = new ToggleOnClickListener() {
                @Override
                public void onClick(View v, boolean toggle) {

                    if (currentListener != null && currentListener != this) {
                        currentListener.setToggle(false);

                    }

                    currentListener = this;

                    // The viewer's own comment offers delete only. When commentOwnId matches the
                    // viewer, delete, answer and report all show. Otherwise answer and report
                    // show.
                    if (currentUserId.equals(user.getObjectId())) {
                        imgDel.setVisibility(View.VISIBLE);
                        imgAnswer.setVisibility(View.GONE);
                        imgReport.setVisibility(View.GONE);
                    } else if (!currentUserId.equals(user.getObjectId()) && commentOwnId.equals(currentUserId)) {
                        imgDel.setVisibility(View.VISIBLE);
                        imgAnswer.setVisibility(View.VISIBLE);
                        imgReport.setVisibility(View.VISIBLE);
                    } else {
                        imgDel.setVisibility(View.GONE);
                        imgAnswer.setVisibility(View.VISIBLE);
                        imgReport.setVisibility(View.VISIBLE);
                    }

                    // toggle is the state before this tap; true means the menu was open, so this
                    // tap closes it.
                    if (toggle) {
                        imgDel.setVisibility(View.GONE);
                        imgAnswer.setVisibility(View.GONE);
                        imgReport.setVisibility(View.GONE);
                    }

                }

                @Override
                public void onToggle(boolean toggle, boolean fromClick) {

                    // Handles closing done by setToggle, for example from another row or an
                    // action; closes made by a tap are handled in onClick.
                    if (!fromClick && !toggle) {
                        imgDel.setVisibility(View.GONE);
                        imgAnswer.setVisibility(View.GONE);
                        imgReport.setVisibility(View.GONE);
                    }

                }

            };
            convertView.setOnClickListener(listener);

            imgDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On success the list and tags reload, the row menu closes and the image's
                    // commentCount drops by one; on failure nothing changes.
                    comment.deleteInBackground(new DeleteCallback() {
                        @Override
                        public void done(AVException e) {
                            if (e == null) {
                                initComments();
                                imgDel.setVisibility(View.GONE);
                                imgAnswer.setVisibility(View.GONE);
                                imgReport.setVisibility(View.GONE);
                                listener.setToggle(false);

                                imgInfo.increment("commentCount", -1);

                                imgInfo.saveInBackground();
                            }
                        }
                    });
                }
            });

            imgReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Saves a report row and raises the comment's reportCount; both saves run in
                    // the background without waiting for each other.
                    AVObject report = new AVObject("commentReport");
                    report.put("user", AVUser.getCurrentUser());
                    report.put("comment", comment);
                    report.saveInBackground();

                    comment.increment("reportCount", 1);

                    comment.saveInBackground();

                    imgDel.setVisibility(View.GONE);
                    imgAnswer.setVisibility(View.GONE);
                    imgReport.setVisibility(View.GONE);
                    listener.setToggle(false);
                }
            });

            imgAnswer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imgDel.setVisibility(View.GONE);
                    imgAnswer.setVisibility(View.GONE);
                    imgReport.setVisibility(View.GONE);
                    listener.setToggle(false);

                    // Answering one's own comment only closes the menu. Otherwise reply mode
                    // starts with an "@nickname " prefix, which the send handler's pattern strips
                    // again.
                    commentOwnId = user.getObjectId();

                    if (!commentOwnId.equals(AVUser.getCurrentUser().getObjectId())) {

                        commentFlag = true;

                        currentComment = comment;
                        etComment.setText("@" + user.getString("nickName") + " ");
                        editDialog.show();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Puts the cursor after the prefix so typing continues from there.
                                etComment.setSelection(etComment.getText().length());
                                InputMethodManager inputManager =
                                        (InputMethodManager) etComment
                                                .getContext()
                                                .getSystemService(
                                                        Context.INPUT_METHOD_SERVICE);
                                inputManager.showSoftInput(etComment,
                                        0);// 第二个参数可设置为0
                            }
                        }, 500);

                    }


                }
            });


            return convertView;
        }
    }

    /**
     * Listener of the row whose menu was last tapped, null until the first tap; shared by every
     * row.
     */
    private ToggleOnClickListener currentListener;

    /**
     * A click listener that tracks open or closed state. onClick receives the state before the
     * flip, then the state flips and onToggle reports it with fromClick true. setToggle sets the
     * state directly and reports it with fromClick false. For a closed row (false), a tap calls
     * onClick(v, false), which shows the buttons, and then onToggle(true, true).
     */
    private abstract class ToggleOnClickListener implements View.OnClickListener {
        private boolean toggle = false;

        public boolean isToggle() {
            return toggle;
        }

        public void setToggle(boolean toggle) {
            this.toggle = toggle;

            onToggle(toggle, false);
        }

        @Override
        public void onClick(View v) {
            onClick(v, toggle);

            toggle = !toggle;

            onToggle(toggle, true);
        }

        public abstract void onClick(View v, boolean toggle);

        public abstract void onToggle(boolean toggle, boolean fromClick);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause so the analytics library can time this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The fly animators repeat forever, so they are cancelled here to stop them from updating
        // views after the screen is gone.
        for (AnimatorSet animator : flyAnimators) {
            animator.cancel();
        }
    }

}
