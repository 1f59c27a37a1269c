/*
 * Lays draggable stickers (a name label, a description bubble and a picture) over a photo whose
 * location arrives in the "path" intent extra, lets the user edit the sticker text in one reusable
 * full-screen dialog, and saves a capture of the photo with its stickers. onCreate starts a
 * background query for server-side label texts, reads the screen size, then builds the views and a
 * default sticker set. The label list screens return through onActivityResult, which swaps in new
 * stickers. The current*View fields track the live stickers; the dialog copies text out of them
 * and back into them. takePicListenerList collects callbacks that hide editing decorations just
 * before the capture is taken.
 */
package com.midevo.wtghost.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.midevo.wtghost.R;
import com.midevo.wtghost.common.utils.SoftKeyboardUtils;
import com.midevo.wtghost.common.utils.Utils;
import com.midevo.wtghost.common.widget.MyToast;
import com.midevo.wtghost.common.widget.ShowTipsBuilder;
import com.midevo.wtghost.common.widget.ShowTipsView;
import com.midevo.wtghost.widget.BeautifulTextView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A null current*View field means that kind of sticker is not on the canvas. The dialog, the
 * complete button and the save path all check these fields before reading text, so any code that
 * removes a sticker should also clear its field.
 */
public class EditActivity2 extends Activity {
    private ImageView imgLabNormal, imgLabSup, imgCancel, imgComplete;
    private FrameLayout flEdit, flContent;
    /**
     * Replaced in onCreate by the "path" extra, which can be null if the caller did not set it. It
     * is only handed to ImageLoader to fill imgContent.
     */
    private String path = "";
    private BeautifulTextView tvEditComplete;
    private BeautifulTextView tvEditTitleCount;
    private BeautifulTextView tvEditContentCount;
    private EditText etEditTitle;
    private EditText etEditContent;

    /**
     * Both stay 0 until initData runs. initViews sizes the dialog window from them, so initData
     * has to be called first.
     */
    private int screenW = 0;
    private int screenH = 0;
    private ImageView imgContent;
    private boolean isShowGv = true;
    /**
     * The same LayoutParams object is given to addView for every description sticker, and the
     * touch listeners change its margins in place. A new description sticker therefore appears
     * where the previous one was last dragged.
     */
    private FrameLayout.LayoutParams paramsDesc = null;
    /**
     * Built once in initViews and reused for every edit: it is only hidden between uses and is
     * dismissed in onDestroy.
     */
    private Dialog editDialog;
    private ImageView imgEditClose;
    /**
     * Set by initViews and by request codes 100 and 101; left null for the 102 layout. When it is
     * null, buildEditDialog hides the title field and the complete button does not require a name.
     */
    private View currentNameView = null;
    /**
     * Cleared by the description delete button and by the save path when its text is empty, so
     * that a later edit creates a fresh bubble.
     */
    private View currentDescView = null;
    private FrameLayout.LayoutParams paramsNormalName = null;
    private FrameLayout.LayoutParams paramsNormalImg = null;


    private View currentImgView = null;
    /**
     * Non-null only after request code 102. getLabelContent then keeps ghostName, and the complete
     * button gives a newly typed description the non-normal analytics style.
     */
    private View currentSupNameView = null;


    private FrameLayout.LayoutParams paramsSupImg = null;
    private FrameLayout.LayoutParams paramsSupName = null;

    /**
     * supImgIds, supNameIds, supTitles and supContents are parallel arrays of 17 entries each,
     * indexed by the "position" extra. A position outside 0 to 16 would throw
     * ArrayIndexOutOfBoundsException in onActivityResult.
     */
    private int[] supImgIds = {
            R.drawable.sup_img_1, R.drawable.sup_img_2, R.drawable.sup_img_3, R.drawable.sup_img_4,
            R.drawable.sup_img_5, R.drawable.sup_img_6, R.drawable.sup_img_7, R.drawable.sup_img_8,
            R.drawable.sup_img_9, R.drawable.sup_img_10, R.drawable.sup_img_11, R.drawable.sup_img_12,
            R.drawable.sup_img_13, R.drawable.sup_img_14, R.drawable.sup_img_15, R.drawable.sup_img_16,
            R.drawable.sup_img_17,
    };
    private int[] supNameIds = {
            R.drawable.sup_name_1, R.drawable.sup_name_2, R.drawable.sup_name_3, R.drawable.sup_name_4,
            R.drawable.sup_name_5, R.drawable.sup_name_6, R.drawable.sup_name_7, R.drawable.sup_name_8,
            R.drawable.sup_name_9, R.drawable.sup_name_10, R.drawable.sup_name_11, R.drawable.sup_name_12,
            R.drawable.sup_name_13, R.drawable.sup_name_14, R.drawable.sup_name_15, R.drawable.sup_name_16,
            R.drawable.sup_name_17,
    };
    /**
     * Eight backgrounds; getRandomNormalImgView picks one uniformly for each new normal picture
     * sticker.
     */
    private int[] normalImgIds = {
            R.drawable.label_img_1, R.drawable.label_img_2, R.drawable.label_img_3, R.drawable.label_img_4,
            R.drawable.label_img_5, R.drawable.label_img_6, R.drawable.label_img_7, R.drawable.label_img_8,
    };
    private String[] supTitles = {
            "吃人鼓妖", "黄牛精", "六臂油蛛", "卖屎道人", "墙灵", "人面房瘤", "人言",
            "肉坨子", "三姑六婆", "双头臭脸", "霾仙", "压身持刀童", "羊头鼠尾", "地狱夜车",
            "照妖曲心镜", "租精", "诅咒罗汉"

    };
    private String[] supContents = {
            "常现衙门，冤人击鼓则封其口、捂其耳、盖其目，禁人于鼓内。",
            "出没于火车站、医院、剧院等地，人虽憎恶，必须时仍求助之。",
            "常出没于厨房天花板，将地沟油滴入锅中，厨师皆知但无法说破。",
            "常出现于电视，擅以你买不了吃亏买不了上当为咒语迷惑人心。",
            "相狰狞，右手画符，左手推房。钉子户的死敌，拆二代的救星。",
            "得此瘤者，俗称房奴。瘤重如千金，无法割舍，痛不欲生。",
            "出自众人之口，齿利嘴阔，吃人无数，常见于网络，无人御其力。",
            "此怪若在电梯中，好挡人去路。若在电梯外，喜关门瞬间挤入。",
            "雌雄皆有，常现春节，语：何时成婚，何时产子。爆竹可掩其怪声。",
            "常现政府办证机构，双头。问其左头不予理睬，问其右头臭脸相对。",
            "别名PM2.5，一出现天昏地暗，尤爱冬季肆虐。可戴加厚口罩防御。",
            "晚睡强迫症的基友，低头族的死党，让你刷屏手不能停。",
            "散布全国，常被火锅店和烤串店老板捕之，肉味像羊肉难辩之。",
            "常现于夜间绕城高速或快速道，身巨大，载物多，司机无所畏惧。",
            "常随家人情侣左右并离间之。透镜见人皆丑陋，爱愈切，其形愈凶。",
            "越近市中心形越大，一般三月出现一次，每次必夺你大半工资。",
            "常附于古迹中，记下刻名者。若你刻下你与另一半名字，必分之。"
    };

