/*
 * Shows the labels of the "label" class in a flow layout, ordered by orderNo, and returns the
 * tapped label's name and description to the caller as an activity result. The boolean extra
 * "flag" chooses the path: when true, a tap opens a confirm dialog whose OK button returns the
 * result; otherwise the tap triggers OK directly. nameStr and descStr carry the choice from the
 * label's click listener to the OK handler, so they are always set before OK runs. Each label gets
 * a background chosen by its text length, in a random blue or red variant.
 */
package com.midevo.wtghost.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.midevo.wtghost.R;
import com.midevo.wtghost.widget.FlowLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class NormalLabelListActivity extends Activity{
    private FlowLayout flowLayout;
    private ImageView imgSupListCancel;

    private String[] titles = {"泰福来君", "哈哈dddd哈", "哦", "不知道什么鬼", "dhskjfk", "绿茶娘娘", "啊   想个名字好难啊   啊 啊"};
    private String[] contents = {
            "哈哈哈哈哈哈哈哈哈哈哈哈哈哈哈哈哈哈哈哈哈哈哈哈",
            "经常出现在朋友圈和别人微博等地，拿着自拍神器人挡杀人，佛挡杀佛",
            "经常出现在朋友圈和别人微博等地，拿着自拍神器人挡杀人，佛挡杀佛",
            "经常出现在朋友圈和别人微博等地，拿着自拍神器人挡杀人，佛挡杀佛",
            "经常出现在朋友圈和别人微博等地，拿着自拍神器人挡杀人，佛挡杀佛"};

    private int[] bgBlueIds = {R.drawable.selector_normal_blue_2,
                    R.drawable.selector_normal_blue_3,
                    R.drawable.selector_normal_blue_4,
                    R.drawable.selector_normal_blue_5};

    private int[] bgRedIds = {R.drawable.selector_normal_red_2,
                    R.drawable.selector_normal_red_3,
                    R.drawable.selector_normal_red_4,
                    R.drawable.selector_normal_red_5};

    /**
     * Row 0 holds the blue backgrounds and row 1 the red ones; getRandomBgView picks the row at
     * random and the column from the text length.
     */
    private int[][] bgIds = {bgBlueIds, bgRedIds};

    private Dialog dialog;
    private TextView tvOk;
    private TextView tvCancel;
    /**
     * Read from the launching intent; true requires confirmation through the dialog.
     */
    private boolean flag = false;

    private String nameStr;
    private String descStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal_label_list);
        initViews();
    }

    private void initViews() {
        flag = getIntent().getBooleanExtra("flag", false);

        // Built once and reused; Cancel and OK only hide it, and onDestroy dismisses it.
        dialog = new Dialog(NormalLabelListActivity.this, R.style.dialog_progress);
        dialog.setContentView(R.layout.ll_chose_label_dialog);
        tvOk = (TextView) dialog.findViewById(R.id.tv_ok);
        tvCancel = (TextView) dialog.findViewById(R.id.tv_cancel);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.hide();
            }
        });

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the values stored by the last label tap; the caller reads them under
                // "name" and "desc".
                Intent data = new Intent();
                dialog.hide();
                data.putExtra("name", nameStr);
                data.putExtra("desc", descStr);

                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        flowLayout = (FlowLayout) findViewById(R.id.flowLayout);

        imgSupListCancel = (ImageView) findViewById(R.id.img_sup_list_cancel);
        imgSupListCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called after finish so this screen leaves with the slide-down animation instead
                // of the default.
                overridePendingTransition(R.anim.anim_none, R.anim.dialog_out_bottom);
            }
        });

        initLabels();
    }

    private void initLabels() {

        AVQuery<AVObject> query = AVQuery.getQuery("label");
        query.orderByAscending("orderNo");
        // With CACHE_THEN_NETWORK the callback can run twice, once for cached and once for network
        // results, so removeAllViews below keeps labels from being added twice.
        query.setCachePolicy(AVQuery.CachePolicy.CACHE_THEN_NETWORK);

        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null && !list.isEmpty()) {
                    flowLayout.removeAllViews();

                    for (int i = 0; i < list.size(); i++) {
                        final AVObject label = list.get(i);

                        final String name = label.getString("name");
                        final String desc = label.getString("description");
                        final String id = label.getObjectId();
                        View view = getRandomBgView(name);
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Logs an analytics event carrying the label's id and name.
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("id", id);
                                map.put("name", name);
                                MobclickAgent.onEvent(NormalLabelListActivity.this, "normalLabelEachItemClick", map);
                                nameStr = name;
                                descStr = desc;
                                if (flag) {
                                    dialog.show();
                                } else {
                                    // Reuses the OK path, which hides the (unshown) dialog and
                                    // finishes with the result.
                                    tvOk.performClick();
                                }
                            }
                        });
                        flowLayout.addView(view);
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (dialog != null) {
            // The dialog was only hidden up to now, so it is dismissed here to release its window
            // along with the activity.
            dialog.dismiss();
        }
    }
    /**
     * 生成标签视图，按文字长度选背景样式，颜色随机
     * @param content 标签文字
     */
    private View getRandomBgView(String content) {
        TextView textView = (TextView) LayoutInflater.from(NormalLabelListActivity.this).inflate(R.layout.tv_normal_label_item, null);

        Random random = new Random();
        int len = content.length();
        int index;
        // Picks the background width by text length: lengths 1 and 2 give 0, 3 gives 1, 4 gives 2,
        // and any other length, 0 included, gives 3; e.g. a 7-character name uses column 3.
        switch (len) {
            case 1: index = 0; break;
            case 2: index = 0; break;
            case 3: index = 1; break;
            case 4: index = 2; break;
            default: index = 3; break;
        }

        // nextInt(2) returns 0 or 1, picking the blue or red row.
        textView.setBackgroundResource(bgIds[random.nextInt(2)][index]);
        textView.setText(content);
        return textView;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume( this );
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
