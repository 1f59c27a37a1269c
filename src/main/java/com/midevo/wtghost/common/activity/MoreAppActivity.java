/*
 * Shows a list of recommended apps and sends a tap on a row to the store page of that app. The
 * list comes from the remote config parameter "more_apps", with a built-in JSON array used when no
 * value is available. initView, run from onCreate after setContentView, parses that list once into
 * data. The row adapter and the click listener both read rows from data by list position. onResume
 * and onPause report the session to the analytics agent.
 */
package com.midevo.wtghost.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.midevo.wtghost.R;
import com.midevo.wtghost.common.utils.ViewHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Description: 推荐更多app</p>
 */
public class MoreAppActivity extends Activity {

    private ImageView imgReturn;
    private ListView lvApps;

    /**
     * Parsed app list, with one JSON object per row. It stays null when parsing fails, and then no
     * adapter is set, so the list shows no rows.
     */
    private JSONArray data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_app);
        initView();
    }

    private void initView() {
        // Icons get corners rounded with radius 15 and are cached in memory and on disk. The value
        // is final so the anonymous adapter can capture it.
        final DisplayImageOptions options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(15)).cacheOnDisk(true).cacheInMemory(true).build();
        String defaultData = "[{\"icon\":\"http://icons.example/2dhDdEDLRj9jpvHsp20c7V5G2hFHKI2lnWiXqFk4.png\",\"packgeName\":\"me.xieba.poems.app\",\"name\":\"给孩子的诗\",\"description\":\"给孩子，也给曾是孩子的你\"},{\"icon\":\"http://icons.example/XwUEgxH3kTSYMydvIMzBNvnzDQ46ACvcWb8mW5gF.png\",\"packgeName\":\"com.beautifulreading.ieileen.app\",\"name\":\"张爱玲\",\"description\":\"张爱玲最后遗作《少帅》大陆首发\"}]";
        // Returns the fetched value of "more_apps", or defaultData when none is available.
        String jsonData = AVAnalytics.getConfigParams(this, "more_apps", defaultData);
        try {
            // Invalid JSON throws here, so the catch below leaves data null.
            data = new JSONArray(jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        imgReturn = (ImageView) findViewById(R.id.img_return);
        imgReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        lvApps = (ListView) findViewById(R.id.lv_more_app_list);
        if (data != null) {
            lvApps.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    // One row per array entry; the default list has two entries, so it gives two
                    // rows.
                    return data.length();
                }

                @Override
                public Object getItem(int position) {
                    // The click listener reads entries from data by position, so no item object or
                    // id is needed.
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Inflates only when the ListView has no recycled row to offer.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(MoreAppActivity.this).inflate(R.layout.more_apps_list_item, null);
                    }
                    ImageView imgIcon = (ImageView) ViewHolder.get(convertView, R.id.img_app_icon);
                    TextView tvName = (TextView) ViewHolder.get(convertView, R.id.tv_app_name);
                    TextView tvDescription = (TextView) ViewHolder.get(convertView, R.id.tv_app_description);
                    // A reused row is cleared first, so an entry with a missing key does not show
                    // the text or icon of the entry this row held before.
                    tvName.setText("");
                    tvDescription.setText("");
                    // Stops any pending icon load for this view, so a slower earlier download
                    // cannot land on the reused row.
                    ImageLoader.getInstance().cancelDisplayTask(imgIcon);
                    imgIcon.setImageDrawable(null);

                    try {
                        // Throws JSONException if the entry is not an object or a key is missing.
                        // The fields not yet set then stay blank.
                        JSONObject json = data.getJSONObject(
                                position);
                        String iconUrl = json.getString("icon");
                        json.getString("packgeName");
                        String name = json.getString("name");
                        String description = json.getString("description");

                        // Loads the icon asynchronously with the rounded, cached options.
                        ImageLoader.getInstance().displayImage(iconUrl, imgIcon, options);
                        tvName.setText(name);
                        tvDescription.setText(description);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return convertView;
                }
            });
        }

        lvApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // A missing key throws here, so neither the event nor the launch happens.
                    String packageName = data.getJSONObject(position).getString("packgeName");

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("name", data.getJSONObject(position).getString("name"));
                    MobclickAgent.onEvent(MoreAppActivity.this, "mEachApp", map);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + packageName));
                    // The activity is started only if some app can handle the URI. Otherwise the
                    // tap does nothing instead of throwing ActivityNotFoundException.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with onPause to mark the visible span of this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
