package com.calvivik.pad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivik.view.bean.CaItem;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.util.CalUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 日程选择: 重要级别、提醒方式、 类型
 */

public class AddCalSelectActivity extends Activity{
	private View top_back;
	private View sure;
	
	private View menu;
	
	private TextView title;
	private ListView listView;
	/**
	 * These are the values of the "type" extra, and quit also uses them as result codes.
	 */
	private final int IMPORTANT = 0;
	private final int TIP_TYPE = 1;
	private final int TYPE = 2;
	private int type;
	private List<CaItem> list = new ArrayList<CaItem>(1);
	/**
	 * Updated whenever a checked row is drawn, then recomputed from the list in quit.
	 */
	private CaItem checked_item;
	
	private boolean isAdd;
	//原来选择的那个  
	private int selected = 0;
	
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_cal_select);
		
		// 窗口靠右显示, 宽度为屏幕宽度减去左侧导航菜单宽度
		Window w = getWindow();
		WindowManager.LayoutParams p =w.getAttributes();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int widthPixels = dm.widthPixels;
		// The window fills the screen minus the left navigation menu; for example, a 1280 px
		// screen with a 200 px menu gives 1080 px, and Gravity.RIGHT pins it to the right edge.
		p.width = widthPixels - FrameActivity.navmenu.getWidth();

		p.gravity = Gravity.RIGHT;

		w.setAttributes(p);
		
		title = (TextView)findViewById(R.id.title);
		menu = findViewById(R.id.menu);
		menu.setVisibility(View.INVISIBLE);
		
		top_back = findViewById(R.id.top_back);
		top_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AddCalSelectActivity.this.setResult(RESULT_OK);
				AddCalSelectActivity.this.finish();
				AddCalSelectActivity.this.overridePendingTransition(R.anim.up_in2,R.anim.up_out2);
			}
		});
		
		sure = findViewById(R.id.sure);
		sure.setVisibility(View.VISIBLE);
		sure.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				quit();
			}});
		
		listView = (ListView)findViewById(R.id.list_view);
		Intent intent = getIntent();
		// Defaults to -1, which matches no branch, so the list stays empty and quit sets no
		// result.
		type = intent.getIntExtra("type", -1);
		isAdd = intent.getBooleanExtra("isAdd", false);
		// For the fixed lists, selected is an index, so 0 checks the first entry.
		selected = intent.getIntExtra("selected", 0);
		
		if(type == IMPORTANT){
			title.setText(getResources().getString(R.string.urgentlevel));
			list.add(new CaItem(getResources().getString(R.string.general), "1",false));
			list.add(new CaItem(getResources().getString(R.string.important), "2",false));
			list.add(new CaItem(getResources().getString(R.string.emergency), "3",false));
			list.get(selected).setChecked(true);
		}else if(type == TIP_TYPE){
			title.setText(getResources().getString(R.string.tip_type));
			list.add(new CaItem(getResources().getString(R.string.not_remind), "1",false));
			list.add(new CaItem(getResources().getString(R.string.message), "2",false));
			list.add(new CaItem(getResources().getString(R.string.email), "3",false));
			// The local agenda option, code "4", is added only when CalUtil reports a local
			// calendar.
			if(CalUtil.hasLocalCal(this)){
				list.add(new CaItem(getResources().getString(R.string.local_agenda), "4",false));
			}
			list.get(selected).setChecked(true);
		}else if(type == TYPE){
			title.setText(getResources().getString(R.string.type));
			
			String type_id	 = intent.getStringExtra("type_id");
			// Category rows are limited to id 0 or id 7 and above. The checked flag arrives on the
			// queried items, so selected becomes the index of the last checked one.
			String where = "id=0 or id>=7";
			list = EM_DBHelper.getEMDBHelper().queryCalType(type_id,where);
			
			for(int i=0;i<list.size();i++){
				if(list.get(i).isChecked())
					selected = i;
			}
		}
		listView.setAdapter(new SelectAdapter());
	}
	
	
	class SelectAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public Object getItem(int i) {
			return list.get(i);
		}
		@Override
		public long getItemId(int i) {
			return i;
		}
		@Override
		public View getView(final int i, View view, ViewGroup viewgroup) {
			Holder holder;
			if(view == null){
				holder = new Holder();
				view = (View)View.inflate(AddCalSelectActivity.this, R.layout.add_cal_item, null);
				holder.content = (TextView)view.findViewById(R.id.content);
				holder.checkImage = (ImageView)view.findViewById(R.id.check);
				view.setTag(holder);
			}else{
				holder = (Holder)view.getTag();
			}
			final CaItem item = list.get(i);
			holder.content.setText(item.getName());
			if(item.isChecked()){
				checked_item = item;
				holder.checkImage.setVisibility(View.VISIBLE);
			}else{
				holder.checkImage.setVisibility(View.INVISIBLE);
			}
			
			final int curr_item = i;
			view.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view) {
					// Checks only the tapped row and clears the others, keeping a single checked
					// item, then redraws so the check mark moves.
					for(int i=0;i<list.size();i++){
						CaItem item = list.get(i);
						if(i == curr_item){
							item.setChecked(true);
						}else{
							item.setChecked(false);
						}
					}
					notifyDataSetChanged();
				}
				
			});
			
			return view;
		}
		class Holder{
			TextView content;
			ImageView checkImage;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back returns RESULT_OK with no intent, so the caller gets no CaItem.
		setResult(RESULT_OK);
		this.finish();
		this.overridePendingTransition(R.anim.up_in2,R.anim.up_out2);
	}
	
	private void quit()
	{
		Intent intent = new Intent();
		// checked_item follows the checked entry in the list, whether its row was drawn or not.
		for(int i=0;list != null && i<list.size();i++){
			if(list.get(i).isChecked())
				checked_item = list.get(i);
		}
		intent.putExtra("CaItem", checked_item);

		// The result code equals the type constant, so one caller can tell which picker returned;
		// any other type sets no result before finishing.
		switch(type){
		case IMPORTANT:
			setResult(0, intent);
			
			break;
		case TIP_TYPE:
			setResult(1,intent);
			break;
		case TYPE:
			setResult(2,intent);
			break;
		}
		this.finish();
		this.overridePendingTransition(R.anim.up_in2,R.anim.up_out2);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The list is cleared and then set to null, which is why quit's loop tests list for null.
		if(list != null){
			list.clear();
		}
		list = null;
	}
}
