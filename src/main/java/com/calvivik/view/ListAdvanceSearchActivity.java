/*
 * Presents an advanced search form for a flow list, fills it from the launching Intent's extras,
 * and returns the chosen criteria to the caller as a RESULT_OK Intent when search is tapped. The
 * criteria live in fields: keyword, flow number, an optional request ID, creator IDs and names,
 * archive status, a date range choice with optional custom begin and end dates, and a parent and
 * child flow type. onClick dispatches the registered taps, and the archive and date option rows
 * share textsSelect, which both highlights an option and records its index. The flow type picker
 * is a popup that is built once, filled in the background from the local WorkFlowType table, and
 * then reused. Creator selection starts another activity, and onResume reads its result back
 * through a shared preference flag and a stored selection list.
 */
package com.calvivik.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.adapter.ListConditionAdapter;
import com.calvivik.view.bean.ListCondition;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

/**
 * 高级搜索
 */
public class ListAdvanceSearchActivity extends BaseDialogActivity implements View.OnClickListener {

    /**
     * Archive filter returned to the caller as 1, 2 or 3. textsSelect sets it to the tapped
     * option's index in archiveTexts plus one, so the all, not archived and archived views give 1,
     * 2 and 3. It defaults to 1 when the Intent has no value.
     */
    private int archivestatus;

    /**
     * flow_request_text is assigned only when the shouldShowRequest extra is true and otherwise
     * stays null. The search handler uses that null to decide whether to return flowRequestId.
     */
    private EditText flow_request_text, flow_edit;
    /**
     * Position of the highlighted entry in allParents. Index 0 is the synthetic all types entry,
     * and showConditionPop compares against this value to skip rebuilding the child list when the
     * same parent is tapped again.
     */
    private int currParentSelect;
    /**
     * Position of the selected entry in currChilds. For a real parent, index 0 is the synthetic
     * all types entry.
     */
    private int currChildSelect;
    /**
     * Selected parent type ID. An empty string stands for all types and is what the cancel button
     * and the all types row set.
     */
    private String currParentSelectId;

    /**
     * Selected child type ID. It is "-1" when the synthetic all entry under a parent is picked.
     */
    private String currChildSelectedId;

    /**
     * Anchor for the type popup. Its height is also used as a negative vertical offset so the
     * popup covers this bar.
     */
    private View top_layout;
    /**
     * Created lazily on the first showConditionPop call and kept for reuse, so the type lists are
     * loaded only once per activity.
     */
    private PopupWindow conditionPop;

    /**
     * Comma-separated creator IDs. selects_user_name holds the matching names in the same order.
     * onResume replaces both, and a long press or cancel resets both to empty.
     */
    private StringBuffer selects_user = new StringBuffer("");
    private StringBuffer selects_user_name = new StringBuffer("");
    private TextView creator__text, path_text;
    /**
     * Holds the three archive option views in the order all, not archived, archived. The order
     * matters because textsSelect derives archivestatus from the index.
     */
    private List<TextView> archiveTexts = new ArrayList(1);
    /**
     * Holds the six date option views. textsSelect tells this list from archiveTexts only by its
     * size of 6, so changing the number of options in either list changes which field gets
     * updated.
     */
    private List<TextView> datesTexts = new ArrayList(1);
    /**
     * Set when the people picker is launched, so onResume reads the stored selection only after a
     * return from that picker and not on every resume.
     */
    private boolean isSelectPeople;

    private EditText flow_id_text;

    private View begein_date_text, end_date_text;

    private TextView show_begein_date_text, show_end_date_text;

    /**
     * Date range choice from 0 to 5, matching the index in datesTexts: all, week, month, season,
     * year, custom. Only 5 sends custom begin and end times back.
     */
    private int currDatesSelect;
    private View date_layout;

    /**
     * Each array holds year, month and day, with the month 1-based, unlike Calendar.MONTH.
     * selectDate subtracts one before seeding the picker.
     */
    private int[] eventBeginDate = new int[3];
    private int[] eventEndDate = new int[3];

    private ListConditionAdapter canditonParentAdapter, canditonChildAdapter;
    /**
     * allParents has the synthetic all types entry at 0 followed by the visible parent types.
     * allChilds has every visible non-parent type. currChilds has the entries of the right-hand
     * list for the current parent.
     */
    private List<ListCondition> allParents = new ArrayList<ListCondition>();
    private List<ListCondition> allChilds = new ArrayList<ListCondition>();
    private List<ListCondition> currChilds = new ArrayList<ListCondition>();

