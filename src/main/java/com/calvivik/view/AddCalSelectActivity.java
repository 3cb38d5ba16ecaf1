/*
 * Shows a one-choice list in a dialog and returns the chosen CaItem to the caller. The "type"
 * extra picks the mode: 0 lists three urgency levels, 1 lists reminder kinds (a fourth row only
 * when CalUtil.hasLocalCal is true), and 2 loads rows and their checked flags from EM_DBHelper.
 * The adapter reads the shared list, and tapping a row checks it and unchecks all others. The
 * confirm button calls quit, which puts the checked item in the result. Back and the top back
 * button return -1 with no data.
 */
package com.calvivik.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.R;
import com.calvivik.view.bean.CaItem;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.util.CalUtil;

import java.util.ArrayList;
import java.util.List;

public class AddCalSelectActivity extends BaseDialogActivity {
		private TextView title;
		private ListView listView;
		private View menu;
		private View top_back;
		private View sure;
		/**
		 * Any value other than 0, 1 or 2 (the default is -1) leaves the list empty, and quit then
		 * sets no result before finishing.
		 */
		private int type;//0 important 1 tiptype 2 calendartype
		private final int IMPORTANT = 0;
		private final int TIP_TYPE = 1;
		private final int TYPE = 2;
		private CaItem checked_item;
		/**
		 * Modes 0 and 1 fill this list; mode 2 replaces it with the database result.
		 */
		private List<CaItem> list = new ArrayList<CaItem>(1);
		private boolean isAdd;
		/**
		 * In modes 0 and 1 this is the index to pre-check, so it must be below the row count. For
		 * example, with no local calendar the reminder list has 3 rows, and a selected value of 3
		 * would throw.
		 */
		private int selected = 0;
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.add_cal_select);
			// This is the left inset in pixels for each row's divider; the last row's divider gets
			// no inset.
			paddLeft = getResources().getDimensionPixelSize(R.dimen.work_center_offset);
			title = (TextView) findViewById(R.id.title);
			menu = findViewById(R.id.menu);
			menu.setVisibility(View.INVISIBLE);
			top_back = findViewById(R.id.top_back);
			top_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					  setResult(-1);
				      finish();
				}
			});
			sure = findViewById(R.id.sure);
			sure.setVisibility(View.VISIBLE);
			sure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					quit();
				}
			});
			listView = (ListView) findViewById(R.id.list_view);
			Intent intent = getIntent();
			type = intent.getIntExtra("type",-1);
			isAdd = intent.getBooleanExtra("isAdd",false);
			selected = intent.getIntExtra("selected",0);
			if(type == IMPORTANT){
				title.setText(getResources().getString(R.string.urgentlevel));
				list.add(new CaItem(getResources().getString(R.string.general),"1",false));
				list.add(new CaItem(getResources().getString(R.string.important),"2",false));
				list.add(new CaItem(getResources().getString(R.string.emergency),"3",false));
				// Items are built unchecked, so after this exactly one row is checked.
				list.get(selected).setChecked(true);
			}else if(type == TIP_TYPE){
				title.setText(getResources().getString(R.string.tip_type));
				list.add(new CaItem(getResources().getString(R.string.not_remind),"1",false));
				list.add(new CaItem(getResources().getString(R.string.message),"2",false));
				list.add(new CaItem(getResources().getString(R.string.email),"3",false));
				boolean haveLocalCal = CalUtil.hasLocalCal(this);
				if(haveLocalCal)
				list.add(new CaItem(getResources().getString(R.string.local_agenda),"4",false));
				list.get(selected).setChecked(true);
			}else if(type == TYPE){
				title.setText(getResources().getString(R.string.type));
				String type_id = intent.getStringExtra("type_id");
	                // This filter string goes to queryCalType together with the type_id extra, and
	                // the returned rows bring their own checked flags.
	                String where = "id=0 or id>=7";
				list = EM_DBHelper.getEMDBHelper().queryCalType(type_id,where);
				// If several rows come back checked, the last one's index wins. If none is
				// checked, selected keeps the value from the intent.
				for(int i = 0;i<list.size();i++){
					CaItem catItem = list.get(i);
					if(catItem.isChecked()){
						selected = i;
					}
				}
			}
			listView.setAdapter(new SelectAdapter());
		}
		
		
		
		@Override
		public void onBackPressed() {
			setResult(-1);
		    finish();
		}
		
		/**
		 * The result code repeats the picker mode (0, 1 or 2), so the caller can tell which picker
		 * answered. checked_item is taken from the list here, so it holds the checked row even
		 * when that row was never drawn.
		 */
		private void quit() {
			Intent intent = new Intent();
			// This keeps the last checked row. With no checked row, checked_item keeps its earlier
			// value, which is null if no checked row was ever drawn.
			for (CaItem caItem : list) {
				if (caItem.isChecked()) {
					checked_item = caItem;
				}
			}
			intent.putExtra("CaItem", checked_item);
			switch(type){
			  case IMPORTANT:
				  setResult(0,intent);
			  break;
			  case TIP_TYPE:
				  setResult(1, intent);
			  break;
			  case TYPE:
				  setResult(2, intent);
			  break;
			}
			finish();
		}

		@Override
		protected void onDestroy() {
			super.onDestroy();
			// After this the adapter must not be used, since each of its methods reads list.
			if(list != null)
			list.clear();
			list = null;
		}
		private int paddLeft;
		class SelectAdapter extends BaseAdapter{

			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public Object getItem(int position) {
				return list.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				Holder holder;
				if(convertView == null){
					holder = new Holder();
					convertView = View.inflate(AddCalSelectActivity.this, R.layout.add_cal_item, null);
					holder.content = (TextView) convertView.findViewById(R.id.content);
					holder.checkImage = (ImageView) convertView.findViewById(R.id.check);
					holder.bottom_line = convertView.findViewById(R.id.bottom_line);
					convertView.setTag(holder);
					
				}else{
					holder = (Holder) convertView.getTag();
				}
				CaItem item = list.get(position);
				holder.content.setText(item.getName());
				// Drawing a checked row also records it in checked_item.
				if(item.isChecked()){
					checked_item = item;
					holder.checkImage.setVisibility(View.VISIBLE);
				}else{
					holder.checkImage.setVisibility(View.INVISIBLE);
				}
				if (position == list.size() - 1) {
					holder.bottom_line.setPadding(0,0, 0, 0);
				} else {
					holder.bottom_line.setPadding(paddLeft, 0, 0, 0);
				}
                // The listener is rebuilt on each bind, so a recycled view always acts for the row
                // it currently shows.
                final int curr_item = position;
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// This keeps a single checked row. notifyDataSetChanged then redraws every
						// check mark.
						for(int i= 0;i<list.size();i++){
							CaItem caItem = list.get(i);
							if(i == curr_item)
							caItem.setChecked(true);
							else
							caItem.setChecked(false);	
						}
						notifyDataSetChanged();
					}
				});
				return convertView;
			}
			
			/**
			 * Caches the row's child views on the recycled view's tag, so findViewById runs only
			 * when a view is inflated.
			 */
			class Holder{
				TextView content;
				View bottom_line;
				ImageView checkImage;
			}
		}
}
