/*
 * Keeps a process-wide stack of workflow detail screens so the user can step back through them.
 * addFlow pushes an entry with its launch parameters. openPreFlow relaunches MainFlowActivity from
 * the newest entry and then pops that entry. closeCurrFlow finishes the activity last registered
 * with setCurrFlowActivity. The single instance is created on the first getInstance call.
 */
package com.calvivik.view.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.calvivik.view.MainFlowActivity;
import com.calvivik.view.bean.FlowBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 工作流详情管理器
 */
public class FlowManager {

    /**
     * 实例
     */
    private static FlowManager instance;
    /** 
     *当前工作流Activity
     */
    private Activity currFlowActivity;

    /*
     流程bean
     */
    private List<FlowBean> flows = new ArrayList<FlowBean>(1);

    private FlowManager() {
    }

    public static FlowManager getInstance() {
        if (instance == null) {
            instance = new FlowManager();
        }
        return instance;

    }

    /**
     * 回到上一个工作流详情
     */
    public void openPreFlow(Context ctx) {

        // Reads the newest entry without removing it, and copies its stored url, title, ids and
        // flags into the Intent extras.
        if (flows != null && !flows.isEmpty()) {
            FlowBean flow = flows.get(flows.size() - 1);
            if (flow != null) {
                Intent intent = new Intent(ctx, MainFlowActivity.class);
                intent.putExtra("url", flow.getUrl());
                intent.putExtra("title", flow.getTitle());
                intent.putExtra("moduleid", flow.getModuleid());
                intent.putExtra("scopeid", flow.getScopeid());
                intent.putExtra("isFromRelative", flow.isFromRelative());
                intent.putExtra("isNewWorkFlow", flow.isNewWorkFlow());
                ctx.startActivity(intent);
            }
        }

        // The pop runs after startActivity, and on an empty stack it does nothing.
        removeLast();
    }

    public void removeLast() {
        if (flows != null && !flows.isEmpty()) {
            FlowBean flow = flows.get(flows.size() - 1);
            flows.remove(flow);
        }
    }

    /**
     * 关闭当前的Flow
     */
    public void closeCurrFlow() {
        if (currFlowActivity != null) {
            // Only a MainFlowActivity is finished here; any other registered activity is left
            // open.
            if (currFlowActivity instanceof MainFlowActivity) {
                ((MainFlowActivity) currFlowActivity).finishInSerivce();
            }
        }
    }

    /**
     * 添加一个工作流
     */
    public void addFlow(Activity activity, String url, String title, String moduleid, String scopeid, boolean isFromRelative, boolean isNewWorkFlow) {
        FlowBean flow = new FlowBean();
        flow.setActivity(activity);
        flow.setUrl(url);
        flow.setTitle(title);
        flow.setModuleid(moduleid);
        flow.setScopeid(scopeid);
        flow.setFromRelative(isFromRelative);
        flow.setNewWorkFlow(isNewWorkFlow);
        // Entries are appended at the end, so the most recently added flow is the one that
        // openPreFlow and removeLast act on.
        flows.add(flow);
    }

    public Activity getCurrFlowActivity() {
        return currFlowActivity;
    }

    public void setCurrFlowActivity(Activity currFlowActivity) {
        this.currFlowActivity = currFlowActivity;
    }

}