    /**
     * When true, every type from the table is shown and listtypes is ignored.
     */
    private boolean isAllSelect;
    /**
     * Comma-separated child type IDs allowed in the picker when isAllSelect is false.
     */
    private String listtypes;

    /**
     * Label shown in path_text and returned to the caller. It holds the picked child's name, or
     * the parent's name when the child all entry is picked.
     */
    private String listtypestr;
    /**
     * Name of the parent whose children are listed. It is used as the label when the child all
     * entry is chosen, and it starts as the all types text.
     */
    private String parentName;
    private ScrollView scrollview;

    /**
     * Parent IDs of the allowed children, collected by isFlowCanShow while rows are read. The
     * TreeSet drops duplicates, and isParentCanShow checks parents against it.
     */
    private Set<String> listtypesParents = new TreeSet<String>();

    /**
     * Restores every form value from the Intent extras and wires the listeners. Missing extras
     * fall back to empty text, archive status 1, date choice 0 and today's date.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置点击Edittext后，edittext布局自动上移而不用一直handle
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.list_advance_layout);
        Intent intent = getIntent();

        // The request ID row is shown and its field bound only on request. Otherwise the field
        // stays null and the search result omits flowRequestId.
        if (intent.getBooleanExtra("shouldShowRequest", false)) {
            // 显示请求ID输入视图
            findViewById(R.id.request_id_layout).setVisibility(View.VISIBLE);
            flow_request_text = (EditText) findViewById(R.id.flow_request_text);
            flow_request_text.setText(intent.getStringExtra("flowRequestId"));
        }
        isAllSelect = intent.getBooleanExtra("isAllSelect", false);
        listtypes = intent.getStringExtra("listtypes");
        // 当前选中的上级流程类型ID
        currParentSelectId = intent.getStringExtra("currParentSelectId");
        // 当前选中的流程类型ID
        currChildSelectedId = intent.getStringExtra("currChildSelectedId");

        top_layout = findViewById(R.id.top_layout);

        flow_edit = (EditText) findViewById(R.id.flow_edit);
        // 获取标题输入视图值对象
        flow_edit.setText(intent.getStringExtra("keywork"));
        listtypestr = intent.getStringExtra("listtypestr");//已选择的流程类型
        parentName = getString(R.string.all_type);//上级流程的名称
        path_text = (TextView) findViewById(R.id.path_text);
        // An empty or missing listtypestr leaves path_text with the layout's text. The click
        // listener is still set so the type popup can be opened.
        if (!StringUtil.isEmpty(listtypestr)) {
            path_text.setText(listtypestr);
        }
        path_text.setOnClickListener(this);

        scrollview = (ScrollView) findViewById(R.id.scrollview);

        // 顶部标题
        TextView title_text = (TextView) findViewById(R.id.title);
        title_text.setText(R.string.doc_super_search_text);

        findViewById(R.id.top_back).setOnClickListener(this);
        findViewById(R.id.cancle).setOnClickListener(this);
        findViewById(R.id.search).setOnClickListener(this);

        flow_id_text = (EditText) findViewById(R.id.flow_id_text);
        // 获取流程编号的输入内容对象
        if (!ActivityUtil.isNull(intent.getStringExtra("flowId"))) {
            flow_id_text.setText(intent.getStringExtra("flowId"));
        }


        // 流程创建人按钮，绑定选中事件与长按清除事件
        creator__text = (TextView) findViewById(R.id.creator__text);
        creator__text.setOnClickListener(this);
        // 添加长按清除内容功能
        creator__text.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ListAdvanceSearchActivity.this);
                builder.setMessage(ListAdvanceSearchActivity.this.getResources().getString(R.string.doc_super_clear_data));
                builder.setTitle(ListAdvanceSearchActivity.this.getResources().getString(R.string.prompt));
                // 点击选择清除按钮事件
                builder.setPositiveButton(ListAdvanceSearchActivity.this.getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ListAdvanceSearchActivity.this.creator__text.setText(null);
                        // 清空已选择的创建人ID与名称
                        ListAdvanceSearchActivity.this.selects_user = new StringBuffer("");
                        ListAdvanceSearchActivity.this.selects_user_name = new StringBuffer("");
                    }
                });
                builder.setNegativeButton(ListAdvanceSearchActivity.this.getResources().getString(R.string.cancel), null);
                builder.create().show();
                return true;
            }
        });
        // Creator IDs and names arrive as a pair, and only the names are displayed.
        if (!ActivityUtil.isNull(intent.getStringExtra("selects_user"))) {
            selects_user = new StringBuffer(intent.getStringExtra("selects_user"));
            selects_user_name = new StringBuffer(intent.getStringExtra("selects_user_name"));
            creator__text.setText(selects_user_name);
        }

        View temp;
        TextView archive_all_text = (TextView) findViewById(R.id.archive_all_text);
        archive_all_text.setOnClickListener(this);
        TextView hava_no_archiving_text = (TextView) findViewById(R.id.hava_no_archiving_text);
        hava_no_archiving_text.setOnClickListener(this);
        TextView archived_text = (TextView) findViewById(R.id.archived_text);
        archived_text.setOnClickListener(this);

        archiveTexts.add(archive_all_text);
        archiveTexts.add(hava_no_archiving_text);
        archiveTexts.add(archived_text);
        // Maps archivestatus 1, 2 and 3 to the matching view. Any other value selects the all
        // option, and textsSelect then overwrites archivestatus. For example, 7 selects
        // archive_all_text and textsSelect sets archivestatus to 0 + 1 = 1.
        archivestatus = intent.getIntExtra("archivestatus", 1);
        int selectCurrAchiveId = R.id.archive_all_text;
        if (archivestatus == 2) {
            selectCurrAchiveId = R.id.hava_no_archiving_text;
        } else if (archivestatus == 3) {
            selectCurrAchiveId = R.id.archived_text;
        }
        textsSelect(archiveTexts, selectCurrAchiveId);

        TextView all_date_text = (TextView) findViewById(R.id.all_date_text);
        all_date_text.setOnClickListener(this);
        TextView this_week_text = (TextView) findViewById(R.id.this_week_text);
        this_week_text.setOnClickListener(this);
        TextView this_month_text = (TextView) findViewById(R.id.this_month_text);
        this_month_text.setOnClickListener(this);
        TextView this_season_text = (TextView) findViewById(R.id.this_season_text);
        this_season_text.setOnClickListener(this);
        TextView this_year_text = (TextView) findViewById(R.id.this_year_text);
        this_year_text.setOnClickListener(this);
        TextView custom_text = (TextView) findViewById(R.id.custom_text);
        custom_text.setOnClickListener(this);

        // date_layout must be found before the textsSelect call below, because textsSelect toggles
        // its visibility.
        date_layout = findViewById(R.id.date_layout);// 自定义的时间段布局

        datesTexts.add(all_date_text);
        datesTexts.add(this_week_text);
        datesTexts.add(this_month_text);
        datesTexts.add(this_season_text);
        datesTexts.add(this_year_text);
        datesTexts.add(custom_text);

        // Both dates start as today with a 1-based month. For example, Calendar.MONTH 0 is stored
        // as 1.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int monthOfYear = cal.get(Calendar.MONTH);
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        eventBeginDate[0] = eventEndDate[0] = year;
        eventBeginDate[1] = eventEndDate[1] = monthOfYear + 1;
        eventBeginDate[2] = eventEndDate[2] = dayOfMonth;

        // Maps the saved date choice to its view the same way as the archive status. Only 5
        // replaces today's dates with the arrays CalUtil.getDateArr builds from the custom time
        // extras. A value outside 0 to 5 selects all, and textsSelect resets currDatesSelect to 0.
        currDatesSelect = intent.getIntExtra("currDatesSelect", 0);

        int dateCurrAchiveId = R.id.all_date_text;
        if (currDatesSelect == 1) {
            dateCurrAchiveId = R.id.this_week_text;
        } else if (currDatesSelect == 2) {
            dateCurrAchiveId = R.id.this_month_text;
        } else if (currDatesSelect == 3) {
            dateCurrAchiveId = R.id.this_season_text;
        } else if (currDatesSelect == 4) {
            dateCurrAchiveId = R.id.this_year_text;
        } else if (currDatesSelect == 5) {
            // 自定义时间段，读取传入的开始、结束日期
            dateCurrAchiveId = R.id.custom_text;
            String listCustomBeginTime = intent.getStringExtra("listCustomBeginTime");
            String listCustomEndTime = intent.getStringExtra("listCustomEndTime");
            eventBeginDate = CalUtil.getDateArr(listCustomBeginTime);
            eventEndDate = CalUtil.getDateArr(listCustomEndTime);
        }
        textsSelect(datesTexts, dateCurrAchiveId);
        // 自定义时间段的开始、结束日期
        begein_date_text = findViewById(R.id.begein_date_text);
        begein_date_text.setOnClickListener(this);

        end_date_text = findViewById(R.id.end_date_text);
        end_date_text.setOnClickListener(this);

        show_begein_date_text = (TextView) findViewById(R.id.show_begein_date_text);
        show_begein_date_text.setOnClickListener(this);

        show_end_date_text = (TextView) findViewById(R.id.show_end_date_text);
        show_end_date_text.setOnClickListener(this);

        // Labels show the stored arrays as zero-padded year-month-day text.
        show_begein_date_text.setText(getDateStringForArr(eventBeginDate));
        show_end_date_text.setText(getDateStringForArr(eventEndDate));

        // 是否显示归档条目
        boolean shouldShowAchive = intent.getBooleanExtra("shouldShowAchive", true);
        if (!shouldShowAchive) {
            findViewById(R.id.archive_layout).setVisibility(View.GONE);
            temp = findViewById(R.id.line_temp3);
            temp.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Handles taps from the form views and from the type popup's root view, which showConditionPop
     * registers with this listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.all_date_text:
            case R.id.custom_text:
            case R.id.this_month_text:
            case R.id.this_season_text:
            case R.id.this_week_text:
            case R.id.this_year_text:
                // textsSelect highlights the option, stores its index in currDatesSelect and shows
                // the custom date row only for the custom option.
                textsSelect(datesTexts, v.getId());
                break;
            case R.id.archive_all_text:
            case R.id.archived_text:
            case R.id.hava_no_archiving_text:
                textsSelect(archiveTexts, v.getId());
                break;
            case R.id.show_begein_date_text:
            case R.id.begein_date_text:
                selectDate(true);
                break;
            case R.id.show_end_date_text:
            case R.id.end_date_text:
                selectDate(false);
                break;
            case R.id.creator__text:
                selectPeople();
                break;
            // Resets the form without closing it. The two performClick calls go back through
            // onClick into textsSelect, which sets archivestatus to 1, currDatesSelect to 0 and
            // hides the custom date row.
            case R.id.cancle:
                flow_edit.setText("");
                // 清空已选择的流程类型
                listtypestr = "";
                path_text.setText("");
                currParentSelectId = "";
                currChildSelectedId = "";
                // 清空流程编号与创建人
                flow_id_text.setText("");
                creator__text.setText("");
                selects_user = new StringBuffer("");
                selects_user_name = new StringBuffer("");
                // 高级搜索中选择文件状态、时间段
                if (archiveTexts != null && !archiveTexts.isEmpty()) {
                    archiveTexts.get(0).performClick();
                }
                if (datesTexts != null && !datesTexts.isEmpty()) {
                    datesTexts.get(0).performClick();
                }
                break;
            // Dismisses the type popup when the view with this ID is tapped.
            case R.id.list_condition_pop:
                // 关闭流程popwindow 列表
                conditionPop.dismiss();
                break;
            case R.id.top_back:// 返回
                // Stores "2" under operationStatus when leaving, as the search path does. onResume
                // acts only when it finds "0".
                EMobileApplication.mPref.edit().putString("operationStatus", "2").commit();
                finish();
                break;
            case R.id.path_text:
                // 显示流程选择列表视图
                showConditionPop();
                break;
            case R.id.search:
                // 进行校验确认
                if (isValidity()) {
                    Intent data = new Intent();
                    data.putExtra("keywork", flow_edit.getText().toString());
                    data.putExtra("flowId", flow_id_text.getText().toString());
                    // 显示了请求ID输入框时，返回请求ID
                    if (flow_request_text != null) {
                        data.putExtra("flowRequestId", flow_request_text.getText().toString());
                    }
                    if (selects_user != null) {
                        data.putExtra("selects_user", selects_user.toString());
                    }
                    if (selects_user_name != null) {
                        data.putExtra("selects_user_name", selects_user_name.toString());
                    }
                    data.putExtra("archivestatus", archivestatus);
                    data.putExtra("currDatesSelect", currDatesSelect);
                    // Custom dates are returned as full timestamps, with the begin date at
                    // 00:00:00 and the end date at 23:59:59, so the whole end day falls inside the
                    // range.
                    if (currDatesSelect == 5) {
                        data.putExtra("listCustomBeginTime", CalUtil.getTimeStr(eventBeginDate, new int[]{0, 0, 0}));
                        data.putExtra("listCustomEndTime", CalUtil.getTimeStr(eventEndDate, new int[]{23, 59, 59}));
                    }
                    // The type IDs and label are always returned, even when empty, so the caller
                    // can see that a cancel cleared them.
                    data.putExtra("currParentSelectId", currParentSelectId);
                    data.putExtra("currChildSelectedId", currChildSelectedId);

                    data.putExtra("listtypestr", listtypestr);

                    setResult(Activity.RESULT_OK, data);
                    EMobileApplication.mPref.edit().putString("operationStatus", "2").commit();
                    finish();
                }
                break;
        }
    }

    /**
     * The first call builds the popup, wires both lists, loads the types in the background and
     * shows the popup from the success callback. Later calls only show the existing popup again,
     * so the type data is not reloaded and both lists keep their last selection.
     */
    private void showConditionPop() {
        if (conditionPop == null) {
            if (conditionPop == null) {
                View view = View.inflate(this, R.layout.list_advance_condition_pop_layout, null);
                view.setOnClickListener(this);

                final ListView left_listview = (ListView) view.findViewById(R.id.left_listview);
                final ListView right_listview = (ListView) view.findViewById(R.id.right_listview);

                left_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                        // Rebuilds the child list only when a different parent is tapped and the
                        // parent adapter exists. Tapping the current parent again changes nothing
                        // here.
                        if (currParentSelect != position && canditonParentAdapter != null) {
                            canditonParentAdapter.selecItemFromPosition(position);
                            String parentFlowId = allParents.get(position).flowId;
                            if (parentFlowId == null) {
                                parentFlowId = "";
                            }
                            currParentSelect = position;
                            currParentSelectId = parentFlowId;
                            // Every child's isSelected flag is recomputed from
                            // currChildSelectedId, so the highlight follows the saved child across
                            // parents. For position 0, currChilds stays empty and the right list
                            // is cleared.
                            currChilds.clear();
                            ListCondition temp = new ListCondition();

                            // For a real parent, the list starts with a synthetic all entry with
                            // ID "-1", followed by that parent's children in allChilds order.
                            // currChildSelect points at the child whose ID matches
                            // currChildSelectedId, or at 0. For example, children A under p, B
                            // under q and C under p, with C selected and parent p, give [all, A,
                            // C] and currChildSelect = 2.
                            if (position != 0) {
                                temp.flowId = "-1";
                                temp.name = getString(R.string.all_type);

                                if (temp.flowId.equals(currChildSelectedId)) {
                                    temp.isSelected = true;
                                }
                                currChilds.add(temp);
                                currChildSelect = 0;
                                ListCondition condition;
                                for (int i = 0; i < allChilds.size(); i++) {
                                    condition = allChilds.get(i);
                                    condition.isSelected = false;
                                    if (!ActivityUtil.isNull(currChildSelectedId) && currChildSelectedId.equals(condition.flowId)) {
                                        condition.isSelected = true;
                                    }
                                    if (parentFlowId.equals(condition.parentId)) {
                                        if (condition.isSelected) {
                                            currChildSelect = currChilds.size();
                                        }
                                        currChilds.add(condition);
                                    }
                                }
                            }

                            canditonChildAdapter = new ListConditionAdapter(ListAdvanceSearchActivity.this, currChilds, false);

                            right_listview.setAdapter(canditonChildAdapter);
                            right_listview.setSelection(currChildSelect);

                            parentName = allParents.get(position).name;
                        }
                        // Picking the all types parent closes the popup at once and clears both
                        // IDs, with no child step.
                        if (position == 0) {
                            currParentSelectId = "";
                            currChildSelectedId = "";
                            conditionPop.dismiss();
                            parentName = getString(R.string.all_type);
                            listtypestr = parentName;
                            path_text.setText(listtypestr);
                        }
                    }
                });

