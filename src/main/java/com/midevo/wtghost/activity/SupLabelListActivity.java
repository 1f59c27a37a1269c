/*
 * Shows a list of 17 labels, each row built from the same index in three parallel arrays, and
 * returns the tapped row's index to the caller as the "position" extra with RESULT_OK. A tap
 * stores the index in currentPosition; then either a confirmation dialog's OK button or a direct
 * click on that button sets the result and finishes. The "flag" intent extra chooses between these
 * two paths. Tapping the close image finishes without setting a result.
 */
package com.midevo.wtghost.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midevo.wtghost.R;
import com.midevo.wtghost.common.utils.ViewHolder;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class SupLabelListActivity extends Activity {
	
	private ImageView imgSupListCancel;
	private ListView lvSup;
	
	private Dialog dialog;
	private TextView tvOk,tvCancel;
	
	/**
	 * imgIds, titles and contents must stay aligned and equally long: the adapter's row count
	 * comes from imgIds, so a shorter titles or contents array would throw an out-of-bounds
	 * exception in getView.
	 */
	private int[] imgIds = new int[]{R.drawable.sup_img_1,R.drawable.sup_img_2,R.drawable.sup_img_3,
			R.drawable.sup_img_4,R.drawable.sup_img_5,R.drawable.sup_img_6,R.drawable.sup_img_7,
			R.drawable.sup_img_8,R.drawable.sup_img_9,R.drawable.sup_img_10,R.drawable.sup_img_11,
			R.drawable.sup_img_12,R.drawable.sup_img_13,R.drawable.sup_img_14,R.drawable.sup_img_15,
			R.drawable.sup_img_16,R.drawable.sup_img_17,};
	private String[] titles = new String[]{"吃人鼓妖","黄牛精","六臂油蛛","卖屎道人","墙灵","人面房瘤","人言",
			"肉坨子","三姑六婆","双头臭脸","霾仙","压身持刀童","羊头鼠尾","地狱夜车","照妖曲心镜","租精",
			"诅咒罗汉"}; 
	private String[] contents = new String[]{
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
	 * Written by the item click before the OK handler reads it; it stays 0 until a row is tapped.
	 */
	private int currentPosition = 0;
	// when set, a confirmation dialog is shown before the chosen label is returned
	private boolean flag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sup_label_list);
		
		initViews();
	}

	
	private void initViews() {
		// A missing extra means false, so the label is returned without asking.
		flag = getIntent().getBooleanExtra("flag", false);
		
		// One dialog is built here and reused for every tap; the buttons only hide it, so it is
		// dismissed in onDestroy.
		dialog = new Dialog(this,R.style.dialog_progress);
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
				// Both the dialog's OK button and the direct path run this handler. For example,
				// tapping the third row returns position 2.
				dialog.hide();
				Intent data = new Intent();
				data.putExtra("position", currentPosition);
				setResult(RESULT_OK, data);
				finish();
				// Called after finish so the closing activity slides out toward the bottom.
				SupLabelListActivity.this.overridePendingTransition(R.anim.anim_none, R.anim.dialog_out_bottom);
			}
		});
		
		
		imgSupListCancel = (ImageView) findViewById(R.id.img_sup_list_cancel);
		lvSup = (ListView) findViewById(R.id.lv_sup);
		
		imgSupListCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// No setResult here, so the caller receives RESULT_CANCELED with no data.
				finish();
				overridePendingTransition(R.anim.anim_none, R.anim.dialog_out_bottom);
			}
		});
		
		lvSup.setAdapter(new MyAdapter(imgIds, titles, contents));
		lvSup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Sends an analytics event carrying the tapped label's title.
				HashMap<String,String> map = new  HashMap<String,String>();
				map.put("name", titles[position]);
				MobclickAgent.onEvent(SupLabelListActivity.this,"supLabelEachItemClick",map);
				
				currentPosition = position;
				if(flag){
					dialog.show();
				}else{
					// performClick runs the OK listener at once, so without the flag a single tap
					// returns the result.
					tvOk.performClick();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// dismiss, not hide, releases the dialog's window before the activity goes away.
		if(dialog != null){
			dialog.dismiss();
		}
	}
	
	private class MyAdapter extends BaseAdapter{
		
		private int[] headImgIds;
		private String[] titles ,contents;

		public MyAdapter(int[] headImgIds, String[] titles,
				String[] contents) {
			super();
			this.headImgIds = headImgIds;
			this.titles = titles;
			this.contents = contents;
		}

		@Override
		public int getCount() {
			return headImgIds.length;
		}

		@Override
		public Object getItem(int position) {
			// The click listener works from the position alone, so these return fixed values.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused and only a new one is inflated; every field is then
			// overwritten for the current position.
			if(convertView == null){
				convertView = LayoutInflater.from(SupLabelListActivity.this).inflate(R.layout.rl_sup_list_item, null);
			}
			
			ImageView imgHead = ViewHolder.get(convertView, R.id.img_sup_head);
			TextView tvTitle = ViewHolder.get(convertView, R.id.tv_sup_title);
			TextView tvContent = ViewHolder.get(convertView, R.id.tv_sup_content);
			
			imgHead.setImageResource(headImgIds[position]);
			tvTitle.setText(titles[position]);
			tvContent.setText(contents[position]);
			
			return convertView;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPause call below so the analytics library can track this screen's
		// visits.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
