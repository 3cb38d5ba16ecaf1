/*
 * Shows who has and has not confirmed one ding message, as rows of five receiver avatars under an
 * unconfirmed section followed by a confirmed section. onCreate reads the message id from the
 * intent and passes a query to EMobileTask.doAsync. Its Callable loads the receivers from the
 * local DingWork table, splits them by their confirm flag, pads each part to a multiple of five
 * and cuts the result into ListReciverItem rows. The success callback fills listDatas and the
 * status line, then attaches DingSureAdapter, which draws each row and places the two section
 * headers. The Callable writes confirm_num and not_confirm_num, and both the callback and the
 * adapter read them later.
 */
package com.calvivik.view;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.adapter.SwipeBaseAdapter;
import com.calvivik.view.bean.ReciverItem;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class DingSureDetailActivity extends BaseDialogActivity {

	private PullRefreshAndBottomLoadListView list_view;// 流布局列表
	private DingSureAdapter adapter;
	private ImageLoader loader;
	private View loading_layout;
	private TextView tv_status;

	/**
	 * Rows shown by DingSureAdapter; it is filled once in the success callback, and each entry
	 * holds exactly five receivers.
	 */
	private List<ListReciverItem> listDatas = new ArrayList<ListReciverItem>();// 流布局的数据源
	/**
	 * Real confirmed receivers, counted before padding; the adapter uses it to decide whether the
	 * confirmed header is drawn.
	 */
	private int confirm_num = 0;// 已确认人数
	/**
	 * Real unconfirmed receivers, counted before padding; when this is zero, row 0 becomes a blank
	 * row with no header.
	 */
	private int not_confirm_num = 0;// 未确认人数
	/**
	 * Both lists receive padding entries in the Callable, so once loading ends their sizes no
	 * longer match the two counts above.
	 */
	private List<ReciverItem> notConfirData = new ArrayList<ReciverItem>();// 未确认人数被拆分的List
	private List<ReciverItem> confirData = new ArrayList<ReciverItem>();// 已确认人数被拆分的List

	@SuppressWarnings("static-access")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ding_sure_detail);
		// The message id keys the DingWork query and is final so the Callable can capture it.
		final String dingServiceId = getIntent().getStringExtra(
				"Service_ding_msg_id");
		loader = ImageLoader.getInstance(this);
		loading_layout = findViewById(R.id.loading_layout);
		tv_status = (TextView) findViewById(R.id.tv_status);
		AnimationDrawable drawable = (AnimationDrawable) findViewById(
				R.id.anim).getBackground();
		drawable.start();
		findViewById(R.id.top_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		((TextView) findViewById(R.id.title))
				.setText(R.string.confirmed_deatil);
		list_view = (PullRefreshAndBottomLoadListView) findViewById(R.id.list_view);

		// The Callable builds the rows, the first Callback renders them and the second reports an
		// exception; both callbacks hide loading_layout, which ends the animation started above.
		EMobileTask.doAsync(this, null, null,
				new Callable<List<ListReciverItem>>() {

					@Override
					public List<ListReciverItem> call() throws Exception {
						// 转义单引号，防止拼接SQL时被注入
						String safeId = dingServiceId == null ? null : dingServiceId.replace("'", "''");
						// distinct applies to the receiver and confirm columns together, so
						// repeated records for the same receiver in the same state collapse into
						// one. Ordering by recodeId desc puts the newest records first within each
						// section.
						String sql = "select distinct ding_reciver,ding_confirm from DingWork where service_ding_msgId = '"
								+ safeId + "'  order by recodeId desc ";
						ArrayList<Map<String, String>> dingdata = EM_DBHelper.getEMDBHelper().queryBySql(sql);
						int i = 0;
						for(i=0;i<dingdata.size();i++){
							ReciverItem item = new ReciverItem();
							// The row index as text; the adapter treats a slot that has an id as a
							// real receiver, and padding items never get one.
							item.id = ""+i;
							item.userid = dingdata.get(i).get("ding_reciver");
							item.confirm = dingdata.get(i).get("ding_confirm");
							// The avatar path and the display name come from two separate lookups
							// by user id for each receiver.
							item.headUrl = SQLTransaction.getInstance().queryFaceUrlByID(item.userid);
							item.userName = SQLTransaction.getInstance().queryNameByID(item.userid);
							// Only the exact string "false" counts as unconfirmed; every other
							// value goes to the confirmed list.
							if(item.confirm.equals("false")){
								notConfirData.add(item);
							}else{
								confirData.add(item);
							}
						}
						// Counts are taken here, before the padding below is appended, so they
						// include real receivers only.
						not_confirm_num = notConfirData.size(); 
						confirm_num = confirData.size();	
						List<ListReciverItem> datas = new ArrayList<ListReciverItem>();
						// 先处理未确认的，不足五个的补齐，为空时补一组空位
						int offsetNotConfirm = notConfirData.size() % 5;
						if(offsetNotConfirm ==0 && !notConfirData.isEmpty()){
							
						}else{
							for (i = 0; i < 5-offsetNotConfirm; i++) {
								ReciverItem item = new ReciverItem();
								notConfirData.add(item);
							}
						}
						// 再处理已确认的
						int offsetComfir = confirData.size() % 5;
						if(offsetComfir ==0 && !confirData.isEmpty()){
							
						}else{
							for (i = 0; i < 5-offsetComfir; i++) {
								ReciverItem item = new ReciverItem();
								item.confirm = "true";
								confirData.add(item);
							}
						}
						// 拼成一个bean，五个一组。两个数据源不能有交集
						List<ReciverItem> allData = new ArrayList<ReciverItem>();
						allData.addAll(notConfirData);
						allData.addAll(confirData);
						// Both parts are multiples of five, so allData.get(j) stays in range and
						// no row mixes the two sections. Example: 7 unconfirmed and 3 confirmed
						// become 10 + 5 = 15 items in three rows, and only the third row is
						// confirmed.
						for (i = 0; i < allData.size(); i += 5) {
							ListReciverItem item = new ListReciverItem();
							for (int j = i; j < i + 5; j++) {
								ReciverItem data = allData.get(j);
								if (j == i) {
									// A row takes its section from its first item; the adapter
									// compares this value between neighbouring rows to find where
									// the confirmed section starts.
									item.confirm = data.confirm;
								}
								item.datas.add(data);
							}
							datas.add(item);
						}
						return datas;
					}
				}, new Callback<List<ListReciverItem>>() {

					@Override
					public void onCallback(List<ListReciverItem> result) {
						findViewById(R.id.all_confirm_layout).setVisibility(
								View.VISIBLE);
						findViewById(R.id.confirm_line).setVisibility(
								View.VISIBLE);
						if (not_confirm_num == 0) {
							ReciverItem item = new ReciverItem();
							notConfirData.add(item);
						}
						// With nobody confirmed, the status line reads the all string followed by
						// the not_confirmed string. With nobody unconfirmed but some confirmed,
						// neither branch runs and tv_status keeps its layout text.
						if (confirm_num == 0) {
							tv_status.setText(getResources().getString(
									R.string.all)
									+ " "
									+ getResources().getString(
											R.string.not_confirmed));
						}
						if (confirm_num != 0 && not_confirm_num != 0) {
							findViewById(R.id.iv_suretip).setVisibility(
									View.GONE);
							tv_status.setText(not_confirm_num + "人未确认");
						}

						listDatas.addAll(result);
						adapter = new DingSureAdapter();
						list_view.setAdapter(adapter);
						// Every row is built in one pass, so the list is told there is no further
						// page to load.
						list_view.setHasNext(false);
						loading_layout.setVisibility(View.GONE);
					}
				}, new Callback<Exception>() {

					@Override
					public void onCallback(Exception pCallbackValue) {
						loading_layout.setVisibility(View.GONE);
						ExceptionWorkAndToast.ExceptionToast(
								DingSureDetailActivity.this, pCallbackValue);
					}
				});
	}

	/**
	 * One display row: exactly five receivers, real or padding, plus the confirm value of the
	 * first one.
	 */
	class ListReciverItem {
		private List<ReciverItem> datas = new ArrayList<ReciverItem>();
		public String confirm;

	}

	/**
	 * Binds listDatas to the list view; each item is one row of five slots, and the row's position
	 * and neighbours decide whether a section header is shown.
	 */
	class DingSureAdapter extends SwipeBaseAdapter {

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

		/**
		 * Each branch below sets the header and divider visibility explicitly because a recycled
		 * convertView keeps whatever the previous row set.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(DingSureDetailActivity.this,
						R.layout.ding_sure_item, null);
				holder.line0 = convertView.findViewById(R.id.line0);
				holder.line1 = convertView.findViewById(R.id.line1);
				holder.line2 = convertView.findViewById(R.id.line2);
				holder.line3 = convertView.findViewById(R.id.line3);
				holder.confirm_num = (TextView) convertView
						.findViewById(R.id.confirm_num);
				holder.imageViewArr[0] = (ImageView) convertView
						.findViewById(R.id.head1);
				holder.imageViewArr[1] = (ImageView) convertView
						.findViewById(R.id.head2);
				holder.imageViewArr[2] = (ImageView) convertView
						.findViewById(R.id.head3);
				holder.imageViewArr[3] = (ImageView) convertView
						.findViewById(R.id.head4);
				holder.imageViewArr[4] = (ImageView) convertView
						.findViewById(R.id.head5);
				holder.rl_content[0] = (RelativeLayout) convertView
						.findViewById(R.id.rl_content1);
				holder.rl_content[1] = (RelativeLayout) convertView
						.findViewById(R.id.rl_content2);
				holder.rl_content[2] = (RelativeLayout) convertView
						.findViewById(R.id.rl_content3);
				holder.rl_content[3] = (RelativeLayout) convertView
						.findViewById(R.id.rl_content4);
				holder.rl_content[4] = (RelativeLayout) convertView
						.findViewById(R.id.rl_content5);
				holder.nameArr[0] = (TextView) convertView
						.findViewById(R.id.name1);
				holder.nameArr[1] = (TextView) convertView
						.findViewById(R.id.name2);
				holder.nameArr[2] = (TextView) convertView
						.findViewById(R.id.name3);
				holder.nameArr[3] = (TextView) convertView
						.findViewById(R.id.name4);
				holder.nameArr[4] = (TextView) convertView
						.findViewById(R.id.name5);
				holder.rl_more = (RelativeLayout) convertView
						.findViewById(R.id.rl_more);
				holder.tv_more = (TextView) convertView
						.findViewById(R.id.tv_more);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.confirm_num.setTextColor(getResources().getColor(
					R.color.grey2));
			final ListReciverItem item = listDatas.get(position);
			// Row 0 carries the unconfirmed header, unless no one is unconfirmed.
			// In that case row 0 is a blank padding row with no header.
			if (position != 0) {
				holder.rl_more.setVisibility(View.GONE);
				holder.confirm_num.setVisibility(View.GONE);
				holder.line0.setVisibility(View.GONE);
				holder.line1.setVisibility(View.GONE);
				holder.line2.setVisibility(View.GONE);
				holder.line3.setVisibility(View.GONE);
			} else {
				holder.rl_more.setVisibility(View.VISIBLE);
				if (not_confirm_num == 0) {
					holder.rl_more.setVisibility(View.GONE);
					holder.confirm_num.setVisibility(View.GONE);
					holder.line0.setVisibility(View.GONE);
					holder.line1.setVisibility(View.GONE);
					holder.line2.setVisibility(View.GONE);
					holder.line3.setVisibility(View.GONE);
				} else {
					// Row 0 is always an unconfirmed row, since that list is padded to at least
					// five, so this header always shows the unconfirmed count.
					holder.rl_more.setVisibility(View.VISIBLE);
					holder.tv_more.setVisibility(View.GONE);
					holder.confirm_num.setVisibility(View.VISIBLE);
					holder.confirm_num.setText(String.format(
							getString(R.string.not_confirmed), not_confirm_num));
					holder.line0.setVisibility(View.GONE);
					holder.line1.setVisibility(View.GONE);
					holder.line2.setVisibility(View.GONE);
					holder.line3.setVisibility(View.GONE);
				}

			}
			// The confirmed header goes on the first row whose confirm is "true" while the row
			// before it is not. Example: with 10 unconfirmed and 5 confirmed, rows 0 and 1 are
			// unconfirmed and row 2 gets the header.
			if (position > 0) {
				String curConfirm = item.confirm;
				String preConfirm = listDatas.get(position - 1).confirm;
				if (!"true".equals(curConfirm) || "true".equals(preConfirm)) {
					holder.rl_more.setVisibility(View.GONE);
					holder.confirm_num.setVisibility(View.GONE);
					holder.line0.setVisibility(View.GONE);
					holder.line1.setVisibility(View.GONE);
					holder.line2.setVisibility(View.GONE);
					holder.line3.setVisibility(View.GONE);
				} else {
					// With no one confirmed, this row holds only padding, so no header is drawn
					// over it.
					if (confirm_num == 0) {
						holder.rl_more.setVisibility(View.GONE);
						holder.confirm_num.setVisibility(View.GONE);
						holder.line0.setVisibility(View.GONE);
						holder.line1.setVisibility(View.GONE);
						holder.line2.setVisibility(View.GONE);
						holder.line3.setVisibility(View.GONE);
					} else {
						holder.rl_more.setVisibility(View.VISIBLE);
						holder.tv_more.setVisibility(View.GONE);
						holder.confirm_num.setVisibility(View.VISIBLE);
						holder.confirm_num.setText(String.format(
								getString(R.string.confirmed), confirm_num));
						// The divider lines set the confirmed header apart from unconfirmed rows
						// above it, so they appear only when those rows hold real receivers.
						if(not_confirm_num != 0){
							holder.line0.setVisibility(View.VISIBLE);
							holder.line1.setVisibility(View.VISIBLE);
							holder.line2.setVisibility(View.VISIBLE);
							holder.line3.setVisibility(View.VISIBLE);
						}else{
							holder.line0.setVisibility(View.GONE);
							holder.line1.setVisibility(View.GONE);
							holder.line2.setVisibility(View.GONE);
							holder.line3.setVisibility(View.GONE);
						}
							
					}
				}
			}

			ReciverItem item1 = item.datas.get(0);
			if (item1 != null) {
				for (int i = 0; i < 5; i++) {
					final ReciverItem data = item.datas.get(i);
					// Padding slots have no id, so their avatar and name are hidden; every row
					// holds five items, so index i stays in range.
					if (ActivityUtil.isNull(data.id)) {
						holder.imageViewArr[i].setVisibility(View.GONE);
						holder.nameArr[i].setVisibility(View.GONE);
					} else {
						holder.imageViewArr[i].setVisibility(View.VISIBLE);
						// Thumbnail address: the server address with "client" replaced by
						// "downloadpic", the stored avatar path in url, and thumbnail=1.
						String imageUrl = Constants.serverAdd.replace("client",
								"downloadpic") + "?url=" + data.headUrl;
						imageUrl += "&thumbnail=1";
						holder.nameArr[i].setVisibility(View.VISIBLE);
						// isSliding() from the base adapter is passed to the loader along with a
						// placeholder drawable.
						loader.DisplayImage(imageUrl, holder.imageViewArr[i],
								isSliding(), R.drawable.widget_dface_loading);
						holder.nameArr[i].setText(data.userName);
						holder.rl_content[i]
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// 点击人员暂不处理
									}
								});
					}
				}
			}

			return convertView;
		}

		/**
		 * Views of one row, cached on the convertView tag; index i of each array corresponds to
		 * slot i+1 in the layout.
		 */
		class Holder {
			TextView confirm_num;
			View line0, line1, line2,line3;
			ImageView[] imageViewArr = new ImageView[5];
			TextView[] nameArr = new TextView[5];
			RelativeLayout[] rl_content = new RelativeLayout[5];
			RelativeLayout rl_more;
			TextView tv_more;
		}
	}
}