    /**
     * Pixel sizes for the sticker layouts. supImgWidth and supImgHeight also cap how far the scale
     * handle can enlarge any picture sticker, normal ones included, and minImgSize how far it can
     * shrink one.
     */
    private int supImgWidth = 468, supImgHeight = 488, minImgSize = 150;
    /**
     * Fixed pixel sizes, not dp, used for the LayoutParams built in initViews. The on-screen size
     * therefore differs with screen density.
     */
    private int supNameWidth = 468, supNameHeight = 178;
    private int normalImgWidth = 274, normalImgHeight = 378;

    /**
     * onActivityResult switches on the literals 100, 101 and 102. If these values change, its case
     * labels have to change with them or results will stop being handled.
     */
    public static int REQUEST_CODE_NORMAL = 100;
    public static int REQUEST_CODE_SUP = 101;
    public static int REQUEST_CODE_SUP_2 = 102;
    /**
     * Each sticker factory except getSupNameView appends a listener here. The list is emptied only
     * by clearViews, so listeners for deleted stickers stay in it until the next full reset.
     */
    private List<TakePicListener> takePicListenerList = new ArrayList<>();
    SharedPreferences sharedPreferences;
    /**
     * Filled asynchronously by initNormalLabel with server label names and descriptions.
     * hasEditContent treats these texts as built-in rather than user-typed, and while the query
     * has not returned they are empty.
     */
    List<String> listTitles;
    List<String> listDescs;
    /**
     * Filled from supTitles and supContents inside hasEditContent, for the same membership test.
     */
    List<String> titleList = new ArrayList<>();
    List<String> descList = new ArrayList<>();
    /**
     * One of these three bubble backgrounds is picked at random by getRandomDescView.
     */
    private int[] imgDescIds = {R.drawable.slove_img_1, R.drawable.slove_img_2, R.drawable.slove_img_3};
    private int[] imgNameIds = {R.drawable.label_img_1, R.drawable.label_img_2, R.drawable.label_img_3, R.drawable.label_img_4,
            R.drawable.label_img_5};
    /**
     * Sent as extras to EditCompleteActivity. getLabelContent refreshes them from the stickers
     * right before saving; request code 102 presets them from the chosen built-in label.
     */
    private String ghostName = "";
    private String ghostDesc = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The lists are created before initNormalLabel, whose callback appends to them.
        listTitles = new ArrayList<>();
        listDescs = new ArrayList<>();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_2);
        path = getIntent().getStringExtra("path");
        // Order matters: the query is started first, screen size is read next, and initViews then
        // sizes the dialog from it.
        initNormalLabel();
        initData();
        initViews();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Normal label: every sticker is replaced by a text name, a normal bubble and a
                // random normal picture, filled from the "name" and "desc" extras.
                case 100:
                    String name = data.getStringExtra("name");
                    String desc = data.getStringExtra("desc");
                    clearViews();
                    currentNameView = getTextView(name);
                    currentDescView = getRandomDescView(desc, true);
                    currentImgView = getRandomNormalImgView();
                    flEdit.addView(currentNameView, paramsNormalName);
                    flEdit.addView(currentDescView, paramsDesc);
                    flEdit.addView(currentImgView, paramsNormalImg);
                    break;
                // Replaces only the name and the description. Any picture sticker stays in place,
                // and the name uses the label's own background image from supImgIds.
                case 101:
                    int position = data.getIntExtra("position", 0);
                    if (currentNameView != null) {
                        flEdit.removeView(currentNameView);
                        currentNameView = null;
                    }
                    if (currentDescView != null) {
                        flEdit.removeView(currentDescView);
                        currentDescView = null;
                    }
                    View nameView = getNameView(supImgIds[position],
                            supTitles[position]);
                    View descView = getRandomDescView(supContents[position], false);
                    currentNameView = nameView;
                    currentDescView = descView;
                    flEdit.addView(nameView, paramsNormalName);
                    flEdit.addView(descView, paramsDesc);
                    break;
                // Built-in label: the canvas gets a name image, a description bubble and a large
                // picture, but no editable name sticker, so the name comes from supTitles rather
                // than from user input.
                case 102:
                    int position2 = data.getIntExtra("position", 0);
                    clearViews();
                    // Set here because getLabelContent leaves ghostName unchanged when
                    // currentNameView is null and currentSupNameView is not.
                    ghostName = supTitles[position2];
                    ghostDesc = supContents[position2];
                    currentDescView = getRandomDescView(supContents[position2], false);
                    currentImgView = getImgView(supImgIds[position2], false);
                    currentSupNameView = getSupNameView(supNameIds[position2]);
                    // The order of addView sets the drawing order: the picture, added last, draws
                    // over the name image and the bubble where they overlap.
                    flEdit.addView(currentSupNameView, paramsSupName);
                    flEdit.addView(currentDescView, paramsDesc);
                    flEdit.addView(currentImgView, paramsSupImg);
                    break;
            }
        }
    }

    /**
     * Screen size in pixels from the default display, used only to size the edit dialog.
     */
    private void initData() {
        Display display = getWindowManager().getDefaultDisplay();
        screenW = display.getWidth();
        screenH = display.getHeight();
    }


    /**
     * The listeners are cleared together with the views, because done() on a removed sticker would
     * have nothing to hide in the capture.
     */
    private void clearViews() {
        takePicListenerList.clear();
        currentSupNameView = null;
        currentDescView = null;
        currentNameView = null;
        currentImgView = null;

        flEdit.removeAllViews();
    }


    /**
     * Expects loadDialogData to have filled both fields. With no name sticker, the title field is
     * emptied, disabled and hidden, and the keyboard goes to the content field; otherwise the
     * title gets focus.
     */
    private void buildEditDialog() {
        if (currentNameView == null) {
            etEditTitle.setEnabled(false);
            etEditTitle.setText("");
            tvEditTitleCount.setVisibility(View.INVISIBLE);
            etEditTitle.setVisibility(View.INVISIBLE);
            // Posted so it runs after the caller's editDialog.show() in the same event, once the
            // dialog window can take the keyboard.
            etEditContent.post(new Runnable() {
                @Override
                public void run() {
                    SoftKeyboardUtils.showSoftInput(EditActivity2.this, etEditContent);
                }
            });
            // Puts the caret after the existing text, so typing appends instead of inserting at
            // the start.
            etEditContent.setSelection(etEditContent.getText().length());
        } else {
            tvEditTitleCount.setVisibility(View.VISIBLE);
            etEditTitle.setVisibility(View.VISIBLE);
            etEditTitle.setEnabled(true);
            etEditTitle.requestFocus();
            etEditTitle.post(new Runnable() {
                @Override
                public void run() {
                    SoftKeyboardUtils.showSoftInput(EditActivity2.this, etEditTitle);

                }
            });
            etEditTitle.setSelection(etEditTitle.getText().length());
        }
        // Repeats loadDialogData's reset for the case where no bubble exists, so text from a
        // previous edit cannot carry over.
        if (currentDescView == null) {
            etEditContent.setText("");
        }
    }


    private void initViews() {

        // The dialog and its views are created once here; every sticker tap reuses these EditText
        // and counter widgets.
        editDialog = new Dialog(this, R.style.full_dialog);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.ll_edit_dialog_new, null);
        editDialog.setContentView(dialogView);
        imgEditClose = (ImageView) dialogView.findViewById(R.id.img_edit_close);
        tvEditComplete = (BeautifulTextView) dialogView.findViewById(R.id.tv_edit_complete);
        etEditTitle = (EditText) dialogView.findViewById(R.id.et_edit_title);
        tvEditTitleCount = (BeautifulTextView) dialogView.findViewById(R.id.tv_edit_title_count);
        etEditContent = (EditText) dialogView.findViewById(R.id.et_edit_content);
        tvEditContentCount = (BeautifulTextView) dialogView.findViewById(R.id.tv_edit_content_count);

        // The dialog window is stretched to the full screen size read in initData.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(editDialog.getWindow().getAttributes());
        lp.width = screenW;
        lp.height = screenH;
        editDialog.getWindow().setAttributes(lp);
        // A touch outside the content does not close it; the close and complete buttons hide it.
        editDialog.setCanceledOnTouchOutside(false);

        etEditTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows how many of 8 characters remain. For example, 3 typed characters display
                // "5". This only updates the counter and does not block further input.
                tvEditTitleCount.setText("" + (8 - etEditTitle.getText().length()));
            }
        });
        etEditContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same countdown for the description, from 30. For example, 12 characters display
                // "18".
                tvEditContentCount.setText("" + (30 - etEditContent.getText().length()));
            }
        });
        // Writes the dialog text back into the stickers that exist. When there is no bubble but
        // text was typed, a new bubble is added at paramsDesc, using the non-normal style if a
        // built-in name image is shown. Empty text with no bubble adds nothing.
        tvEditComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(EditActivity2.this, "eEditComplete");
                if (currentNameView != null) {
                    TextView tvName = (TextView) currentNameView.findViewById(R.id.tv_edit_name);
                    tvName.setText(etEditTitle.getText());
                }
                if (currentDescView != null) {
                    TextView tvDesc = (TextView) currentDescView.findViewById(R.id.tv_slove_content);
                    tvDesc.setText(etEditContent.getText());
                } else {
                    if (currentSupNameView != null && !TextUtils.isEmpty(etEditContent.getText())) {
                        currentDescView = getRandomDescView(etEditContent.getText().toString(), false);
                        flEdit.addView(currentDescView, paramsDesc);
                    } else if (!TextUtils.isEmpty(etEditContent.getText())) {
                        currentDescView = getRandomDescView(etEditContent.getText().toString(), true);
                        flEdit.addView(currentDescView, paramsDesc);
                    }
                }
                // hide rather than dismiss keeps the single dialog and its views reusable for
                // every later edit; onDestroy dismisses it.
                editDialog.hide();
            }
        });

        imgEditClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(EditActivity2.this, "eEditCancel");
                editDialog.hide();
            }
        });
        // The main layout's views are looked up after the dialog's, and flEdit must exist before
        // any sticker is added below.
        flEdit = (FrameLayout) findViewById(R.id.fl_edit);
        flContent = (FrameLayout) findViewById(R.id.fl_content);
        imgContent = (ImageView) findViewById(R.id.img_content);
        imgCancel = (ImageView) findViewById(R.id.imgEditCancel);
        imgComplete = (ImageView) findViewById(R.id.imgEditComplete);
        imgLabNormal = (ImageView) findViewById(R.id.imgEditLabNormal);
        imgLabNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(EditActivity2.this, "eNormalLabel");
                Intent intent = new Intent(EditActivity2.this, NormalLabelListActivity.class);
                // The "flag" extra tells the label list whether the current stickers hold text the
                // user typed, as judged by hasEditContent.
                intent.putExtra("flag", hasEditContent());
                startActivityForResult(intent, REQUEST_CODE_NORMAL);
                overridePendingTransition(R.anim.dialog_in_bottom, R.anim.anim_none);
            }
        });
        imgLabSup = (ImageView) findViewById(R.id.imgEditLabSup);
        imgLabSup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(EditActivity2.this, "eSupLabel");
                Intent intent = new Intent(EditActivity2.this, SupLabelListActivity.class);
                intent.putExtra("flag", hasEditContent());
                // The built-in label button uses code 102, so its result goes through the case
                // that shows the name image and the large picture.
                startActivityForResult(intent, REQUEST_CODE_SUP_2);
                overridePendingTransition(R.anim.dialog_in_bottom, R.anim.anim_none);
            }
        });
        imgCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Fixed pixel margins for the initial placement of each sticker kind; the description
        // params are shared, as noted on the field.
        paramsNormalName = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        paramsNormalName.leftMargin = 300;
        paramsNormalName.topMargin = 300;
        paramsDesc = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        paramsDesc.leftMargin = 50;
        paramsDesc.topMargin = 650;
        paramsSupImg = new FrameLayout.LayoutParams(supImgWidth, supImgHeight);
        paramsSupImg.leftMargin = 140;
        paramsSupImg.topMargin = 50;
        paramsSupName = new FrameLayout.LayoutParams(supNameWidth, supNameHeight);
        paramsSupName.leftMargin = 140;
        paramsSupName.topMargin = 400;
        paramsNormalImg = new FrameLayout.LayoutParams(normalImgWidth, normalImgHeight);
        paramsNormalImg.leftMargin = 150;
        paramsNormalImg.topMargin = 200;
        // Default canvas: an empty text name, an empty normal bubble and a random normal picture,
        // the same set request code 100 builds, but with empty text.
        View nameView = getTextView("");
        View descView = getRandomDescView("", true);
        View normalImgView = getRandomNormalImgView();
        currentNameView = nameView;
        currentDescView = descView;
        currentImgView = normalImgView;
        flEdit.addView(nameView, paramsNormalName);
        flEdit.addView(descView, paramsDesc);
        flEdit.addView(normalImgView, paramsNormalImg);


        currentNameView = nameView;
        currentDescView = descView;

        // Loads the photo from path asynchronously into imgContent, which sits under flEdit inside
        // flContent.
        ImageLoader.getInstance().displayImage(path, imgContent);
        imgComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getLabelContent runs first so the check and the extras use the sticker text as
                // it is now. A name is required only when a name sticker exists.
                getLabelContent();
                if (currentNameView != null && TextUtils.isEmpty(ghostName)) {
                    MyToast.showToast(EditActivity2.this, "请填写妖怪名称", 0, Toast.LENGTH_LONG);
                } else {
                    if (takePicListenerList != null) {
                        // Each listener hides its sticker's borders and buttons so they are not in
                        // the capture. Nothing restores them afterwards, although picture-sticker
                        // controls come back with a double tap.
                        for (TakePicListener listener : takePicListenerList) {
                            listener.done();

                        }
                    }
                    // An empty description sticker is taken off the canvas so it does not appear
                    // as a blank bubble in the saved picture, and forgotten, so a description typed
                    // after coming back brings a new one.
                    if (currentDescView != null && TextUtils.isEmpty(ghostDesc)) {
                        flEdit.removeView(currentDescView);
                        currentDescView = null;
                    }
                    // Captures flContent, the photo together with the stickers, through the view
                    // drawing cache. If saving throws IOException, EditCompleteActivity is not
                    // started and a toast says so.
                    flContent.setDrawingCacheEnabled(true);
                    Bitmap b = flContent.getDrawingCache();
                    try {
                        // The returned file name is passed on so the next screen can find the
                        // saved picture.
                        String fileName = Utils.saveImageToGallery(EditActivity2.this, b);
                        Intent intent = new Intent(EditActivity2.this, EditCompleteActivity.class);
                        intent.putExtra("fileName", fileName);
                        intent.putExtra("ghostName", ghostName);
                        intent.putExtra("ghostDesc", ghostDesc);
                        startActivity(intent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        MyToast.showToast(EditActivity2.this, "照片保存失败", 0, Toast.LENGTH_LONG);
                    }
                }
            }
        });

        // Show the label guide overlay once
        sharedPreferences = getSharedPreferences("guide", MODE_PRIVATE);
        // Defaults to false, so the guide overlay shows on first use. The flag is written only
        // after the overlay has been shown.
        boolean flag = sharedPreferences.getBoolean("edit", false);
        if (!flag) {
            // Delayed 100 ms on a button's queue so the target buttons have been laid out before
            // the overlay circles them.
            imgLabNormal.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ImageView imageView = new ImageView(EditActivity2.this);
                    imageView.setImageResource(R.drawable.guide_edit);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                    // The guide image sits 120 dp above the bottom, centered horizontally.
                    params.bottomMargin = Utils.dip2px(EditActivity2.this, 120);

                    imageView.setLayoutParams(params);
                    int paddingRadius = Utils.dip2px(EditActivity2.this, 30);
                    // Highlights both label buttons, each with a 30 dp padding radius, over an
                    // opaque black background with the guide image on top.
                    ShowTipsView showtips = new ShowTipsBuilder(EditActivity2.this)
                            .setTarget(imgLabSup, imgLabNormal)
                            .setPaddingRadius(new int[]{paddingRadius, paddingRadius})
                            .setCustomView(imageView)
                            .setCircleColor(Color.TRANSPARENT)
                            .setBackgroundColor(0xFF000000)
                            .build();
                    showtips.show(EditActivity2.this);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("edit", true);
                    // commit writes the flag synchronously, so the guide is not shown again even
                    // if the app is killed right after.
                    editor.commit();
                }
            }, 100);
        }
    }

    /**
     * Queries the "label" class ordered by orderNo and appends each row's name and description. On
     * error or an empty result nothing is added, and hasEditContent then recognises only the
     * built-in texts.
     */
    private void initNormalLabel() {
        AVQuery.getQuery("label").orderByAscending("orderNo")
                .setCachePolicy(AVQuery.CachePolicy.CACHE_THEN_NETWORK)
                .findInBackground(
                        new FindCallback<AVObject>() {
                            @Override
                            public void done(List<AVObject> list, AVException e) {
                                if (e == null && !list.isEmpty()) {
                                    for (int i = 0; i < list.size(); i++) {
                                        AVObject label = list.get(i);
                                        String name = label.getString("name");
                                        String desc = label.getString("description");
                                        listTitles.add(name);
                                        listDescs.add(desc);
                                    }
                                }

                            }
                        }
                );
    }

    /**
     * Returns true as soon as the name sticker or the bubble holds non-empty text found in neither
     * the built-in arrays nor the server labels, meaning the user typed their own text. For
     * example, a name typed by hand returns true; a name equal to supTitles[0] falls through to
     * the description check.
     */
    private boolean hasEditContent() {
        boolean hasContent = true;
        for (int i = 0; i < supTitles.length; i++) {
            titleList.add(supTitles[i]);
        }
        for (int i = 0; i < supContents.length; i++) {
            descList.add(supContents[i]);
        }
        if (currentNameView != null) {
            TextView tvName = (TextView) currentNameView.findViewById(R.id.tv_edit_name);
            if (!TextUtils.isEmpty(tvName.getText().toString())
                    && !titleList.contains(tvName.getText().toString())
                    && !listTitles.contains(tvName.getText().toString())) {
                return hasContent;
            }
        }
        if (currentDescView != null) {
            TextView tvDesc = (TextView) currentDescView.findViewById(R.id.tv_slove_content);
            if (!TextUtils.isEmpty(tvDesc.getText().toString())
                    && !descList.contains(tvDesc.getText().toString())
                    && !listDescs.contains(tvDesc.getText().toString())) {
                return hasContent;
            }
        }
        return false;
    }

    /**
     * Name sticker with a background image and text. A drag moves it by changing its margins; a
     * short tap opens the edit dialog.
     */
    private View getNameView(final int resId, final String content) {

        final View view = LayoutInflater.from(this).inflate(R.layout.rl_edit_name, null);
        ImageView img = (ImageView) view.findViewById(R.id.img_edit_name);
        img.setImageResource(resId);
        TextView tvName = (TextView) view.findViewById(R.id.tv_edit_name);
        tvName.setText(content);
        view.setOnTouchListener(new View.OnTouchListener() {
            private float mx, my;
            private float dx = 0, dy = 0;
            private FrameLayout.LayoutParams params;
            private long startTime = 0;

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_MASK strips the pointer-index bits, so multi-touch variants still match
                // these cases.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // Taken on the first touch and cached. This is the same object that
                        // addView attached, so changing its margins moves the sticker.
                        if (params == null) {
                            params = (FrameLayout.LayoutParams) view.getLayoutParams();
                        }
                        dx = event.getRawX();
                        dy = event.getRawY();
                        startTime = System.currentTimeMillis();
                        // Returning true on down is what makes the view receive the following move
                        // and up events.
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        mx = event.getRawX();
                        my = event.getRawY();
                        // Only the movement since the last event is applied, then the reference
                        // point is reset. Adding a float to an int margin truncates: 300 plus 2.7
                        // becomes 302.
                        float lx = mx - dx;
                        float ly = my - dy;
                        params.leftMargin += lx;
                        params.topMargin += ly;
                        view.setLayoutParams(params);
                        dx = event.getRawX();
                        dy = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // A touch from down to up under 200 ms counts as a tap. Distance moved is
                        // not checked.
                        if (System.currentTimeMillis() - startTime < 200) {
                            // The order is needed: the fields are filled from the stickers first,
                            // then visibility and focus are set, then the dialog is shown.
                            loadDialogData();
                            buildEditDialog();
                            editDialog.show();
                        }
                }
                return false;
            }
        });
        return view;
    }

    /**
     * Copies the stickers' current text into the dialog fields, or empties a field when its
     * sticker is absent, so the dialog always starts from what is on the canvas.
     */
    private void loadDialogData() {
        if (currentNameView != null) {
            TextView tvName = (TextView) currentNameView.findViewById(R.id.tv_edit_name);
            etEditTitle.setText(tvName.getText());
        } else {
            etEditTitle.setText("");
        }
        if (currentDescView != null) {
            TextView tvDesc = (TextView) currentDescView.findViewById(R.id.tv_slove_content);

            etEditContent.setText(tvDesc.getText());
        } else {
            etEditContent.setText("");
        }

    }

    /**
     * With a name sticker, ghostName is read from it. With neither a name sticker nor a built-in
     * name image it is cleared; with only the image, the value set in onActivityResult is kept.
     * ghostDesc is the bubble text or empty.
     */
    private void getLabelContent() {

        if (currentNameView != null) {
            TextView tvName = (TextView) currentNameView.findViewById(R.id.tv_edit_name);

            ghostName = tvName.getText().toString();
        } else {
            if (currentSupNameView == null) {
                ghostName = "";
            }
        }
        if (currentDescView != null) {
            TextView tvDesc = (TextView) currentDescView.findViewById(R.id.tv_slove_content);
            ghostDesc = tvDesc.getText().toString();
        } else {
            ghostDesc = "";
        }

    }

    private View getRandomNameView(String content) {
        Random random = new Random();
        return getNameView(imgNameIds[random.nextInt(imgNameIds.length)], content);
    }

    /**
     * isEmpty is fixed from the initial content, so the analytics event on later taps reflects the
     * text the bubble was created with, not any later edits.
     */
    private View getDescView(final int resId, final String content, final boolean isNormal) {
        final boolean isEmpty = TextUtils.isEmpty(content);
        final View view = LayoutInflater.from(this).inflate(R.layout.rl_edit_desc, null);
        ImageView img = (ImageView) view.findViewById(R.id.img_slove);
        img.setImageResource(resId);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_slove_content);

        tvContent.setText(content);
        final ImageView imgDel = (ImageView) view.findViewById(R.id.img_slove_del);
        // Deleting the bubble removes it and clears currentDescView, so the complete button
        // creates a new one if text is typed later.
        imgDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(EditActivity2.this, "eCancelAnswer");
                flEdit.removeView(view);
                currentDescView = null;
            }
        });
        // Hides only the delete button before the capture; the bubble image and text stay.
        TakePicListener takePicListener = new TakePicListener() {
            @Override
            public void done() {
                if (imgDel != null) {
                    imgDel.setVisibility(View.INVISIBLE);

                }
            }
        };
        takePicListenerList.add(takePicListener);
        // Same drag and 200 ms tap logic as the name sticker, plus an analytics event chosen by
        // isNormal and isEmpty.
        view.setOnTouchListener(new View.OnTouchListener() {
            private float mx, my;
            private float dx = 0, dy = 0;
            private FrameLayout.LayoutParams params;
            private long startTime = 0;

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if (params == null) {
                            params = (FrameLayout.LayoutParams) view.getLayoutParams();
                        }
                        dx = event.getRawX();
                        dy = event.getRawY();
                        startTime = System.currentTimeMillis();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        mx = event.getRawX();
                        my = event.getRawY();
                        float lx = mx - dx;
                        float ly = my - dy;
                        params.leftMargin += lx;
                        params.topMargin += ly;
                        view.setLayoutParams(params);
                        dx = event.getRawX();
                        dy = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (System.currentTimeMillis() - startTime < 200) {
                            loadDialogData();
                            buildEditDialog();

                            editDialog.show();
                            if (isNormal) {
                                if (isEmpty) {
                                    MobclickAgent.onEvent(EditActivity2.this, "eEmptyAnswerEdit");
                                } else {
                                    MobclickAgent.onEvent(EditActivity2.this, "eNormalAnswerEdit");

                                }
                            } else {
                                MobclickAgent.onEvent(EditActivity2.this, "eSupAnswerEdit");

                            }
                        }
                        break;
                }
                return false;
            }
        });
        return view;
    }

    /**
     * A new Random per call; one of the three backgrounds in imgDescIds is chosen uniformly.
     */
    private View getRandomDescView(String content, boolean isNormal) {
        Random random = new Random();
        return getDescView(imgDescIds[random.nextInt(imgDescIds.length)], content, isNormal);
    }

    /**
     * Editable text name with a border line. The border background is removed before capture and
     * is not restored afterwards.
     */
    private View getTextView(String content) {
        final View view = LayoutInflater.from(this).inflate(R.layout.fl_edit_normal_name, null);
        TextView tvName = (TextView) view.findViewById(R.id.tv_edit_name);
        tvName.setText(content);
        final LinearLayout llBoundLine = (LinearLayout) view.findViewById(R.id.ll_bound_line);
        TakePicListener takePicListener = new TakePicListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void done() {
                if (llBoundLine != null) {
                    llBoundLine.setBackground(null);
                }
            }
        };
        takePicListenerList.add(takePicListener);
        view.setOnTouchListener(new View.OnTouchListener() {
            private float mx, my;
            private float dx = 0, dy = 0;
            private FrameLayout.LayoutParams params;
            private long startTime = 0;

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if (params == null) {
                            params = (FrameLayout.LayoutParams) view.getLayoutParams();
                        }
                        dx = event.getRawX();
                        dy = event.getRawY();
                        startTime = System.currentTimeMillis();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        mx = event.getRawX();
                        my = event.getRawY();
                        float lx = mx - dx;
                        float ly = my - dy;
                        params.leftMargin += lx;
                        params.topMargin += ly;
                        view.setLayoutParams(params);
                        dx = event.getRawX();
                        dy = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (System.currentTimeMillis() - startTime < 200) {
                            loadDialogData();
                            buildEditDialog();

                            editDialog.show();
                            MobclickAgent.onEvent(EditActivity2.this, "eNormalNameEdit");
                        }
                        break;
                }
                return false;
            }
        });
        return view;
    }

    /**
     * Picks one of the eight normal pictures at random and builds a picture sticker in normal
     * mode.
     */
    private View getRandomNormalImgView() {
        Random random = new Random();
        return getImgView(normalImgIds[random.nextInt(normalImgIds.length)], true);
    }

    /**
     * Picture sticker with scale, flip and delete handles around the image. isNormal only selects
     * which analytics event name is sent.
     */
    private View getImgView(final int imgResId, final boolean isNormal) {
        final View view = LayoutInflater.from(this).inflate(R.layout.fl_sup_img, null);
        final ImageView imgScale = (ImageView) view.findViewById(R.id.img_scale);
        final ImageView img = (ImageView) view.findViewById(R.id.img_img);
        final ImageView imgReverse = (ImageView) view.findViewById(R.id.img_reverse);
        final ImageView imgDel = (ImageView) view.findViewById(R.id.img_del);
        final LinearLayout llBoundLine = (LinearLayout) view.findViewById(R.id.ll_bound_line);
        img.setImageResource(imgResId);

        TakePicListener takePicListener = new TakePicListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void done() {
                if (llBoundLine != null) {
                    llBoundLine.setBackground(null);
                }
                if (imgScale != null) {
                    imgScale.setVisibility(View.INVISIBLE);
                }
                if (imgReverse != null) {
                    imgReverse.setVisibility(View.INVISIBLE);
                }
                if (imgDel != null) {
                    imgDel.setVisibility(View.INVISIBLE);
                }
            }
        };
        takePicListenerList.add(takePicListener);
        // Removes the view from the canvas only; currentImgView and this sticker's capture
        // listener are left as they are.
        imgDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flEdit.removeView(view);
            }
        });
        imgReverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNormal) {
                    MobclickAgent.onEvent(EditActivity2.this, "eNormalEditHeadImg");
                } else {
                    MobclickAgent.onEvent(EditActivity2.this, "eSupEditHeadImg");
                }
                // Takes the image's current drawable, so each press transforms the previous result
                // again rather than the original resource.
                Bitmap b = Utils.drawable2Bitmap(img.getDrawable());
                img.setImageBitmap(Utils.reverseBitmap(b, 0));
            }
        });
        // Horizontal drag resizes the view, vertical drag rotates the image
        imgScale.setOnTouchListener(new View.OnTouchListener() {
            private float mx, my;
            private float dx = 0, dy = 0;
            private FrameLayout.LayoutParams params;
            private int lastLeft;
            private int lastTop;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // These are the outer sticker's params, so a resize changes the whole
                        // sticker, handles included.
                        if (params == null) {
                            params = (FrameLayout.LayoutParams) view.getLayoutParams();
                        }
                        lastLeft = params.leftMargin;
                        lastTop = params.topMargin;
                        dx = event.getRawX();
                        dy = event.getRawY();
                        return true;

                    case MotionEvent.ACTION_UP:
                        if (isNormal) {
                            MobclickAgent.onEvent(EditActivity2.this, "eNormalEditHeadImg");
                        } else {
                            MobclickAgent.onEvent(EditActivity2.this, "eSupEditHeadImg");
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mx = event.getRawX();
                        my = event.getRawY();
                        float lx = mx - dx;
                        float ly = my - dy;
                        // Whichever axis moved more wins for this event: a mostly horizontal move
                        // resizes, a mostly vertical one rotates.
                        if (Math.abs(lx) > Math.abs(ly)) {
                            // Width and height grow by the same horizontal delta, so the aspect
                            // ratio is not preserved. For example, 274x378 dragged 10 px right
                            // becomes 284x388.
                            params.width += lx;
                            params.height += lx;
                            // Each side is clamped on its own, so the limits can change the ratio.
                            // For example, 274x378 dragged 150 px left gives 124x228, then the
                            // width is clamped to 150 while the height stays 228.
                            if (params.width >= supImgWidth) {
                                params.width = supImgWidth;
                            }
                            if (params.height >= supImgHeight) {
                                params.height = supImgHeight;
                            }
                            if (params.width <= minImgSize) {
                                params.width = minImgSize;
                            }
                            if (params.height <= minImgSize) {
                                params.height = minImgSize;
                            }
                            view.setLayoutParams(params);
                        } else {
                            // The vertical movement in pixels is added as degrees. For example, a
                            // 15 px downward move rotates the image 15 degrees clockwise.
                            img.setRotation(img.getRotation() + ly % 360);
                        }
                        dx = event.getRawX();
                        dy = event.getRawY();
                        break;
                }
                return false;
            }
        });
        img.setOnTouchListener(new View.OnTouchListener() {
            private float mx, my;
            private float dx = 0, dy = 0;
            private FrameLayout.LayoutParams params;
            private long startTime = 0;

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Dragging the image moves the whole sticker through its margins, the same way the
                // other stickers move.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if (params == null) {
                            params = (FrameLayout.LayoutParams) view.getLayoutParams();
                        }
                        dx = event.getRawX();
                        dy = event.getRawY();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        mx = event.getRawX();
                        my = event.getRawY();
                        float lx = mx - dx;
                        float ly = my - dy;
                        params.leftMargin += lx;
                        params.topMargin += ly;
                        view.setLayoutParams(params);
                        dx = event.getRawX();
                        dy = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (isNormal) {
                            MobclickAgent.onEvent(EditActivity2.this, "eNormalEditHeadImg");
                        } else {
                            MobclickAgent.onEvent(EditActivity2.this, "eSupEditHeadImg");
                        }
                        // Two taps within a second show the edit controls, otherwise they are hidden
                        if (System.currentTimeMillis() - startTime < 1000) {
                            llBoundLine.setBackgroundResource(R.drawable.bg_img);
                            imgScale.setVisibility(View.VISIBLE);
                            imgReverse.setVisibility(View.VISIBLE);
                            imgDel.setVisibility(View.VISIBLE);
                        } else {
                            llBoundLine.setBackgroundColor(Color.TRANSPARENT);
                            imgScale.setVisibility(View.INVISIBLE);
                            imgReverse.setVisibility(View.INVISIBLE);
                            imgDel.setVisibility(View.INVISIBLE);
                        }
                        // Recorded at each release, so the next release is measured from this one.
                        // It starts at 0, so the first tap always counts as slow and hides the
                        // controls.
                        startTime = System.currentTimeMillis();
                        break;
                }
                return false;
            }
        });
        return view;
    }

    /**
     * Built-in name image that can only be dragged. It registers no capture listener and opens no
     * dialog on tap.
     */
    public View getSupNameView(int imgResId) {

        final View view = LayoutInflater.from(this).inflate(R.layout.fl_sup_name, null);
        final ImageView imgScale = (ImageView) view.findViewById(R.id.img_scale);
        final ImageView img = (ImageView) view.findViewById(R.id.img_img);
        final LinearLayout llBoundLine = (LinearLayout) view.findViewById(R.id.ll_bound_line);
        img.setImageResource(imgResId);

        img.setOnTouchListener(new View.OnTouchListener() {
            private float mx, my;
            private float dx = 0, dy = 0;
            private FrameLayout.LayoutParams params;
            private long startTime = 0;

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the down event reports true, which is enough to keep receiving the rest of
                // the gesture; moves report false.
                boolean consumed = false;
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if (params == null) {
                            params = (FrameLayout.LayoutParams) view.getLayoutParams();
                        }
                        dx = event.getRawX();
                        dy = event.getRawY();
                        consumed = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mx = event.getRawX();
                        my = event.getRawY();
                        float lx = mx - dx;
                        float ly = my - dy;
                        params.leftMargin += lx;
                        params.topMargin += ly;
                        view.setLayoutParams(params);
                        dx = event.getRawX();
                        dy = event.getRawY();
                        break;
                }
                return consumed;
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume and pause is reported to the analytics agent to track time spent on this
        // screen.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is hidden but never dismissed during use, so it is dismissed here when the
        // activity is destroyed.
        editDialog.dismiss();
    }

    // Hides editing decorations before the content is captured
    private interface TakePicListener {
        /**
         * Called once per sticker in the save path just before the drawing cache is read;
         * implementations only change visibility or backgrounds of their own sticker's views.
         */
        void done();
    }
}
