/*
 * Shows a non-focusable popup that lists the names stored on a NodeChart in up to three grids,
 * choosing which grids appear from the node's operator type string. The constructor stores the
 * node and content view, then calls initView, which finds the sections, makes the close button
 * dismiss the popup and fills each visible grid with a GridAdapter. Each adapter works over a name
 * string split on single spaces. Grids are filled only once, inside initView, so setNode does not
 * refill grids that were already built.
 */
package com.calvivik.pad.widget;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.bean.NodeChart;
import com.calvivik.view.widget.DissPopRelativeLayout;

/**
 * 描述 流程节点传阅人Pop窗口
 */
public class OperationPopWindow extends PopupWindow {
    private Activity activity;
    private View mMenuView;
    private View content_layout;
    private GridView firstOperater;
    private GridView secondOperater;
    private GridView thirdOperater;
    private NodeChart node;
    private View layout1;
    private View layout2;
    private View layout3;
    private Button close;
    private View line1;
    private View line2;
    private DissPopRelativeLayout topLayout;
    private String operatorType;

    public OperationPopWindow(Activity activity, View view, NodeChart node, int width, int height) {
        super(view,width,height,false);
        // The stored activity is the parent of the one passed in, and that parent is what every
        // GridAdapter uses to inflate its cells.
        this.activity = activity.getParent();
        this.node = node;
        this.mMenuView = view;
        setContentView(mMenuView);
        setFocusable(false);
        setOutsideTouchable(false);
        setBackgroundDrawable(new BitmapDrawable());
        this.setAnimationStyle(R.style.AnimBottom_pop);
        initView(view);
    }

    private void initView(View view) {
        topLayout = (DissPopRelativeLayout) view.findViewById(R.id.work_flow_id);
        content_layout = view.findViewById(R.id.content_layout);
        topLayout.setContentView(content_layout);
        topLayout.setPop(this);
        layout1 = view.findViewById(R.id.first_operater);
        layout2 = view.findViewById(R.id.second_operater);
        layout3 = view.findViewById(R.id.third_operater);
        close = (Button) view.findViewById(R.id.pop_top_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
            // With a null node, no section is made visible and no grid gets an adapter, so the
            // close button is the only active part.
            if (node!=null) {
                operatorType = node.getOperatortType();
                // Type "0" shows only the third grid, "1" shows all three grids plus both divider
                // lines, and any other value, including null, shows only the first grid.
                if ("0".equals(operatorType)) {
                    layout3.setVisibility(View.VISIBLE);
                    //3、已传阅(layout3)
                    thirdOperater = (GridView) view.findViewById(R.id.operater_third);
                    GridAdapter notAdapter = new GridAdapter(activity, getNames(node.getOperatorNames()));
                    thirdOperater.setAdapter(notAdapter);
                } else if ("1".equals(operatorType)) {
                    line1 = view.findViewById(R.id.line_1);
                    line1.setVisibility(View.VISIBLE);
                    line2 = view.findViewById(R.id.line_2);
                    line2.setVisibility(View.VISIBLE);
                    layout1.setVisibility(View.VISIBLE);
                    layout2.setVisibility(View.VISIBLE);
                    layout3.setVisibility(View.VISIBLE);
                    //1、未传阅(layout1)
                    firstOperater = (GridView) view.findViewById(R.id.operater_first);
                    GridAdapter nodeAdapter = new GridAdapter(activity, getNames(node.getNotOperatorNames()));
                    firstOperater.setAdapter(nodeAdapter);

                    //2、所有(layout2)
                    secondOperater = (GridView) view.findViewById(R.id.operater_second);
                    GridAdapter allAdapter = new GridAdapter(activity, getNames(node.getViewOperatorNames()));
                    secondOperater.setAdapter(allAdapter);

                    //3、已传阅 (layout3)
                    thirdOperater = (GridView) view.findViewById(R.id.operater_third);
                    GridAdapter notAdapter = new GridAdapter(activity, getNames(node.getOperatorNames()));
                    thirdOperater.setAdapter(notAdapter);

                } else {
                    layout1.setVisibility(View.VISIBLE);
                    //1、未传阅(layout1)
                    firstOperater = (GridView) view.findViewById(R.id.operater_first);
                    GridAdapter nodeAdapter = new GridAdapter(activity, getNames(node.getNotOperatorNames()));
                    firstOperater.setAdapter(nodeAdapter);
                }
            }
    }

    /**
     * A null or empty string gives a one-element array holding an empty string, so the grid shows
     * a single blank cell instead of none. Splitting on single spaces means "Ann Bob" gives two
     * cells, while "Ann  Bob" gives three, with a blank middle cell. Trailing empty parts are
     * dropped by String.split.
     */
    private String[] getNames(String nameStr) {
        if(nameStr == null || "".equals(nameStr)) {
            return new String[]{""};
        }
        return nameStr.split(" ");
    }
    /**
     * Only replaces the field; the grids already built in initView keep showing the old node's
     * names.
     */
    public void setNode(NodeChart node){
        this.node = node;
    }
    class GridAdapter extends BaseAdapter {
        private String[] datas;
        private Activity activity;

        private GridAdapter(Activity activity, String[] s) {
            this.activity = activity;
            this.datas = s;
        }

        /**
         * The count is never zero, because getNames always returns at least one element.
         */
        public int getCount() {
            return datas.length;
        }

        public Object getItem(int position) {
            return datas[position];
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A new TextView is inflated on every call, and convertView is never reused.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv = (TextView) View.inflate(activity, R.layout.operater_text_view, null);
            tv.setText(datas[position]);
            return tv;
        }

    }
}
