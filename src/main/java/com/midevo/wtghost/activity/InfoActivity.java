/*
 * Shows one stored image record with its comments, and lets the user comment, reply, toggle a
 * "beat" mark, share, report the image or delete their own image. initView builds the dialogs and
 * listeners, then fetches the imageInfo record named by the "objectId" extra. Once that record
 * arrives, it loads the picture and, after a delay, the comments. Comments float across the
 * picture as tags only when both the picture size and the comment list are known; whichever
 * arrives second calls showCommentTags, and the same list also fills the list under the header.
 * Shared fields such as imgInfo, commentFlag and currentComment link the reply buttons in each row
 * to the comment dialog, whose send action uses them to choose between a top-level comment and a
 * reply, and whom to notify.
 */
package com.midevo.wtghost.activity;

import android.animation.Animator;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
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
import com.midevo.wtghost.common.widget.MyProgressDialog;
import com.midevo.wtghost.common.widget.MyToast;
import com.midevo.wtghost.common.widget.Tag;
import com.midevo.wtghost.fragment.UserListFragment;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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

public class InfoActivity extends Activity {

    private PullToRefreshListView plv;
    private View headView;
    private RelativeLayout rlTopBar;
    private RelativeLayout rlBottomBar;
    private ImageView imgReturn;
    private TextView headTextView;
    private ImageView headImageView;

    private Animation slideInBottom;
    private Animation slideInTop;
    private Animation slideOutBottom;
    private Animation slideOutTop;
    /**
     * Tracks whether the top and bottom bars are showing, so a touch scroll hides them only once;
     * a fling hides them even when already hidden.
     */
    private boolean isShowBar = true;

    /**
     * Holds the full-size bitmap from the image loader, before scaling, for the share action; it
     * stays null until loading completes.
     */
    private Bitmap shareBitmap;
    private String address;
    private String ghostName;

    private ImageView imgHeadViewBg;
    private FrameLayout flTags;
    /**
     * Set when the picture has been measured; together with comments != null it gates drawing the
     * floating tags.
     */
    private boolean isInitFLTagsFinish = false;
    /**
     * Cleared by initComments and set by showCommentTags, so each freshly fetched comment list is
     * drawn at most once per fetch.
     */
    private boolean isShowCommentTags = false;
    /**
     * Both sizes stay 0 until the picture loads; addCommentTag reads them to cap text width and to
     * choose random vertical positions.
     */
    private int flTagsWidth = 0;
    private int flTagsHeight = 0;
    /**
     * Latest comment list from the server, or null before the first successful fetch; the
     * image-load callback reads it to draw tags late.
     */
    private List<AVObject> comments = null;
    /**
     * Every running fly animation, kept so that redraws and onDestroy can cancel them; each one
     * repeats forever once started.
     */
    private List<AnimatorSet> flyAnimators = new ArrayList<>();

    private Techniques[] techniques = Techniques.values();

    /**
     * Fetched image record. It is null until the query returns, and the comment, beat and delete
     * paths bail out or have nothing to attach to while it is null.
     */
    private AVObject imgInfo;
    private String imageInfoId;

    /**
     * Object id of the image's owner, filled from the fetched user; it stays "" when the record
     * has no user, so a top-level comment then pushes to "".
     */
    private String imageInfoOwnId = "";
    /**
     * Set by a row's reply button to that comment's author; the row click compares it with the
     * current user to decide whether delete shows next to reply and report.
     */
    private String commentOwnId = "";

    private LinearLayout llShare;
    private LinearLayout llComment;
    private LinearLayout llPraise;
    private Dialog editDialog;
    private EditText etComment;

    private Handler handler;
    private boolean commentFlag = false;

    private AVObject currentComment;

    private ImageView imgRightItem;
    private Dialog reportDialog;
    private Dialog delDialog;

    private AVUser imageUser = null;

    private List<AVObject> data = new ArrayList<>();
    private BaseAdapter adapter;
    private MyProgressDialog progressDialog;
    private int screenW;
    private TextView tvGhostName;
    private TextView tvUserName;
    private String desc = "";
    /**
     * Copied from the record's "isNormal" flag; it chooses whether the time is shown and is passed
     * to ShareUtils.
     */
    private boolean isNormal = true;
    private RelativeLayout rlControlParent;
    private ImageView imgTagShowControl;
    private TextView tvTime;

    private TextView tvMarque1;
    private TextView tvMarque2;
    private TextView[] tvMarques;

