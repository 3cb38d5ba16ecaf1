/*
 * Lets the user switch to another account: it fetches the account list on a worker thread, shows
 * it once loaded, and starts a switch when an entry that is not already current is tapped. The
 * worker thread fills the shared list field and then posts a message. The handler stops the
 * loading animation, builds the adapter and only then registers the item click listener.
 * ChangeAccountTask changes the account and reloads the menus in the background. On success it
 * updates the list, global settings and contact data, then closes open screens and starts
 * WorkCenterPadActivity again.
 */
package com.valberen.view.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.adapter.WorkCenterAccoutAdapter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.Account;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.AppClose;
import com.calvivik.view.util.Constants;

import java.util.ArrayList;
import java.util.List;

public class WorkCenterChangeAccountFragment extends BaseFragment implements View.OnClickListener,AdapterView.OnItemClickListener {
	
	private View view;
	private View top_back;
	private ListView listView;
	private TextView title;
	private TextView tiptext;
	private ImageView loading;
	/**
	 * The worker thread sends this code after both success and failure, so the loading state is
	 * always cleared.
	 */
	private final int LOADED_DATA_MSG=0;
	/**
	 * Filled by the loader thread, shown by the adapter, and rewritten by onPostExecute when the
	 * current account changes.
	 */
	private List<Account> list = new ArrayList<Account>();
	private Dialog changingDialog;
	private ChangeAccountTask changAccountTask;
	private WorkCenterAccoutAdapter adapter;
	private Thread loadAccoutThread;
	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the fragment, so the
	 * view updates below run on that thread.
	 */
	private Handler handler= new Handler(){
		@Override
		public void handleMessage(Message msg) {
			 if(msg.what==LOADED_DATA_MSG){
			loading.setAnimation(null);
			loading.setVisibility(View.GONE);
			tiptext.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			
			// The adapter and click listener are set only here, so a switch cannot start before
			// the list has loaded and onPostExecute can use the adapter.
			adapter = new WorkCenterAccoutAdapter(activity, list);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(WorkCenterChangeAccountFragment.this);
			
			  }
		}
	};
	
