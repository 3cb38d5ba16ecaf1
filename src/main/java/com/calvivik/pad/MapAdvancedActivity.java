/*
 * Runs a dialog-style search screen where the user picks a time range (today, last week, last
 * month, custom or all) and a sign-in type, then returns those choices to the caller as a result.
 * onCreate wires every clickable view, fills both date arrays with today's date and preselects
 * today and all content. It then applies the launching intent's "timeRange", "signType" and custom
 * begin and end extras. Every option tap goes through dateTextSelect, which highlights one text in
 * its group and, through setSelectValue, stores that option's code in timeRange or signType.
 * Search checks a custom range with isValidity, then sends back the same extra keys it reads on
 * launch.
 */
package com.calvivik.pad;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MapAdvancedActivity extends BaseDialogActivity implements View.OnClickListener {


    public static int requestCode = 100;
    /**
     * 标题
     */
    private TextView title;
    /**
     * 顶部返回
     */
    private View top_back;

    /**
     * 今天
     */
    private TextView today_text;
    /**
     * 上一周
     */
    private TextView last_week_text;
    /**
     * 上个月
     */
    private TextView last_month_text;
    /**
     * 自定义
     */
    private TextView custom_text;
    /**
     * 所有
     */
    private TextView time_all_text;
    /**
     * 存放所有日期文本框
     */
    private List<TextView> dateTexts = new ArrayList<TextView>(1);
    /**
     * 日期选择
     */
    private View date_layout;
    /**
     * 开始日期 文本框
     */
    private View begein_date_text;
    /**
     * 开始时间显示
     */
    private TextView show_begein_date_text;
    /**
     * 结束时间 文本框
     */
    private View end_date_text;
    /**
     * 结束时间显示
     */
    private TextView show_end_date_text;
    /**
     * 内容所有
     */
    private TextView content_all_text;
    /**
     * 签到
     */
    private TextView sign_in_text;
    /**
     * 业务签到
     */
    private TextView business_sign_text;
    /**
     * 存放类型文本
     */
    private List<TextView> contentTexts = new ArrayList<TextView>(1);

    /**
     * 开始时间
     * 0-年,1-月,2-日
     */
    public int[] eventBeginDate = new int[3];


    /**
     * 结束时间
     * 0-年,1-月,2-日
     */
    public int[] eventEndDate = new int[3];
    /**
     * 签到类型,为空表示全部,1签到,2业务签到
     */
    private String signType;
    /**
     * 时间类型 0-今日,1-一周,2-一月,3-自定义,4-全部
     */
    private String timeRange = "0";

    /**
     * Order matters here: views are found and both date arrays are seeded before any intent extras
     * are read, so a custom range from the intent overwrites today's date rather than being
     * overwritten by it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_advance_layout);
        top_back = findViewById(R.id.top_back);
        top_back.setOnClickListener(this);
        title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.search));

        today_text = (TextView) findViewById(R.id.today_text);
        today_text.setOnClickListener(this);
        last_week_text = (TextView) findViewById(R.id.last_week_text);
        last_week_text.setOnClickListener(this);
        last_month_text = (TextView) findViewById(R.id.last_month_text);
        last_month_text.setOnClickListener(this);
        custom_text = (TextView) findViewById(R.id.custom_text);
        custom_text.setOnClickListener(this);
        time_all_text = (TextView) findViewById(R.id.time_all_text);
        time_all_text.setOnClickListener(this);
        //添加时间文本
        dateTexts.add(today_text);
        dateTexts.add(last_week_text);
        dateTexts.add(last_month_text);
        dateTexts.add(custom_text);
        dateTexts.add(time_all_text);

        date_layout = findViewById(R.id.date_layout);
        // The begin and end date row stays hidden unless the custom range is selected.
        date_layout.setVisibility(View.GONE);
        begein_date_text = findViewById(R.id.begein_date_text);
        begein_date_text.setOnClickListener(this);
        end_date_text = findViewById(R.id.end_date_text);
        end_date_text.setOnClickListener(this);
        show_begein_date_text = (TextView) findViewById(R.id.show_begein_date_text);
        // The shown date labels also open the picker, just like the row views around them.
        show_begein_date_text.setOnClickListener(this);
        show_end_date_text = (TextView) findViewById(R.id.show_end_date_text);
        show_end_date_text.setOnClickListener(this);
        // Calendar.MONTH is zero-based, so it gets one added before it is stored; for example,
        // March reads as 2 and is stored as 3, which is the form getDateStringForArr and the date
        // picker code expect.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        eventBeginDate[0] = eventEndDate[0] = year;
        eventBeginDate[1] = eventEndDate[1] = month + 1;
        eventBeginDate[2] = eventEndDate[2] = day;
        show_begein_date_text.setText(getDateStringForArr(eventBeginDate));
        show_end_date_text.setText(getDateStringForArr(eventEndDate));

        content_all_text = (TextView) findViewById(R.id.content_all_text);
        content_all_text.setOnClickListener(this);
        sign_in_text = (TextView) findViewById(R.id.sign_in_text);
        sign_in_text.setOnClickListener(this);
        business_sign_text = (TextView) findViewById(R.id.business_sign_text);
        business_sign_text.setOnClickListener(this);
        contentTexts.add(content_all_text);
        contentTexts.add(sign_in_text);
        contentTexts.add(business_sign_text);
        findViewById(R.id.cancle).setOnClickListener(this);
        findViewById(R.id.search).setOnClickListener(this);

        //初始化选择项
        dateTextSelect(dateTexts, R.id.today_text);
        // These defaults come first so that a missing or unmatched extra still leaves the today
        // and all-content options highlighted.
        dateTextSelect(contentTexts, R.id.content_all_text);

        //获取参数
        Intent intent = getIntent();
        // The extra replaces timeRange directly, so "0" needs no further branch because today is
        // already highlighted.
        timeRange = intent.getStringExtra("timeRange");
        if (!"0".equals(timeRange)) {
            if ("1".equals(timeRange)) {
                dateTextSelect(dateTexts, R.id.last_week_text);
            } else if ("2".equals(timeRange)) {
                dateTextSelect(dateTexts, R.id.last_month_text);
            } else if ("3".equals(timeRange)) {
                dateTextSelect(dateTexts, R.id.custom_text);
                // Custom dates arrive as strings and are parsed by CalUtil.getDateArr, which
                // replaces the arrays instead of filling the ones seeded above.
                String listCustomBeginTime = intent.getStringExtra("listCustomBeginTime");
                String listCustomEndTime = intent.getStringExtra("listCustomEndTime");
                eventBeginDate = CalUtil.getDateArr(listCustomBeginTime);
                eventEndDate = CalUtil.getDateArr(listCustomEndTime);
                show_begein_date_text.setText(getDateStringForArr(eventBeginDate));
                show_end_date_text.setText(getDateStringForArr(eventEndDate));
                date_layout.setVisibility(View.VISIBLE);
            } else if ("4".equals(timeRange)) {
                dateTextSelect(dateTexts, R.id.time_all_text);
            }
        }
        signType = intent.getStringExtra("signType");
        // An absent signType keeps the all-content option that was selected above.
        if (!ActivityUtil.isNull(signType)) {
            if ("1".equals(signType)) {
                dateTextSelect(contentTexts, R.id.sign_in_text);
            } else if ("2".endsWith(signType)) {
                dateTextSelect(contentTexts, R.id.business_sign_text);
            }
        }

    }


    /**
     * Builds a year-month-day string by zero-padding any month or day below 10; for example, month
     * 3 and day 12 append "-03-12" to the year. An array shorter than three throws inside the try
     * block, so the method returns "".
     */
    private String getDateStringForArr(int[] times) {
        String dateStr = "";
        try {
            dateStr = times[0] + "";
            if (times[1] < 10) {
                dateStr += "-0" + times[1];
            } else {
                dateStr += "-" + times[1];
            }
            if (times[2] < 10) {
                dateStr += "-0" + times[2];
            } else {
                dateStr += "-" + times[2];
            }

        } catch (Exception e) {
            e.printStackTrace();
            dateStr = "";
        }
        return dateStr;
    }

    /**
     * Back finishes without calling setResult, so the caller receives Android's default canceled
     * result and no extras.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Only the custom range ("3") is checked; any other range always passes. Both dates become
     * midnight timestamps through CalUtil.getTimeStr and are parsed with the pattern below. Any
     * exception is only printed, which leaves isV true and lets search go ahead.
     */
    @SuppressLint("SimpleDateFormat")
    private boolean isValidity() {
        boolean isV = true;
        try {
            if ("3".equals(timeRange)) {
                //当选择时间时候
                String start_time = CalUtil.getTimeStr(eventBeginDate, new int[]{0, 0, 0});
                String end_time = CalUtil.getTimeStr(eventEndDate, new int[]{0, 0, 0});

                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
                Calendar startCal = Calendar.getInstance();
                startCal.setTime(df.parse(start_time));
                Calendar endCal = Calendar.getInstance();
                endCal.setTime(df.parse(end_time));
                // compareTo returns a positive value only when begin is after end, so the same day
                // for begin and end passes.
                int result = startCal.compareTo(endCal);
                //开始时间晚于结束时间
                if (result > 0) {
                    DisplayToast(getResources().getString(R.string.start_time_end_time_error));
                    isV = false;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isV;
    }

    /**
     * One handler serves every clickable view, switching on its id. Several ids share a branch, so
     * the label and its row open the same picker.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
            case R.id.cancle:
                finish();
                break;
            case R.id.search:
                if (isValidity()) {
                    Intent data = new Intent();
                    data.putExtra("timeRange", timeRange);

                    // Begin uses 00:00:00 and end uses 23:59:59, so the whole end day is included.
                    // Both times are sent for every timeRange, not only for the custom one.
                    data.putExtra("listCustomBeginTime", CalUtil.getTimeStr(eventBeginDate, new int[]{0, 0, 0}));
                    data.putExtra("listCustomEndTime", CalUtil.getTimeStr(eventEndDate, new int[]{23, 59, 59}));
                    data.putExtra("signType", signType);
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
            case R.id.today_text:
            case R.id.last_week_text:
            case R.id.last_month_text:
            case R.id.custom_text:
            case R.id.time_all_text:
                dateTextSelect(dateTexts, v.getId());
                // Showing the date row only for custom keeps the pickers out of reach for the
                // fixed ranges.
                if (R.id.custom_text == v.getId()) {
                    date_layout.setVisibility(View.VISIBLE);
                } else {
                    date_layout.setVisibility(View.GONE);
                }
                break;
            case R.id.begein_date_text:
            case R.id.show_begein_date_text:
                selectDate(true);
                break;
            case R.id.end_date_text:
            case R.id.show_end_date_text:
                selectDate(false);
                break;
            case R.id.content_all_text:
            case R.id.sign_in_text:
            case R.id.business_sign_text:
                dateTextSelect(contentTexts, v.getId());
                break;
            default:
                break;
        }
    }

    /**
     * 选择日期
     */
    private void selectDate(final boolean isBegin) {
        // The dialog opens on the date already stored in the chosen array, which is why one is
        // subtracted to get back to Calendar's zero-based month. The listener captures isBegin,
        // adds the one back and writes the array in place, so a later isValidity and search see
        // the new date.
        try {
            Calendar c = Calendar.getInstance();
            if (isBegin) {
                c.set(eventBeginDate[0], eventBeginDate[1] - 1, eventBeginDate[2]);
            } else {
                c.set(eventEndDate[0], eventEndDate[1] - 1, eventEndDate[2]);
            }

            DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {

                    if (isBegin) {
                        eventBeginDate[0] = year;
                        eventBeginDate[1] = month + 1;
                        eventBeginDate[2] = day;
                        show_begein_date_text.setText(getDateStringForArr(eventBeginDate));
                    } else {
                        eventEndDate[0] = year;
                        eventEndDate[1] = month + 1;
                        eventEndDate[2] = day;
                        show_end_date_text.setText(getDateStringForArr(eventEndDate));
                    }
                }

            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
                    .get(Calendar.DAY_OF_MONTH));
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 选中指定id的文本，其余文本恢复可点击
     */
    private void dateTextSelect(List<TextView> dateTexts, int id) {
        // The chosen text is selected and disabled, so tapping it again does nothing, while the
        // others in the same list are reset and enabled again. Only the list passed in is changed,
        // so the time and content groups never affect each other.
        for (TextView dateText : dateTexts) {
            if (id == dateText.getId()) {
                dateText.setSelected(true);
                dateText.setEnabled(false);
            } else {
                dateText.setSelected(false);
                dateText.setEnabled(true);
            }
        }
        // setSelectValue handles ids from both groups in one switch, so the group of the id
        // decides whether timeRange or signType changes.
        setSelectValue(id);
    }

    /**
     * Maps an option id to the code this screen returns: "0" to "4" for the time ranges, and "",
     * "1" or "2" for the content type, where "" stands for all. Ids that are not listed change
     * nothing.
     */
    private void setSelectValue(int id) {
        switch (id) {
            case R.id.today_text:
                timeRange = "0";
                break;
            case R.id.last_week_text:
                timeRange = "1";
                break;
            case R.id.last_month_text:
                timeRange = "2";
                break;
            case R.id.custom_text:
                timeRange = "3";
                break;
            case R.id.time_all_text:
                timeRange = "4";
                break;
            case R.id.content_all_text:
                signType = "";
                break;
            case R.id.sign_in_text:
                signType = "1";
                break;
            case R.id.business_sign_text:
                signType = "2";
                break;
            default:
                break;
        }
    }

}
