/*
 * Shows a workflow chart. On each resume it may fetch the chart JSON on a background thread and
 * post the reply to a main-thread Handler. The Handler parses the reply into the nodes, lines,
 * groups and canvasBean fields, hands them to ChartView and redraws it. Tapping a node opens an
 * OperationPopWindow sized to the screen minus one and a half heights of MainFlowActivity's bottom
 * bar. The lists are modified only in initData, which runs only from the handler.
 */
package com.calvivik.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.bean.CanvasBean;
import com.calvivik.view.bean.Group;
import com.calvivik.view.bean.Line;
import com.calvivik.view.bean.NodeChart;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.util.Constants;
import com.calvivik.view.widget.ChartView;
import com.calvivik.view.widget.OperationPopWindow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartActivity extends BaseActivity {

	private ChartView chartView;
	private boolean hasDrawed;
	private TextView loading;
	/**
	 * The same list instances are reused: initData clears and refills them, and ChartView gets
	 * these same references on every update.
	 */
	private List<NodeChart> nodes = new ArrayList<NodeChart>(1);
	private List<Line> lines = new ArrayList<Line>(1);
	private List<Group> groups = new ArrayList<Group>(1);
	private CanvasBean canvasBean = new CanvasBean();
	/**
	 * msg.what for a fetched reply; the handler ignores any other value.
	 */
	private int UPDATE_VIEW = 0x21;
	private OperationPopWindow menuWindow;
	/**
	 * Built on the first fetch from serverAdd with "/client.do" removed plus
	 * FlowActivity.pictureUrl, then kept for every later fetch.
	 */
	private String url;
	/**
	 * volatile because the worker clears it while the main thread reads it.
	 */
	private volatile boolean fetching;

	@Override
	protected void onResume() {
		super.onResume();
		loadJsonData();
	}

	@Override
	public boolean _onCreate(Bundle savedInstanceState) {
		if (super._onCreate(savedInstanceState)) {
			setContentView(R.layout.chart_view);
			loading=(TextView) findViewById(R.id.loading);
			chartView = (ChartView) findViewById(R.id.chart_view);
            chartView.setNodeClickListener(new ChartView.onClickNodeListener() {
				
				@Override
				public void onClickNode(NodeChart node) {
					openOperation(node);
				}
			});
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Does nothing until MainFlowActivity.bottom_operation exists. Height example: a 1200 px
	 * screen with a 100 px bar gives 1200 - 100 - 50 = 1050.
	 */
	private void openOperation(NodeChart node) {
		if(MainFlowActivity.bottom_operation!=null){
			DisplayMetrics dm = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(dm);
	        LayoutInflater mlilater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View mMenuView = mlilater.inflate(R.layout.chart_operater, null);
	        if(menuWindow!=null)
	        	menuWindow=null;
			menuWindow = new OperationPopWindow(this, mMenuView, node, dm.widthPixels,
					dm.heightPixels - MainFlowActivity.bottom_operation.getHeight()
							- MainFlowActivity.bottom_operation.getHeight() / 2);
			menuWindow.setNode(node);
			 //显示窗口    
			menuWindow.showAtLocation(MainFlowActivity.bottom_operation,   
			      Gravity.TOP, 0, 0); //设置layout在PopupWindow中显示的位置 
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * 重写onKeyDown方法，处理后退键（返回键）
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back closes the popup if it is showing, otherwise it finishes the activity. Either way the
		// key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(menuWindow!=null && menuWindow.isShowing()){
				menuWindow.dismiss();
			}else{
				finish();
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == UPDATE_VIEW) {
				// A null reply leaves the previous lists as they were, but the loading text is
				// still hidden and the view redrawn.
				initData((JSONObject) msg.obj);
				if(loading!=null){
					loading.setVisibility(View.GONE);
				}
				if (chartView != null) {
					chartView.setNodes(nodes);
					chartView.setLines(lines);
					chartView.setGroups(groups);
					chartView.setCanvasBean(canvasBean);
					chartView.invalidate();
				}
			}

		};
	};

	/**
	 * synchronized together with fetching allows one fetch at a time. It skips fetching once a
	 * reply was posted and at least one list is non-empty. If all three lists are still empty, for
	 * example because the posted reply has not been parsed yet, each resume fetches again.
	 */
	private synchronized void loadJsonData() {
		if (hasDrawed) {
			if (!(nodes.isEmpty() && lines.isEmpty() && groups.isEmpty())) {
				return;
			}
		}
		if (fetching) {
			return;
		}
		fetching = true;
		new Thread(new Runnable() {
			public void run() {
				try {
					EMobileHttpClient client = EMobileHttpClient
							.getInstance(ChartActivity.this);
					if(url==null){
						String urlHead=Constants.serverAdd.replace("/client.do", "");
						url=urlHead+FlowActivity.pictureUrl;
					}
					JSONObject json = client.getAndGetJsonWithNoSession(url);
					// The handler parses the reply on the main thread, where the view draws the
					// lists. hasDrawed is set only after the update is posted. An exception leaves
					// it false, so the next resume retries.
					Message msg = new Message();
					msg.what = UPDATE_VIEW;
					msg.obj = json;
					handler.sendMessage(msg);
					hasDrawed = true;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					fetching = false;
				}
			}

		}).start();
	}
	/**
	 * Returns "" when the key is missing, the lookup fails, or the value's text is "null", which
	 * includes a JSON null.
	 */
	private String getDataFromJson(JSONObject json,String values){
		String data="";
		try {
			data= json.getString(values);
			if("null".equals(data)){
				data="";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	/**
	 * The lists are cleared first. A missing "nodes", "lines" or "groups" array throws before any
	 * loop, leaving all three empty while canvasBean keeps the new size. A bad element inside a
	 * loop keeps what was added before it.
	 */
	private void initData(JSONObject jsonObj) {
		if (jsonObj != null) {
			try {
				nodes.clear();
				lines.clear();
				groups.clear();
				// Sizes and coordinates go to the beans as strings, with "" for missing values.
				canvasBean.setMaxWidth(getDataFromJson(jsonObj, "maxWidth"));
				canvasBean.setMaxHeight(getDataFromJson(jsonObj, "maxHeight"));
				JSONArray nodeArr =  jsonObj.getJSONArray("nodes");
				JSONArray lineArr =  jsonObj.getJSONArray("lines");
				JSONArray groupArr =  jsonObj.getJSONArray("groups");
				for(int i=0;i<nodeArr.length();i++){
					JSONObject obj=nodeArr.getJSONObject(i);
					NodeChart node=new NodeChart();
					node.setImgName(getDataFromJson(obj, "imgName"));
					node.setViewOperatorNames(getDataFromJson(obj, "viewOperatorNames"));
					node.setOperatorName(getDataFromJson(obj, "operatorName"));
					node.setOperatorNames(getDataFromJson(obj, "operatorNames"));
					node.setNodeName(getDataFromJson(obj, "nodeName"));
					node.setNotOperatorNames(getDataFromJson(obj, "notOperatorNames"));
					node.setX(getDataFromJson(obj, "x"));
					node.setY(getDataFromJson(obj, "y"));
					node.setNodeType(getDataFromJson(obj, "nodeType"));
					node.setOperatortType(getDataFromJson(obj, "operatortType"));
					node.setWidth(getDataFromJson(obj, "width"));
					node.setHeight(getDataFromJson(obj, "height"));
					nodes.add(node);
				}
				
				for(int i=0;i<lineArr.length();i++){
					JSONObject obj=lineArr.getJSONObject(i);
					Line line=new Line();
					line.setNewPoints(getDataFromJson(obj, "newPoints"));
					line.setIspass(getDataFromJson(obj, "ispass"));
					line.setPoints(getDataFromJson(obj, "points"));
					lines.add(line);
				}
				
				for(int i=0;i<groupArr.length();i++){
					JSONObject obj=groupArr.getJSONObject(i);
					Group group=new Group();
					group.setText(getDataFromJson(obj, "text"));
					group.setHeight(getDataFromJson(obj, "height"));
					group.setDirection(getDataFromJson(obj, "direction"));
					group.setWidth(getDataFromJson(obj, "width"));
					group.setY(getDataFromJson(obj, "y"));
					group.setX(getDataFromJson(obj, "x"));
					
					groups.add(group);
				}
				
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

}