	public static final BaseFragment newInstance() {
		BaseFragment fragment = new WorkCenterChangeAccountFragment();
		return fragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// findViewById below reads from this field, so it must be set before any lookup.
		view=inflater.inflate(R.layout.work_center_change_account, null);
		
		top_back= findViewById(R.id.top_back);
		top_back.setOnClickListener(this);
		title=(TextView) findViewById(R.id.title);
		title.setVisibility(View.VISIBLE);
		title.setText(getString(R.string.account_switching));
		tiptext=(TextView) findViewById(R.id.tiptext);
		listView=(ListView) findViewById(R.id.listview);
		loading =(ImageView) findViewById(R.id.loading);
		// The animation keeps running until the handler clears it.
		loading.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.loading_animation));
		

		return view;
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		//加载帐号
		doAfterSessionKeyOk();
	}
	
	private View findViewById(int resId) {
		return view.findViewById(resId);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(list!=null&&position<list.size()){
			Account  accout =list.get(position);
			// An iscur of "1" marks the account already in use, so tapping it does nothing.
			if(!"1".equals(accout.iscur)){
			// The dialog is created once and reused; onDestroy and onKeyDown set it back to null,
			// so it is rebuilt after those.
			if (changingDialog == null) {
				changingDialog = ActivityUtil.createLoadingDialog(activity, activity.getResources().getString(R.string.account_switching));
			}
			changingDialog.show();
			// A new task is created for every switch because an AsyncTask instance can run only
			// once.
			changAccountTask = new ChangeAccountTask();
			changAccountTask.execute(accout );
			}
		}
		
		
	}
	
	public void doAfterSessionKeyOk() {
		 loadAccoutThread=new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The shared list is cleared and refilled on the worker thread. If getAccounts
					// throws, the loading animation stops and the list stays empty.
					list.clear();
					list.addAll(EMobileHttpClientData.getAccounts());
					handler.sendEmptyMessage(LOADED_DATA_MSG);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(LOADED_DATA_MSG);
				}
			}
		});
		loadAccoutThread.start();
	}
	
	@Override
	public void onDestroy() {
		// Cancels any switching dialog so it does not outlive the fragment, then drops the loader
		// thread reference.
		if (changingDialog != null && changingDialog.isShowing()) {
			if (changingDialog != null) {
				changingDialog.cancel();
				changingDialog = null;
			}
			if (changingDialog != null) {
				changingDialog.dismiss();
			}
		}
		if (changingDialog != null) {
			changingDialog.cancel();
			changingDialog = null;
		}
		if(loadAccoutThread!=null){
			loadAccoutThread=null;
		}
		super.onDestroy();
	}
	
	
	@Override
	public void firstNotLoadedDestroy() {
		
	}

	@Override
	public void updateMenu() {
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean flag = true;
		// A repeat count of 0 means a long press on back is handled only once.
		if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {

			// A first press while switching only closes the dialog and still returns true. The
			// next press pops the back stack.
			if (changingDialog != null && changingDialog.isShowing()) {
				if (changingDialog != null) {
					changingDialog.cancel();
					changingDialog = null;
				}
				if (changingDialog != null) {
					changingDialog.dismiss();
				}
			} else {
				back();
			}
		} else {
			flag = super.onKeyDown(keyCode, keyEvent);
		}
		return flag;
	}
	
	public void back() {
		// getFragmentManager returns null once the fragment is detached, so popping is skipped
		// then.
		if (getFragmentManager() != null) {
			getFragmentManager().popBackStack();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_back:
			back();
			break;
		default:
			break;
		}
		
	}

	@Override
	public View leftMenuId() {
		return null;
	}

	/**
	 * Returns the chosen account on success or null on any exception. onPostExecute uses that null
	 * to pick the failure branch.
	 */
	class ChangeAccountTask extends AsyncTask<Account , Void, Account >
	 {
		@Override
	    protected Account doInBackground(Account ...params)
	     {
	    	 
	    	 try {
	    		 Account account=params[0];
	    		 String userid=params[0].userid;
				EMobileHttpClientData.changeaccount(userid);
				 // Stores the "modules" entry of the new account's menus in the static navigation
				 // items.
				 WorkCenterActivity.navItems = (List) EMobileHttpClientData.getMenus().get("modules");
				return account;
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	 return null;
	     }
	     @Override
	     // 更新UI，放在UI线程中操作
	     protected void onPostExecute(Account  result)
	     {
	    	 if (Constants.config != null && result != null) {
	    		// The message center is turned on only for master accounts.
	    		if(result.ismaster){
	    			Constants.config.messagecenter = true;
	    		}else{
	    			Constants.config.messagecenter = false;
	    		}
			}
	    	 
	    	 if (changingDialog != null) {
					changingDialog.dismiss();
				}
	    	 String tipMsp = activity.getString(R.string.switch_account_failure);
	    	 if (result != null) {
				 tipMsp = activity.getString(R.string.switch_account_successfully);
				 //清除所有帐号的当前选中状态
				 if(list!=null){
					for(Account  accout :list){
						accout.iscur="";
					}
				 }
				 // Only the new account is marked current, after every flag was cleared above.
				 result.iscur="1";
				 adapter.notifyDataSetChanged();
				 //设置的头像url
				activity.mPref.edit().putString("userHeadpic", result.headerpic).commit();
				
				// Copies the new account into the shared contact item so the rest of the app shows
				// the new identity.
				Constants.contactItem.msgerurl = result.headerpic;
				Constants.contactItem.id=result.userid;
			    Constants.contactItem.jobtitle=result.jobtitle;;
				Constants.contactItem.dept=result.dept;
				Constants.contactItem.lastname=result.username;
				
				Intent intent = new Intent(activity, WorkCenterPadActivity.class);
				// The extra tells the restarted activity that it was opened by an account change.
				// AppClose closes open screens before it starts.
				intent.putExtra("isFromAccountChange", true);
			    AppClose.getInstance().Close();
				activity.startActivity(intent);
			}else{
				ActivityUtil.DisplayToast(activity,  tipMsp);
			}
	     }
	 }

}
