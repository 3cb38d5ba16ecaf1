/*
 * Lists discussion group chats fetched from the server and opens a chat when a row is tapped. Each
 * onResume starts a background task that posts to the server, reads the "list" array of target
 * ids, and takes each title from the local RongIM conversation. The success callback replaces
 * listDatas and sets a new adapter. For rows still without a title, it asks MessageDatabaseManager
 * when isOpenfireModule is on, or RongIM otherwise, and refreshes the rows when a name arrives.
 * The isLoading flag keeps one load running at a time.
 */
package com.calvivik.view;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.adapter.SwipeBaseAdapter;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.sqlite.MessageDatabaseManager;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.widget.RoundImageView;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Discussion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class AddressWeXinGroupActivity extends BaseDialogActivity{
	private ListView listView;
	/**
	 * This is the adapter's backing list. The task builds its own list, and this one is changed
	 * only in the callbacks.
	 */
	private List<Item> listDatas = new ArrayList<Item>(1);
	private GroupAdapter adapter;
	
	private View load_view;
	/**
	 * Set before the task starts and cleared in both callbacks, so a second onResume during a load
	 * starts nothing.
	 */
	private boolean isLoading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wei_xin_address_group_content);
		load_view = findViewById(R.id.load_view);
		AnimationDrawable loadingAnim = (AnimationDrawable)findViewById(R.id.anim).getBackground();
		loadingAnim.start();
		findViewById(R.id.top_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView tView = (TextView) findViewById(R.id.title);
		tView.setText(getString(R.string.wei_xin_group));
		
		listView = (ListView) findViewById(R.id.list_view);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				try {
					// arg2 is the row position in listDatas. Any exception from the lookup or from
					// starting the chat is printed and dropped.
					Item item = listDatas.get(arg2);
					RongIM.getInstance().startDiscussionChat(AddressWeXinGroupActivity.this, item.targetId, item.title);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		loadData();
	}
	private void loadData(){
		if(isLoading)
			return;
		isLoading = true;
		load_view.setVisibility(View.VISIBLE);
		EMobileTask.doAsync(this, null, null, new Callable<List<Item>>() {
			@Override
			public List<Item> call() throws Exception {
				// This local list shadows the field, so the background work never touches the list
				// the adapter is reading.
				List<Item> listDatas = new ArrayList<Item>(1);
				EMobileHttpClient client = EMobileApplication.mClient;
				// Swaps the servlet path for the plugin page, so "x/client.do" becomes
				// "x/mobile/plugin/rong/postjson.jsp".
				String url = Constants.serverAdd.replace(
						"/client.do", "")
						+ "/mobile/plugin/rong/postjson.jsp";
				NameValuePair para = new BasicNameValuePair("method", "group");
				NameValuePair para1 = new BasicNameValuePair("operation", "getgrouplist");
				String json = client.postAndGetJson(url, para,para1).toString();
				JSONArray jsonArr = ActivityUtil.getArrDataFromJson(json, "list");
				// A null array gives an empty result. A target id with no local conversation gives
				// an item whose title is null.
				if(jsonArr != null)
				for (int i = 0; i < jsonArr.length();i++) {
					String targetId = jsonArr.getString(i).toString();
					Conversation conversation = RongIM.getInstance().getRongIMClient().getConversation(Conversation.ConversationType.DISCUSSION,targetId);
					Item item = new Item();
					if(conversation != null)
						item.title = conversation.getConversationTitle();
					item.targetId = targetId;
					listDatas.add(item);
				}
				return listDatas;
			}

		}, 
		new com.calvivik.view.task.Callback<List<Item>>() 
		{
			@Override
			public void onCallback(final List<Item> result){
				getDataCount = 0;
				listDatas.clear();
				listDatas.addAll(result);
				// A new adapter is set on every successful load, which also resets the list view's
				// scroll state.
				adapter = new GroupAdapter();
				listView.setAdapter(adapter);
				isLoading = false;
				load_view.setVisibility(View.GONE);
				if(result.isEmpty()){
					load_view.setVisibility(View.GONE);
				}else{
				  // Each item object is shared between result and listDatas. Setting item.title,
				  // re-copying result into listDatas and notifying is enough to update that row.
				  // An empty name becomes "", which keeps the row hidden.
				  for (int i = 0; i < result.size(); i++) {
					  final Item item = result.get(i);
					  final String title = item.title;
					  final String targetId = item.targetId;
					  if(StringUtil.isEmpty(title)){
						  if(Constants.config.isOpenfireModule){
							  MessageDatabaseManager.getInstance().getDiscussionTitle(targetId,  new MessageDatabaseManager.CreateDiscussionCallback() {
									@Override
									public void onComplete(
											Discussion model) {
										if(model != null){
											String title = model.getName();
											if(StringUtil.isEmpty(title))
												item.title = "";
											else item.title = model.getName();
											listDatas.clear();
											listDatas.addAll(result);
											adapter.notifyDataSetChanged();
										}
									}
									@Override
									public void onFailure(int code) {
										// The item is removed from result itself, so later
										// callbacks that re-copy result also leave it out.
										result.remove(item);
										listDatas.clear();
										listDatas.addAll(result);
										listView.setAdapter(adapter);
									}
								});
							  
						  }else{
						  RongIM.getInstance().getDiscussion(targetId, new RongIMClient.ResultCallback<Discussion>() {  
							    @Override  
							    public void onSuccess(Discussion discussion) {
							    	if(discussion != null){
							    		String title = discussion.getName();
							    		if(StringUtil.isEmpty(title))
											item.title = "";
							    		else item.title = discussion.getName();
										listDatas.clear();
										listDatas.addAll(result);
										adapter.notifyDataSetChanged();
							    	}
							    }
							    
							    // On an error the item keeps its null title, so getView keeps its
							    // row hidden.
							    @Override  
							    public void onError(RongIMClient.ErrorCode e) {  
							    }
							});
						 }
					  }
					} 
				}
			}
				
		}, new com.calvivik.view.task.Callback<Exception>() 
		{
			@Override
			public void onCallback(Exception result){
			   // A failed load shows an empty list and allows the next onResume to try again.
			   listDatas.clear();
			   adapter = new GroupAdapter();
			   listView.setAdapter(adapter);
			   load_view.setVisibility(View.GONE);
			   isLoading = false;
			}
		});
	}
	int getDataCount = 0;
	/**
	 * targetId is the discussion id passed to RongIM. title stays null or empty until a lookup
	 * fills it.
	 */
	class Item{
		public String title;
		public String targetId;
	}
	class GroupAdapter extends SwipeBaseAdapter {
		@Override
		public int getCount() {
			return listDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return listDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(AddressWeXinGroupActivity.this, R.layout.address_wenxin_group_item, null);
				holder.bottomLine = convertView.findViewById(R.id.botttom_line);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.image = (RoundImageView) convertView.findViewById(R.id.image);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			Item item = listDatas.get(position);
			// A row without a title stays in the list, but its title, divider and image are all
			// set to GONE.
			if(item.title != null && StringUtil.isNotEmpty(item.title)){
			    holder.title.setVisibility(View.VISIBLE);
			    holder.bottomLine.setVisibility(View.VISIBLE);
			    holder.image.setVisibility(View.VISIBLE);
			    holder.title.setText(item.title);
			}else{
				  holder.title.setVisibility(View.GONE);
				  holder.bottomLine.setVisibility(View.GONE);
				  holder.image.setVisibility(View.GONE);
			}
			// The last row's divider runs full width; the others are inset by padding_default.
			if (position == listDatas.size()-1) {
				holder.bottomLine.setPadding(0, 0, 0, 0);
			} else {
				holder.bottomLine.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_default), 0, 0, 0);
			}
			return convertView;
		}

		class Holder {
			View bottomLine;
			TextView title;
			RoundImageView image;
		}
	}
}
