package com.calvivik.view;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.adapter.SwipeBaseAdapter;
import com.calvivik.view.bean.ContactItem;
import com.calvivik.view.bean.ReciverItem;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class MsgReadDetailActivity extends BaseDialogActivity{
	
	private PullRefreshAndBottomLoadListView list_view;
	private DingSureAdapter adapter;
	
	class ListReciverItem {
		
		private List<ReciverItem> datas= new ArrayList<ReciverItem>();
		public String confirm;
	}
	private List<ListReciverItem> listDatas = new ArrayList<ListReciverItem>();
	private ImageLoader loader;
	
	private View loading_layout;
	private TextView tv_status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ding_sure_detail);
		final String Msguuid = getIntent().getStringExtra("Msg_Only_UUID");
		
		loader = ImageLoader.getInstance(MsgReadDetailActivity.this);
		
		loading_layout = findViewById(R.id.loading_layout);
		
		tv_status = (TextView) findViewById(R.id.tv_status);
		View iv = findViewById(R.id.anim);
		final AnimationDrawable loadingAnim = (AnimationDrawable) iv.getBackground();
		loadingAnim.start();
		
		findViewById(R.id.top_back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.message_recivers_list));
		list_view = (PullRefreshAndBottomLoadListView) findViewById(R.id.list_view);
		EMobileTask.doAsync(MsgReadDetailActivity.this,null,getString(R.string.being_processed_please_wait),new Callable<List<ListReciverItem>>() {
					public List<ListReciverItem> call() throws Exception {
						
						
						//从本地查询人员显示
						String sql = "select * from MsgReadStatus where msg_only_uuid = '"+String.valueOf(Msguuid).replace("'", "''")+"' ";
						ArrayList<Map<String, String>> MsgReadData = EM_DBHelper.getEMDBHelper().queryBySql(sql);
						// Expects at least one row for the uuid and uses only the last one. An
						// empty result throws here. Both columns hold JSON arrays of
						// "numericId|suffix" strings.
						String ReciverStr = MsgReadData.get(MsgReadData.size()-1).get("msg_reciver_ids");
						String ReadStr = MsgReadData.get(MsgReadData.size()-1).get("has_read_user_ids");
						Gson gson = new Gson();
						List<String> ReciverList = gson.fromJson(ReciverStr, List.class);
						List<String> ReadList = gson.fromJson(ReadStr, List.class);
						
						final String ryudid = EMobileApplication.mPref.getString("ryudid", "");
						//去掉自己
						while (ReciverList.contains(Constants.contactItem.id+"|"+ryudid)) {
							ReciverList.remove(Constants.contactItem.id+"|"+ryudid);
						}
						//排序
						Collections.sort(ReciverList,new Comparator<String>() {
							
							@Override
							public int compare(String lhs, String rhs) {
								return getId(lhs).compareTo(getId(rhs));
							}

							// Sorts by the numeric part before "|". An entry without "|", or with
							// a non-numeric prefix, throws.
							private Integer getId(String ryId) {
								int indexOf = ryId.indexOf("|");
								String result = ryId.substring(0, indexOf);
								int id = Integer.parseInt(result);
								return id;
							}
						});
						if (ReadList != null) {
							// Iterates over a copy so that items can be removed from ReadList.
							// This keeps only readers who are still receivers, which also drops
							// the current user.
							List<String> copyList = new ArrayList<String>(ReadList);
							for (String copyId : copyList) {
								if (!ReciverList.contains(copyId)) {
									ReadList.remove(copyId);
								}
							}
							Collections.sort(ReadList,new Comparator<String>() {
								
								@Override
								public int compare(String lhs, String rhs) {
									return getId(lhs).compareTo(getId(rhs));
								}

								private Integer getId(String ryId) {
									int indexOf = ryId.indexOf("|");
									String result = ryId.substring(0, indexOf);
									int id = Integer.parseInt(result);
									return id;
								}
							});
						}
						if (ReadList != null) {
							for (int i = 0; i < ReadList.size(); i++) {
								ReciverItem item = new ReciverItem();
								// A non-empty id marks a real person. Padding items leave it
								// unset.
								item.id = i+"";
								String rongId = ReadList.get(i);
								int indexOf = rongId.indexOf("|");
								String realId = rongId.substring(0, indexOf);
								item.userid = realId;
								item.confirm = "true";
								item.headUrl = SQLTransaction.getInstance().queryFaceUrlByID(realId);
								item.userName = SQLTransaction.getInstance().queryNameByID(realId);
								// Name lookup falls back in three steps: local contacts, then
								// queryQuitNameByID, then ActivityUtil.requestQuitMember.
								if (StringUtil.isEmpty(item.userName)) {
									String quitName = SQLTransaction.getInstance().queryQuitNameByID(realId);
									if (StringUtil.isEmpty(quitName)) {
										Map<String, String> ResMap = ActivityUtil.requestQuitMember(MsgReadDetailActivity.this, realId);
										item.userName = ResMap.get("Name");
										item.headUrl = ResMap.get("HeaderURL");
									}else {
										item.userName = quitName;
										item.headUrl = SQLTransaction.getInstance().queryQuitUrlByID(realId);
									}
								}
								confirData.add(item);
							}
							// After this, ReciverList holds only receivers who have not read.
							ReciverList.removeAll(ReadList);
						}
						for (int i = 0; i < ReciverList.size(); i++) {
							ReciverItem item = new ReciverItem();
							item.id = i+"";
							String rongId = ReciverList.get(i);
							int indexOf = rongId.indexOf("|");
							String realId = rongId.substring(0, indexOf);
							item.userid = realId;
							item.confirm = "false";
							item.headUrl = SQLTransaction.getInstance().queryFaceUrlByID(realId);
							item.userName = SQLTransaction.getInstance().queryNameByID(realId);
							if (StringUtil.isEmpty(item.userName)) {
								String quitName = SQLTransaction.getInstance().queryQuitNameByID(realId);
								if (StringUtil.isEmpty(quitName)) {
									Map<String, String> ResMap = ActivityUtil.requestQuitMember(MsgReadDetailActivity.this, realId);
									item.userName = ResMap.get("Name");
									item.headUrl = ResMap.get("HeaderURL");
								}else {
									item.userName = quitName;
									item.headUrl = SQLTransaction.getInstance().queryQuitUrlByID(realId);
								}
							}
							notConfirData.add(item);
						}
						
						// The counts are taken before padding, so they count real people only.
						// From here on, the list sizes are padded multiples of 5.
						not_confirm_num = notConfirData.size();
						confirm_num = confirData.size();
						List<ListReciverItem> datas = new ArrayList<ListReciverItem>();
						// Each list row holds exactly 5 slots, so each section is padded with
						// blank items to a multiple of 5. For example, 7 unread gives 7%5=2, so 3
						// blanks are added, making 10. An empty section still gets a full row of 5
						// blanks. The blanks have no id, and getView hides them.
						int offsetNotConfirm = notConfirData.size()%5;
						if(offsetNotConfirm != 0||notConfirData.isEmpty()){
							for (int i = 0; i < 5-offsetNotConfirm; i++) {
								ReciverItem item = new ReciverItem();
								notConfirData.add(item);
							}
						}
						int offsetComfir = confirData.size()%5;
						if(offsetComfir != 0||confirData.isEmpty()){
							for (int i = 0; i < 5-offsetComfir; i++) {
								// Blank read items are marked "true" so that a row starting with
								// one still belongs to the read section.
								ReciverItem item = new ReciverItem();
								item.confirm = "true";
								confirData.add(item);
							}
						}
						List<ReciverItem> allData = new ArrayList<ReciverItem>();
						allData.addAll(notConfirData);
						allData.addAll(confirData);
						// Unread rows come first, then read rows. A row's confirm value is copied
						// from its first item, and getView uses it to find where the read section
						// starts.
						for (int i = 0; i < allData.size(); i+=5) {
							ListReciverItem item = new ListReciverItem();
							for (int j = i; j < i+5; j++) {
								ReciverItem data = allData.get(j);
								if(j==i){
									item.confirm = data.confirm;
								}
								item.datas.add(data);
							}
							datas.add(item);
						}
						// Trims to the 6 rows the adapter can show (30 slots) while keeping both
						// sections visible. With at least 15 read slots, each section gets 3 rows.
						// Otherwise all read rows stay and unread fills the rest: 10 read slots
						// give 2 rows, and unread gets 30-10=20 slots, or 4 rows. More than 6 rows
						// with read under 15 means unread has at least 25 slots, so these gets
						// cannot run past the end.
						if (datas.size()>6 && notConfirData.size()>=15 && confirData.size()!=0) {
							List<ListReciverItem> result = new ArrayList<ListReciverItem>();
							if (confirData.size()>=15) {
								List<ListReciverItem> notCondatas = new ArrayList<ListReciverItem>();
								for (int i = 0; i < 15; i+=5) {
									ListReciverItem item = new ListReciverItem();
									for (int j = i; j < i+5; j++) {
										ReciverItem data = notConfirData.get(j);
										if(j==i){
											item.confirm = data.confirm;
										}
										item.datas.add(data);
									}
									notCondatas.add(item);
								}
								result.addAll(notCondatas);
								List<ListReciverItem> Condatas = new ArrayList<ListReciverItem>();
								for (int i = 0; i < 15; i+=5) {
									ListReciverItem item = new ListReciverItem();
									for (int j = i; j < i+5; j++) {
										ReciverItem data = confirData.get(j);
										if(j==i){
											item.confirm = data.confirm;
										}
										item.datas.add(data);
									}
									Condatas.add(item);
								}
								result.addAll(Condatas);//15条已确认 1.2种情况：已确认>=15  已确认<15的
							}else {
								List<ListReciverItem> Condatas = new ArrayList<ListReciverItem>();
								for (int i = 0; i < confirData.size(); i+=5) {
									ListReciverItem item = new ListReciverItem();
									for (int j = i; j < i+5; j++) {
										ReciverItem data = confirData.get(j);
										if(j==i){
											item.confirm = data.confirm;
										}
										item.datas.add(data);
									}
									Condatas.add(item);
								}
								List<ListReciverItem> notCondatas = new ArrayList<ListReciverItem>();
								for (int i = 0; i < 30-Condatas.size()*5; i+=5) {
									ListReciverItem item = new ListReciverItem();
									for (int j = i; j < i+5; j++) {
										ReciverItem data = notConfirData.get(j);
										if(j==i){
											item.confirm = data.confirm;
										}
										item.datas.add(data);
									}
									notCondatas.add(item);
								}
								result.addAll(notCondatas);
								result.addAll(Condatas);
							}
							datas = result;
						}
						return datas;
					}	
				}, new Callback<List<ListReciverItem>>() {
					public void onCallback(List<ListReciverItem> result) {
						findViewById(R.id.all_confirm_layout).setVisibility(View.VISIBLE);
						findViewById(R.id.confirm_line).setVisibility(View.VISIBLE);
						//confirm_num已读数 not_confirm_num未读数
						if (confirm_num==0||not_confirm_num==0) {
							if (not_confirm_num==0) {
								if (confirm_num==0) {
									ReciverItem item = new ReciverItem();
									notConfirData.add(item);
									//已查阅
									tv_status.setText(R.string.msg_all_read);
								}else {
									tv_status.setText(R.string.msg_all_read);
								}
							}else {
								tv_status.setText(R.string.msg_not_read);
								//全部未读
							}
						}else {
							findViewById(R.id.iv_suretip).setVisibility(View.GONE);
							tv_status.setText(not_confirm_num+getResources().getQuantityString(R.plurals.person_or_persons, not_confirm_num)
									+getString(R.string.doc_unread));
						}
						listDatas.addAll(result);
						adapter = new DingSureAdapter();
						list_view.setAdapter(adapter);
						list_view.setHasNext(false);
						loading_layout.setVisibility(View.GONE);
					}
				}, new Callback<Exception>() {
					@Override
					public void onCallback(Exception pCallbackValue) {
						loading_layout.setVisibility(View.GONE);
						System.out.println("~~~~~~~~~~~~~~~~~"+pCallbackValue);
						ExceptionWorkAndToast.ExceptionToast(MsgReadDetailActivity.this, pCallbackValue);
					}
				});
	}
	
	
	/**
	 * These lists are filled while the receiver list is built and read later by the adapter and
	 * the "more" handlers. The counts hold people, not padded slots.
	 */
	private List<ReciverItem> notConfirData = new ArrayList<ReciverItem>();
	private List<ReciverItem> confirData = new ArrayList<ReciverItem>();
	private int confirm_num = 0;
	private int not_confirm_num = 0;
	class DingSureAdapter extends SwipeBaseAdapter{

		@Override
		public int getCount() {
			// At most 6 rows are shown. The full lists are opened through the "more" header.
			return listDatas.size()<=6?listDatas.size():6;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			final Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(MsgReadDetailActivity.this, R.layout.ding_sure_item, null);
				holder.line0 = convertView.findViewById(R.id.line0);
				holder.line1 = convertView.findViewById(R.id.line1);
				holder.line2 = convertView.findViewById(R.id.line2);
				holder.line3 = convertView.findViewById(R.id.line3);
				holder.rl_more = (RelativeLayout) convertView.findViewById(R.id.rl_more);
				holder.tv_more = (TextView) convertView.findViewById(R.id.tv_more);
				holder.confirm_num = (TextView) convertView.findViewById(R.id.confirm_num);
				holder.rl_content[0] = (RelativeLayout) convertView.findViewById(R.id.rl_content1);
				holder.rl_content[1] = (RelativeLayout) convertView.findViewById(R.id.rl_content2);
				holder.rl_content[2] = (RelativeLayout) convertView.findViewById(R.id.rl_content3);
				holder.rl_content[3] = (RelativeLayout) convertView.findViewById(R.id.rl_content4);
				holder.rl_content[4] = (RelativeLayout) convertView.findViewById(R.id.rl_content5);
				holder.imageViewArr[0] = (ImageView) convertView.findViewById(R.id.head1);
				holder.imageViewArr[1] = (ImageView) convertView.findViewById(R.id.head2);
				holder.imageViewArr[2] = (ImageView) convertView.findViewById(R.id.head3);
				holder.imageViewArr[3] = (ImageView) convertView.findViewById(R.id.head4);
				holder.imageViewArr[4] = (ImageView) convertView.findViewById(R.id.head5);
				holder.round_text [0] = (TextView) convertView.findViewById(R.id.round_text1);
				holder.round_text [1]= (TextView) convertView.findViewById(R.id.round_text2);
				holder.round_text [2]= (TextView) convertView.findViewById(R.id.round_text3);
				holder.round_text [3]= (TextView) convertView.findViewById(R.id.round_text4);
				holder.round_text [4]= (TextView) convertView.findViewById(R.id.round_text5);
				holder.nameArr[0] = (TextView) convertView.findViewById(R.id.name1);
				holder.nameArr[1] = (TextView) convertView.findViewById(R.id.name2);
				holder.nameArr[2] = (TextView) convertView.findViewById(R.id.name3);
				holder.nameArr[3] = (TextView) convertView.findViewById(R.id.name4);
				holder.nameArr[4] = (TextView) convertView.findViewById(R.id.name5);				
				
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			holder.confirm_num.setTextColor(getResources().getColor(R.color.grey2));
			ListReciverItem item = listDatas.get(position);
			if (position == 0){
				holder.rl_more.setVisibility(View.VISIBLE);
				if(not_confirm_num == 0){
					holder.rl_more.setVisibility(View.GONE);
					holder.confirm_num.setVisibility(View.GONE);
					holder.line0.setVisibility(View.GONE);
					holder.line1.setVisibility(View.GONE);
					holder.line2.setVisibility(View.GONE);
					holder.line3.setVisibility(View.GONE);
				}else{
					holder.rl_more.setVisibility(View.VISIBLE);
					// The padded read size decides how many unread slots were kept, so "more"
					// shows only when unread has more slots than that. For example, 10 read slots
					// leave room for 20 unread. Sizes are multiples of 5, so these branches cover
					// every case.
					if (confirData.size()==0) {
						if (notConfirData.size()>30) {
							holder.tv_more.setVisibility(View.VISIBLE);
						}else {
							holder.tv_more.setVisibility(View.GONE);
						}
					}else if (confirData.size()==5) {
						if (notConfirData.size()>25) {
							holder.tv_more.setVisibility(View.VISIBLE);
						}else {
							holder.tv_more.setVisibility(View.GONE);
						}
					}else if (confirData.size()==10) {
						if(notConfirData.size()>20){
							holder.tv_more.setVisibility(View.VISIBLE);
						}else {
							holder.tv_more.setVisibility(View.GONE);
						}
					}else if (confirData.size()>=15) {
						if (notConfirData.size()>15) {
							holder.tv_more.setVisibility(View.VISIBLE);
						}else {
							holder.tv_more.setVisibility(View.GONE);
						}
					}
					holder.confirm_num.setVisibility(View.VISIBLE);
					holder.confirm_num.setText(String.format(getString(R.string.not_read),not_confirm_num));
					holder.line0.setVisibility(View.GONE);
					holder.line1.setVisibility(View.GONE);
					holder.line2.setVisibility(View.GONE);
					holder.line3.setVisibility(View.GONE);
					// Passes the ids of the whole unread list, not only the rows shown here. The
					// list includes padding entries.
					holder.rl_more.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							ArrayList<String> notConList = new ArrayList<String>();
							for (ReciverItem item : notConfirData) {
								notConList.add(item.userid);
							}
							Intent intent = new Intent(MsgReadDetailActivity.this, MoreReadDetailActivity.class);
							intent.putStringArrayListExtra("more_read_detail", notConList);
							intent.putExtra("has_read",false);
							startActivity(intent);
						}
					});
				}
			}else {
				holder.rl_more.setVisibility(View.GONE);
				holder.confirm_num.setVisibility(View.GONE);
				holder.line0.setVisibility(View.GONE);
				holder.line1.setVisibility(View.GONE);
				holder.line2.setVisibility(View.GONE);
				holder.line3.setVisibility(View.GONE);
			}
			if (position > 0) {
				String curConfirm = item.confirm;
				String preConfirm = listDatas.get(position-1).confirm;
				// The read header goes on the first "true" row that follows a non-"true" row.
				// Views are recycled, so every branch here resets visibility.
				if ( "true".equals(curConfirm)&&!"true".equals(preConfirm)) {
					holder.rl_more.setVisibility(View.VISIBLE);
					if(confirm_num == 0){
						holder.rl_more.setVisibility(View.GONE);
						holder.confirm_num.setVisibility(View.GONE);
						holder.line0.setVisibility(View.GONE);
						holder.line1.setVisibility(View.GONE);
						holder.line2.setVisibility(View.GONE);
						holder.line3.setVisibility(View.GONE);
					}else{
						holder.rl_more.setVisibility(View.VISIBLE);
						// Mirror of the unread header: the read header shows "more" when read has
						// more slots than the room left beside the kept unread rows.
						if (notConfirData.size()==0) {
							if (confirData.size()>30) {
								holder.tv_more.setVisibility(View.VISIBLE);
							}else {
								holder.tv_more.setVisibility(View.GONE);
							}
						}else if (notConfirData.size()==5) {
							if (confirData.size()>25) {
								holder.tv_more.setVisibility(View.VISIBLE);
							}else {
								holder.tv_more.setVisibility(View.GONE);
							}
						}else if (notConfirData.size()==10) {
							if(confirData.size()>20){
								holder.tv_more.setVisibility(View.VISIBLE);
							}else {
								holder.tv_more.setVisibility(View.GONE);
							}
						}else if (notConfirData.size() >= 15) {
							if (confirData.size()>15) {
								holder.tv_more.setVisibility(View.VISIBLE);
							}else {
								holder.tv_more.setVisibility(View.GONE);
							}
						}
						holder.confirm_num.setVisibility(View.VISIBLE);
						holder.confirm_num.setText(String.format(getString(R.string.has_read),confirm_num));
						// The separator lines show only when an unread section sits above the read
						// header.
						if(not_confirm_num==0){
							holder.line0.setVisibility(View.GONE);
							holder.line1.setVisibility(View.GONE);
							holder.line2.setVisibility(View.GONE);
							holder.line3.setVisibility(View.GONE);
						}else{
							holder.line0.setVisibility(View.VISIBLE);
							holder.line1.setVisibility(View.VISIBLE);
							holder.line2.setVisibility(View.VISIBLE);
							holder.line3.setVisibility(View.VISIBLE);
						}
							holder.rl_more.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								ArrayList<String> ConList = new ArrayList<String>();
								for (ReciverItem item : confirData) {
									ConList.add(item.userid);
								}
								Intent intent = new Intent(MsgReadDetailActivity.this, MoreReadDetailActivity.class);
								intent.putStringArrayListExtra("more_read_detail", ConList);
								intent.putExtra("has_read",true);
								startActivity(intent);
							}
						});
					}
				}else {
					holder.rl_more.setVisibility(View.GONE);
					holder.confirm_num.setVisibility(View.GONE);
					holder.line0.setVisibility(View.GONE);
					holder.line1.setVisibility(View.GONE);
					holder.line2.setVisibility(View.GONE);
					holder.line3.setVisibility(View.GONE);
				}
			}
			// Rows built above always hold 5 items. A row of any other size shows no slots.
			if(item.datas.size()==5){
				for (int i = 0; i < 5; i++) {
					final ReciverItem data = item.datas.get(i);
					if(ActivityUtil.isNull(data.id)){
						holder.imageViewArr[i].setVisibility(View.GONE);
						holder.nameArr[i].setVisibility(View.GONE);
						holder.round_text[i].setVisibility(View.GONE);
						holder.rl_content[i].setOnClickListener(null);
					}else{
						holder.imageViewArr[i].setVisibility(View.VISIBLE);
						// The server address is turned into the picture endpoint by replacing
						// "client", and a thumbnail is requested.
						String imageUrl = Constants.serverAdd
								.replace("client", "downloadpic")
								+"?url="						
								+data.headUrl
								+"&thumbnail=1";
						holder.nameArr[i].setVisibility(View.VISIBLE);
						holder.round_text[i].setVisibility(View.GONE);
						
						loader.DisplayImage(imageUrl, holder.imageViewArr[i],isSliding(),R.drawable.widget_dface_loading);
						holder.nameArr[i].setText(data.userName);
						// With no head URL, the text fallback shows the last two characters of the
						// name. For example, "ABCD" shows "CD".
						if(StringUtil.isEmpty(data.headUrl)){
							holder.imageViewArr[i].setVisibility(View.INVISIBLE);
							holder.round_text[i].setVisibility(View.VISIBLE);
							String name = data.userName;
							if (StringUtil.isNotEmpty(name)&&name.length()>2) {
								name = name.substring(name.length()-2, name.length());
							}
							holder.round_text[i].setText(name);
						}
						
						holder.rl_content[i].setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								ContactItem item = new ContactItem();
								item.id = data.userid;
								ActivityUtil.openAddress(MsgReadDetailActivity.this,item,true);
							}
						});
					}
				}
			}
			return convertView;
		}
		
		class Holder
		{
			View line0;
			View line1;
			View line2;
			View line3;
			
			TextView confirm_num;
			RelativeLayout rl_more;
			TextView tv_more;
			ImageView[] imageViewArr = new ImageView[5];
			TextView[] round_text = new TextView[5];
			TextView[] nameArr = new TextView[5];
			RelativeLayout[] rl_content = new RelativeLayout[5];
		}

	}
}
