/*
 * Fetches a workflow status document from the server on a background thread, parses it into
 * per-node lists of StatueBean, and shows it as a horizontal strip of node names above a list of
 * rows for the selected node. The parse fills nodeMap and localNode, which share positions:
 * position 0 is the "全部" entry with an empty list, and positions 1 and up follow the JSON key
 * order. After parsing, the handler builds both adapters on the handler's thread. Every row holds
 * a CHScrollView that is registered in mHScrollViews, so horizontal scrolling of the header and
 * all rows stays in step through onScrollChanged.
 */
package com.calvivik.pad.workflow;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.valberen.view.fragment.FlowFragment;
import com.calvivik.pad.R;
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

/**
 * 功能：状态
 */

public class StateFragment extends BaseFlowFragment {
     /**
      * Inflated only once and then reused across onCreateView calls, so views and loaded data
      * survive when the view is recreated.
      */
     private View rootView;
     private View top;
     private TextView loading;
     private NavigationHorizontalScrollView mHorizontalScrollView;
     private ListView mListView;
     private SimpleAdapter bottomAdapter;
     private NavigationAdapter navAdapter;
     private Context context;
    private  String url;
    private boolean isNewWorkFlow;
       
     /**
      * Rows currently shown; each map holds username, status, intervel, receivingTime, operateTime
      * and color strings.
      */
     private List<Map<String, String>> datas=new ArrayList<Map<String,String>>(1);
     /**
      * Node name to its beans, kept in insertion order; localNode maps a navigation position to
      * the same name.
      */
     private Map<String, List<StatueBean>> nodeMap=new LinkedHashMap<String,List<StatueBean>>(1);
     private Map<Integer, String> localNode=new LinkedHashMap<Integer,String>(1);
     /**
      * Set from the first JSON key wrapped in "@" marks; currIndex stays 0 when no key is marked.
      */
     private String currNode;
     private int currIndex;
     
     
     private static int UPDATA_FORM_DATA = 22;
     
     /**
      * A no-argument Handler runs on the looper of the thread that constructs the fragment, so the
      * UI work below runs there and not on the download thread.
      */
     private Handler handler = new Handler() {
     	@Override
     	public void handleMessage(Message msg) {
     		if (msg.what == UPDATA_FORM_DATA) {
     			if(loading!=null)
     			loading.setVisibility(View.GONE);
     			if(top!=null&&top.getVisibility()!=View.VISIBLE)
     			top.setVisibility(View.VISIBLE);
     			
     			//根据导航节点信息创建适配器...
     			navAdapter=new NavigationAdapter();
     			// When no node was marked, -1 is passed instead of position 0.
     			if(currIndex==0){
     				mHorizontalScrollView.setAdapter(navAdapter,-1);
     			}else{
     				mHorizontalScrollView.setAdapter(navAdapter, currIndex);
     			}
     			
     			// With no marked node currIndex is 0, so the list shows the rows of every node.
     			datas=getContenDatas(currIndex);
     			bottomAdapter = getContenAdapter();
     			mListView.setAdapter(bottomAdapter);
     			// New rows get inflated for the new adapter, so the registry drops old rows and
     			// keeps only the header.
     			clieanMHScrollViews();
     		}
     	}
     };
     
