/*
 * Shows a dialog where the user writes a signing opinion, either typed or built from preset
 * phrases passed in the launching intent as JSON, and returns it to the caller. onCreate wires the
 * views, then initData parses the "phrase" extra into the phases list, and only after that does
 * setPhaseData size the phrase panel and bind the list. Tapping a phrase appends its value to the
 * text box. The submit button puts the text in the "markmsg" result extra and closes the screen.
 */
package com.calvivik.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.R;
import com.calvivik.view.adapter.SwipeBaseAdapter;
import com.calvivik.view.bean.Phase;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.pad.widget.BottomTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubMigSignActivity extends BaseDialogActivity implements OnClickListener{
	private ListView usuallyView;//常用语列表
    public EditText signContent;//签字意见 
    private TextView pop_title;
    private ImageView title_flag;
    private View scroll_select;
    /**
     * Filled once by initData and read by both PhaseAdapter and the item click listener, which
     * index the same list, so a list position maps straight to a Phase.
     */
    private List<Phase> phases = new ArrayList<Phase>(1);
    private String markmsg, phrase;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.work_flow_3_pad);
        // Entry transition; finish plays its own exit transition so the dialog leaves the way it
        // is animated out.
        overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
        
        // Reuses the bottom bar's "first" button as the batch-submission button; its click is the
        // only path that sets a result.
        findViewById(R.id.bottom_operation).setVisibility(View.VISIBLE);
        TextView first = (TextView)findViewById(R.id.first);
        first.setVisibility(View.VISIBLE);
        first.setOnClickListener(this);
        first.setText(R.string.batch_submission);
        findViewById(R.id.work_flow_id).setOnClickListener(this);
        // With the close icon hidden, the dialog is closed through top_back, work_flow_id, the
        // back key or submission.
        findViewById(R.id.pop_top_close).setVisibility(View.GONE);
        findViewById(R.id.linearlay_content).setOnClickListener(this);
		findViewById(R.id.top_back).setOnClickListener(this);

        usuallyView = (ListView)findViewById(R.id.select_linearlayout);
        this.signContent = (EditText)findViewById(R.id.sign_content);
        pop_title = (TextView) findViewById(R.id.pop_title);
        title_flag = (ImageView) findViewById(R.id.title_flag);
        scroll_select = findViewById(R.id.scroll_select);
        // One listener is shared by the title and the arrow so tapping either toggles the phrase
        // panel; the arrow icon is switched in step with the panel's visibility.
        OnClickListener titleListener = new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
	            if(scroll_select.getVisibility() == View.GONE) {
                    scroll_select.setVisibility(View.VISIBLE);
                    title_flag.setImageResource(R.drawable.flag_up);
                }else{
                    scroll_select.setVisibility(View.GONE);
                    title_flag.setImageResource(R.drawable.flag_down);
                }
			}
		};
        pop_title.setOnClickListener(titleListener);
        title_flag.setOnClickListener(titleListener);
		// initData must run first because setPhaseData reads phases for both the height check and
		// the adapter.
		initData();
		setPhaseData();
	}
	private void setPhaseData(){
        //设置常用语列表 , 如果常用语多于3条,则高度设为3条
        if(null != phases && phases.size() > 3) {
            ViewGroup.LayoutParams params = scroll_select.getLayoutParams();
            params.height = getResources().getDimensionPixelSize(
                    R.dimen.notify_offset) * 3;
        }
		usuallyView.setAdapter(new PhaseAdapter(phases));
		usuallyView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Ignores positions past the end of the list instead of throwing.
                if(null == phases || position >= phases.size()) {
                    return;
                }
                Phase item = phases.get(position);
                
                // Picking a phrase collapses the panel and resets the arrow, matching the title
                // toggle's closed state.
                scroll_select.setVisibility(View.GONE);
                title_flag.setImageResource(R.drawable.flag_down);
                
                String originStr = getSignContentText();
                if(null == originStr) {
                    originStr = "";
                }
                // The phrase's value, not its displayed name, is inserted: into an empty box it
                // replaces the text, otherwise it goes on a new line, so "A" plus phrase "B" gives
                // "A\nB".
                if("".equals(originStr)) {
                    signContent.setText(item.getValue());
                }else {
                    signContent.setText(originStr + "\n" + item.getValue());
                }
                // Puts the caret after the inserted phrase so further typing continues at the end.
                setEditCureLast(signContent);
            }
        });
	}
	
	/**
	 * Shows each Phase's name in a BottomTextView, inflating a new row only when no recycled view
	 * is passed in.
	 */
	class PhaseAdapter extends SwipeBaseAdapter {
		@SuppressWarnings("unchecked")
		public PhaseAdapter(List datas) {
			this.datas = datas;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = (BottomTextView) BottomTextView.inflate(SubMigSignActivity.this, R.layout.phase, null);
			}
			Phase item = (Phase) datas.get(position);
            // Because rows are recycled, needDraw is set on every call: off for the last row, on
            // for all others, so a reused row never keeps a stale flag.
            if (position == getCount() - 1) {
                ((BottomTextView) view).setNeedDraw(false);
            } else {
                ((BottomTextView) view).setNeedDraw(true);
            }
            ((BottomTextView) view).setText(item.getName());
            return view;
            
		}
	}
	
	
	/**
	 * Expects {"phrases":[{"name":…,"value":…},…]}; a null or empty extra leaves phases empty, and
	 * a JSONException stops parsing while keeping entries already added.
	 */
	private void initData() {
		this.markmsg = getIntent().getStringExtra("markmsg");
		this.phrase = getIntent().getStringExtra("phrase");
		if(null != this.phrase && !"".equals(this.phrase)) {
            try {
                JSONArray jsonArr = new JSONObject(
                        this.phrase).getJSONArray("phrases");
                for(int i = 0 , len = jsonArr.length() ; i < len ;i++) {
                    JSONObject jobj = jsonArr.getJSONObject(i);
                    Phase phase = new Phase();
                    phase.setName(ActivityUtil.getDataFromJson(jobj, "name"));
                    phase.setValue(ActivityUtil.getDataFromJson(jobj, "value"));
                    phases.add(phase);
                }
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
		}
	}
	/**
	 * Never returns null, so callers can test against "" and concatenate directly.
	 */
	private String getSignContentText() {
        String textContent = signContent.getText().toString();
        if(null == textContent) {
            textContent = "";
        }
        return textContent;
	}
	
    /**
     * Moves the cursor to the end only when the text is Spannable; otherwise the selection is left
     * as it is.
     */
    private void setEditCureLast(EditText sign_content) {
        CharSequence charSeq = sign_content.getText();
        if (charSeq != null) {
            if (charSeq instanceof Spannable) {
                Spannable spanText = (Spannable) charSeq;
                Selection.setSelection(spanText, charSeq.length());
            }
        }
    }
    
    /**
     * The back key runs this class's finish, with its keyboard hiding and exit animation, and is
     * then still passed to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hides the soft keyboard through imm before closing; the exit transition is set after
     * super.finish so it replaces the default one.
     */
    @Override
    public void finish() {
        if(null != imm && imm.isActive()) {
            imm.hideSoftInputFromWindow (getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        super.finish();
        
        
        overridePendingTransition(R.anim.push_top_in, R.anim.push_top_out1);
    }
    
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		// Sets RESULT_OK with the current text, then runs on into finish; top_back and
		// work_flow_id close without a result, and clicks on linearlay_content match no case and
		// do nothing.
		case R.id.first: {
            Intent data = new Intent();
            data.putExtra("markmsg", getSignContentText());
            setResult(RESULT_OK, data);
		}
		// falls through: submitting also closes the dialog
		case R.id.top_back :
			
        case R.id.work_flow_id:
            finish();
            
            break;
		}
	}
	
}
