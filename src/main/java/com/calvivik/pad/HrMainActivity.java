/*
 * Hosts a people picker in which a header menu switches the content area between group fragments,
 * a badge shows how many people are selected, and confirm or back ends the screen. On creation, a
 * background task reads the selection order index, the recent contacts and the stored groups, and
 * builds the menu list. It then shows the recent list if recent contacts exist, or the
 * same-department list otherwise. Message 1000, sent to the handler exposed by getHandler,
 * refreshes the badge. Confirm stores the selection as recent and sets operationStatus to "0";
 * leaving sets it to "2".
 */
package com.calvivik.pad;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.valberen.view.fragment.BaseDialogActivity;
import com.valberen.view.fragment.CommonGroupFragment;
import com.valberen.view.fragment.OrganizationFragment;
import com.valberen.view.fragment.SelectedPeopleFragment;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.widget.PopMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HrMainActivity extends BaseDialogActivity{
	private TextView selecTextView;
	private View clearLayout;
	/**
	 * Index in groupList of the group on screen. It starts at 0 because the first entry is recent
	 * when recent contacts exist and same-department otherwise, matching the first fragment;
	 * reselecting the current index is ignored.
	 */
	private int mActivePosition=0;
	private TextView selectedButton;
	private PopMenu popMenu;
	private TextView contatctTextView;
	private View selectTitleView;
	private View backView;
	/**放置人员组织机构列表**/
	private ArrayList<Map<String,String>> groupList;

	/**动画**/
	private Animation scaleAnimation;
	/**
	 * Set whenever the badge is refreshed through message 1000; nothing here resets it.
	 */
	public boolean dataChanged;
	/**
	 * Clear action of the selected-people fragment, set only after that fragment is shown; the
	 * clear button does nothing until then.
	 */
	private Functions mFunctions;
	private View selectLayout;
	/**
	 * Highest stored selection order index, loaded in the background task.
	 */
	public int selectOrderIndex;
	/**
	 * When true, the selected-count button confirms directly instead of opening the
	 * selected-people list.
	 */
	private boolean isFromAddCal;
	
	private AsyncTask<Void, Void, ArrayList<Map<String,String>>> task;

	/**
	 * Message 1000 marks data as changed, reloads the selected count from the database into the
	 * badge, and plays the scale animation.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1000:
				dataChanged = true;
				selecTextView.setText(SQLTransaction.getInstance().getSelectedCount()+"");
				selecTextView.startAnimation(scaleAnimation);
				break;

			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hr_main_layout);
		if(getIntent()!=null){
			isFromAddCal=getIntent().getBooleanExtra("isFromAddCal",false);
		}
		scaleAnimation=AnimationUtils.loadAnimation(this, R.anim.scale);
		selectedButton=(TextView) findViewById(R.id.selectedButton);
		selectedButton.setOnClickListener(onClickListener);
		backView=findViewById(R.id.back);
		backView.setOnClickListener(onClickListener);
		findViewById(R.id.comfirm).setOnClickListener(onClickListener);
		findViewById(R.id.clear_btn).setOnClickListener(onClickListener);
		selecTextView=(TextView) findViewById(R.id.textview_num);
		selecTextView.setText(SQLTransaction.getInstance().getSelectedCount()+"");
		contatctTextView=(TextView) findViewById(R.id.title);
		selectTitleView=findViewById(R.id.selecte_title);
		selectLayout=findViewById(R.id.select_layout);
		clearLayout=findViewById(R.id.clear_layout);
		groupList = new ArrayList<Map<String,String>>();
		task = new AsyncTask<Void, Void, ArrayList<Map<String,String>>>() {
			@Override
			protected ArrayList<Map<String,String>> doInBackground(Void... params) {
				selectOrderIndex=SQLTransaction.getInstance().getSelectMaxOrderIndex();

				ArrayList<Map<String,String>> recentList=SQLTransaction.getInstance().queryRecentContracts();
				if(recentList.size() > 0){
					Map<String,String>  recentMap=new HashMap<String, String>();
					recentMap.put("Name" , getString(R.string.recent));
					recentMap.put("ID", "recent");
					groupList.add(recentMap);
				}
				Map<String,String>  recentMap=new HashMap<String, String>();
				recentMap.put("Name", getString(R.string.same_dept));
				recentMap.put("ID", "depart");
				groupList.add(recentMap);
                Map<String,String>  subordinatesMap=new HashMap<String, String>();
                subordinatesMap.put("Name", getString(R.string.subordinate));
                subordinatesMap.put("ID", "subordinates");
                groupList.add(subordinatesMap);
				Map<String,String>  all=new HashMap<String, String>();
				all.put("Name", getString(R.string.all_person));
				all.put("ID", "all");
				groupList.add(all);
				Map<String,String>  orgMap=new HashMap<String, String>();
				orgMap.put("Name", getString(R.string.organization));
				orgMap.put("ID", "organization");
				groupList.add(orgMap);
				groupList.addAll(SQLTransaction.getInstance().queryHrmGroup());
				return recentList;
			}

			@Override
			protected void onPostExecute(ArrayList<Map<String,String>> result) {
				FragmentTransaction ft =getSupportFragmentManager().beginTransaction();
				CommonGroupFragment fragment;
				if(result != null && result.size() > 0){
					contatctTextView.setText(R.string.recent);
					fragment = new CommonGroupFragment("recent");
				}else{
					contatctTextView.setText(R.string.same_dept);
					fragment = new CommonGroupFragment("depart");
				}
				ft.replace(R.id.hr_content, fragment);
				// Allows state loss because the task may finish after the activity state is saved,
				// where commit would throw.
				ft.commitAllowingStateLoss();
				// The menu and the title click handler exist only after loading, so title clicks
				// before then do nothing.
				popMenu =new PopMenu(HrMainActivity.this, contatctTextView, groupList);
				popMenu.setOnItemClickListener(new PopMenu.OnItemClickListener() {
					@Override
					public void onItemClick(int index) {
						if(mActivePosition != index){
							mActivePosition = index;
							contatctTextView.setText(groupList.get(index).get("Name"));
							displayGroup(groupList.get(index).get("ID"));
						}
					}
				});
				contatctTextView.setOnClickListener(onClickListener);
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * The organization ID gets its own fragment, and every other ID is passed to
	 * CommonGroupFragment. The replacement is not added to the back stack, so back does not return
	 * to the previous group.
	 */
	private void displayGroup(String type){
		FragmentTransaction ft =getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.push_left_in,
				R.anim.push_left_out,
				R.anim.push_right_in,
				R.anim.push_right_out);
		if("organization".equals(type)){
			OrganizationFragment fragment = new OrganizationFragment();
			ft.replace(R.id.hr_content, fragment);
		}else{
			CommonGroupFragment fragment = new CommonGroupFragment(type);
			ft.replace(R.id.hr_content, fragment);
		}
		ft.commit();
	}
	@Override
	public void onBackPressed() {
		SQLTransaction.getInstance().resetPeopleUnseletect();
		EMobileApplication.mPref.edit().putString("operationStatus", "2").commit();
		finish();
	}
	private View.OnClickListener onClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.back:
				FragmentManager fm=getSupportFragmentManager();
				// Pops a back-stack entry, such as the selected-people list, and leaves the screen
				// only when the stack is empty.
				if(fm.getBackStackEntryCount() > 0){
					fm.popBackStack();
				}else{
					EMobileApplication.mPref.edit().putString("operationStatus", "2").commit();
					finish();
				}
				break;
			case R.id.title:
				if(popMenu != null) {
					popMenu.showAsDropDown(backView);
				}
				break;
			case R.id.comfirm:
				SQLTransaction.getInstance().updateRecentSelectedPeople();
				EMobileApplication.mPref.edit().putString("operationStatus", "0").commit();
				setResult(RESULT_OK);
				finish();
				break;
			case R.id.clear_btn:
				if(mFunctions != null){
					mFunctions.clear();
					mHandler.sendEmptyMessage(1000);
				}
				break;
			case R.id.selectedButton:
				// Launched from adding a calendar entry, this button behaves exactly like confirm.
				if(isFromAddCal){
					SQLTransaction.getInstance().updateRecentSelectedPeople();
					EMobileApplication.mPref.edit().putString("operationStatus", "0").commit();
					setResult(RESULT_OK);
					finish();
				}else{
					FragmentTransaction ft =getSupportFragmentManager().beginTransaction();
					ft.setCustomAnimations(R.anim.push_left_in,
							R.anim.push_left_out,
							R.anim.push_right_in,
							R.anim.push_right_out);
					SelectedPeopleFragment fragment=new SelectedPeopleFragment();
					ft.replace(R.id.hr_content, fragment).addToBackStack(null);
					ft.commit();
					// Keeps the new fragment's clear action so the clear button can reach it.
					mFunctions=fragment.getFunct();
				}
				break;
			}
		}
	};
	public Handler getHandler(){
		return mHandler;
	}
	
	@Override
	protected void onDestroy() {
		if(task != null){
			// Cancelling stops onPostExecute from running fragment transactions on a destroyed
			// activity.
			task.cancel(true);
			task = null;
		}
		
		super.onDestroy();
	}



	public interface Functions{
		void clear();
	}

	/**
	 * false switches to the selection header with the clear bar; true restores the group title and
	 * the select bar.
	 */
	public void titleAndBottomChange(boolean isNormal) {
		if(!isNormal) {
			selectTitleView.setVisibility(View.VISIBLE);
			contatctTextView.setVisibility(View.GONE);
			selectLayout.setVisibility(View.GONE);
			clearLayout.setVisibility(View.VISIBLE);
		} else {
			selectTitleView.setVisibility(View.GONE);
			contatctTextView.setVisibility(View.VISIBLE);
			selectLayout.setVisibility(View.VISIBLE);
			clearLayout.setVisibility(View.GONE);
		}
		
	}

}