     private CHScrollView headerScroll;
     /**
      * onScrollChanged skips this view, so the view that started a scroll is not moved back to
      * follow itself.
      */
     public HorizontalScrollView mTouchView;
     protected List<CHScrollView> mHScrollViews = new ArrayList<CHScrollView>();
     protected View.OnClickListener clickListener = new View.OnClickListener() {
 		@Override
 		public void onClick(View v) {
 		}
 	};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflation, argument reading and loading happen only on the first call.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.state, container, false);
            // Requires arguments to be set; a missing bundle throws here.
            isNewWorkFlow  = getArguments().getBoolean("isNewWorkFlow")  ;
            initViews();
            initParmas();
            registerListener();
            initData( FlowFragment.satueUrl,FlowWebFragment.isLoaded);
        }
        // A view can have only one parent, so a cached rootView is detached before it is returned
        // again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Fetches only while navAdapter is still null, so no new request is started once the data has
	 * been shown; an empty or null tail does nothing.
	 */
	private synchronized void initData(final String urlTail,boolean isLoad) {
		if(navAdapter==null&&urlTail!=null&&!"".equals(urlTail)){
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						EMobileHttpClient client = EMobileHttpClient.getInstance(activity);
						if(url==null){
							String urlHead = Constants.serverAdd.replace("/client.do", "");
							url = urlHead+urlTail +"";
						}
						
						String data = client.getStringData(url);
						InputStream in =new ByteArrayInputStream(data.getBytes());
						InputStreamReader reader = new InputStreamReader(in, "UTF-8");
						
						// Resets both maps and seeds position 0 before parsing, so position
						// numbers restart at 1 for the parsed nodes.
						nodeMap.clear();
						localNode.clear();
						List<StatueBean> head=new ArrayList<StatueBean>();
						nodeMap.put("全部", head);
						localNode.put(0,"全部");
						readJsonStream(reader);
						// Size above 1 means at least one node was parsed besides "全部"; otherwise
						// the loading text stays visible.
						if (!nodeMap.isEmpty()&&nodeMap.size()>1) {
							Message msg = new Message();
							msg.what = UPDATA_FORM_DATA;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				/** 开始解析对象数组  */
				private void readJsonStream(InputStreamReader reader) throws IOException {
					JsonReader jsonReader = new JsonReader(reader);
					// Expects a top-level object whose every value is an array of objects with
					// string-valued fields.
					jsonReader.beginObject();
					/**  每个节点之后的对象数组*/
					int index=1;
					while (jsonReader.hasNext()) {
						String key = jsonReader.nextName();
						List<StatueBean> status = readMessagesArray(jsonReader);
						// Only the first key wrapped in "@" becomes current, and replace strips
						// every "@" in it. Example: "@Approve@" at position 3 gives currNode
						// "Approve" and currIndex 3. Later marked keys keep their marks.
						if(currNode==null&&(key!=null&&key.startsWith("@")&&key.endsWith("@"))){
							key= key.replace("@", "");
							currNode=key;
							currIndex=index;
						}
						// A repeated key overwrites the earlier list in nodeMap, while localNode
						// still gets a new position.
						nodeMap.put(key, status);
						localNode.put(index,key);
						index++;
					}
					jsonReader.endObject();
					jsonReader.close();
				}
				
				private List<StatueBean> readMessagesArray(JsonReader jsonReader) throws IOException {
					List<StatueBean> head=new ArrayList<StatueBean>();
					jsonReader.beginArray();
					while (jsonReader.hasNext()) {
						StatueBean bean = readMessage(jsonReader);
						head.add(bean);
					}
					jsonReader.endArray();
					return head;
				}
				
				/** 解析具体的对象  */
				private StatueBean readMessage(JsonReader jsonReader) throws IOException {
					/** 开始对象数组里面的对象  */
					jsonReader.beginObject();
					StatueBean bean = new StatueBean();
					while (jsonReader.hasNext()) {
						String nodeName = jsonReader.nextName();
						// nextString accepts string and number tokens; a null or nested value
						// throws and ends the whole parse.
						String nodeValue = jsonReader.nextString();
						setStatueBean( bean, nodeName,nodeValue);
					}
					jsonReader.endObject();
					return bean;
				}

				// Field names that are not listed here are ignored.
				private void setStatueBean(StatueBean bean,String name,String value) {
					if(value==null)value="";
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
					}else if ("nodeName".equals(name)) {
						bean.setNodeName(value);
					}  else if ("intervel".equals(name)) {
						bean.setIntervel(value);
					}  else if ("color".equals(name)) {
						bean.setColor(value);
					} 
				}
				
			}).start();
		}
	}
    private void initParmas() {
        context = activity;
        // New workflows hide the loading text at once instead of waiting for data.
        if(isNewWorkFlow){
        loading.setVisibility(View.GONE);
        }
    }


    private void registerListener() {
    	// Clicking a node rebuilds the rows for that position; position 0 shows all nodes.
    	mHorizontalScrollView.setOnItemClickListener(new NavigationHorizontalScrollView.OnItemClickListener() {
			@Override
			public void click(int position) {
				//导航节点点击...更新数据...显示
				datas.clear();
				datas=null;
				bottomAdapter=null;
				datas=getContenDatas(position);
     			bottomAdapter = getContenAdapter();
     			// Header and new rows both start at x 0, so the columns line up.
     			headerScroll.fullScroll(View.FOCUS_LEFT);
     			mListView.setAdapter(bottomAdapter);
     			clieanMHScrollViews();
			}
		});
    }

    private void initViews() {
        top = rootView.findViewById(R.id.top);
        loading = (TextView)rootView.findViewById(R.id.loading);
        //初始化横向滚动控制
        mHorizontalScrollView = (NavigationHorizontalScrollView)rootView.findViewById(R.id.horizontal_scrollview);
        mHorizontalScrollView.setImageView((ImageView)rootView.findViewById(R.id.iv_pre), (ImageView)rootView.findViewById(R.id.iv_next));
        //初始化标题
        headerScroll = (CHScrollView) rootView.findViewById(R.id.item_scroll_title);
		// The header is registered first, so it stays the reference view when the registry is
		// reset.
		mHScrollViews.add(headerScroll);
        mListView = (ListView)rootView.findViewById(R.id.scroll_list); 
        
    }

	/**
	 * Keys are bound to views in matching order; index 1 (status) is the column that ScrollAdapter
	 * colors.
	 */
	private ScrollAdapter getContenAdapter() {
		return new ScrollAdapter(
				activity,
				datas,
				R.layout.item,
				new String[] { "username", "status", "intervel",
						"receivingTime", "operateTime", },
				new int[] { R.id.item_title, R.id.item_data1,
						R.id.item_data2, R.id.item_data3,	R.id.item_data4,});
	}

	/**
	 * Position 0 joins the nodes at positions 1 to nodeMap.size()-1 in order; any other position
	 * shows that one node. Example: A with 2 rows and B with 3 rows gives 5 rows for position 0
	 * and 3 rows for B's position 2.
	 */
	private List<Map<String, String>> getContenDatas(int index) {
		List<Map<String, String>> datas=new ArrayList<Map<String,String>>(1);
		if (index==0) {
			for (int j = 1; j <nodeMap.size(); j++) {
				List<StatueBean> list = nodeMap.get(localNode.get(j));
				for (int i = 0; i < list.size(); i++) {
					Map<String, String> data=new HashMap<String, String>(1);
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
		}else{
			List<StatueBean> list = nodeMap.get(localNode.get(index));
			// A position with no node yields an empty list.
			if(list!=null)
			for (int i = 0; i < list.size(); i++) {
				Map<String, String> data=new HashMap<String, String>(1);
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
	 * Keeps only the header, scrolled back to 0; does nothing if the registry is empty.
	 */
	private  void clieanMHScrollViews(){
		if(mHScrollViews==null||mHScrollViews.isEmpty()) return;
		mHScrollViews.clear();
		headerScroll.scrollTo(0, 0);
		mHScrollViews.add(headerScroll);
	}
	
	/**
	 * A new row takes the scroll offset of the last registered view, posted so it applies after
	 * layout. Example: header at x 120 makes the new row scroll to 120.
	 */
	private void addHViews(final CHScrollView hScrollView) {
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
	 * Moves every registered scroll view except mTouchView to the given offsets.
	 */
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		for (CHScrollView scrollView : mHScrollViews) {
			if (mTouchView != scrollView)
				scrollView.smoothScrollTo(l, t);
		}
	}

	
	/** 解析地址json数据后的导航适配器 */
	class NavigationAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One navigation item per localNode entry, with "全部" first.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled item views are reused; only the text is rebound.
			if(convertView==null){
				convertView = LayoutInflater.from(context).inflate(
						R.layout.navigation_item, null);
			}
			final TextView tv =(TextView)convertView;
			tv.setText(localNode.get(position));
			// Clicking an item only turns its own text red.
			tv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					tv.setTextColor(Color.RED);
				}
			});
			((TextView) convertView).setText(localNode.get(position));
			return convertView;
		}
		
	}

	/**
	 * Caches each row's target views in the view tag and binds text from the row map by the from
	 * keys, adding color for the status column.
	 */
	class ScrollAdapter extends SimpleAdapter {
		private Context context;
		private List<? extends Map<String, ?>> datas;
		private int res;
		private String[] from;
		private int[] to;
		@SuppressWarnings("unchecked")
		public ScrollAdapter(Context context,List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.context = context;
			this.datas = data;
			this.res = resource;
			this.from = from;
			this.to = to;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Only newly inflated rows are registered for synced scrolling; recycled rows are
			// already in the registry.
			if (v == null) {
				v = LayoutInflater.from(context).inflate(res, null);
				addHViews((CHScrollView) v.findViewById(R.id.item_scroll));
				View[] holders = new View[to.length];
				for (int i = 0; i < to.length; i++) {
					View tv = v.findViewById(to[i]);
					tv.setOnClickListener(clickListener);
					holders[i] = tv;
				}
				v.setTag(holders);
			}
			View[] holders = (View[]) v.getTag();
			int len = holders.length;
			// holders[i] pairs with from[i], so the two arrays must be the same length.
			for (int i = 0; i < len; i++) {
				((TextView) holders[i]).setText(datas.get(position)
						.get(from[i]).toString());
				// Column 1 takes its text color from "color", or black when empty; a bad color
				// string or a missing value throws, is caught, and the row is still returned.
				if(i ==1 ){
					try {
						String color = datas.get(position).get("color").toString();
						if(color!=null&&!"".equals(color)){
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

}
