/*
 * Shows a chart of nodes, connecting lines and groups that is downloaded as JSON, and opens an
 * operation popup when a node is tapped. Each resume calls loadJsonData, which fetches the JSON on
 * a background thread and posts it to the handler. The handler runs initData on the main thread to
 * refill the shared node, line and group lists and the canvas bean. It then hands those lists to
 * the ChartView and redraws it.
 */
package com.calvivik.pad;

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

import com.calvivik.pad.widget.ChartView;
import com.calvivik.pad.widget.OperationPopWindow;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.bean.CanvasBean;
import com.calvivik.view.bean.Group;
import com.calvivik.view.bean.Line;
import com.calvivik.view.bean.NodeChart;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.util.AppClose;
import com.calvivik.view.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartActivity extends BaseActivity {
	private ChartView chartView;
	/**
	 * The three lists are reused across loads: initData clears and refills them, and the handler
	 * passes these same instances to the ChartView.
	 */
	private List<NodeChart> nodes = new ArrayList<NodeChart>(1);
	private List<Line> lines = new ArrayList<Line>(1);
	private List<Group> groups = new ArrayList<Group>(1);
	private CanvasBean canvasBean = new CanvasBean();
	private String url;
	// 刷新界面
	private int UPDATE_VIEW = 0x21;
	private TextView loading;
	/**
	 * Set by the background thread once a response has been posted. Together with the list
	 * contents, it decides whether a resume downloads the chart again.
	 */
	private boolean hasDrawed;
	private OperationPopWindow menuWindow;

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume. loadJsonData skips the download once a chart has been loaded and
		// holds data.
		loadJsonData();
	}

	@Override
	public boolean _onCreate(Bundle savedInstanceState) {
		// Registers the activity with AppClose before the base setup. The layout and node-click
		// listener are wired only when the base _onCreate returns true.
		AppClose.getInstance().Add(this);
		if (super._onCreate(savedInstanceState)) {
			setContentView(R.layout.chart_view);
			loading = (TextView) findViewById(R.id.loading);
			chartView = (ChartView) findViewById(R.id.chart_view);
			chartView.setNodeClickListener(new ChartView.onClickNodeListener() {

				@Override
				public void onClickNode(NodeChart node) {
					openOperation(node);

				}
			});
			return true;
		}
		return false;

	}

	/**
	 * Does nothing unless MainFlowActivity's bottom_operation view exists, because that view
	 * anchors the popup and sets its height.
	 */
	private void openOperation(NodeChart node) {
		if (MainFlowActivity.bottom_operation != null) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View mMenuView = inflater.inflate(R.layout.chart_operater, null);

			// Any earlier popup reference is dropped here rather than dismissed, so onKeyDown only
			// ever sees the newest window.
			if (menuWindow != null) {
				menuWindow = null;
			}
			int x = FrameActivity.rightArea.getWidth();
			if (getAndroidSDKVersion() >= 17) {
				// Popup height is the screen height minus one and a half bottom bars, using
				// integer division. For example, a 1280 px screen with a 100 px bar gives 1280 -
				// 100 - 50 = 1130.
				menuWindow = new OperationPopWindow(this, mMenuView, node, x,
						dm.heightPixels
								- MainFlowActivity.bottom_operation.getHeight()
								- MainFlowActivity.bottom_operation.getHeight()
								/ 2);
			} else {
				menuWindow = new OperationPopWindow(this, mMenuView, node, x,
						dm.heightPixels
								- MainFlowActivity.bottom_operation.getHeight()
								- MainFlowActivity.bottom_operation.getHeight()
								/ 2);
			}

			menuWindow.setNode(node);
			// 显示窗口
			if (getAndroidSDKVersion() >= 17) {
				menuWindow.showAtLocation(MainFlowActivity.bottom_operation,
						Gravity.TOP, 0, 0);
			} else {
				// Below SDK 17 the popup is shifted right by half of rightArea's width.
				menuWindow.showAtLocation(MainFlowActivity.bottom_operation,
						Gravity.TOP, x / 2, 0);
			}

		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open popup first. Otherwise, on SDK 17 and above, back finishes the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& (menuWindow != null && menuWindow.isShowing())) {
			menuWindow.dismiss();
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK && getAndroidSDKVersion() >= 17) {

				finish();
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}

		// Returning true consumes the key, so the default back handling doesn't run after
		// dismissing or finishing.
		return true;
	}

	private synchronized void loadJsonData() {
		// Fetches when nothing has been drawn yet, or when all three lists are still empty, for
		// example after a parse that produced no items.
		if (!hasDrawed
				|| (nodes.isEmpty() && lines.isEmpty() && groups.isEmpty())) {
			new Thread(new Runnable() {
				public void run() {
					try {
						EMobileHttpClient httpClient = EMobileHttpClient
								.getInstance(ChartActivity.this);
						// The URL is built once and then cached. The "/client.do" suffix is
						// stripped from the server address, and FlowActivity.pictureUrl is
						// appended to the remaining base.
						if (url == null) {
							String temp = Constants.serverAdd.replace(
									"/client.do", "");
							url = temp + FlowActivity.pictureUrl;
						}

						JSONObject data = httpClient
								.getAndGetJsonWithNoSession(url);
						Message msg = new Message();
						msg.what = UPDATE_VIEW;
						msg.obj = data;
						handler.sendMessage(msg);
						// Set only after the message is posted, so a failed request leaves it
						// false and the next resume tries again.
						hasDrawed = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}

	}

	/**
	 * Returns "" when the key is missing or the stored value is the literal "null".
	 * JSONObject.getString gives "null" for JSON null values. Every field is therefore read as a
	 * string.
	 */
	private String getDataFromJson(JSONObject obj, String key) {
		String data = "";
		try {
			data = obj.getString(key);
			if ("null".equals(data)) {
				data = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e);
		}
		return data;
	}

	/**
	 * Created on the main thread, so handleMessage runs there and can touch the views and the
	 * lists that ChartView draws.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == UPDATE_VIEW) {
				initData((JSONObject) msg.obj);
				// 请求完毕，取消动画
				// 取消loading动画
				if (loading != null) {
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
		}

	};

	private void initData(JSONObject jsonObj) {
		// A null response, as posted when the download returns nothing, leaves the previous lists
		// and canvas untouched.
		if (jsonObj != null) {
			try {

				// The lists are cleared and the canvas size is set before the arrays are read. If
				// "nodes", "lines" or "groups" is missing, the JSONException leaves the lists
				// empty or partly filled.
				nodes.clear();
				lines.clear();
				groups.clear();
				canvasBean.setMaxWidth(getDataFromJson(jsonObj, "maxWidth"));
				canvasBean.setMaxHeight(getDataFromJson(jsonObj, "maxHeight"));
				JSONArray jsonNodes = jsonObj.getJSONArray("nodes");
				JSONArray jsonLines = jsonObj.getJSONArray("lines");
				JSONArray jsonGroups = jsonObj.getJSONArray("groups");
				for (int index = 0; index < jsonNodes.length(); index++) {
					JSONObject nodesJson = jsonNodes.getJSONObject(index);
					NodeChart node = new NodeChart();
					node.setImgName(getDataFromJson(nodesJson, "imgName"));
					node.setViewOperatorNames(getDataFromJson(nodesJson,
							"viewOperatorNames"));
					node.setOperatorName(getDataFromJson(nodesJson,
							"operatorName"));
					node.setOperatorNames(getDataFromJson(nodesJson,
							"operatorNames"));
					node.setNodeName(getDataFromJson(nodesJson, "nodeName"));
					node.setNotOperatorNames(getDataFromJson(nodesJson,
							"notOperatorNames"));
					node.setX(getDataFromJson(nodesJson,
							"x"));
					node.setY(getDataFromJson(nodesJson,
							"y"));
					node.setNodeType(getDataFromJson(nodesJson,
							"nodeType"));
					node.setOperatortType(getDataFromJson(nodesJson,
							"operatortType"));
					node.setWidth(getDataFromJson(nodesJson,
							"width"));
					node.setHeight(getDataFromJson(nodesJson,
							"height"));
					nodes.add(node);
				}
				for (int index = 0; index < jsonLines.length(); index++) {
					JSONObject object = jsonLines.getJSONObject(index);
					Line line = new Line();
					line.setNewPoints(getDataFromJson(object,
							"newPoints"));
					line.setIspass(getDataFromJson(object,
							"ispass"));
					line.setPoints(getDataFromJson(object,
							"points"));
					lines.add(line);
				}
				for (int index = 0; index < jsonGroups.length(); index++) {
					JSONObject object = jsonGroups.getJSONObject(index);
					Group group = new Group();
					group.setText(getDataFromJson(object, "text"));
					group.setHeight(getDataFromJson(object,
							"height"));
					group.setDirection(getDataFromJson(object,
							"direction"));
					group.setWidth(getDataFromJson(object,
							"width"));
					group.setY(getDataFromJson(object, "y"));
					group.setX(getDataFromJson(object, "x"));

					groups.add(group);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
