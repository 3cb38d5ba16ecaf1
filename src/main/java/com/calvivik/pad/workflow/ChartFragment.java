/*
 * Shows a workflow chart. The first time its view is built, it fetches a JSON description on a
 * background thread and turns the canvas size and the nodes, lines and groups arrays into bean
 * lists. It then posts a message so the handler can pass those lists to the ChartView and redraw
 * it. The view, the screen size and the status-bar height are measured once and cached, so later
 * view rebuilds reuse them. Tapping a node opens a pop-up window for that node, sized from those
 * cached screen measurements.
 */
package com.calvivik.pad.workflow;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.valberen.view.fragment.FlowFragment;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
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

/**
 * 流程图的容器的fragment
 */
public class ChartFragment extends BaseFlowFragment {

    /**
     * Inflated once and cached across view rebuilds; onCreateView detaches it from any earlier
     * parent before returning it again.
     */
    private View rootView;
    private TextView loading;
    /**
     * These three lists and canvasBean are refilled in place by initData on the loading thread,
     * and the same list objects are then handed to chartView by the handler.
     */
    private List<NodeChart> nodes = new ArrayList<NodeChart>(1);// 节点集合
    private List<Line> lines = new ArrayList<Line>(1);// path对象集合
    private List<Group> groups = new ArrayList<Group>(1);
    private ChartView chartView;
    private CanvasBean canvasBean = new CanvasBean();
    private int screenWidth;// 屏幕宽度
    private int screenHeight;// 屏幕高度
    private int statusBarHeight;// 顶部状态栏高度
    private String url;

    /**
     * A new window is built on every node tap, and the reference to the previous one is simply
     * replaced.
     */
    private OperationPopWindow menuWindow;

