/*
 * Displays a pushed message whose intent extras choose its form: type "text" fills the title and
 * body views, while type "url" hides them and loads the address in an embedded WebView. The layout
 * is decided once in initView from the launching intent. Two analytics libraries open sessions in
 * onResume and close them in onPause, and the back key steps through the web view's history.
 */
package com.midevo.wtghost.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.midevo.wtghost.R;
import com.midevo.wtghost.widget.BeautifulTextView;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

public class AvosReceiverActivity extends Activity {

    private ImageView imgPushClose;
    private LinearLayout llPushText;
    private BeautifulTextView tvPushTitle;
    private BeautifulTextView tvPushContent;
    private WebView wbPush;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avos_receiver);

        initView();
    }

    private void initView() {
        imgPushClose = (ImageView) findViewById(R.id.img_push_close);
        llPushText = (LinearLayout) findViewById(R.id.ll_push_text);
        tvPushTitle = (BeautifulTextView) findViewById(R.id.tv_push_title);
        tvPushContent = (BeautifulTextView) findViewById(R.id.tv_push_content);
        wbPush = (WebView) findViewById(R.id.wb_push);

        // Scripts may run in the loaded page, while file access is turned off for it.
        wbPush.getSettings().setJavaScriptEnabled(true);
        wbPush.getSettings().setAllowFileAccess(false);

        imgPushClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        wbPush.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps every followed link inside this
                // WebView instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String type = bundle.getString("type");
            // Any other type value matches no case and leaves the layout's default visibility.
            switch (type) {
                case "text":
                    String title = bundle.getString("pushTitle");
                    String content = bundle.getString("pushContent");
                    // Empty or missing strings keep whatever text the layout declares.
                    if (!TextUtils.isEmpty(title)) {
                        tvPushTitle.setText(title);
                    }
                    if (!TextUtils.isEmpty(content)) {
                        tvPushContent.setText(content);
                    }

                    wbPush.setVisibility(View.GONE);
                    llPushText.setVisibility(View.VISIBLE);
                    break;
                case "url":
                    llPushText.setVisibility(View.GONE);
                    wbPush.setVisibility(View.VISIBLE);
                    String url = bundle.getString("url");
                    // Only http or https addresses are loaded; anything else leaves the web view
                    // blank.
                    if(!TextUtils.isEmpty(url) && URLUtil.isNetworkUrl(url)){
                        wbPush.loadUrl(url);
                    }
                    break;
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Both libraries get matching resume and pause calls, so each sees a session start and
        // end.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        StatService.onPause(this);
    }


    @Override
    public void onBackPressed() {
        // Does not call super, so back never closes the screen; the close image is the way out
        // through finish.
        wbPush.goBack();
    }
}
