/*
 * Shows a swipeable gallery of ghost pages with a sliding description panel and a per-page counter
 * that a tap raises by one and a second tap lowers again. initViews binds the views, sets the
 * pager adapter and start page, then wires the page listener and three click handlers. Every
 * handler indexes the parallel arrays by the pager's current item. counts and flags are static, so
 * a page's count and toggle survive leaving and reopening this screen while the process lives.
 */
package com.midevo.wtghost.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midevo.wtghost.MyApplication;
import com.midevo.wtghost.R;
import com.easyandroidanimations.library.SlideInAnimation;
import com.easyandroidanimations.library.SlideOutAnimation;
import com.umeng.analytics.MobclickAgent;

public class WelcomeInfoActivity extends Activity {

    private ViewPager vpWelcomeInfo;
    private LinearLayout llDescription;
    private LinearLayout llGuiQi;
    private TextView tvDescriptionTitle;
    private TextView tvDescriptionContent;
    private TextView tvCount;
    private ImageView imgCount;

    private ImageView imgInfoReturn;
    private ImageView imgInfoDescription;

    /**
     * True while the description panel is slid in; flipped by the description button and cleared
     * when the page changes.
     */
    private boolean isShowDesc = false;

    /**
     * Drawable ids for the pages; its length is the adapter's page count, and instantiateItem
     * indexes it by page.
     */
    private int[] imgResIds = new int[]{};
    /**
     * Per-page counter values, indexed by pager page and shared by every instance of this activity
     * in the process.
     */
    private static int[] counts = new int[]{380, 245, 123, 666};
    /**
     * Per-page toggle: true means the next counter tap adds one and turns the icon red, false
     * means it subtracts one and restores the plain icon.
     */
    private static boolean[] flags = new boolean[]{true, true, true, true};

    /**
     * Description bodies, indexed by pager page like descriptionTitles, counts and flags, so any
     * page index shown must exist in all four arrays.
     */
    private String[] descriptionContents = new String[]{"市井之下，常有蛙人。",
            "只有孩童大小的妖怪，经常给伐木工人提供帮助，以便得到酒和米饭团的奖励。喜相扑水摔跤，有时也以作弄人类为乐。",
            "旅途常见无首无掌之佛像，不明其因。一老者诉：四十年前有数万小鬼。臂带红袖。三足，有头无核，腰间一条铁皮带。人称三足红袖。蛮力甚大，断佛手。锤佛头，扣其珠，场面极恐。近年闻有数地古建毁之，不知是此怪化人而为之！",
            "虽体型小，但重如山。一般出现在沙发和床上。每当你拿着PAD和手机在床 上玩游戏和刷微博的时候就出现，压住你，如鬼压身动弹不得，左手持利剑，不得抬头。右手控制你的手不停的玩游戏刷微博。"};
    // One title per description; the second ghost has none.
    private String[] descriptionTitles = new String[]{"井底蛙人", "", "三足红袖", "压身持刀童"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_info);
        initViews();
    }

    private void initViews() {
        // Starting page, read from the launching intent and defaulting to 0. It also indexes
        // counts and flags for the first render at the end of initViews.
        final int position = getIntent().getIntExtra("position", 0);
        imgCount = (ImageView) findViewById(R.id.img_count);
        tvCount = (TextView) findViewById(R.id.tv_count);
        llGuiQi = (LinearLayout) findViewById(R.id.ll_guiqi);
        llDescription = (LinearLayout) findViewById(R.id.ll_welcome_info_description);
        tvDescriptionTitle = (TextView) findViewById(R.id.tv_welcome_info_description_title);
        tvDescriptionContent = (TextView) findViewById(R.id.tv_welcome_info_description_content);
        imgInfoReturn = (ImageView) findViewById(R.id.img_info_return);
        imgInfoDescription = (ImageView) findViewById(R.id.img_info_description);
        vpWelcomeInfo = (ViewPager) findViewById(R.id.vp_welcome_info);

        Typeface typeface = ((MyApplication) getApplication()).getTypeFaceSiYuan();
        tvDescriptionTitle.setTypeface(typeface);
        tvDescriptionContent.setTypeface(typeface);

        // Each page is a bare ImageView created on demand; isViewFromObject works because that
        // view itself is returned as the page key, and destroyItem removes it again.
        vpWelcomeInfo.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imgResIds.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView img = new ImageView(WelcomeInfoActivity.this);
                img.setImageResource(imgResIds[position]);
                container.addView(img);
                return img;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Set before the page listener is attached, so onPageSelected does not fire for the first
        // page. The end of initViews renders that page's counter instead.
        vpWelcomeInfo.setCurrentItem(position);
        vpWelcomeInfo.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Swiping hides the description panel at once, without animation, and resets
            // isShowDesc so the next tap slides in the new page's text; the counter and icon are
            // then redrawn from the static arrays.
            @Override
            public void onPageSelected(int position) {
                llDescription.setVisibility(View.INVISIBLE);
                isShowDesc = false;
                tvCount.setText(counts[position] + "");
                if (!flags[position]) {
                    imgCount.setImageResource(R.drawable.info_guiqi_red);
                } else {
                    imgCount.setImageResource(R.drawable.info_guiqi);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        imgInfoReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imgInfoDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title and text are read from the page visible at tap time. The flag flips
                // after either animation starts, so taps alternate between sliding in and sliding
                // out.
                if (!isShowDesc) {
                    tvDescriptionTitle.setText(descriptionTitles[vpWelcomeInfo.getCurrentItem()]);
                    tvDescriptionContent.setText(descriptionContents[vpWelcomeInfo.getCurrentItem()]);
                    new SlideInAnimation(llDescription).setDirection(3)
                            .setDuration(1000).animate();
                } else {
                    new SlideOutAnimation(llDescription).setDirection(3)
                            .setDuration(1000).animate();
                }
                isShowDesc = !isShowDesc;
            }
        });

        llGuiQi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: page 0 starts at 380 with flag true; one tap shows 381 with the red
                // icon and sets the flag false, a second tap shows 380 with the plain icon and
                // sets it true again.
                int i = vpWelcomeInfo.getCurrentItem();
                if (flags[i]) {
                    tvCount.setText((++counts[i]) + "");
                    imgCount.setImageResource(R.drawable.info_guiqi_red);
                } else {
                    imgCount.setImageResource(R.drawable.info_guiqi);
                    tvCount.setText((--counts[i]) + "");
                }
                flags[i] = !flags[i];
            }
        });

        tvCount.setText(counts[position] + "");
        // A red icon means this page has already been bumped (flag false), matching what the
        // counter click and onPageSelected show.
        if (!flags[position]) {
            imgCount.setImageResource(R.drawable.info_guiqi_red);
        } else {
            imgCount.setImageResource(R.drawable.info_guiqi);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause so the analytics library can time each visit to this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


}