    // 是否已经绘制过
    private boolean hasDrawed;
    // 消息 和更新画面
    private int UPDATE_VIEW = 0x21;
    // 显示绘制界面
    private Handler handler = new Handler() {
        // Runs on the looper of the thread that constructed the handler, so the view updates
        // happen there and not on the loading thread that sends the message.
        @Override
        public void handleMessage(Message msg) {
            // Only UPDATE_VIEW, sent after a load, triggers a redraw; any other message code is
            // ignored.
            if (msg.what == UPDATE_VIEW) {
                if (loading != null) {
                    loading.setVisibility(View.GONE);
                }
                // The lists are handed over even when they are empty, which results in an empty
                // chart rather than no redraw.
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

    /**
     * Everything is built only on the first call; because rootView is cached, a later call neither
     * re-inflates the layout nor loads the data again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // 如果已经加载一次不再加载第二次
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.chart_view, container, false);
            // The order matters: initViews finds chartView, which registerListener needs, and
            // initParmas measures the screen that openOperation later uses to size its window.
            initViews();
            initParmas();
            registerListener();
            loadJsonData();
        }
        // 最后还是来一句，避免重复
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // A cached view can still be attached to an earlier container; removing it lets the
        // framework add it again without a parent conflict.
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void initViews() {
        loading = (TextView) rootView.findViewById(R.id.loading);
        chartView = (ChartView) rootView.findViewById(R.id.chart_view);
    }

    /**
     * Records the display size in pixels once, when the view is first built; these values are not
     * re-read afterwards.
     */
    private void initParmas() {
        // 获取屏幕的宽高
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        // 获取顶部状态栏高度
        Rect frame = new Rect();
        activity.getWindow().getDecorView()
                .getWindowVisibleDisplayFrame(frame);
        // The top edge of the window's visible frame is used as the status-bar height.
        statusBarHeight = frame.top;
    }

    private void registerListener() {
        chartView
                .setNodeClickListener(new ChartView.onClickNodeListener() {

                    @Override
                    public void onClickNode(NodeChart node) {
                        openOperation(node);
                    }
                });
    }

    /**
     * Inflates a fresh menu layout on each tap and builds a new OperationPopWindow for the tapped
     * node. The window is 60% of the screen width and 80% of the height left below the status bar.
     * For example, on a 1280 by 800 screen with a 50 pixel status bar, the window is 768 by 600.
     */
    private void openOperation(NodeChart node) {
        LayoutInflater inflaters = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mMenuView = inflaters
                .inflate(R.layout.chart_pad_operater, null);

        if (menuWindow != null) {
            menuWindow = null;
        }
        int width = (int) (screenWidth * 0.6);
        int height = (int) ((screenHeight - statusBarHeight) * 0.8);
        menuWindow = new OperationPopWindow(activity, mMenuView,
                node, width, height);
        menuWindow.setNode(node);
        if (!menuWindow.isShowing()) {
            // On a WorkCenterPadActivity host, the view returned by getMontmorilloniteView is made
            // visible before the pop-up appears; other hosts skip this step.
            if (activity instanceof WorkCenterPadActivity){
                ((WorkCenterPadActivity)activity).getMontmorilloniteView().setVisibility(View.VISIBLE);
            }
            // The pop-up is centred in the window; chartView only supplies the window it attaches
            // to.
            menuWindow.showAtLocation(chartView,
                    Gravity.CENTER, 0, 0);
        }
    }

    /**
     * 获取绘制数据
     */
    private synchronized void loadJsonData() {
        // Because && binds tighter than ||, a load starts when nothing has been drawn yet, or when
        // all three lists are empty. If any list holds data after a draw, no request is made.
        // synchronized only covers starting the thread, not the load itself.
        if (!hasDrawed || nodes.isEmpty() && lines.isEmpty()
                && groups.isEmpty()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        EMobileHttpClient client = EMobileHttpClient
                                .getInstance(activity);
                        // The URL is built once and kept: the server address with "/client.do"
                        // removed, followed by FlowFragment.pictureUrl.
                        if (url == null) {
                            String urlHead = Constants.serverAdd.replace(
                                    "/client.do", "");
                            url = urlHead + FlowFragment.pictureUrl;
                        }
                        // A blocking network call, which is why this work runs on its own thread.
                        JSONObject json = client.getAndGetJsonWithNoSession(url);
                        // initData finishes filling the lists before the message is sent, so the
                        // handler draws the result of a completed parse.
                        initData(json);
                        Message msg = new Message();
                        msg.what = UPDATE_VIEW;
                        handler.sendMessage(msg);
                        // Set only after the request and the message succeed; if anything above
                        // throws, hasDrawed stays false, so a later loadJsonData call would try
                        // again.
                        hasDrawed = true;
                    } catch (Exception e) {
                        // Failures are only printed; no message is sent, so the loading text stays
                        // visible and the chart is not updated.
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * 从json中将值获取到
     *
     * @param json 获取json数据
     * @param key  json对象的关键字
     * @return
     */
    private String getDataFromJson(JSONObject json, String key) {
        // Always returns a non-null String. When the key is missing or the lookup fails, the
        // exception is printed and "" is kept. Stored text equal to "null" also becomes "". Each
        // bean setter below therefore gets either a real value or an empty string.
        String value = "";
        try {
            value = json.getString(key);
            if ("null".equals(value)) {
                value = "";
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return value;

    }

    /**
     * 将json数据取出，取出后按照相应的数据结构进行数据的转换
     */
    private void initData(JSONObject jsonObj) {
        // A null response returns before anything is cleared, so the lists keep whatever they held
        // before.
        if (jsonObj == null) {
            return;
        }
        try {
            // Clearing first makes a reload replace the earlier chart instead of appending to it.
            nodes.clear();
            lines.clear();
            groups.clear();

            canvasBean.setMaxWidth(getDataFromJson(jsonObj, "maxWidth"));
            canvasBean.setMaxHeight(getDataFromJson(jsonObj, "maxHeight"));

            // All three arrays must be present. They are fetched before any loop runs, so if one
            // is missing, the catch below leaves every list empty while the canvas size is already
            // set.
            JSONArray nodeArr = jsonObj.getJSONArray("nodes");
            JSONArray lineArr = jsonObj.getJSONArray("lines");
            JSONArray groupArr = jsonObj.getJSONArray("groups");

            // Every node field is copied as text, including x, y, width and height. A missing key
            // gives an empty string for that field rather than skipping the node.
            for (int i = 0; i < nodeArr.length(); i++) {
                JSONObject tmpObj = nodeArr.getJSONObject(i);

                NodeChart tmpNode = new NodeChart();
                tmpNode.setImgName(getDataFromJson(tmpObj, "imgName"));
                tmpNode.setViewOperatorNames(getDataFromJson(tmpObj,
                        "viewOperatorNames"));
                tmpNode.setOperatorName(getDataFromJson(tmpObj, "operatorName"));
                tmpNode.setOperatorNames(getDataFromJson(tmpObj,
                        "operatorNames"));
                tmpNode.setNodeName(getDataFromJson(tmpObj, "nodeName"));
                tmpNode.setNotOperatorNames(getDataFromJson(tmpObj,
                        "notOperatorNames"));
                tmpNode.setX(getDataFromJson(tmpObj, "x"));
                tmpNode.setY(getDataFromJson(tmpObj, "y"));
                tmpNode.setNodeType(getDataFromJson(tmpObj, "nodeType"));
                tmpNode.setOperatortType(getDataFromJson(tmpObj,
                        "operatortType"));
                tmpNode.setWidth(getDataFromJson(tmpObj, "width"));
                tmpNode.setHeight(getDataFromJson(tmpObj, "height"));
                nodes.add(tmpNode);
            }

            // Each line keeps its points, newPoints and ispass values as the raw strings from the
            // response.
            for (int j = 0; j < lineArr.length(); j++) {
                JSONObject tmpObj = lineArr.getJSONObject(j);
                Line tmpLine = new Line();
                tmpLine.setNewPoints(getDataFromJson(tmpObj, "newPoints"));
                tmpLine.setIspass(getDataFromJson(tmpObj, "ispass"));
                tmpLine.setPoints(getDataFromJson(tmpObj, "points"));
                lines.add(tmpLine);
            }

            // Groups carry their own position, size, direction and text, copied as strings in the
            // same way.
            for (int k = 0; k < groupArr.length(); k++) {
                JSONObject tmpObj = groupArr.getJSONObject(k);
                Group tmpGroup = new Group();
                tmpGroup.setText(getDataFromJson(tmpObj, "text"));
                tmpGroup.setHeight(getDataFromJson(tmpObj, "height"));
                tmpGroup.setDirection(getDataFromJson(tmpObj, "direction"));
                tmpGroup.setWidth(getDataFromJson(tmpObj, "width"));
                tmpGroup.setY(getDataFromJson(tmpObj, "y"));
                tmpGroup.setX(getDataFromJson(tmpObj, "x"));
                groups.add(tmpGroup);
            }
        } catch (JSONException e) {
            // A malformed element stops parsing at that point; lists filled earlier stay complete,
            // and the current list stays partial.
            e.printStackTrace();
        }
    }


    // ====================生命周期=================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These lifecycle overrides only delegate to the base class.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
