/*
 * Gathers favorite-search filters on a dialog-style screen and returns them to the caller as an
 * activity result. Three listener classes keep three single-choice groups in step: type images,
 * importance labels and location labels. Each listener writes the chosen position or value into a
 * field. The location choices come from an asynchronous query to the server's favorite-directory
 * plugin, get two fixed entries put in front, and are laid out three per row. Search returns
 * typeValue, importantValue, loacationValue and the trimmed condition text with RESULT_OK, while
 * cancel or back finishes without setting a result.
 */
package com.calvivik.view;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectSearchActivity extends BaseDialogActivity implements android.view.View.OnClickListener{
	
	private TypeListener typeListener;
	private ImportantListener importantListenrer;
	private LocationListener locationListener;
	/**
	 * String form of an index into typeView: "0" is all_image, "1" is message_image and "2" is
	 * picture_image.
	 */
	private String typeValue="0";
	/**
	 * String form of an index into importantView, from "0" to "3"; onCreate parses it to preselect
	 * a label.
	 */
	private String importantValue = "0";
	/**
	 * The default "" equals the value of the fixed all-directories entry added in the fetch
	 * callback, so that entry starts selected.
	 */
	private String loacationValue = "";
	/**
	 * The order of the three lists matters, because the listeners turn a label's position in its
	 * list into the stored value.
	 */
	private List<TextView> importantView = new ArrayList<TextView>(); 
	private List<TextView> loacationView = new ArrayList<TextView>();
	private List<ImageView> typeView = new ArrayList<ImageView>();
	private LinearLayout location_layout;
	private TextView condition_text ;
	/**
	 * Kept so onDestroy can cancel the directory fetch.
	 */
	private AsyncTask task;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collect_search_layout);
		condition_text = (TextView) findViewById(R.id.condition_text);
		typeListener = new TypeListener();
		ImageView all_image = (ImageView)findViewById(R.id.all_image);
		all_image.setOnClickListener(typeListener);
		typeView.add(all_image);
		ImageView message_image = (ImageView)findViewById(R.id.message_image);
		message_image.setOnClickListener(typeListener);
		typeView.add(message_image);
		// With the default "0", neither check fires; they only switch the image to its selected
		// drawable when typeValue already holds "1" or "2".
		if(typeValue.equals("1")){
			message_image.setImageResource(R.drawable.collect_message_select);
		}
		ImageView picture_image = (ImageView)findViewById(R.id.picture_image);
		picture_image.setOnClickListener(typeListener);
		typeView.add(picture_image);
		if(typeValue.equals("2")){
			picture_image.setImageResource(R.drawable.collect_picture_select);
		}
		findViewById(R.id.cancle).setOnClickListener(this);
		findViewById(R.id.search).setOnClickListener(this);
		findViewById(R.id.top_back).setOnClickListener(this);
		((TextView)findViewById(R.id.title)).setText(R.string.search);
		
		location_layout = (LinearLayout) findViewById(R.id.location_layout);
		importantListenrer = new ImportantListener();
		TextView impont_all = (TextView)findViewById(R.id.impont_all);
		impont_all.setOnClickListener(importantListenrer);
		importantView.add(impont_all);
		TextView general = (TextView)findViewById(R.id.general);
		general.setOnClickListener(importantListenrer);
		importantView.add(general);
		TextView attation = (TextView)findViewById(R.id.attation);
		attation.setOnClickListener(importantListenrer);
		importantView.add(attation);
		TextView important = (TextView)findViewById(R.id.important);
		important.setOnClickListener(importantListenrer);
		importantView.add(important);
		// This must run after all four labels are added, because the parsed value indexes
		// importantView. With "0" it clicks impont_all, so ImportantListener marks that label
		// selected.
		importantView.get(Integer.parseInt(importantValue)).performClick();
		
		// Fetches the directories off the UI thread. The success callback builds the location
		// grid. The error callback does nothing, so after a failure no location labels appear and
		// loacationValue stays "".
		task = EMobileTask.doAsyncReturnAsyTask(this,null,null, new Callable<ArrayList<HashMap<String , String>>>() {
			@SuppressWarnings("deprecation")
			@Override
			public ArrayList<HashMap<String, String>> call() throws Exception {
				ArrayList<HashMap<String , String>> result = new ArrayList<HashMap<String,String>>();
				// Removes "/client.do" from the server address so the plugin path is appended to
				// the same base.
				String url = Constants.serverAdd.replace("/client.do", "")+
						"/mobile/plugin/social/FavDirOperation.jsp?action=query";
				JSONObject json = EMobileApplication.mClient.getAndGetJson(url);
				// Each databody entry becomes a map from its title to "name" and from its id to
				// "value".
				JSONArray databody = ActivityUtil.getArrDataFromJson(json, "databody");
				for(int i=0; i<databody.length(); i++){
					JSONObject item = databody.getJSONObject(i);
					HashMap<String , String> map = new HashMap<String, String>();
					map.put("name", ActivityUtil.getDataFromJson(item, "title"));
					map.put("value", ActivityUtil.getDataFromJson(item, "id"));
					result.add(map);
				}
				return result;
			}
		}, new com.calvivik.view.task.Callback<ArrayList<HashMap<String , String>>>() {
			@Override
			public void onCallback(ArrayList<HashMap<String , String>> result) {
				// The two fixed entries go in at positions 0 and 1, ahead of the server entries.
				// LocationListener indexes this same list.
				HashMap<String , String> map1 = new HashMap<String, String>();
				HashMap<String , String> map2 = new HashMap<String, String>();
				map1.put("name", "全部目录");
				map1.put("value", "");
				result.add(0, map1);
				map2.put("name", "我的收藏");
				map2.put("value", "-1");
				result.add(1, map2);
				locationListener = new LocationListener(result);
				// For example, if the server returns 5 directories the list has 7 entries, so
				// lineCount is 2 and leftCount is 1. Two full rows cover indices 0 to 5, and a
				// last row shows index 6 only.
				int lineCount = result.size()/3;
				int leftCount = result.size()%3;
				int currIndex = 0;
				for(int i=0; i<lineCount; i++){
					HashMap<String , String> item = result.get(currIndex++);
					View view = View.inflate(CollectSearchActivity.this, R.layout.collect_important_item, null);
					TextView item_0 = (TextView) view.findViewById(R.id.item_0);
					item_0.setVisibility(View.VISIBLE);
					item_0.setText(item.get("name"));
					item_0.setOnClickListener(locationListener);
					// The tag is currIndex after its post-increment, so each label carries its
					// 1-based position; the first label gets tag 1.
					item_0.setTag(currIndex);
					item_0.setMinWidth(210);
					// Preselects the label whose value matches the current loacationValue.
					if(loacationValue.equals(item.get("value"))){
						item_0.setSelected(true);
					}
					loacationView.add(item_0);
					item = result.get(currIndex++);
					TextView item_two = (TextView) view.findViewById(R.id.item_two);
					item_two.setVisibility(View.VISIBLE);
					item_two.setText(item.get("name"));
					item_two.setOnClickListener(locationListener);
					item_two.setTag(currIndex);
					item_two.setMinWidth(210);
					if(loacationValue.equals(item.get("value"))){
						item_two.setSelected(true);
					}
					loacationView.add(item_two);
					
					item = result.get(currIndex++);
					TextView item_three = (TextView) view.findViewById(R.id.item_three);
					item_three.setVisibility(View.VISIBLE);
					item_three.setText(item.get("name"));
					item_three.setOnClickListener(locationListener);
					item_three.setTag(currIndex);
					item_three.setMinWidth(210);
					if(loacationValue.equals(item.get("value"))){
						item_three.setSelected(true);
					}
					loacationView.add(item_three);
					
					location_layout.addView(view);
				}
				// The remainder row fills item_0, and also item_two when leftCount is 2.
				// item_three is not touched here.
				if(leftCount>0){
					HashMap<String , String> item = result.get(currIndex++);
					View view = View.inflate(CollectSearchActivity.this, R.layout.collect_important_item, null);
					TextView item_0 = (TextView) view.findViewById(R.id.item_0);
					item_0.setVisibility(View.VISIBLE);
					item_0.setText(item.get("name"));
					item_0.setOnClickListener(locationListener);
					item_0.setTag(currIndex);
					item_0.setMinWidth(210);
					if(loacationValue.equals(item.get("value"))){
						item_0.setSelected(true);
					}
					loacationView.add(item_0);
					if(leftCount>1){
						item = result.get(currIndex++);
						TextView item_two = (TextView) view.findViewById(R.id.item_two);
						item_two.setVisibility(View.VISIBLE);
						item_two.setText(item.get("name"));
						item_two.setOnClickListener(locationListener);
						item_two.setTag(currIndex);
						item_two.setMinWidth(210);
						if(loacationValue.equals(item.get("value"))){
							item_two.setSelected(true);
						}
						loacationView.add(item_two);
					}
					location_layout.addView(view);
				}
			}
		}, new com.calvivik.view.task.Callback<Exception>() {
			@Override
			public void onCallback(Exception pCallbackValue) {
			}
		});
		
	}
	
	@Override
	protected void onDestroy() {
		// cancel(true) also interrupts the task if it is running. Clearing the field keeps
		// onDestroy from acting on it twice.
		if(task!=null){
			task.cancel(true);
			task = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancle:
		case R.id.top_back:
			finish();
			break;
		case R.id.search:
			Intent intent = new Intent();
			intent.putExtra("typeValue", typeValue);
			intent.putExtra("importantValue", importantValue);
			intent.putExtra("loacationValue", loacationValue);
			// Trimmed, so a condition made only of spaces is returned as "".
			intent.putExtra("condition", condition_text.getText().toString().trim());
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		}
	}
	
	/**
	 * Visits all three images: the clicked one gets its selected drawable and its index becomes
	 * typeValue, and the others get their unselected drawables. This depends on typeView holding
	 * all, message and picture in that order.
	 */
	class TypeListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			for(int i=0; i<typeView.size(); i++){
				ImageView imageView = typeView.get(i);
				if(imageView.getId()==v.getId()){
					typeValue=i+"";
					switch (imageView.getId()) {
					case R.id.all_image:
						imageView.setImageResource(R.drawable.collect_all_select);
						break;
					case R.id.message_image:
						imageView.setImageResource(R.drawable.collect_message_select);
						break;
					case R.id.picture_image:
						imageView.setImageResource(R.drawable.collect_picture_select);
						break;
					}
				}else{
					switch (imageView.getId()) {
					case R.id.all_image:
						imageView.setImageResource(R.drawable.collect_all_unselect);
						break;
					case R.id.message_image:
						imageView.setImageResource(R.drawable.collect_message_unselect);
						break;
					case R.id.picture_image:
						imageView.setImageResource(R.drawable.collect_picture_unselect);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Keeps exactly one of the four labels selected and stores the clicked label's index (0 to 3)
	 * as importantValue.
	 */
	class ImportantListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			for(int i=0; i<importantView.size(); i++){
				TextView textView = importantView.get(i);
				if(v.getId()==textView.getId()){
					textView.setSelected(true);
					importantValue=i+"";
				}else{
					textView.setSelected(false);
				}
			}
		}
	}
	
	/**
	 * Holds the list built in the fetch callback. Label i in loacationView lines up with
	 * result.get(i) because labels were added in list order.
	 */
	class LocationListener implements View.OnClickListener{
		ArrayList<HashMap<String , String>> result;
		public LocationListener(ArrayList<HashMap<String , String>> result) {
			this.result = result;
		}
		@Override
		public void onClick(View v) {
			for(int i=0; i<loacationView.size(); i++){
				TextView textView = loacationView.get(i);
				// Finds the clicked label by its tag rather than by view id, because the inflated
				// rows reuse the same ids.
				if(v.getTag()==textView.getTag()){
					textView.setSelected(true);
					loacationValue = result.get(i).get("value");
				}else{
					textView.setSelected(false);
				}
			}
		}
	}
	
}
