/*
 * Shows the detail of one ding message: a header with its content, sender and time, plus the
 * confirmation progress of its receivers, followed by a list of replies. The ding id comes from
 * the "Reply_datas" argument, and getReplyDatas queries the local SQLite tables in the background
 * through EMobileTask. The background step fills DingItem; the callback then either builds the
 * header and adapter, or only refreshes the reply count and list. The bottom bar opens the reply
 * editor. A local broadcast "Ding_Reply_Update_Tag", whose receiver is registered in
 * onActivityCreated and unregistered in onDestroy, sets isEditReplyBack and reloads the data.
 */
package com.valberen.view.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.DingReplyEditActivity;
import com.calvivik.view.DingSureDetailActivity;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.DingWorkItem;
import com.calvivik.view.bean.ReciverItem;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class DingDetailFragment  extends BaseFragment  implements View.OnClickListener{
	
	private View view;
	private ListView list_view;
	private View listHeadView;
	/**
	 * Written by the background query and read by initHeadView on the callback, so it is set
	 * before the header is built.
	 */
	private DingWorkItem DingItem;
	private ReplyAdapter adapter;
	private  TextView all_reply_count;
	/**
	 * The callback replaces this reference rather than mutating it, and the adapter reads the
	 * field on every call, so notifyDataSetChanged picks up the new list.
	 */
	private List<DingWorkItem.DingReplysItem> listDatas = new ArrayList<DingWorkItem.DingReplysItem>();
	/**
	 * Request code passed to startActivityForResult when the reply editor is opened.
	 */
	private static final int DING_EDIT_REPLE = 2424;
	private  ReplyTagBroadcast updateReplyTagreceiver;
	@SuppressLint("InflateParams") @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.ding_detail_layout, container, false);
		TextView top_back = (TextView) view.findViewById(R.id.top_back);
		top_back.setOnClickListener(this);
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(R.string.detail);
		// The "Reply_datas" argument carries the ding id; getArguments() must be non-null here.
		final String Reply_ding_id = getArguments().getString("Reply_datas");
		// The load starts before the view is returned; the callback later finds list_view through
		// the view field, which is assigned by then.
		getReplyDatas(Reply_ding_id);
		view.findViewById(R.id.bottom_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), DingReplyEditActivity.class);
				intent.putExtra("dingID", Reply_ding_id);
				startActivityForResult(intent, DING_EDIT_REPLE);
			}
		});
		return view; 
	}
	
	
	@Override  
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		
		IntentFilter filter = new IntentFilter("Ding_Reply_Update_Tag");
		updateReplyTagreceiver = new ReplyTagBroadcast();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReplyTagreceiver, filter);
		
	}
	
	/**
	 * Set by the broadcast receiver before a reload, so the callback takes the lighter refresh
	 * path; the callback clears it again.
	 */
	private  boolean isEditReplyBack = false;
	private void getReplyDatas(final String reply_ding_id){
		EMobileTask.doAsync(getActivity(), null, null, new Callable<List<DingWorkItem.DingReplysItem>> (){
			@Override
			public List<DingWorkItem.DingReplysItem> call() throws Exception {
				// escape quotes so the id cannot break out of the SQL literal
				String safeDingId = reply_ding_id == null ? null : reply_ding_id.replace("'", "''");
				// Rows come newest recodeId first, and the loop overwrites on each row, so the
				// last row, which has the smallest recodeId, wins; with no rows, every field,
				// dingId included, is left unset.
				String sql = "select * from DingWork where service_ding_msgId = '" + safeDingId + "'  order by recodeId desc ";
				ArrayList<Map<String,String>> datas = EM_DBHelper.getEMDBHelper().queryBySql(sql);
				DingWorkItem dingitem = new DingWorkItem();
				for(Map<String,String> map: datas){
					dingitem.scopeid = map.get("conversationid");
					dingitem.dingId = reply_ding_id;
					dingitem.sendId = map.get("ding_sendId");
					dingitem.dingContent = map.get("ding_content");
					dingitem.dingTime = map.get("ding_time");
				}
				List<DingWorkItem.DingReplysItem> ReplysItems = SQLTransaction.getInstance().queryReplyDataByDingId(dingitem, reply_ding_id);
				dingitem.dingReplys = ReplysItems;
				// Each row gives one ReciverItem with its receiver id and confirm value; the
				// display name and face URL are looked up per receiver.
				String sql1 = "select ding_reciver,ding_confirm from DingWork where service_ding_msgId = '" + safeDingId + "'  order by recodeId desc ";
				ArrayList<Map<String,String>> ReciverData = EM_DBHelper.getEMDBHelper().queryBySql(sql1);
				List<ReciverItem> dingRecivers = new ArrayList<ReciverItem>();
				for(Map<String,String> Recivermap: ReciverData){
					ReciverItem ReItem = new ReciverItem();
					ReItem.confirm = Recivermap.get("ding_confirm");
					ReItem.userid = Recivermap.get("ding_reciver");
					String faceUrl = SQLTransaction.getInstance().queryFaceUrlByID(ReItem.userid);
					String userName = SQLTransaction.getInstance().queryNameByID(ReItem.userid);
					ReItem.headUrl = faceUrl;
					ReItem.userName = userName;
					dingRecivers.add(ReItem);
				}
				dingitem.dingRecivers = dingRecivers;
				DingItem = dingitem;
				return ReplysItems;
		}},new Callback<List<DingWorkItem.DingReplysItem>>(){
			@Override
			public void onCallback(List<DingWorkItem.DingReplysItem> pCallbackValue) {
						// Refresh path: reuses the adapter and the all_reply_count view from an
						// earlier full build and updates only the count text and the data.
						if(isEditReplyBack){
						all_reply_count.setText(getActivity().getResources().getString(R.string.total) + pCallbackValue.size() + 
								getActivity().getResources().getQuantityString(R.plurals.response, pCallbackValue.size()));
						listDatas = pCallbackValue;
						adapter.notifyDataSetChanged();
						isEditReplyBack = false;
					}else{
						listDatas = pCallbackValue;
						list_view = (ListView)view.findViewById(R.id.list_view);
						View headView = View.inflate(getActivity(), R.layout.ding_detail_list_head, null);
						// Removing the previous header first keeps headers from stacking when the
						// full build runs more than once.
						if(list_view.getHeaderViewsCount()>0){
							list_view.removeHeaderView(listHeadView);
						}
						list_view.addHeaderView(headView);
						listHeadView = headView;
						initHeadView(headView);
						adapter = new ReplyAdapter();
						list_view.setAdapter(adapter);
					}
			}
		});
	}
	private void initHeadView(View headView){
		RelativeLayout reply_state_layout = (RelativeLayout) headView.findViewById(R.id.reply_state_layout);
		TextView all_sure = (TextView) headView.findViewById(R.id.all_sure);
		TextView title = (TextView) headView.findViewById(R.id.title);
		TextView reply_text_num = (TextView)headView.findViewById(R.id.reply_text_num);
		ImageView all_sure_image = (ImageView)headView.findViewById(R.id.all_sure_image);
		all_reply_count = (TextView)headView.findViewById(R.id.all_reply_count);
		ProgressBar progress = (ProgressBar) headView.findViewById(R.id.progress);
		TextView user_time = (TextView)headView.findViewById(R.id.user_time); 
		title.setText(DingItem.dingContent);
		String sendUserName = SQLTransaction.getInstance().queryNameByID(DingItem.sendId);
		user_time.setText(sendUserName + "  "+ CalUtil.transTimeStr(DingItem.dingTime));
		reply_state_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),DingSureDetailActivity.class);
				intent.putExtra("Service_ding_msg_id", DingItem.dingId);//serviceid  == dingid
				startActivity(intent);
			}
		});
		// Only the sender sees confirmation progress. It counts receivers whose confirm is
		// "false"; for example, with 5 receivers and 2 unconfirmed, the bar has max 5 and progress
		// 3, and the text reports 2 unconfirmed out of 5. When none are unconfirmed, the all_sure
		// label replaces the layout.
		if(StringUtil.isNotEmpty(DingItem.sendId)&&DingItem.sendId.equals(Constants.contactItem.id)){
			List<String> unSureList = new ArrayList<String>();
			for(ReciverItem item: DingItem.dingRecivers){
				if(item.confirm.equals("false")){
					unSureList.add("false");
				}
			}
			if(unSureList.size()==0){
				reply_state_layout.setVisibility(View.GONE);
				all_sure.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
			}else{
				progress.setVisibility(View.VISIBLE);
				progress.setMax(DingItem.dingRecivers.size());
				progress.setProgress(DingItem.dingRecivers.size()-unSureList.size());
				reply_text_num.setText(unSureList.size() + getActivity().getResources().getQuantityString(R.plurals.person_or_persons, unSureList.size())
						+ getActivity().getResources().getString(R.string.not_confirmed)+ "(" + getActivity().getResources().getString(R.string.total)
						+ DingItem.dingRecivers.size() + 
						getActivity().getResources().getQuantityString(R.plurals.person_or_persons, DingItem.dingRecivers.size()) + ")");
			}
		} else{
			// Other users see the all_sure image instead of the progress layout.
			reply_state_layout.setVisibility(View.GONE);
			all_sure_image.setVisibility(View.VISIBLE);
		}
			// Uses listDatas, which the callback assigns before calling initHeadView.
			if(listDatas.size()==0){
				all_reply_count.setText(R.string.no_reply);
			}else{
				all_reply_count.setText(getActivity().getResources().getString(R.string.total) + listDatas.size() + 
						getActivity().getResources().getQuantityString(R.plurals.response,listDatas.size()));
			}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			if(updateReplyTagreceiver!=null){
				// Pairs with the registration in onActivityCreated; the catch keeps a failed
				// unregister from breaking destruction.
				LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReplyTagreceiver);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads listDatas on every call instead of keeping its own copy.
	 */
	class ReplyAdapter extends BaseAdapter{
		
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
			return (long)position;
		}

		@SuppressWarnings("deprecation") @Override
		public View getView(int position, View view, ViewGroup parent) {
			Holder holder;
			if(view==null){
				view = View.inflate(getActivity(), R.layout.reply_content, null);
				holder = new Holder(); 
				holder.user_head = (ImageView) view.findViewById(R.id.user_head);
				holder.reply_name = (TextView) view.findViewById(R.id.reply_name);
				holder.reply_content = (TextView)view.findViewById(R.id.reply_content);
				holder.reply_time = (TextView) view.findViewById(R.id.reply_time);
				holder.line  = view.findViewById(R.id.line);
				view.setTag(holder);
			}else{
				holder = (Holder) view.getTag();
			}
			// The divider shows only under the last row, and always when the list has at most one
			// item.
			if(position == (listDatas.size() - 1)){
				holder.line.setVisibility(View.VISIBLE);
			}else{
				holder.line.setVisibility(View.GONE);
			}
			if(listDatas.size()<=1){
				holder.line.setVisibility(View.VISIBLE);
			}
			DingWorkItem.DingReplysItem item = listDatas.get(position);
			// The avatar URL replaces "client" in the server address with "downloadpic" and passes
			// the reply's head url and thumbnail=1 as query parameters.
			String imageUrl =Constants.serverAdd.replace("client", "downloadpic")+"?url="+item.ReplyHeadurl+"&thumbnail="+1;
			ImageLoader.getInstance(getActivity()).DisplayImage(imageUrl, holder.user_head, false);
			holder.reply_name.setText(item.ReplyUserName);
			holder.reply_time.setText(item.ReplyTime);
			holder.reply_content.setText(item.ReplyContent);
			return view;
		}
		
		/**
		 * Caches the row's child views in the view tag so recycled rows skip the findViewById
		 * lookups.
		 */
		class Holder{
			ImageView user_head;
			TextView reply_name;
			TextView reply_content;
			TextView reply_time;
			View line;
			
		}
		
	}
	
	private class ReplyTagBroadcast extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent !=null){
				// The reload uses the id from the broadcast's "service_ding_id" extra, not the id
				// from the fragment arguments.
				String ding_id = intent.getStringExtra("service_ding_id");
				isEditReplyBack = true;
				getReplyDatas(ding_id);
			}
		}
		
	}
	
	@Override
	public View leftMenuId() {
		return null;
	}

	@Override
	public void updateMenu() {
		
	}

	@Override
	public void firstNotLoadedDestroy() {
		
	}

	@Override
	public void onClick(View v) {
		// The cast requires the host activity to be WorkCenterPadActivity, which then removes this
		// fragment from its right-hand pane.
		if(v.getId() ==R.id.top_back){
			((WorkCenterPadActivity)getActivity()).removeRightFragMent(this);
		}
	}

	
	 
}
