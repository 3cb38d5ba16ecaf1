/*
 * Fetches a workflow's per-node status records from the server as JSON and shows them: node names
 * go in a horizontal navigation strip, and the chosen node's records go in a list. onResume calls
 * initData until a load succeeds. A worker thread fills nodeMap and localNode, then posts
 * UPDATA_FORM_DATA to the handler, which builds both adapters on the main thread. Clicking a
 * navigation item rebuilds the list for that position, and position 0 combines every node. Each
 * list row's CHScrollView is registered in mHScrollViews so onScrollChanged can mirror horizontal
 * scrolling across the header and all rows.
 */
package com.calvivik.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.calvivik.pad.R;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.bean.StatueBean;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.util.Constants;
import com.calvivik.view.widget.CHScrollView;
import com.calvivik.view.widget.NavigationHorizontalScrollView;
import com.google.gson.stream.JsonReader;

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

public class StateActivity extends BaseActivity {

	/**
	 * Sent by the worker only when parsing produced at least one node besides the seeded "全部"
	 * entry.
	 */
	private static int UPDATA_FORM_DATA = 22;
	
	private View top;
	private TextView loading;
	private NavigationHorizontalScrollView mHorizontalScrollView;
	private NavigationAdapter navAdapter;
	private ListView mListView;
	private SimpleAdapter bottomAdapter;
	private Context context;
	/**
	 * One map per StatueBean, keyed by the ScrollAdapter column names plus "color"; the whole list
	 * is replaced on each rebuild.
	 */
	private List<Map<String,String>> datas = new ArrayList<Map<String,String>>(1);
	private String url;
	private boolean isNewWorkFlow;
	/**
	 * Set at most once, from the first JSON key wrapped in '@', because the null check keeps it
	 * from being overwritten on a reload.
	 */
	private String currNode;
	public boolean hasLoadedData;
	/**
	 * Keeps initData from starting a second worker. The finally block resets it only when no
	 * message was sent, so after a successful load it stays true.
	 */
	private volatile boolean isLoading;
	/**
	 * Position in localNode of the '@'-marked node, or 0 when no key was marked.
	 */
	private int currIndex;
	/**
	 * Node name to records, in JSON key order, with "全部" first holding an empty list.
	 */
	private Map<String,List<StatueBean>> nodeMap = new LinkedHashMap<String,List<StatueBean>>(1);
	/**
	 * Navigation position to node name: 0 is "全部" and 1 onward follow the JSON keys, so strip
	 * positions can be turned into nodeMap keys.
	 */
	private Map<Integer,String> localNode = new LinkedHashMap<Integer,String>(1);
	private CHScrollView headerScroll;
	int i = 0;
	/**
	 * The header scroll view first, then the scroll view of every inflated row; these are the
	 * views that onScrollChanged keeps aligned.
	 */
	protected List<CHScrollView> mHScrollViews = new ArrayList<CHScrollView>();
	