    /**
     * The row listener whose action buttons were opened last; a click on another row collapses it,
     * so only one row shows its buttons at a time.
     */
    private ToggleOnClickListener currentListener;
    /**
     * From the "canBeat" extra; false shows the pressed beat icon and makes the beat bar
     * unclickable from the start.
     */
    private boolean canBeat = false;
    private ImageView imgPraise;
    /**
     * Position passed in by the caller, or -1 when absent; the beat handler reports changes to
     * Main2Activity only when it is 0 or more.
     */
    private int mainPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        // Screen width in pixels, used as the target width of the head picture, of the tag layer
        // and as the start point of each tag's slide.
        screenW = getWindowManager().getDefaultDisplay().getWidth();
        initView();
    }

    /**
     * Index 0 styles the current user's own comment tags and index 1 everyone else's, matching
     * bgLeft and bgRight below.
     */
    private int[] colors = {Color.argb(240, 242, 116, 98), Color.argb(240, 255, 206, 90)};

    private int[] bgLeft = {R.drawable.bg_comments_tag_left_self, R.drawable.bg_comments_tag_left};
    private int[] bgRight = {R.drawable.bg_comments_tag_right_self, R.drawable.bg_comments_tag_right};

    @Deprecated
    private void startMarque(final List<AVObject> data, final int index) {


        int len = data.size();

        int myIndex = index >= len ? 0 : index;


        Random random = new Random();
        final TextView tv = tvMarques[myIndex % 2];
        tv.setText(data.get(myIndex).getString("content"));
        Random colorRandom = new Random();
        int color =
                Color.rgb(colorRandom.nextInt(255), colorRandom.nextInt(255),
                        colorRandom.nextInt(255));
        tv.setTextColor(color);
        YoYo.with(techniques[random.nextInt(techniques.length)])
                .duration(2000)
                .withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                        tv.setText("");
                        startMarque(data, myIndex + 1);
                    }

                    @Override
                    public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {

                    }
                })
                .playOn(tv);
    }

    /**
     * Builds every dialog and click handler before any data exists, then starts the image query;
     * handlers that need the record check imgInfo or imageUser because they can fire before it
     * arrives.
     */
    private void initView() {
        // The caller's extras: the image id to load, whether beating is allowed, and the caller's
        // list position.
        imageInfoId = getIntent().getStringExtra("objectId");
        canBeat = getIntent().getBooleanExtra("canBeat", false);
        mainPosition = getIntent().getIntExtra("position", -1);
        reportDialog = new Dialog(InfoActivity.this, R.style.dialog_bottom);
        reportDialog.setContentView(R.layout.ll_report_inage_dialog);

        // Both bottom sheets are pinned to the bottom edge and stretched to full width, so the
        // layout's own width does not decide the sheet size.
        reportDialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER);

        reportDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        ImageView imgReport = (ImageView) reportDialog.findViewById(R.id.img_report);
        ImageView imgCancelReport = (ImageView) reportDialog.findViewById(R.id.img_cancel);
        reportDialog.setCanceledOnTouchOutside(true);
        imgReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(InfoActivity.this, "iReport");
                // Reporting saves in the background and hides the sheet right away; it does not
                // wait for the save result.
                report(imageInfoId);
                reportDialog.hide();

            }
        });
        imgCancelReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportDialog.hide();
            }
        });


        delDialog = new Dialog(InfoActivity.this, R.style.dialog_bottom);
        delDialog.setContentView(R.layout.ll_del_self_inage_dialog);

        delDialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER);

        delDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        ImageView imgDel = (ImageView) delDialog.findViewById(R.id.img_del);
        ImageView imgCancelDel = (ImageView) delDialog.findViewById(R.id.img_cancel);
        delDialog.setCanceledOnTouchOutside(true);
        imgDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(InfoActivity.this, "iDelPhoto");
                delDialog.dismiss();
                // A progress dialog covers the screen while del runs its chain of background
                // calls; onDestroy dismisses it if the activity finishes.
                progressDialog = MyProgressDialog.show(InfoActivity.this, "", "", true, true);

                del(imageInfoId);
            }
        });
        imgCancelDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delDialog.hide();
            }
        });
        // 动画
        slideInTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
        slideInBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
        slideOutTop = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
        slideOutBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);

        tvMarque1 = (TextView) findViewById(R.id.tv_marque_1);
        tvMarque2 = (TextView) findViewById(R.id.tv_marque_2);
        tvMarques = new TextView[]{tvMarque1, tvMarque2};


        imgRightItem = (ImageView) findViewById(R.id.img_right_item);
        imgRightItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(InfoActivity.this, "iMore");
                // Only the image's owner gets the delete sheet. While imageUser is still null,
                // before the record loads, the report sheet is shown instead.
                if (imageUser != null && imageUser.getObjectId().equals(
                        AVUser.getCurrentUser().getObjectId())) {
                    delDialog.show();
                } else {
                    reportDialog.show();
                }
            }
        });

        tvGhostName = (TextView) findViewById(R.id.tv_ghost_name);

        headView = LayoutInflater.from(this).inflate(R.layout.ll_info_head_item, null);
        headImageView = (ImageView) headView.findViewById(R.id.img_info_head_img);
        headTextView = (TextView) headView.findViewById(R.id.tv_info_item_description);
        imgHeadViewBg = (ImageView) headView.findViewById(R.id.img_info_head_img_bg);
        tvTime = (TextView) headView.findViewById(R.id.tv_info_time);
        flTags = (FrameLayout) headView.findViewById(R.id.fl_tags);
        rlControlParent = (RelativeLayout) headView.findViewById(R.id.rl_control_parent);
        imgTagShowControl = (ImageView) headView.findViewById(R.id.img_tag_show_control);
        imgTagShowControl.setOnClickListener(new View.OnClickListener() {
            // Local state starting true because the tags start visible; each click flips it.
            private boolean isOpen = true;

            @Override
            public void onClick(View v) {
                if (isOpen) {
                    MobclickAgent.onEvent(InfoActivity.this, "iCloseBarrage");
                    imgTagShowControl.setImageResource(R.drawable.bg_comment_tag_close);

                    // INVISIBLE rather than GONE keeps the tag layer's space, so the header does
                    // not change height when the tags are hidden.
                    flTags.setVisibility(View.INVISIBLE);
                } else {
                    MobclickAgent.onEvent(InfoActivity.this, "iOpenBarrage");
                    flTags.setVisibility(View.VISIBLE);
                    imgTagShowControl.setImageResource(R.drawable.bg_comment_tag_open);
                }

                isOpen = !isOpen;
            }
        });
        tvUserName = (TextView) findViewById(R.id.tv_info_user_name);

        handler = new Handler();

        editDialog = new Dialog(this, R.style.edit_dialog);
        View editView = LayoutInflater.from(this).inflate(R.layout.dialog_comment_edit, null);
        etComment = (EditText) editView.findViewById(R.id.et_comment);
        editDialog.setContentView(editView);
        editDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        editDialog.getWindow().setGravity(Gravity.BOTTOM);
        llComment = (LinearLayout) findViewById(R.id.ll_info_comment);
        llComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(InfoActivity.this, "iComment");
                // A pending reply is discarded when the general comment button is used, so the new
                // comment is top-level and the box starts empty.
                if (commentFlag) {
                    commentFlag = false;
                    etComment.setText("");
                }
                editDialog.show();
                // The keyboard is requested 500 ms later, after the dialog has been shown, so the
                // edit field is in a showing window when showSoftInput runs.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        InputMethodManager inputManager =
                                (InputMethodManager) etComment.getContext().getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(etComment, 0);
                    }
                }, 500);

            }
        });

        etComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the box by hand also leaves reply mode, so the next send is a top-level
                // comment.
                if (etComment.getText().toString().length() == 0) {
                    commentFlag = false;
                }
            }
        });

        etComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Send key is handled. Each early exit returns true to consume the key
                // and keep the dialog open; other actions return false so the system handles them.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (imgInfo == null) {
                        return true;
                    }

                    String content = etComment.getText().toString();

                    if (!AVUtils.isConnected(InfoActivity.this)) {
                        MyToast.showToast(InfoActivity.this, "当前网络不可用", 0, Toast.LENGTH_LONG);
                        return true;
                    }
                    if (commentFlag) {
                        // The reply prefix is quoted and anchored at the start, so it is removed
                        // only if the text still begins with exactly "@nick ". For example, "@Ann
                        // hello" for nick "Ann" becomes "hello". If the prefix was edited, the
                        // text is kept whole and then trimmed.
                        content = content.replaceFirst("^" + Pattern.quote("@"
                                + currentComment.getAVUser("user").getString("nickName") + " "), "").trim();
                        if (TextUtils.isEmpty(content)) {
                            Toast.makeText(InfoActivity.this, "内容不能为空", Toast.LENGTH_SHORT)
                                    .show();
                            return true;
                        }
                        final AVObject comment = new AVObject("comment");
                        comment.put("user", AVUser.getCurrentUser());
                        comment.put("imageInfo", imgInfo);
                        comment.put("content", content);
                        comment.put("comment", currentComment);

                        // The comment count is bumped and saved at once, without waiting for the
                        // comment's own save to succeed.
                        imgInfo.increment("commentCount", 1);
                        imgInfo.saveInBackground();
                        etComment.setText("");
                        final String finalContent = content;
                        comment.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                // Whether the save succeeds or fails, the list is reloaded, and
                                // the parent comment's author is notified; that author is never
                                // the current user because reply mode is only entered for other
                                // users' comments.
                                initComments();
                                sendPush(currentComment.getAVUser("user").getObjectId(),
                                        imageInfoId, finalContent);
                            }
                        });
                        commentFlag = false;
                    } else {
                        // Top-level comments are rejected only if blank after trimming, but the
                        // untrimmed text is what gets saved.
                        if (TextUtils.isEmpty(content.trim())) {
                            Toast.makeText(InfoActivity.this, "内容不能为空", Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        final AVObject comment = new AVObject("comment");
                        comment.put("user", AVUser.getCurrentUser());
                        comment.put("imageInfo", imgInfo);
                        comment.put("content", content);

                        imgInfo.increment("commentCount", 1);
                        imgInfo.saveInBackground();
                        etComment.setText("");
                        final String finalContent = content;
                        comment.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                initComments();

                                // The image owner is notified unless the commenter is the owner.
                                if (!imageInfoOwnId.equals(AVUser.getCurrentUser().getObjectId())) {
                                    sendPush(imageInfoOwnId, imageInfoId, finalContent);
                                }
                            }
                        });
                    }
                    editDialog.hide();
                    handled = true;
                }
                return handled;
            }
        });
        llShare = (LinearLayout) findViewById(R.id.ll_info_share);
        llShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(InfoActivity.this, "iShare");
                // Shares whatever has loaded so far; before the picture and record arrive, the
                // bitmap and text fields are still null.
                ShareUtils.openShare(InfoActivity.this, shareBitmap, imageInfoId, address,
                        ghostName, desc, isNormal);
            }
        });

        llPraise = (LinearLayout) findViewById(R.id.ll_info_praise);
        imgPraise = (ImageView) findViewById(R.id.img_praise);
        // This first icon choice is repeated below, where clickability is also set.
        if (canBeat) {
            imgPraise.setImageResource(R.drawable.secltor_dianzan_dagui);
        } else {

            imgPraise.setImageResource(R.drawable.bg_user_dianzan_dagui_pressed);
        }
        llPraise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(InfoActivity.this, "iBeat");
                if (imgInfo == null) {
                    return;
                }
                // Works as a toggle: a query for this user's beat on this image decides between
                // removing and adding. The new beat object is only saved in the "not found"
                // branch.
                final AVObject praise = new AVObject("beatInfo");
                praise.put("user", AVUser.getCurrentUser());
                praise.put("imageInfo", imgInfo);
                AVQuery<AVObject> query = new AVQuery<>("beatInfo");
                query.whereEqualTo("user", AVUser.getCurrentUser());
                query.whereEqualTo("imageInfo", imgInfo);
                query.findInBackground(new FindCallback<AVObject>() {
                    @Override
                    public void done(List<AVObject> list, AVException e) {
                        // An existing beat is deleted, the count goes down by 1, the bar becomes
                        // clickable again and the caller is told with code 2.
                        if (e == null && !list.isEmpty()) {
                            list.get(0).deleteInBackground();
                            imgInfo.increment("beatCount", -1);
                            imgPraise.setImageResource(R.drawable.secltor_dianzan_dagui);
                            llPraise.setClickable(true);
                            if (mainPosition >= 0) {
                                Main2Activity.updateDialogData(mainPosition, 2);
                            }

                        } else if (e == null) {
                            imgInfo.increment("beatCount", 1);
                            llPraise.setClickable(false);
                            imgPraise.setImageResource(R.drawable.bg_user_dianzan_dagui_pressed);
                            praise.saveInBackground();
                            if (mainPosition >= 0) {
                                Main2Activity.updateDialogData(mainPosition, 1);
                            }
                        }
                        // The count change is saved in both branches; if the query failed, nothing
                        // was changed but the save still runs.
                        imgInfo.saveInBackground();
                    }
                });

            }
        });

        // Final beat state on entry: when beating is not allowed, the bar is unclickable so the
        // handler above cannot run.
        if (canBeat) {
            imgPraise.setImageResource(R.drawable.secltor_dianzan_dagui);
            llPraise.setClickable(true);

        } else {
            imgPraise.setImageResource(R.drawable.bg_user_dianzan_dagui_pressed);
            llPraise.setClickable(false);
        }


        plv = (PullToRefreshListView) findViewById(R.id.plv_info);

        // The image, description and tag layer form the list header, so they scroll with the
        // comments.
        plv.getRefreshableView().addHeaderView(headView);
        // A temporary empty adapter, swapped below for the one backed by data.
        plv.setAdapter(new MyAdapter(null));
        imgReturn = (ImageView) findViewById(R.id.img_return);
        rlTopBar = (RelativeLayout) findViewById(R.id.rl_top_bar);
        rlBottomBar = (RelativeLayout) findViewById(R.id.rl_bottom_bar);

        imgReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(InfoActivity.this, "iReturn");
                finish();
            }
        });

        plv.setMode(PullToRefreshBase.Mode.DISABLED);// 设置下拉刷新 禁用。
        plv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // When scrolling stops, both bars slide back in. A finger drag hides them only if
                // they are showing, while a fling always runs the hide animations. Each branch
                // first cancels the matching animations before restarting them.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    slideInBottom.cancel();
                    slideInTop.cancel();
                    rlTopBar.startAnimation(slideInTop);
                    rlBottomBar.startAnimation(slideInBottom);
                    rlTopBar.setVisibility(View.VISIBLE);
                    rlBottomBar.setVisibility(View.VISIBLE);
                    isShowBar = true;
                } else if ((isShowBar && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
                        || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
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
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

            }
        });

        // The adapter shares the data list with initComments, which refills it in place and
        // notifies the adapter.
        adapter = new MyAdapter(data);
        plv.setAdapter(adapter);

        // With no id in the intent nothing is fetched, and the screen keeps its empty header and
        // list.
        if (!TextUtils.isEmpty(imageInfoId)) {

            // 获取对应图片数据
            AVQuery<AVObject> query = new AVQuery<>("imageInfo");
            query.whereEqualTo("objectId", imageInfoId);
            query.include("user");
            // Under this cache policy, results can come first from cache and then from the
            // network, so this callback, the delayed comment fetch and the image load may all run
            // more than once.
            query.setCachePolicy(AVQuery.CachePolicy.CACHE_THEN_NETWORK);
            query.findInBackground(new FindCallback<AVObject>() {
                private int count = 1;

                @Override
                public void done(List<AVObject> list, AVException e) {
                    if (e == null && !list.isEmpty()) {
                        imgRightItem.setVisibility(View.VISIBLE);
                        imgInfo = list.get(0);
                        // Comments are fetched 500 ms later; initComments needs imgInfo, which is
                        // set just above.
                        plv.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                initComments();
                            }
                        }, 500);
                        String url = imgInfo.getAVFile("image").getUrl();
                        Date date = imgInfo.getCreatedAt();
                        AVUser user = imgInfo.getAVUser("user");
                        imageUser = user;
                        String userName = "";
                        if (user != null) {
                            // The owner's nickname is followed by a fixed suffix; if the record
                            // has no user, the name is left empty and imageInfoOwnId stays "".
                            userName = (user.getString("nickName") + " • 捕获");
                            imageInfoOwnId = user.getObjectId();
                        }
                        tvUserName.setText(userName);

                        isNormal = imgInfo.getBoolean("isNormal");

                        if (isNormal) {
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

                        // The description is read twice: the local copy fills the header text, and
                        // this field keeps it for sharing.
                        InfoActivity.this.desc = imgInfo.getString("description");

                        if (!TextUtils.isEmpty(ghostName)) {
                            tvGhostName.setText(ghostName);
                        } else {
                            tvGhostName.setText("");
                        }

                        ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                                        FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                                          Bitmap loadedImage) {

                                // The tag layer and its control parent take the displayed
                                // picture's size, the screen width by the returned bitmap's
                                // height, so the tags fly only over the picture.
                                shareBitmap = loadedImage;
                                Bitmap b = Utils.zoomBitmap(loadedImage, screenW, 0);
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(b.getWidth(), b.getHeight());
                                imgHeadViewBg.setLayoutParams(params);
                                // Marks the picture as measured; if comments are already here and
                                // not yet drawn, they are drawn now, otherwise initComments will
                                // draw them later.
                                isInitFLTagsFinish = true;
                                flTagsWidth = screenW;
                                flTagsHeight = b.getHeight();

                                RelativeLayout.LayoutParams paramsControl = new RelativeLayout.LayoutParams(screenW, flTagsHeight);

                                flTags.setLayoutParams(paramsControl);
                                rlControlParent.setLayoutParams(new RelativeLayout.LayoutParams(screenW, flTagsHeight));
                                headImageView.setImageBitmap(b);

                                if (!isShowCommentTags && comments != null) {
                                    showCommentTags(comments);
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }

                        });

                    }

                    // Counts deliveries of this callback; the value is not read anywhere in this
                    // class.
                    count++;
                }

            });
        }
    }

    /**
     * Notifies one user of a new comment in two ways: it saves a commentStatus row pointing at
     * that user, built only from the id, and it sends a push to every installation subscribed to a
     * channel named by that user's object id, on both Android and iOS. The payload carries the
     * comment text and the image id, so a tap can open this image. Both results are ignored.
     */
    private void sendPush(String userObjectId, String infoObjectId, final String content) {
        AVUser user = new AVUser();
        user.setObjectId(userObjectId);
        AVObject commentStatus = new AVObject("commentStatus");
        commentStatus.put("user", user);
        commentStatus.saveInBackground();

        AVQuery<AVInstallation> pushQuery = AVInstallation.getQuery();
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

            }
        });
    }

    /**
     * Cancels and forgets every running fly animation and clears the layer before adding one tag
     * per comment, so a redraw never stacks old and new tags.
     */
    private void showCommentTags(final List<AVObject> comments) {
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


        final LinearLayout ll =
                (LinearLayout) LayoutInflater.from(this).inflate(R.layout.ll_comment_tag, null);

        ImageView imgHead = (ImageView) ll.findViewById(R.id.img_comment_tag_head);
        TextView tvContent = (TextView) ll.findViewById(R.id.tv_comment_tag_content);
        // Text width is capped at the layer width minus 300 pixels; for example, 1080 leaves 780.
        // This runs only after the picture sets flTagsWidth.
        tvContent.setMaxWidth(flTagsWidth - 300);
        RelativeLayout rlBgLeft = (RelativeLayout) ll.findViewById(R.id.rl_bg_left);
        ImageView imgRight = (ImageView) ll.findViewById(R.id.img_right);
        final AVUser user = comment.getAVUser("user");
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
            content = ("@" + cUser.getString("nickName") + " ");
        }
        content += comment.getString("content");
        tvContent.setText(content);
        final String url = user.getString("headImageUrl");

        if (!TextUtils.isEmpty(url)) {
            ImageLoader.getInstance().displayImage(url, imgHead, MyApplication.displayImageOptions);
        }
        flTags.post(new Runnable() {
            @Override
            public void run() {
                // A 0 spec is UNSPECIFIED, so the width measured here is the tag's natural width
                // with no parent limit.
                ll.measure(0, 0);  //注意：这一句代码很重要，没有它，无法得到view的宽高
                final int width = ll.getMeasuredWidth();                //获取它的宽

                // Height is fixed at 30 dp rather than measured, so every tag row has the same
                // height.
                final int height = Utils.dip2px(InfoActivity.this, 30);

                int leftMarginRangeMax = flTagsWidth - width - 60;
                // The vertical range is at least 1 so nextInt never receives 0 or less. For
                // example, with a 600 px layer and a 90 px tag, 600 - 90 - 60 = 450, so topMargin
                // falls between 30 and 479.
                final int topMarginRangeMax = Math.max(1, flTagsHeight - height - 60);

                final Random random = new Random();

                FrameLayout.LayoutParams layoutParams =
                        new FrameLayout.LayoutParams(width, height);
                layoutParams.topMargin = random.nextInt(topMarginRangeMax) + 30;
                flTags.addView(ll, layoutParams);

                AnimatorSet flyAnimatorSet = new AnimatorSet();
                // Slides from the right screen edge until the tag's full width has left the left
                // edge, taking a random 6000 to 10000 ms per pass and repeating forever; the
                // linear interpolator keeps the speed constant.
                ObjectAnimator objectAnimatorFly = ObjectAnimator.ofFloat(ll, "translationX",
                        new float[]{screenW, -width});
                objectAnimatorFly.setDuration((random.nextInt(5) + 6) * 1000);
                objectAnimatorFly.setRepeatCount(ValueAnimator.INFINITE);
                flyAnimatorSet.setInterpolator(new LinearInterpolator());
                objectAnimatorFly.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    // Each new pass chooses a fresh random height, so a tag changes row every time
                    // it re-enters from the right.
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        FrameLayout.LayoutParams layoutParams =
                                (FrameLayout.LayoutParams) ll.getLayoutParams();
                        layoutParams.topMargin = random.nextInt(topMarginRangeMax) + 30;
                        ll.setLayoutParams(layoutParams);
                    }
                });
                flyAnimatorSet.play(objectAnimatorFly);
                flyAnimatorSet.start();
                // Kept so that the next redraw or onDestroy can cancel this endless animation.
                flyAnimators.add(flyAnimatorSet);
            }
        });
    }

    private void initComments() {
        // Reset before the fetch so the new list is drawn again, if the picture is already sized.
        isShowCommentTags = false;

        AVQuery<AVObject> query = new AVQuery<>("comment");
        query.whereEqualTo("imageInfo", imgInfo);
        query.include("imageInfo");
        query.include("user");
        query.whereExists("user");
        query.orderByAscending("createdAt");
        query.include("comment").include("comment.user");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    comments = list;
                    // If the picture is not measured yet, drawing waits for the image-load
                    // callback, which checks comments itself.
                    if (isInitFLTagsFinish && !isShowCommentTags) {
                        showCommentTags(comments);
                    }
                    data.clear();
                    data.addAll(list);
                    adapter.notifyDataSetChanged();

                    imgTagShowControl.setVisibility(View.VISIBLE);
                } else {
                    // On failure the list keeps its old contents and only the tag on/off control
                    // is hidden.
                    imgTagShowControl.setVisibility(View.GONE);
                }
            }
        });
    }

    @Deprecated
    private List<Tag> createTags(List<AVObject> data) {
        List<Tag> tags = new ArrayList<>();
        Random random = new Random();
        for (AVObject object : data) {
            Tag tag = new Tag(object.getString("content"), random.nextInt(10), "");
            tags.add(tag);
        }
        return tags;
    }

    private void report(String imageInfoId) {
        // The image is referenced by id alone, without being fetched, and the success toast shows
        // right away, before the background save finishes.
        final AVObject report = new AVObject("imageInfoReport");
        report.put("user", AVUser.getCurrentUser());
        report.put("imageInfo", AVObject.createWithoutData("imageInfo", imageInfoId));
        report.saveInBackground();

        MyToast.showToast(this, "举报成功", 0, Toast.LENGTH_SHORT);
    }

    /**
     * Deletes the current user's image in order: lowers the user's imageInfoCount, finds every
     * beat on the image, lowers each beater's beatCount, deletes those beats through the same
     * query, and then deletes the image itself. Only after the image delete succeeds does it flag
     * the user list for refresh, return RESULT_OK with "isNeedFresh" and finish. If the first
     * lookup fails, nothing past the count decrement happens.
     */
    private void del(final String imageInfoId) {
        final AVObject imageInfo = AVObject.createWithoutData("imageInfo", imageInfoId);
        AVUser.getCurrentUser().increment("imageInfoCount", -1);
        AVUser.getCurrentUser().saveInBackground();

        AVQuery<AVObject> query = AVQuery.getQuery("beatInfo");
        query.whereEqualTo("imageInfo", imageInfo);
        query.include("user");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    for (AVObject object : list) {
                        AVUser user = object.getAVUser("user");
                        user.increment("beatCount", -1);
                        user.saveInBackground();
                    }
                    query.deleteAllInBackground(new DeleteCallback() {
                        @Override
                        public void done(AVException e) {
                            imageInfo.deleteInBackground(new DeleteCallback() {
                                @Override
                                public void done(AVException e) {
                                    if (e == null) {
                                        UserListFragment.isNeedFresh = true;

                                        Intent data = new Intent();
                                        data.putExtra("isNeedFresh", true);
                                        setResult(Activity.RESULT_OK, data);
                                        finish();
                                    } else {
                                        MyToast.showToast(InfoActivity.this, "删除失败", 0,
                                                Toast.LENGTH_LONG);
                                    }
                                }
                            });

                        }
                    });
                }

            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (progressDialog != null) {
            progressDialog.dismiss();

        }

        if (reportDialog != null) {
            reportDialog.dismiss();
        }

        // Fly animations repeat forever, so they are cancelled here or they would keep running
        // after the screen is gone.
        for (AnimatorSet animator : flyAnimators) {
            animator.cancel();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {

        super.onPause();

        MobclickAgent.onPause(this);
    }

    /**
     * Backs the comment list with an external list that may be null, counting it as empty. getItem
     * and getItemId return placeholders, so rows get their comment by position straight from the
     * list.
     */
    private class MyAdapter extends BaseAdapter {
        private List<AVObject> data;

        public MyAdapter(List<AVObject> data) {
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            convertView = (convertView == null) ? LayoutInflater.from(
                    InfoActivity.this).inflate(R.layout.ll_comment_item, null) : convertView;

            final ImageView imgHead =
                    ViewHolder.get(convertView, R.id.img_comment_item_head_img);
            final TextView tvUserName =
                    ViewHolder.get(convertView, R.id.tv_comment_item_user_name);
            TextView tvDate = ViewHolder.get(convertView, R.id.tv_comment_item_date);
            TextView tvContent = ViewHolder.get(convertView, R.id.tv_comment_item_content);

            final ImageView imgAnswer = ViewHolder.get(convertView, R.id.img_answer);
            final ImageView imgReport = ViewHolder.get(convertView, R.id.img_report);
            final ImageView imgDel = ViewHolder.get(convertView, R.id.img_del);
            // A recycled row may still show buttons from an earlier comment, so all three are
            // hidden before binding.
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
            tvDate.setText(ToolDateTime.formatDateTime(comment.getCreatedAt(),
                    "MM-dd HH:mm"));
            tvContent.setText(content + comment.getString("content"));

            String url = user.getString("headImageUrl");

            if (!TextUtils.isEmpty(url)) {
                // A head URL of "0" is treated like an empty one and shows the default icon.
                if (url.equals("0")) {
                    imgHead.setImageResource(R.drawable.default_user_head_icon);
                } else {

                    ImageLoader.getInstance().displayImage(url, imgHead,
                            MyApplication.displayImageOptions);
                }
            } else {
                imgHead.setImageResource(R.drawable.default_user_head_icon);
            }
            final String currentUserId = AVUser.getCurrentUser().getObjectId();

            // A new listener is made on every bind so it captures this row's comment, author and
            // buttons. Opening a row first collapses the row opened before it.
            final ToggleOnClickListener listener = new ToggleOnClickListener() {
                @Override
                public void onClick(View v, boolean toggle) {
                    if (currentListener != null && currentListener != this) {
                        currentListener.setToggle(false);
                    }

                    currentListener = this;
                    // 当前编辑项用户
                    if (currentUserId.equals(user.getObjectId())) {
                        imgDel.setVisibility(View.VISIBLE);
                        imgAnswer.setVisibility(View.GONE);
                        imgReport.setVisibility(View.GONE);
                    }
                    // 不是当前编辑项用户
                    else if (!currentUserId.equals(user.getObjectId())
                            && commentOwnId.equals(currentUserId)) {
                        imgDel.setVisibility(View.VISIBLE);
                        imgAnswer.setVisibility(View.VISIBLE);
                        imgReport.setVisibility(View.VISIBLE);
                    } else {
                        imgDel.setVisibility(View.GONE);
                        imgAnswer.setVisibility(View.VISIBLE);
                        imgReport.setVisibility(View.VISIBLE);
                    }

                    // 再次点击时收起
                    if (toggle) {
                        imgDel.setVisibility(View.GONE);
                        imgAnswer.setVisibility(View.GONE);
                        imgReport.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onToggle(boolean toggle, boolean isFromClick) {
                    // Only programmatic closes hide the buttons here; clicks already handled
                    // visibility in onClick.
                    if (!isFromClick && !toggle) {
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
                    // Deletes the comment. Only on success does it reload, collapse the row and
                    // lower the image's commentCount by 1; on failure nothing changes.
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

                    // Saves a commentReport row and raises the comment's reportCount; neither save
                    // is awaited, and the row collapses at once.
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
                    // The answered comment's author is recorded even for the user's own comment,
                    // but reply mode with an "@nick " prefix is entered only for others' comments.
                    commentOwnId = user.getObjectId();
                    if (!commentOwnId.equals(AVUser.getCurrentUser().getObjectId())) {
                        commentFlag = true;
                        currentComment = comment;
                        etComment.setText("@" + user.getString("nickName") + " ");
                        editDialog.show();
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // Also delayed, so the cursor goes after the prefix once the
                                // dialog has shown the text.
                                etComment.setSelection(etComment.getText().length());

                                InputMethodManager inputManager =
                                        (InputMethodManager) etComment.getContext()
                                                .getSystemService(
                                                        Context.INPUT_METHOD_SERVICE);
                                inputManager.showSoftInput(etComment, 0);
                            }
                        }, 500);
                    }
                }
            });

            return convertView;
        }

    }

    /**
     * A click listener that keeps an open/closed flag. onClick receives the flag's value before
     * the click, then flips it and reports the new value with isFromClick true. setToggle sets the
     * flag from outside and reports it with isFromClick false, which is how one row closes
     * another.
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

        public abstract void onToggle(boolean toggle, boolean isFromClick);
    }
}
