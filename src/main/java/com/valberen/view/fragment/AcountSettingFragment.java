/*
 * Shows the signed-in user's accounts in a list, lets the user switch to another account, and
 * toggles a server-side belongtoshow setting between showing all users and only online ones.
 * onCreateView inflates the layout and wires the listeners, and onViewCreated loads the accounts
 * in the background and fills the adapter. A tap on one of the two options goes to changeData,
 * which calls the server and reloads the menus. A tap on a row runs ChangeAccountTask, which
 * switches the account, copies its details into the static Constants.contactItem and restarts
 * WorkCenterPadActivity. The fragment shares state through static fields (Constants,
 * WorkCenterActivity.navItems) and EMobileApplication.mPref.
 */
package com.valberen.view.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.adapter.SwipeBaseAdapter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.Account;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.AppClose;
import com.calvivik.view.util.Constants;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 描述 ：切换账号界面布局
 */
public class AcountSettingFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * The adapter is built over this same list instance, so clearing and refilling it, or changing
	 * an item's iscur, shows up in the rows.
	 */
	private List<Account> list = new ArrayList<Account>();
	private PullRefreshAndBottomLoadListView list_view;
	private ImageLoader imageLoader;
	/**
	 * True once the current master account reports belongtoshow "1", and flipped after each
	 * successful server change. It starts false, so "only online" is assumed until data arrives.
	 */
	private boolean isBelongToShow;
	/**
	 * Root of the inflated layout, read by the private findViewById helper, so it must be assigned
	 * before any lookup.
	 */
	private View view;
	private View only_online_image,all_online_image;

	/** 切换人员加载 */
	private Dialog changingDialog;
	/** 列表加载动画 */
	private AnimationDrawable loadingAnim;
	/** 切换账户的异步任务 */
	private ChangeAccountTask changAccountTask;

	/**
	 * 实例化对象
	 */
	public static final BaseFragment newInstance(){
		BaseFragment fragment = new AcountSettingFragment();
		return fragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The root must be stored first because every following findViewById call reads this
		// field.
		view = inflater.inflate(R.layout.acount_setting, null);
		((TextView)findViewById(R.id.title)).setText(R.string.main_account_setting);
		all_online_image = findViewById(R.id.all_online_image);
		only_online_image = findViewById(R.id.only_online_image);
		findViewById(R.id.top_back).setOnClickListener(this);
		// The anim view's background has to be an AnimationDrawable for this cast. The animation
		// runs until the account load succeeds or fails.
		loadingAnim = (AnimationDrawable) findViewById(R.id.anim).getBackground();
		loadingAnim.start();
		imageLoader = ImageLoader.getInstance(activity);
		findViewById(R.id.all_online).setOnClickListener(this);
		findViewById(R.id.only_online).setOnClickListener(this);
		list_view = (PullRefreshAndBottomLoadListView)findViewById(R.id.list_view);
		list_view.setOnItemClickListener(this);
		return view;
	}
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The load starts here rather than in onCreateView, so list_view and loadingAnim already
		// exist when the callbacks use them.
		EMobileTask.doAsyncReturnAsyTask(activity,null, getString(R.string.being_processed_please_wait), new Callable<List<Account>>() {
			@Override
			public List<Account> call() throws Exception {
				return EMobileHttpClientData.getAccounts();
			}
		}, new Callback<List<Account>>() {
			@Override
			public void onCallback(List<Account> result) {
				// Clearing and refilling keeps the same list object that onItemClick and
				// ChangeAccountTask read.
				list.clear();
				list.addAll(result);
				// A new adapter is made on every load and kept in the field that ChangeAccountTask
				// later notifies.
				adapter = new AddressAdapter(list);
				list_view.setAdapter(adapter);
				//没有更多数据可加载
				list_view.setHasNext(false);
				loadingAnim.stop();
				//设置当前
				for(Account item : result){
					//只取当前的主账号
					if("1".equals(item.iscur) && item.ismaster){
						findViewById(R.id.main_layout).setVisibility(View.VISIBLE);
						if("1".equals(item.belongtoshow)){
							all_online_image.setVisibility(View.VISIBLE);
							isBelongToShow = true;
						}else{
							only_online_image.setVisibility(View.VISIBLE);
						}
						break;
					}
				}
				// The failure callback also stops the animation and hides the loading view, so the
				// spinner never stays up.
				findViewById(R.id.loading).setVisibility(View.GONE);
			}
		}, new Callback<Exception>() {
			@Override
			public void onCallback(Exception pCallbackValue) {
				loadingAnim.stop();
				findViewById(R.id.loading).setVisibility(View.GONE);
				ActivityUtil.DisplayToast(activity, getString(R.string.flow_failed));
				
			}
		});
	}
	/**
	 * Looks ids up inside the fragment's own root, not the activity. It returns null if called
	 * before onCreateView sets view.
	 */
	private View findViewById(int id){
		return view.findViewById(id);
	}
	/**
	 * Below API 16 the view gets a plain white background. Otherwise it gets a new border-only
	 * drawable: a 3 px yellow2 stroke with 4 px rounded corners and no fill color. getView calls
	 * this for every row it binds.
	 */
	public void createDrawable(TextView view){
    	if(Build.VERSION.SDK_INT<16){
    		view.setBackgroundColor(getResources().getColor(R.color.white));
    	}else{
    		int strokeColor = getResources().getColor(R.color.yellow2);
            int strokeWidth = 3;
            int roundRadius = 4;
    		GradientDrawable gd = new GradientDrawable();
    		gd.setCornerRadius(roundRadius);
            gd.setStroke(strokeWidth, strokeColor);
            view.setBackgroundDrawable(gd);
    	}
    }
	@Override
	public View leftMenuId() {
		return null;
	}
	@Override
	public void firstNotLoadedDestroy() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.all_online:
			changeData(true);
			break;
		case R.id.only_online:
			changeData(false);
			break;
		case R.id.top_back:
			back();
			break;
		}
	}
	/**
	 * The host activity must be a WorkCenterPadActivity, or this cast fails.
	 */
	public void back() {
		((WorkCenterPadActivity)getActivity()).removeRightFragMent(this);
	}
	private void changeData(final boolean isBelongToShow) {
		// Returns whenever the requested value equals the current one. For example, with the
		// current value true, tapping all_online (true) does nothing and tapping only_online
		// (false) goes on.
		if(this.isBelongToShow == isBelongToShow || (!this.isBelongToShow && !isBelongToShow)){
			return;
		}
		EMobileTask.doAsyncReturnAsyTask(activity, null,
				getString(R.string.being_processed_please_wait),
				new Callable<Boolean>() {

					@Override
					public Boolean call() throws Exception {
						EMobileHttpClient mClient = EMobileApplication.mClient;
						// The plugin URL is built by removing "/client.do" from the server address
						// and appending /mobile/plugin/SetUser.jsp with belongtoshow set to "1" or
						// "0".
						String url = Constants.serverAdd.replace("/client.do","");
						String urlString = url + "/mobile/plugin/SetUser.jsp?belongtoshow=" + (isBelongToShow?"1":"0");
						String json = mClient.getAndGetJson(urlString).toString();
						String success = ActivityUtil.getDataFromJson(json, "success");
						// Only the exact string "true" in the success field counts as success. A
						// missing field or any other value is treated as failure.
						boolean isSuccess = "true".equals(success);
						if(isSuccess){
							// On success the current account is switched again by its id, the menu
							// modules are reloaded into the static navItems, and the
							// notifyAppAdapterData preference is set.
							EMobileHttpClientData.changeaccount(Constants.contactItem.id);
							WorkCenterActivity.navItems = (List) EMobileHttpClientData.getMenus().get("modules");
							EMobileApplication.mPref.edit().putBoolean("notifyAppAdapterData", true).commit();
						}
						return isSuccess;
					}
				}, new Callback<Boolean>() {

					@Override
					public void onCallback(Boolean result) {
						if(result){
							// Flipping gives the requested value, because changeData only gets
							// this far when the request differs from the current state.
							AcountSettingFragment.this.isBelongToShow = !(AcountSettingFragment.this.isBelongToShow);
							if(AcountSettingFragment.this.isBelongToShow){//显示全部
								all_online_image.setVisibility(View.VISIBLE);
								only_online_image.setVisibility(View.GONE);
							}else{//只显示在线
								all_online_image.setVisibility(View.GONE);
								only_online_image.setVisibility(View.VISIBLE);
							}
							ActivityUtil.DisplayToast(activity,
									getString(R.string.flow_scuess));
						}else{
							ActivityUtil.DisplayToast(activity,
									getString(R.string.flow_failed));
						}
					}
				}, new Callback<Exception>() {

					@Override
					public void onCallback(Exception pCallbackValue) {
						ActivityUtil.DisplayToast(activity,
								getString(R.string.flow_failed));
						
					}
				}, false, true);
	}
	
	private AddressAdapter adapter;
	/**
	 * 描述 ：列表适配器
	 */
	class AddressAdapter extends SwipeBaseAdapter {

        /**
         * Stores the shared account list in the datas field from SwipeBaseAdapter, and getView
         * reads rows from it.
         */
        public AddressAdapter(List<Account> datas) {
          this.datas = datas;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
        	Holder holder;
            // A fresh row is inflated once, and its child views are cached in a Holder tag, so
            // recycled rows skip the lookups.
            if(view == null){
        		view  = View.inflate(activity, R.layout.acount_item, null);
        		holder = new Holder();
                holder.headImage = (ImageView) view.findViewById(R.id.userinfo_icon);
                holder.lastname = (TextView) view.findViewById(R.id.lastname);
                holder.jobtitle = (TextView) view.findViewById(R.id.jobtitle);
                holder.subcom = (TextView) view.findViewById(R.id.subcom);
                holder.main_acount = (TextView) view.findViewById(R.id.main_acount);
                holder.is_checked = view.findViewById(R.id.is_checked);
                holder.last_line = view.findViewById(R.id.last_line);
            	view.setTag(holder);
            }else{
            	holder = (Holder) view.getTag();
            }
        	Account item = (Account) datas.get(position);
    		//选中
        	if("1".equals(item.iscur)){
        		holder.is_checked.setVisibility(View.VISIBLE);
        	}else{
        		holder.is_checked.setVisibility(View.INVISIBLE);
        	}
        	// The image URL replaces every "client" in the server address with "downloadpic" and
        	// then adds the account's headerpic as the url parameter.
        	String imageUrl = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + item.headerpic;
        	imageLoader.DisplayImage(imageUrl, holder.headImage,false,R.drawable.widget_dface_loading);
            holder.lastname.setText(item.username);
            holder.jobtitle.setText(item.jobtitle);
            holder.subcom.setText(item.subcom+"/"+item.dept);
            createDrawable(holder.main_acount);
            if(item.ismaster){
            	holder.main_acount.setVisibility(View.VISIBLE);
            }else{
            	holder.main_acount.setVisibility(View.INVISIBLE);
            }
        	// Only the final row shows last_line. With three accounts, that is position 2.
        	if(position == (datas.size() - 1)){
        		holder.last_line.setVisibility(View.VISIBLE);
        	}else{
        		holder.last_line.setVisibility(View.INVISIBLE);
        	}
            return view;
        }
      }
	 /**
	  * Caches one row's child views so that getView can rebind them without searching again.
	  */
	 class Holder{
		 ImageView headImage;//头像
		 TextView lastname,jobtitle,subcom,main_acount;//名字 职位 部门 主账号
		 View is_checked,last_line;//默认的单选按钮 最后一条分割线
	  }
	// ============ 账号切换相关 ============
	// 切换账户
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Row positions are one ahead of list indexes, so position 1 maps to index 0. With three
		// accounts, position 4 returns here.
		if (list == null || position- 1 >= list.size()) {
				return;
			}
		Account accout = list.get(position- 1);
		// Tapping the account that is already current starts no task.
		if("1".equals(accout.iscur))return;
		// The dialog is created once and reused for later switches.
		if(changingDialog==null){
			changingDialog = ActivityUtil.createLoadingDialog(activity, getString(R.string.doc_net_request));
		}
		changingDialog.show();
		changAccountTask = new ChangeAccountTask();
		changAccountTask.execute(accout);
		
	}
	
	@Override
	public void updateMenu() {
		
	}
	/** 切换账户逻辑 */
	class ChangeAccountTask extends AsyncTask<Account,Void,Account>{

		@Override
		protected Account doInBackground(Account... params) {
			try {
				Account account = params[0];
				//切换账号 开始
				String userid = params[0].userid;
				EMobileHttpClientData.changeaccount(userid);
				// Replaces the static menu list with the modules of the account just switched to.
				WorkCenterActivity.navItems = (List) EMobileHttpClientData.getMenus().get("modules");
				return account;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Account account) {
			// The message center setting follows the new account: on for a master account, off
			// otherwise.
			if (Constants.config != null && account != null) {//消息加载
				if(account.ismaster){//切换到主账号
					Constants.config.messagecenter = true;
				}else{
					Constants.config.messagecenter = false;
				}
			}
			if (changingDialog != null){
				changingDialog.dismiss();
			}
			String tipMsp = getString(R.string.switch_account_failure);;
			if (account != null) {
				//成功切换
				tipMsp = getString(R.string.switch_account_successfully);
				//单选按钮切换
				if (list != null) {
					// Every item's iscur is cleared first, so only the new account stays marked.
					// The account is the same object taken from the list, so marking it updates
					// its row.
					for (Account account_tmp : list) {
						account_tmp.iscur = "";
					}
				}
				account.iscur = "1";
				adapter.notifyDataSetChanged();
				// The new account's picture and details are saved to preferences and to the static
				// contactItem before the restart, so the reopened screen reads the new user.
				EMobileApplication.mPref.edit().putString("userHeadpic", account.headerpic).commit();
				Constants.contactItem.msgerurl = account.headerpic;
				Constants.contactItem.id = account.userid;
				Constants.contactItem.jobtitle = account.jobtitle;
				Constants.contactItem.dept = account.dept;
				Constants.contactItem.lastname = account.username;
				Intent intent = new Intent(activity,
						WorkCenterPadActivity.class);
				intent.putExtra("isFromMobile", true);
				intent.putExtra("isFromAccountChange", true);
				//剔除所有Activity
				AppClose.getInstance().Close();
				activity.startActivity(intent);
			}else{
				ActivityUtil.DisplayToast(activity, tipMsp);
			}
		}
	}
	
}
