/*
 * Lets the user pick a favorites directory, optionally create a new one, and move the items passed
 * in as "move_data" into the chosen directory. onCreate reads the extras and starts initData.
 * initData fetches the directory list, puts a fixed row with value "-1" first, preselects the row
 * named by item_location, and only then calls initView to bind the list and buttons. The activity
 * and CollectAdapter share the content list, and the shared index field names the chosen row for
 * clicks, row binding, directory creation and the save request. Save sends the chosen row's value
 * to the server and returns its name as the activity result.
 */
package com.calvivik.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.StringUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionDirectoryActivity extends BaseDialogActivity implements View.OnClickListener{

	private ListView collect_listivew;
	private ImageView bar;
	private RelativeLayout create_directory;
	private TextView back;
	/**
	 * Rows of the list; each map holds "name" (the shown text) and "value" (the directory id sent
	 * to the server). The adapter holds this same list object, so edits here show after
	 * notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, String>> content = new ArrayList<HashMap<String, String>>();
	private CollectAdapter adapter;
	private Context context;
	/**
	 * Non-null only when the caller passed "move_data"; that makes the save button visible, and
	 * the list is the payload of the move request.
	 */
	private ArrayList<String> moveListData;
	/**
	 * Name of the directory the items currently sit in; initData uses it to preselect the matching
	 * row.
	 */
	private String item_location;
	/**
	 * Position in content of the chosen row; 0 is the "-1" row, which is the fallback whenever no
	 * other row is chosen.
	 */
	private int index = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_collection_directory);
		Intent intent = getIntent();
		if(intent.hasExtra("move_data")){
			index = 0;    
			moveListData = intent.getStringArrayListExtra("move_data");
		}
		if(intent.hasExtra("item_location")){
			item_location = intent.getStringExtra("item_location");
		}
		// Views are bound later, from initData's success callback, because the list needs the
		// fetched rows first.
		initData();
	}

	@SuppressLint("ResourceAsColor") 
	private void initView() {
		// The adapter is given content itself, so rows inserted later in createDirectoryDialog
		// appear after notifyDataSetChanged.
		adapter = new CollectAdapter(getApplicationContext(),content);
		collect_listivew = (ListView)findViewById(R.id.directory_listview);
		collect_listivew.setAdapter(adapter);
		
		create_directory = (RelativeLayout)findViewById(R.id.create_directory);
		create_directory.setOnClickListener(this);
		
		back = (TextView)findViewById(R.id.back);
		back.setOnClickListener(this);
		
		TextView save = (TextView)findViewById(R.id.save);
		if(moveListData != null){//当为移动操作时，显示保存 
			save.setVisibility(View.VISIBLE);
			findViewById(R.id.save).setOnClickListener(this);
		}
		else{
			save.setVisibility(View.INVISIBLE);
		}
		
		collect_listivew.setOnItemClickListener(new AdapterView.OnItemClickListener() {  

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
					ImageView choose_icon = (ImageView)view.findViewById(R.id.choose_icon);
					// A tag of "1" marks the chosen row. Clicking it again clears the mark and
					// sets index to 0, so the rebind from notifyDataSetChanged marks row 0
					// instead.
					if(choose_icon.getTag().equals("1")){
						choose_icon.setTag("0");
						choose_icon.setBackgroundResource(R.drawable.work_center_push_unselect);
						index = 0;
						adapter.notifyDataSetChanged();
					}
					else{
						index = position;
						choose_icon.setBackgroundResource(R.drawable.work_center_push_select);
						choose_icon.setTag("1");
						for(int i=0 ;i<content.size();i++){
							if(i != position){
								// only rows currently on screen have a child view
								View child = parent.getChildAt(i - parent.getFirstVisiblePosition());
								// getChildAt takes the on-screen offset: with row 3 first visible,
								// row 5 is child 2. Rows above or below the screen give null and
								// are skipped; getView marks them from index when they scroll back
								// in.
								if(child == null){
									continue;
								}
								ImageView choose_icon1 = (ImageView)child.findViewById(R.id.choose_icon);
								choose_icon1.setBackgroundResource(R.drawable.work_center_push_unselect);
								choose_icon1.setTag("0");
							}
						}
					}
				}
		});
	}

	private void initData() {
		EMobileTask.doAsync(context,null,getString(R.string.doc_net_request),new Callable<ArrayList<HashMap<String, String>>>(){

			@Override
			public ArrayList<HashMap<String, String>> call()
					throws Exception {
				ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String,String>>();
				// The endpoint is the server address with its "/client.do" suffix removed; the
				// list built here is handed to the first callback.
				String url = Constants.serverAdd.replace("/client.do", "")+ "/mobile/plugin/social/FavDirOperation.jsp?action=query";
				EMobileHttpClient client = EMobileApplication.mClient;
				JSONArray databody = ActivityUtil.getArrDataFromJson(client.getAndGetJson(url),"databody");
				// Each array entry becomes one row, with its "title" as name and its "id" as
				// value.
				for(int i=0;i<databody.length();i++){
					JSONObject item = databody.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("name", ActivityUtil.getDataFromJson(item,"title"));
					map.put("value", ActivityUtil.getDataFromJson(item,"id"));
					result.add(map);
				} 
				
				
				return result;
			}
		}, new Callback<ArrayList<HashMap<String, String>>>(){

			@Override
			public void onCallback(ArrayList<HashMap<String, String>> pCallbackValue) {
				// A null or empty result leaves content as it was (empty on first load), so the
				// list then holds only the fixed row.
				if(pCallbackValue!=null&&pCallbackValue.size()>0){
					content.clear();
					content.addAll(pCallbackValue);
				}
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("name", "我的收藏");
				map.put("value", "-1");
				// The fixed row with value "-1" always goes first, so fetched directories start at
				// position 1.
				content.add(0,map);
				if(!StringUtil.isEmpty(item_location)){
					// The first row whose name equals item_location becomes index; with no match,
					// index keeps its earlier value of 0.
					for(int i=0;i<content.size();i++){
						if(item_location.equals(content.get(i).get("name"))){
							index = i;
							break;
						}
					}
				}
				initView();
			}},new Callback<Exception>(){

				@Override
				public void onCallback(Exception pCallbackValue) {
					// On failure only a toast is shown, and initView is not reached.
					DisplayToast(getString(R.string.request_failed));
				}},false,true);

		
	 
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back: 
			finish();
			break;
		case R.id.create_directory:
			createDirectoryDialog();
			break;
		case R.id.save:
			 // The move sends moveListData and the chosen row's value. Every outcome (true, false
			 // or an exception) ends with finish.
			 EMobileTask.doAsync(context,null,getString(R.string.doc_net_request),new Callable<Boolean>(){

				@Override
				public Boolean call() throws Exception {
					// index is the row currently chosen: the last row chosen by a click, else the
					// row matching item_location, else 0, the "-1" row.
					return ActivityUtil.MoveMsgLocation(moveListData,content.get(index).get("value"));
				}},new Callback<Boolean>(){

					@Override
					public void onCallback(Boolean pCallbackValue) {
						if(pCallbackValue){
							DisplayToast("移动成功");
							// setResult runs before finish so the caller receives code 2222, with
							// the chosen row's name as the new location.
							Intent intent = new Intent();  
							intent.putExtra("new_msg_location",content.get(index).get("name"));
	                        CollectionDirectoryActivity.this.setResult(2222,intent); 
						}
						else{
							DisplayToast("移动失败");
						}
						finish();
					}},new Callback<Exception>(){

						@Override
						public void onCallback(Exception pCallbackValue) {
							DisplayToast("移动失败");
							finish();
						}},false,true);
			
			break;
		default:
			break;
		}
	}

	@SuppressLint("ResourceAsColor") private void createDirectoryDialog() { 
		final EditText et = new EditText(this);
		et.setHint("新建目录名称");
		et.setHintTextColor(getResources().getColor(R.color.black));
		et.setBackgroundColor(getResources().getColor(R.color.color_hei_8));
		et.setHeight(120);
		et.setTextColor(getResources().getColor(R.color.black));
		new AlertDialog.Builder(this).setTitle("新建目录")
				.setView(et)
				.setPositiveButton("保存并移动", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int which) {
						String input = et.getText().toString();
						// An empty name keeps the dialog open. Setting the dialog's mShowing field
						// to false through reflection makes it count as not showing, so this
						// dismiss, and the one the button triggers itself, leave it on screen.
						if (input.equals("")) {
							Toast.makeText(getApplicationContext(), "目录名称不能为空！" + input,
									Toast.LENGTH_LONG).show();
							 try { 
								   Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing"); 
								   field.setAccessible(true);   
								   field.set(dialog, false);                      //false 表示不能执行关闭 
								   dialog.dismiss(); 
								  } catch (Exception e) { 
								   e.printStackTrace(); 
								  }
						}
						else{
							// Hide the soft keyboard tied to the input before the dialog goes
							// away.
							hideOrShowSoftInput(false, et);
							EMobileTask.doAsync(context,null, getString(R.string.doc_net_request),new Callable<HashMap<String,String>>(){

								@Override
								public HashMap<String,String> call() throws Exception {
									HashMap<String,String>  newDir = ActivityUtil.addCollectionFile(et.getText().toString());
									return newDir;
								}},new Callback<HashMap<String,String>>(){

									@Override
									public void onCallback(HashMap<String, String> pCallbackValue) {
										// An empty map means no directory was created.
										if(pCallbackValue.isEmpty()){
											DisplayToast("新建目录失败");
										}
										else{
											// The new directory goes in at position 1, just below
											// the "-1" row, so a chosen row at 1 or later moves
											// down one place: index 2 becomes 3, while index 0
											// stays on the "-1" row.
											if(index >= 1){
												index++;
											}
											content.add(1,pCallbackValue);
											adapter.notifyDataSetChanged();
											
										}
										// mShowing is set back to true so dismiss closes the
										// dialog, even if an earlier empty attempt left the field
										// false.
										try {
								                Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
								                field.setAccessible(true);
								                field.set(dialog, true);                      //true 表示允许关闭
								                dialog.dismiss();
								            } catch (Exception e) {
								                e.printStackTrace();
								            }
									}},new Callback<Exception>(){

										@Override
										public void onCallback(Exception pCallbackValue) {
											DisplayToast("新建目录失败");
										}},false,true);
						}
				}}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						hideOrShowSoftInput(false, et);
						
						 // This is the same reset as after creation; without it, cancelling after
						 // an empty save attempt would leave the dialog open.
						 try {
				                Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
				                field.setAccessible(true);
				                field.set(dialog, true);                      //true 表示允许关闭
				                dialog.dismiss();
				            } catch (Exception e) {
				                e.printStackTrace();
				            }
					}
				}).show();
	}

	
	/**
	 * Binds content rows to collection_directory_item views and draws the chosen mark from the
	 * activity's index field, so it must hold the same list the activity edits.
	 */
	class CollectAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		private ArrayList<HashMap<String, String>> content;
		private Context context;
		
		public CollectAdapter(Context context, ArrayList<HashMap<String, String>> content){
			this.content = content;
			this.context = context;
			inflater = LayoutInflater.from(context);
		}
		
		 /**
		  * Puts a new row at the top, above the "-1" row; the list redraws only after
		  * notifyDataSetChanged.
		  */
		 public void additem(String adddirectory,String index){
			 HashMap<String, String> map = new HashMap<String, String>();
			 map.put("name", adddirectory);
			 map.put("value", index);
			 content.add(0, map);
		}
		
		@Override
		public int getCount() {
			return content.size();
		}

		@Override
		public Object getItem(int position) {
			return content.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so they shift whenever a row is inserted.
			return position;
		}

		@SuppressLint("InflateParams") @Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			 ViewHolder viewholder = null;
			  // Views are recycled: a new view is inflated and its children are cached in a
			  // ViewHolder stored as its tag, while a reused view gets its holder back from the
			  // tag.
			  if(convertView == null){
				  viewholder = new ViewHolder();
		          convertView = inflater.inflate(R.layout.collection_directory_item, null);
		          viewholder.folder_name = (TextView)convertView.findViewById(R.id.folder_name);
		          viewholder.choose_icon = (ImageView)convertView.findViewById(R.id.choose_icon);
		          convertView.setTag(viewholder);
			  }
			  else{
				  viewholder = (ViewHolder)convertView.getTag();
			  }
			   String entity = content.get(position).get("name");
			   viewholder.folder_name.setText(entity);
			   // The row at index is shown as chosen; index starts at row 0, or at the row whose
			   // name equals item_location. The tag and background are set on every bind, so
			   // recycled rows never keep a stale mark.
			   if(StringUtil.isEmpty(item_location)){
				   if(position==index){
					   viewholder.choose_icon.setTag("1");
					   viewholder.choose_icon.setBackgroundResource(R.drawable.work_center_push_select);
				   }
				   else{
					   viewholder.choose_icon.setTag("0");
					   viewholder.choose_icon.setBackgroundResource(R.drawable.work_center_push_unselect);
				   }
			   }
			   else{
				   if(position==index){
					   viewholder.choose_icon.setTag("1");
					   viewholder.choose_icon.setBackgroundResource(R.drawable.work_center_push_select);
				   }
				   else{
					   viewholder.choose_icon.setTag("0");
					   viewholder.choose_icon.setBackgroundResource(R.drawable.work_center_push_unselect);
				   }
			   }

			return convertView;
		}
		
		
	 /**
	  * Caches a row's icon and name views so getView skips findViewById on reused rows.
	  */
	 class ViewHolder{
		    public ImageView choose_icon;
		    public TextView  folder_name;
		}
	}
	
	
}