	/**
	 * Created with no Looper argument on the main thread, so handleMessage runs there and may
	 * touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == UPDATA_FORM_DATA) {
				hasLoadedData = true;
				if(loading != null)
					loading.setVisibility(View.GONE);
				if(top != null && top.getVisibility() != View.VISIBLE)
					top.setVisibility(View.VISIBLE);
				navAdapter = new NavigationAdapter();
				// When no node was marked current, -1 is passed to setAdapter instead of position
				// 0.
				if (currIndex == 0) {
					mHorizontalScrollView.setAdapter(navAdapter, -1);
				}else {
					mHorizontalScrollView.setAdapter(navAdapter, currIndex);
				}
				datas = getContenDatas(currIndex);
				bottomAdapter = getContenAdapter();
				mListView.setAdapter(bottomAdapter);
				// The new adapter inflates fresh rows, so the registered scroll views are reset to
				// just the header.
				clieanMHScrollViews();
			}
		};
	};
	
	@Override
	public boolean _onCreate(Bundle savedInstanceState) {
		if (super._onCreate(savedInstanceState)) {
			setContentView(R.layout.state);
			initViews();			
			return true;
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Prevents a refetch on every resume once data has been shown.
		if(!hasLoadedData) {
			initData(FlowActivity.satueUrl,FlowActivity.isLoaded);
		}
	}
	
	/**
	 * The synchronized method plus the isLoading check mean at most one worker thread runs at a
	 * time.
	 */
	private synchronized void initData(final String urlTail,final boolean isLoaded) {
		if (navAdapter == null
				&& urlTail != null
				&& !"".equals(urlTail)
				&& !hasLoadedData
				&& !isLoading) {
			isLoading = true;
			new Thread(new Runnable() {
				public void run() {
					boolean sent = false;
					try {
						EMobileHttpClient client = EMobileHttpClient
								.getInstance(StateActivity.this);
						// Built only once: the server address with "/client.do" removed, followed
						// by urlTail. Later calls reuse it even if urlTail changes.
						if(url == null) {
							String urlHead =  Constants.serverAdd.replace("/client.do", "");
							url = urlHead +urlTail;
						}
						String data = client
								.getStringData(url);
						InputStream in = new ByteArrayInputStream(data.getBytes());
						InputStreamReader reader = new InputStreamReader(in, "UTF-8");
						// Both maps are cleared and reseeded before parsing, so position 0 is
						// always "全部" and parsed nodes start at 1.
						nodeMap.clear();
						localNode.clear();
						List<StatueBean> head = new ArrayList<StatueBean>();
						nodeMap.put("全部", head);
						localNode.put(0, "全部");
						readJsonStream(reader);
						// A JSON object with no keys leaves size 1, so no message is sent and
						// isLoading is reset, letting a later resume retry.
						if(!nodeMap.isEmpty() && nodeMap.size() > 1) {
							Message msg = new Message();
							msg.what = UPDATA_FORM_DATA;
							handler.sendMessage(msg);
							sent = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if(!sent)
							isLoading = false;
					}
				}
				
				// Expects a top-level object in which every key is a node name and every value is
				// an array of record objects. The index starts at 1 because 0 is the "全部" slot.
				private void readJsonStream(InputStreamReader reader) throws IOException {
					JsonReader jsonReader = new JsonReader(reader);
					jsonReader.beginObject();
					int index = 1;
					while (jsonReader.hasNext()) {
						String key = jsonReader.nextName();
						List<StatueBean> status =  readMessagesArray(jsonReader);
						// Every '@' is removed, not only those at the ends: "@B@" becomes "B" and
						// is stored under that name.
						if(currNode == null && key != null && key.startsWith("@") && key.endsWith("@")) {
							key = key.replace("@", "");
							currNode = key;
							currIndex = index;
						}
						nodeMap.put(key, status);
						localNode.put(index, key);
						index ++;
					}
					jsonReader.endObject();
					jsonReader.close();
				}
				
				private List<StatueBean> readMessagesArray(JsonReader jsonReader) throws IOException {
					List<StatueBean> head = new ArrayList<StatueBean>();
					jsonReader.beginArray();
					while (jsonReader.hasNext()) {
						StatueBean bean = readMessage(jsonReader);
						head.add(bean);
					}
					jsonReader.endArray();
					return head;
				}
				
				// Each field value is read with nextString, which accepts JSON strings and
				// numbers. A null or nested value throws, and the whole load fails into the catch.
				private StatueBean readMessage(JsonReader jsonReader) throws IOException {
					jsonReader.beginObject();
					StatueBean bean = new StatueBean();
					while (jsonReader.hasNext()) {
						String nodeName = jsonReader.nextName();
						String nodeValue = jsonReader.nextString();
						setStatueBean(bean,nodeName,nodeValue);
					}
					jsonReader.endObject();
					return bean;
				}

				// Names not listed here are ignored, leaving that bean field unset.
				private void setStatueBean(StatueBean bean, String name, String value) {
					if(value == null)
						value = "";
					if("username".equals(name)) {
						bean.setUsername(value);
					}else if("receivingTime".equals(name)) {
						bean.setReceivingTime(value);
					}else if("operateTime".equals(name)) {
						bean.setOperateTime(value);
					}else if("status".equals(name)) {
						bean.setStatus(value);
					}else if("statusFlag".equals(name)) {
						bean.setStatusFlag(value);
					}else if("nodeName".equals(name)) {
						bean.setNodeName(value);
					}else if("intervel".equals(name)) {
						bean.setIntervel(value);
					}else if("color".equals(name)) {
						bean.setColor(value);
					}
				}
				
			}).start();
		}
	}

	
	/**
	 * Returns "" instead of throwing when the key is missing or not readable as a string.
	 */
	private String getDataFromJson(JSONObject json,String key) {
		String string;
		try {
			string = json.getString(key);
		} catch (Exception e) {
			e.printStackTrace();
			string = "";
		}
		return string;
	}
	
	/**
	 * On SDK 17 or later any key finishes the activity; below that only Back does, and other keys
	 * go to the base class.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (getAndroidSDKVersion() >= 17) {
			finish();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	private void initViews() {
		context = this;
		top = findViewById(R.id.top);
		loading = (TextView)findViewById(R.id.loading);
		// Reads the extra into a local variable and uses it only to hide the loading text at once.
		boolean isNewWorkFlow = getIntent().getBooleanExtra("isNewWorkFlow",false);
		if(isNewWorkFlow) {
			loading.setVisibility(View.GONE);
		}
		mHorizontalScrollView = (NavigationHorizontalScrollView)findViewById(R.id.horizontal_scrollview);
		mHorizontalScrollView.setImageView((ImageView)findViewById(R.id.iv_pre), (ImageView)findViewById(R.id.iv_next));
		mHorizontalScrollView.setOnItemClickListener(new NavigationHorizontalScrollView.OnItemClickListener() {
			// Rebuilds the list for the clicked position; for example, position 0 shows the
			// records of every node.
			public void click(int position) {
				datas.clear();
				datas = null;
				bottomAdapter = null;
				datas = getContenDatas(position);
				bottomAdapter = getContenAdapter();
				// Moves the header back to the left so it lines up with the new rows, which start
				// unscrolled.
				headerScroll.fullScroll(View.FOCUS_LEFT);	
				mListView.setAdapter(bottomAdapter);
				clieanMHScrollViews();
			}
		});
		
		headerScroll = (CHScrollView)findViewById(R.id.item_scroll_title);
		mHScrollViews.add(headerScroll);
		mListView = (ListView) findViewById(R.id.scroll_list);
	}

	/**
	 * Attached to every cell in ScrollAdapter rows; clicking a cell does nothing.
	 */
	protected View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {

		}
	};
	
