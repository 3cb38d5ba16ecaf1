/*
 * Shows a workflow's approval history grouped by node. On resume, a background thread fetches a
 * JSON object from the server and parses it into nodeMap and localNode. It then posts
 * UPDATA_FORM_DATA to the handler, which builds a tab strip of node names and a list of rows. Tab
 * 0 is always the synthetic "全部" entry, whose rows join every real node; later tabs follow the
 * JSON key order. Every list row has its own CHScrollView registered in mHScrollViews, and
 * onScrollChanged keeps all of them at the offset of the one being dragged.
 */
package com.calvivik.pad;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.JsonReader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvivik.pad.widget.CHScrollView;
import com.calvivik.pad.widget.NavigationHorizontalScrollView;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.bean.StatueBean;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.util.AppClose;
import com.calvivik.view.util.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 流程状态
 *
 */
public class StateActivity extends BaseActivity {

	/**
	 * Built once from the server address and the tail passed to initData, then reused for any
	 * later fetch.
	 */
	private String url;
	private TextView loading;
	private View top;
	private boolean isNewWorkFlow;
	private NavigationAdapter navAdapter;
	private SimpleAdapter bottomAdapter;
	private NavigationHorizontalScrollView mHorizontalScrollView;
	private CHScrollView headerScroll;
	private ListView mListView;
	/**
	 * Row models for the list. Each map carries the five displayed keys plus "color", which
	 * ScrollAdapter reads to tint the status column.
	 */
	private List<Map<String, String>> datas = new ArrayList<Map<String, String>>(1);
	private Context context;
	/**
	 * Position in localNode of the node whose JSON key was wrapped in "@"; it stays 0 when no key
	 * was marked.
	 */
	private int currIndex;
	private String currNode;

	// 保存流程全部数据的map
	private Map<String, List<StatueBean>> nodeMap = new LinkedHashMap<String, List<StatueBean>>(1);
	// 保存流程节点的信息的map
	private Map<Integer, String> localNode = new LinkedHashMap<Integer, String>(1);

	/**
	 * Message code the fetch thread posts when parsing has produced at least one real node.
	 */
	private static int UPDATA_FORM_DATA = 22;

	/**
	 * Set before the network call, so a failed request also counts as loaded and onResume will not
	 * retry it.
	 */
	public boolean hasLoadedData;

	int i = 0;

	@Override
	public boolean _onCreate(Bundle savedInstanceState) {
		AppClose.getInstance().Add(this);
		if (super._onCreate(savedInstanceState)) {
			setContentView(R.layout.state);
			initViews();
			return true;
		} else
			return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The URL tail comes from FlowActivity's static satueUrl, which must be set before this
		// screen resumes.
		if(!hasLoadedData)initData(FlowActivity.satueUrl, FlowActivity.isLoaded);
	}