                right_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, int postion, long id) {
                        if ((currChildSelect == 0) || (currChildSelect != postion && canditonParentAdapter != null)) {
                            canditonChildAdapter.selecItemFromPosition(postion);
                            currChildSelect = postion;
                        }

                        // 根据当前点击的item获取当前的Id、名称
                        if (currChilds != null && postion < currChilds.size()) {
                            ListCondition condition = currChilds.get(postion);
                            currChildSelectedId = condition.flowId;
                            listtypestr = condition.name;
                        }

                        if (currChildSelect == 0) {
                            listtypestr = parentName;
                        }
                        path_text.setText(listtypestr);
                        if (conditionPop != null) {
                            conditionPop.dismiss();
                        }
                    }
                });

                // A focusable full-screen popup. The background drawable is set because a
                // PopupWindow without one does not dismiss on the back key on older Android
                // releases.
                conditionPop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

                conditionPop.setOutsideTouchable(false);
                conditionPop.setBackgroundDrawable(new BitmapDrawable());

                // Runs the type query off the form. It clears the three collections and rebuilds
                // them from WorkFlowType ordered by dsporder, name and id. Parent rows are held in
                // a temporary list until all rows are read, because isParentCanShow needs
                // listtypesParents, which isFlowCanShow fills while the child rows are read.
                // Errors are printed and null is returned, so the success callback shows whatever
                // was loaded.
                EMobileTask.doAsync(this, "", "", new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                        Cursor cursor = null;
                        try {
                            listtypesParents.clear();
                            allParents.clear();
                            allChilds.clear();
                            List<ListCondition> allParentsTemp = new ArrayList<ListCondition>();
                            // The synthetic first parent has an empty ID and is pre-selected when
                            // no parent ID is current.
                            ListCondition _parent = new ListCondition();
                            _parent.flowId = "";
                            _parent.name = getString(R.string.all_type);
                            if (ActivityUtil.isNull(currParentSelectId)) {
                                _parent.isSelected = true;
                            }
                            allParents.add(_parent);
                            ListCondition condition;

                            String sql = "select id,name,isParent,parent from WorkFlowType order by dsporder,name,id";
                            cursor = EM_DBHelper.getEMDBHelper().getSQLDatabase().rawQuery(sql, null);
                            while (cursor.moveToNext()) {
                                condition = new ListCondition();
                                condition.flowId = getValue(cursor, "id");
                                if (!ActivityUtil.isNull(currParentSelectId) && currParentSelectId.equals(condition.flowId)) {
                                    condition.isSelected = true;
                                }
                                condition.name = getValue(cursor, "name");
                                condition.isParent = "1".equals(getValue(cursor, "isParent"));
                                if (condition.isParent) {
                                    allParentsTemp.add(condition);
                                } else {
                                    condition.parentId = getValue(cursor, "parent");
                                    if (isFlowCanShow(condition)) {
                                        allChilds.add(condition);
                                    }
                                }
                            }
                            // Parent
                            int selectedIndex = 1;
                            ListCondition item;
                            for (int j = 0; j < allParentsTemp.size(); j++) {
                                item = allParentsTemp.get(j);
                                if (isParentCanShow(item.flowId)) {
                                    allParents.add(item);
                                    if (item.isSelected) {
                                        currParentSelect = selectedIndex;
                                    }
                                    selectedIndex++;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                        return null;
                    }


                    // Unless isAllSelect is set, a child is shown only if its ID appears in
                    // listtypes split on commas. A match also records its parentId. Any exception,
                    // such as listtypes being null, is printed and the child is hidden.
                    private boolean isFlowCanShow(ListCondition conditon) {
                        if (!isAllSelect) {
                            try {
                                String[] arr = listtypes.split(",");
                                for (int i = 0; i < arr.length; i++) {
                                    if (conditon.flowId.equals(arr[i])) {
                                        listtypesParents.add(conditon.parentId);
                                        return true;
                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return false;
                        }
                        return true;
                    }


                    // Unless isAllSelect is set, a parent is shown only if at least one allowed
                    // child named it as its parent.
                    private boolean isParentCanShow(String flowId) {
                        if (!isAllSelect) {
                            try {
                                for (String parent : listtypesParents) {
                                    if (flowId.equals(parent)) {
                                        return true;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return false;
                        }
                        return true;
                    }

                    // Returns an empty string for an SQL NULL, the literal text "null", or any
                    // column lookup failure, so callers never get null.
                    private String getValue(Cursor cursor, String key) {
                        String value = "";
                        try {
                            value = cursor.getString(cursor.getColumnIndex(key));
                            if (value == null || "null".equals(value)) {
                                value = "";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            value = "";
                        }
                        return value;
                    }
                }, new Callback<Boolean>() {
                    @Override
                    public void onCallback(
                            Boolean pCallbackValue) {

                        // Builds adapters over allParents and currChilds, which is still empty at
                        // this point. The popup is then shown over top_layout, shifted up by its
                        // height so it starts at the bar's top.
                        canditonParentAdapter = new ListConditionAdapter(ListAdvanceSearchActivity.this, allParents, true);
                        left_listview.setAdapter(canditonParentAdapter);
                        canditonChildAdapter = new ListConditionAdapter(ListAdvanceSearchActivity.this, currChilds, false);
                        right_listview.setAdapter(canditonChildAdapter);
                        conditionPop.showAsDropDown(top_layout, 0, -top_layout.getHeight());
                        // Replays a click on a preselected parent to fill the right list.
                        // currParentSelect is set to 0 first so the listener's different-position
                        // check passes. For example, 3 becomes 0, then a click on position 3
                        // rebuilds that parent's children.
                        if (currParentSelect != 0) {
                            int temp = currParentSelect;
                            currParentSelect = 0;
                            left_listview.performItemClick(left_listview, temp, temp);
                            left_listview.setSelection(temp);
                        }
                    }
                }, new Callback<Exception>() {
                    @Override
                    public void onCallback(
                            Exception pCallbackValue) {
                        ExceptionWorkAndToast.ExceptionToast(ListAdvanceSearchActivity.this, pCallbackValue);
                    }
                }, false, true);
            }
        } else {
            conditionPop.showAsDropDown(top_layout, 0, -top_layout.getHeight());
        }
    }

    /**
     * Only the custom range is checked. Both dates are compared at 00:00:00, so equal days pass,
     * and a start day after the end day shows a toast and returns false. Parse failures are
     * printed and treated as valid.
     */
    @SuppressLint("SimpleDateFormat")
    private boolean isValidity() {
        try {
            if (5 == currDatesSelect) {
                String startTime = CalUtil.getTimeStr(eventBeginDate, new int[]{0, 0, 0});
                String endTime = CalUtil.getTimeStr(eventEndDate, new int[]{0, 0, 0});
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Calendar startCal = Calendar.getInstance(), endCal = Calendar.getInstance();
                startCal.setTime(df.parse(startTime));
                endCal.setTime(df.parse(endTime));
                int result = startCal.compareTo(endCal);
                if (result > 0) {
                    DisplayToast(getResources().getString(R.string.start_time_end_time_error));
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Seeds the picker with the stored date, turning the 1-based month back into Calendar's
     * 0-based value. The listener adds one again, so a stored month 3 opens as 2, comes back as 2
     * and is stored as 3. The label is refreshed right away.
     */
    private void selectDate(final boolean isBegin) {
        try {
            Calendar c = Calendar.getInstance();
            if (isBegin) {
                c.set(eventBeginDate[0], eventBeginDate[1] - 1, eventBeginDate[2]);
            } else {
                c.set(eventEndDate[0], eventEndDate[1] - 1, eventEndDate[2]);
            }

            DatePickerDialog dia = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    if (isBegin) {
                        eventBeginDate[0] = year;
                        eventBeginDate[1] = monthOfYear + 1;
                        eventBeginDate[2] = dayOfMonth;
                        show_begein_date_text.setText(getDateStringForArr(eventBeginDate));
                    } else {
                        eventEndDate[0] = year;
                        eventEndDate[1] = monthOfYear + 1;
                        eventEndDate[2] = dayOfMonth;
                        show_end_date_text.setText(getDateStringForArr(eventEndDate));
                    }
                }

            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

            dia.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Highlights the view whose ID matches and clears the highlight on the others. A list of size
     * 6 stores the index in currDatesSelect, and any other list stores the index plus one in
     * archivestatus. An ID not in the list clears every highlight and leaves the field unchanged.
     */
    private void textsSelect(List<TextView> texts, int id) {
        TextView textView;
        for (int i = 0; i < texts.size(); i++) {
            textView = texts.get(i);
            if (id == textView.getId()) {
                textView.setSelected(true);
                if (texts.size() == 6) {
                    currDatesSelect = i;
                } else {
                    archivestatus = i + 1;
                }
            } else {
                textView.setSelected(false);
            }
        }
        if (texts != null && texts.size() == 6) {
            // 判断如果当前的textsSelect选中的…自定义…则开始日期隐藏的LinearLayout现出来，
            // 并且只要他选中了 那么 就通过handler 设置scrollview自动滚动到最下面
            if (id == R.id.custom_text) {
                date_layout.setVisibility(View.VISIBLE);
                handler.sendEmptyMessage(0);
            } else {
                date_layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Created as a field, so it is bound to the main thread's looper. It scrolls the form to the
     * bottom to bring the custom date row into view.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 通过handler 设置scrollview自动滚动到最下面
            scrollview.fling(5);
            scrollview.fullScroll(ScrollView.FOCUS_DOWN); // 滚动到最下面
        }
    };

    /**
     * Acts only after selectPeople launched the picker and operationStatus is "0". It joins the
     * stored SelectedOrder rows' IDs and names with commas and no trailing comma. For example,
     * rows 7/A and 9/B give "7,9" and "A,B". A null list keeps the previous values, but the label
     * is still refreshed and the flag cleared.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String operationStatus = EMobileApplication.mPref.getString("operationStatus", "2");
        if (isSelectPeople && "0".equals(operationStatus)) {
            ArrayList<Map<String, String>> peoples = SQLTransaction.getInstance().selectedList("SelectedOrder");
            if (peoples != null) {
                selects_user = null;
                selects_user = new StringBuffer("");
                selects_user_name = null;
                selects_user_name = new StringBuffer("");
                for (int i = 0; i < peoples.size(); i++) {
                    if (i < peoples.size() - 1) {
                        selects_user.append(peoples.get(i).get("ID"));
                        selects_user.append(",");
                        selects_user_name.append(peoples.get(i).get("Name"));
                        selects_user_name.append(",");
                    } else {
                        selects_user.append(peoples.get(i).get("ID"));
                        selects_user_name.append(peoples.get(i).get("Name"));
                    }
                }
            }
            if (creator__text != null) {
                creator__text.setText(selects_user_name);
            }
            isSelectPeople = false;
        }

    }

    /**
     * Passes the current creator IDs as the preselection. An empty buffer splits into one empty
     * string, so the list is [""]. The picker is started without a result request, and onResume
     * reads its choice back.
     */
    private void selectPeople() {
        isSelectPeople = true;
        ArrayList<String> selectedIDsList = new ArrayList<String>();
        String[] selectedIDs = selects_user.toString().split(",");
        if (selectedIDs != null && selectedIDs.length > 0) {
            for (int i = 0; i < selectedIDs.length; i++) {
                selectedIDsList.add(selectedIDs[i]);
            }
        }

        Intent intent = new Intent(this, ChatSelectPeopleActivity.class);
        intent.putExtra("shouldOrder", true);
        intent.putExtra("isSingleSelecte", true);
        intent.putStringArrayListExtra("selectedIDs", selectedIDsList);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Joins year, month and day with dashes and zero-pads a month or day below 10. For example,
     * month 3 and day 7 give "-03-07". An array shorter than three raises an index error, which is
     * caught, and the partly built text is dropped for an empty string.
     */
    private String getDateStringForArr(int[] dateArr) {
        String str = "";
        try {
            str += dateArr[0];
            if (dateArr[1] < 10) {
                str += "-0" + dateArr[1];
            } else {
                str += "-" + dateArr[1];
            }
            if (dateArr[2] < 10) {
                str += "-0" + dateArr[2];
            } else {
                str += "-" + dateArr[2];
            }
        } catch (Exception e) {
            e.printStackTrace();
            str = "";
        }
        return str;
    }

}
