/*
 * Settings screen for a logged-in user; with no current user it finishes at once. Rows pair titles
 * from a string-array resource with icons from imgResIds by index. A tap on a row runs the
 * CallBack stored in callBacks at the same position, and a null slot makes that row do nothing.
 * The actions open profile editing (or login when the session has ended), the about page, a
 * feedback email or the more-apps screen. Each action logs an analytics event, and
 * onResume/onPause report the session.
 */
package com.midevo.wtghost.common.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVUser;
import com.midevo.wtghost.R;
import com.midevo.wtghost.common.utils.SystemUtils;
import com.midevo.wtghost.common.utils.ViewHolder;
import com.midevo.wtghost.common.widget.MyToast;
import com.umeng.analytics.MobclickAgent;

public class SettingActivity extends ActionBarActivity {

    private ListView lvSetting;

    private ImageView imgReturn;
    
    private String[] titles;
    /**
     * Icons in row order. getView indexes this array by row position, so it must hold an entry for
     * every title.
     */
    private int[] imgResIds = {R.drawable.selector_setting_user,
							   R.drawable.selector_setting_team,
							   R.drawable.selector_setting_feeback,
							   R.drawable.selector_setting_evaluation,
							   R.drawable.selector_setting_more_apps};
    /**
     * One slot per title, indexed by row position, so rows and actions must stay in the same
     * order.
     */
    private CallBack[] callBacks;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();
    }

    private void initView() {
    	if (AVUser.getCurrentUser() == null) {
    		finish();
    	} else {
    		titles = getResources().getStringArray(R.array.setting_list_titles);
    		
    		lvSetting = (ListView) findViewById(R.id.lv_setting);
    		// Sized from titles so that any row position is a valid index.
    		callBacks = new CallBack[titles.length];
    		
    		lvSetting.setAdapter(new SettingAdapter(titles, imgResIds));

    		imgReturn= (ImageView) findViewById(R.id.img_setting_return);
    		imgReturn.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				MobclickAgent.onEvent(SettingActivity.this, "sReturn");
    				finish();
    			}
    		});
    		
    		//编辑资料
    		callBacks[0] = new CallBack() {
    			@Override
    			public void done() {
    				MobclickAgent.onEvent(SettingActivity.this, "sUserInfo");
    				// Checked again at tap time, because the session may have ended after initView
    				// ran.
    				if (AVUser.getCurrentUser() == null) {
    					Intent intent  = new Intent(SettingActivity.this, LoginActivity.class);
    					// FLAG_ACTIVITY_CLEAR_TASK only takes effect together with
    					// FLAG_ACTIVITY_NEW_TASK, so both are set to clear the back stack.
    					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    					startActivity(intent);
    					// Finishing keeps this screen from staying under the login screen.
    					finish();
    				} else {
    					startActivity(new Intent(SettingActivity.this, UserInfoSettingActivity.class));
    				}
    			}
    		};
    		
    		//关于我们
    		callBacks[1] = new CallBack() {
    			@Override
    			public void done() {
    				MobclickAgent.onEvent(SettingActivity.this, "sAboutUs");
    				startActivity(new Intent(SettingActivity.this, AboutUsActivity.class));
    			}
    		};
    		
    		//意见反馈
    		callBacks[2] = new CallBack() {
    			@Override
    			public void done() {
    				MobclickAgent.onEvent(SettingActivity.this, "sFeekback");
    				try {
    					// ACTION_SENDTO with a mailto: URI limits the handlers to email apps.
    					Intent emailIntent = new Intent(Intent.ACTION_SENDTO); 
    					Uri data = Uri.parse("mailto:feedback@mailbox.example");
    					emailIntent.setData(data);
    					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "「捉妖记」意见反馈");
    					// mail_text is a format string filled with version name, phone type and
    					// system version in that order, so its placeholders must match that order.
    					emailIntent.putExtra(Intent.EXTRA_TEXT, String.format(getResources().getString(R.string.mail_text), SystemUtils.getVersionName(SettingActivity.this), SystemUtils.getPhoneType(), SystemUtils.getSystemVersion()));
    					// Throws when no email app is installed, and the catch shows a toast
    					// instead.
    					startActivity(emailIntent);
    				} catch (Exception e) {
						MyToast.showToast(SettingActivity.this, "调用邮箱服务失败", 0, Toast.LENGTH_LONG);
					}
    			}
    		};
    		
    		//推荐更多app
    		callBacks[4] = new CallBack() {
    			@Override
    			public void done() {
    				MobclickAgent.onEvent(SettingActivity.this, "sMoreApp");
    				startActivity(new Intent(SettingActivity.this, MoreAppActivity.class));
    			}
    		};
    		
    		lvSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view, int position,
    								    long id) {
    				// Slots left unset do nothing when tapped.
    				if (callBacks[position] != null ) {
    					callBacks[position].done();
    				}
    			}
    		});
    	}
    	
    }
    
    private class SettingAdapter extends BaseAdapter {

    	private String[] titles;
		private int[] imgResIds;
		private CallBack[] callBacks;
		
		public SettingAdapter(String[] titles, int[] imgResIds) {
			this.titles = titles;
			this.imgResIds = imgResIds;
		}
    	
		@Override
		public int getCount() {
			return titles.length;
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
				convertView = LayoutInflater.from(SettingActivity.this).inflate(R.layout.rl_setting_item, null);
			}
			ImageView img = (ImageView)ViewHolder.get(convertView, R.id.img_setting_item_img);
			TextView title = (TextView)ViewHolder.get(convertView, R.id.tv_setting_item_title);
			// Both arrays are read at the same position, so they must stay aligned.
			img.setImageResource(imgResIds[position]);
			title.setText(titles[position]);
			return convertView;
		}
    }
    
    /**
     * 设置项点击回调
     */
	private interface CallBack {
    	/**
    	 * Runs the action for one settings row and is called from the list's item click listener.
    	 */
    	public abstract void done();
    };

	@Override
	public void onResume() {
		super.onResume();
		// Pairs with onPause so the analytics agent tracks time spent on this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