	/**
	 * The synchronized block covers only these guards and the thread start, not the fetch itself.
	 * Once the handler has created navAdapter, later calls return immediately.
	 */
	private synchronized void initData(final String urlTail, final boolean isLoaded2) {
		if(navAdapter != null)return;
		if(urlTail == null || "".equals(urlTail))return;
		if(hasLoadedData)return;
		new Thread(new Runnable() {

			@Override
			public void run() {
			
				try {
					// 获取httpclient
					EMobileHttpClient client = EMobileHttpClient
							.getInstance(StateActivity.this);
					// 通过客户端对象发送请求请求
					if(url == null){
						String urlHead = Constants.serverAdd.replace("/client.do", "");
							url = urlHead + urlTail;
					}
					hasLoadedData = true;
					String data = client.getStringData(url);
					InputStream in = new ByteArrayInputStream(data.getBytes());
					InputStreamReader reader = new InputStreamReader(in, "UTF-8");
					// Both maps are reset and then reseeded so that index 0 always maps to "全部".
					// That seed's list stays empty, because getContenDatas builds the combined
					// rows itself.
					nodeMap.clear();
					localNode.clear();
					// 装载全部数据
					List<StatueBean> items = new ArrayList<StatueBean>();
					// 第一个为全部数据
					nodeMap.put("全部", items);
					localNode.put(0, "全部");

					readJsonStream(reader);
					
					// 读取到节点数据后通知主线程更新界面
					if (!nodeMap.isEmpty() && nodeMap.size() > 1) {
						Message msg = new Message();
						msg.what = UPDATA_FORM_DATA;
						handler.sendMessage(msg);
					}
					
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			
			}

			// Expects a top-level object whose values are arrays of flat objects. Keys get indices
			// 1, 2, and so on, in reading order. A repeated key replaces the earlier list in
			// nodeMap but still takes a new index in localNode.
			private void readJsonStream(InputStreamReader reader)
					throws IOException {
				JsonReader jsonReader = new JsonReader(reader);
				jsonReader.beginObject();
				int index = 1 ;
				while (jsonReader.hasNext()) {
					String key = jsonReader.nextName();
					// 每个节点的数据List
					List<StatueBean> status = readMessagesArray(jsonReader);
					// 第一个以"@"开头的节点作为竖直当前节点
					if (currNode == null && key != null) {
						// replace strips every "@", not just the outer pair. Example: "@Review@"
						// at index 3 becomes node "Review" with currIndex 3. Only the first marked
						// key is used, because currNode is then non-null.
						if(key.startsWith("@") && key.endsWith("@")){
							key = key.replace("@", "");
							currNode = key;
							currIndex = index ;
						}
					}
					nodeMap.put(key, status);
					localNode.put(index, key);
					index++;
				}

				jsonReader.endObject();
				jsonReader.close();
			}

			public List<StatueBean> readMessagesArray(JsonReader reader)
					throws IOException {
				List<StatueBean> messages = new ArrayList<StatueBean>();
				reader.beginArray();
				while (reader.hasNext()) {
					StatueBean message = readMessage(reader);
					messages.add(message);
				}
				reader.endArray();
				return messages;
			}

			// Every field is read with nextString, which accepts strings and numbers. Any other
			// value type, such as a nested object or JSON null, throws and aborts the whole parse.
			public StatueBean readMessage(JsonReader reader)
					throws IOException {
				reader.beginObject();
				StatueBean bean = new StatueBean();
				while (reader.hasNext()) {
					String name = reader.nextName();
					String value = reader.nextString();
					setStatueBean(bean, name, value);
				}
				reader.endObject();
				return bean;
			}

			// 设置Bean的属性值
			private void setStatueBean(StatueBean bean, String name,
					String value) {

				// A null value is stored as an empty string. Names not listed below are read but
				// ignored.
				if (value == null) {
					value = "";
				}
				if ("username".equals(name)) {
					bean.setUsername(value);
				} else if ("receivingTime".equals(name)) {
					bean.setReceivingTime(value);
				} else if ("operateTime".equals(name)) {
					bean.setOperateTime(value);
				} else if ("status".equals(name)) {
					bean.setStatus(value);
				} else if ("statusFlag".equals(name)) {
					bean.setStatusFlag(value);
				} else if ("nodeName".equals(name)) {
					bean.setNodeName(value);
				} else if ("intervel".equals(name)) {
					bean.setIntervel(value);
				} else if("color".equals(name)){
					bean.setColor(value);
				}

			}
		}).start();
	}

	/**
	 * Returns "" instead of propagating the exception when the key is missing or not convertible
	 * to a string.
	 */
	private String getDataFromJson(JSONObject json, String name) {
		String value = "";
		try {
			value = json.getString(name);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On API level 17 and above, any key press closes the screen, not only Back.
		if (getAndroidSDKVersion() >= 17) {
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void initViews() {
		context = this;
		top = findViewById(R.id.top);
		loading = (TextView) findViewById(R.id.loading);
		// This local variable shadows the field of the same name, so the field is never set here.
		// A true extra hides the loading text immediately.
		boolean isNewWorkFlow = getIntent().getBooleanExtra("isNewWorkFlow", false);
		if(isNewWorkFlow){
			loading.setVisibility(View.GONE);
		}
		mHorizontalScrollView = (NavigationHorizontalScrollView) findViewById(R.id.horizontal_scrollview);

		mHorizontalScrollView
				.setImageView((ImageView) findViewById(R.id.iv_pre),
						(ImageView) findViewById(R.id.iv_next));

		mHorizontalScrollView
				.setOnItemClickListener(new NavigationHorizontalScrollView.OnItemClickListener() {

					@Override
					public void click(int position) {
						// Selecting a tab rebuilds the rows for that node, scrolls the header back
						// to the left, and then resets the scroller list. That leaves only the
						// header plus the row scrollers the new adapter inflates.
						datas.clear();
						datas = null;
						bottomAdapter = null;
						datas = getContenDatas(position);
						bottomAdapter = getContenAdapter();
						headerScroll.fullScroll(View.FOCUS_LEFT);
						mListView.setAdapter(bottomAdapter);
						clieanMHScrollViews();
					}
				});

		headerScroll = (CHScrollView) findViewById(R.id.item_scroll_title);
		// The header scroller is registered first, so the first rows inflated copy its offset in
		// addHViews.
		mHScrollViews.add(headerScroll);
		mListView = (ListView) findViewById(R.id.scroll_list);
	}

	// 填充底部数据的getAdapter
	private ScrollAdapter getContenAdapter() {
		// The from and to arrays pair up by position. Index 1 is "status", the column
		// ScrollAdapter colors.
		return new ScrollAdapter(this, datas, R.layout.item, new String[] {
				"username", "status", "intervel", "receivingTime",
				"operateTime" }, new int[] { R.id.item_title,
				R.id.item_data1, R.id.item_data2, R.id.item_data3,
				R.id.item_data4 });
	}

	// 填充当前底部数据的List
	private List<Map<String, String>> getContenDatas(int index) {

		List<Map<String, String>> datas = new ArrayList<Map<String, String>>(1);

		// Example: nodes A with 2 entries and B with 3 give localNode {0: 全部, 1: A, 2: B} and a
		// nodeMap of size 3. Loop j = 1..2 then yields 5 rows in node order.
		if (index == 0) {
			for (int j = 1; j < nodeMap.size(); j++) {
				List<StatueBean> list = nodeMap.get(localNode.get(j));
				for (int i = 0; i < list.size(); i++) {
					Map<String, String> data = new HashMap<String, String>(1);
					StatueBean bean = list.get(i);
					data.put("username", bean.getUsername());
					data.put("status", bean.getStatus());
					data.put("intervel", bean.getIntervel());
					data.put("receivingTime", bean.getReceivingTime());
					data.put("operateTime", bean.getOperateTime());
					data.put("color", bean.getColor());
					datas.add(data);
				}
			}
		} else {
			// A position with no node, or a node missing from nodeMap, makes list null and this
			// loop throws.
			List<StatueBean> list = nodeMap.get(localNode.get(index));
			for (int i = 0; i < list.size(); i++) {
				Map<String, String> data = new HashMap<String, String>(1);
				StatueBean bean = list.get(i);
				data.put("username", bean.getUsername());
				data.put("status", bean.getStatus());
				data.put("intervel", bean.getIntervel());
				data.put("receivingTime", bean.getReceivingTime());
				data.put("operateTime", bean.getOperateTime());
				data.put("color", bean.getColor());
				datas.add(data);
			}
		}

		return datas;
	}

	/**
	 * Created as a field on the main thread, so handleMessage runs on the UI thread and can touch
	 * views posted from the fetch thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == UPDATA_FORM_DATA) {
				if(loading != null){
					loading.setVisibility(View.GONE);
				}
				if (top != null&& top.getVisibility() != View.VISIBLE) {
					top.setVisibility(View.VISIBLE);
				}
					navAdapter = new NavigationAdapter();
					// When no node was marked current, -1 is passed instead of 0. The list still
					// shows the combined "全部" rows, because currIndex 0 selects them below.
					if(currIndex == 0){
						mHorizontalScrollView.setAdapter(navAdapter,-1);
					}else{
						mHorizontalScrollView.setAdapter(navAdapter,currIndex);
					}
					datas = getContenDatas(currIndex);
					bottomAdapter = getContenAdapter();
					mListView.setAdapter(bottomAdapter);
					clieanMHScrollViews();
				}
			};
	};


	class NavigationAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return localNode.size();
		}

		@Override
		public Object getItem(int position) {
			return localNode.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.navigation_item, null);
			}
			final TextView textView = (TextView) convertView;
			textView.setText(localNode.get(position));
			textView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Turns the tapped tab red. Nothing here resets the color, and a recycled tab
					// view keeps it.
					textView.setTextColor(Color.RED);
				}
			});

			((TextView) convertView).setText(localNode.get(position));

			return convertView;
		}
	}

	/**
	 * Overrides SimpleAdapter's binding, so it keeps its own references to the data and the column
	 * mappings.
	 */
	class ScrollAdapter extends SimpleAdapter {

		private Context context;
		private int res;
		private String[] from;
		private int[] to;
		private List<? extends Map<String, ?>> datas;

		public ScrollAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.context = context;
			this.datas = data;
			this.res = resource;
			this.from = from;
			this.to = to;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			// Only freshly inflated rows register their scroller and build the holder array of
			// cell views. Recycled rows reuse the array stored in the tag.
			if (v == null) {
				v = LayoutInflater.from(context).inflate(res, null);
				addHViews((CHScrollView) v.findViewById(R.id.item_scroll));

				final View[] holder = new View[to.length];
				for (int i = 0; i < to.length; i++) {
					View tv = v.findViewById(to[i]);
					tv.setOnClickListener(clickListener);
					holder[i] = tv;
				}

				v.setTag(holder);
			}

			View[] holders = (View[]) v.getTag();

			final int len = holders.length;

			for (int i = 0; i < len; i++) {
				((TextView) holders[i]).setText(datas.get(position)
						.get(from[i]).toString());
				// Column 1 takes its color from the row's "color" entry, for example "#FF0000",
				// and falls back to black when the entry is empty. A missing or unparsable color
				// is caught, so the view keeps its previous color, which for a recycled row is the
				// last row's.
				if (i == 1) {
					try {
						String color = datas.get(position).get("color").toString();
						if(color != null && !"".equals(color)){
							((TextView) holders[i]).setTextColor(Color.parseColor(color));
						}else{
							((TextView) holders[i]).setTextColor(Color.parseColor("#000000"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}

			return v;
		}
	}

	/**
	 * Attached to every cell; its body is empty, so a tap on a cell runs no action.
	 */
	protected View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	/**
	 * Every horizontal scroller that must move together. After initViews or clieanMHScrollViews,
	 * the header is the first entry.
	 */
	protected List<CHScrollView> mHScrollViews = new ArrayList<CHScrollView>();

	/**
	 * A new row copies the offset of the most recently registered scroller. Example: if that
	 * scroller sits at x = 120, the new row is scrolled to 120. The scroll is posted to the list
	 * view so that it runs after the row is laid out.
	 */
	public void addHViews(final CHScrollView hScrollView) {
		if (mHScrollViews != null && !mHScrollViews.isEmpty()) {
			int size = mHScrollViews.size();
			CHScrollView scrollView = mHScrollViews.get(size - 1);
			final int scrollX = scrollView.getScrollX();
			if (scrollX != 0) {
				mListView.post(new Runnable() {
					@Override
					public void run() {
						hScrollView.scrollTo(scrollX, 0);
					}
				});
			}
		}
		mHScrollViews.add(hScrollView);
	}

	/**
	 * Resets the group to just the header at offset 0, so scrollers from a previous adapter no
	 * longer receive scroll updates.
	 */
	private void clieanMHScrollViews() {
		if (mHScrollViews == null || mHScrollViews.isEmpty())
			return;
		mHScrollViews.clear();
		headerScroll.scrollTo(0, 0);
		mHScrollViews.add(headerScroll);
	}

	/**
	 * Moves every registered scroller except mTouchView to the given offset, so the one being
	 * dragged is not driven back onto itself.
	 */
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		for (CHScrollView scrollView : mHScrollViews) {
			if (mTouchView != scrollView) {
				scrollView.smoothScrollTo(l, t);
			}
		}
	}

	/**
	 * The scroller currently driving the shared offset; it is public and is not assigned in this
	 * class.
	 */
	public HorizontalScrollView mTouchView;

}