	/**
	 * The five keys fill the five views in order. Position 1 ("status") is the column
	 * ScrollAdapter colors.
	 */
	private ScrollAdapter getContenAdapter() {
		ScrollAdapter adapter = new ScrollAdapter(this,
				datas,
				R.layout.item,
				new String[] { 
					"username",
					"status",
					"intervel",
					"receivingTime",
					"operateTime"
					},
				new int[] { 
					R.id.item_title,
					R.id.item_data1,
					R.id.item_data2,
					R.id.item_data3,
					R.id.item_data4
					}
				);
		return adapter;
	}

	/**
	 * Index 0 joins the lists at positions 1 through nodeMap.size()-1 in JSON order; for example,
	 * A with 2 records and B with 3 gives 5 rows. Any other index gives that node's rows, or an
	 * empty list when there is no such node.
	 */
	private List<Map<String, String>> getContenDatas(int index) {
		List<Map<String, String>> datas = new ArrayList<Map<String,String>>(1);
		if (index == 0) {	//全部
			for(int j =1 ;j < nodeMap.size() ; j++) {
				List<StatueBean> list = nodeMap.get(localNode.get(j));
				for(int i = 0 ; i < list.size() ; i++) {
					Map<String,String> data = new HashMap<String,String>(1);
					StatueBean bean = list.get(i);
					data.put("username",bean.getUsername());
					data.put("status",bean.getStatus());
					data.put("intervel",bean.getIntervel());
					data.put("receivingTime",bean.getReceivingTime());
					data.put("operateTime",bean.getOperateTime()); 
					data.put("color",bean.getColor());
					datas.add(data);
				}
			}
		}else{
			List<StatueBean> list = nodeMap.get(localNode.get(index));
			if(list != null)
				for(int i = 0 ; i <list.size() ; i++) {
					Map<String,String> data = new HashMap<String,String>(1);
					StatueBean bean = list.get(i);
					data.put("username",bean.getUsername());
					data.put("status",bean.getStatus());
					data.put("intervel",bean.getIntervel());
					data.put("receivingTime",bean.getReceivingTime());
					data.put("operateTime",bean.getOperateTime()); 
					data.put("color",bean.getColor());
					datas.add(data);
				}
		}
		return datas;
	}

	/**
	 * One item per localNode entry, with the node name as its text.
	 */
	class NavigationAdapter extends BaseAdapter {
		public int getCount() {
			return localNode.size();
		}

		public Object getItem(int position) {
			return localNode.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.navigation_item, null);
			}
			final TextView textView = (TextView)convertView;
			textView.setText(localNode.get(position));
			textView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A clicked item turns red, and no code here sets it back.
					textView.setTextColor(Color.RED);
				}
			});
			((TextView)convertView).setText(localNode.get(position));
			return convertView;
		}
	}

	
	/**
	 * Replaces SimpleAdapter's binding with its own: the row's cell views are kept as a View array
	 * in the tag.
	 */
	class ScrollAdapter extends SimpleAdapter {
		private Context context;
		private int[] to;
		private String[] from;
		private List<? extends Map<String, ?>> datas;
		private int res;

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

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Only newly inflated rows are registered for scroll mirroring; recycled rows keep
			// their earlier registration.
			if (v == null) {
				v = LayoutInflater.from(context).inflate(res, null);
				addHViews((CHScrollView) v.findViewById(R.id.item_scroll));
				View[] holder = new View[to.length];
				for (int i = 0; i < to.length; i++) {
					View tv = v.findViewById(to[i]);
					tv.setOnClickListener(clickListener);
					holder[i] = tv;
				}
				v.setTag(holder);
			}
			View[] holders = (View[]) v.getTag();
			int len = holders.length;
			for (int i = 0; i < len; i++) {
				((TextView) holders[i]).setText(datas.get(position).get(from[i]).toString());
				
				// Column 1 is colored from the row's "color" value, for example "#FF0000", or
				// black when that value is empty. A parse failure is caught and leaves the
				// previous color.
				if(i == 1) {
					try {
						String color = datas.get(position).get("color").toString();
						if(color != null && !"".equals(color)) {
							((TextView) holders[i]).setTextColor(Color.parseColor(color));
						}else {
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
	 * Does nothing when the list is empty. Otherwise it keeps only the header, scrolled back to 0,
	 * in first place so that new rows register after it.
	 */
	private void clieanMHScrollViews() {
		if(mHScrollViews != null && !mHScrollViews.isEmpty()) {
			mHScrollViews.clear();
			headerScroll.scrollTo(0, 0);
			mHScrollViews.add(headerScroll);
		}
	}


	/**
	 * 添加滑动变化的视图
	 * 
	 * @param hScrollView
	 */
	public void addHViews(final CHScrollView hScrollView) {
		// A new row copies the last registered view's offset. The copy is posted to the list so
		// that it runs after layout, and an offset of 0 is skipped.
		if(mHScrollViews != null && !mHScrollViews.isEmpty()) {
			int size = mHScrollViews.size();
			CHScrollView scrollView = mHScrollViews.get(size - 1);
			final int scrollX = scrollView.getScrollX();
			if (scrollX != 0) {
				mListView.post(new Runnable() {
					public void run() {
						hScrollView.scrollTo(scrollX, 0);
					}
				});
			}
		}
		mHScrollViews.add(hScrollView);
	}

	/**
	 * The view excluded from mirroring in onScrollChanged.
	 */
	public HorizontalScrollView mTouchView;

	/**
	 * Applies offset l to every registered view except mTouchView, so the view that started the
	 * scroll is not moved again.
	 */
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		for (CHScrollView scrollView : mHScrollViews) {
			// 防止重复滑动
			if (mTouchView != scrollView)
				scrollView.smoothScrollTo(l, t);
		}
	}

}
