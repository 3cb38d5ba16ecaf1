/*
 * Lists the user's accounts fetched in the background and lets a tap on a non-current account
 * switch to it. A successful switch marks the new account current in the shared accounts list and
 * updates the header name and the global contact details. It then removes every activity hosted by
 * FrameActivity and opens a contacts database named after the server address and account. The
 * inner adapter reads the same accounts field, so that field is set before the adapter is
 * attached. The back key returns to LoginActivity.
 */
package com.calvivik.pad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivik.view.LoginActivity;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.bean.Account;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.sqlite.EM_DataBase;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.AppClose;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;

import java.util.List;
import java.util.concurrent.Callable;

public class AccountActivity extends BaseActivity {

	private ListView accountList;
	/**
	 * Set by the fetch callback and read by AccountAdapter and the click handlers; it stays null
	 * until the fetch succeeds.
	 */
	List<Account> accounts;
	private LinearLayout mLoadingLayout;
	private View closebtn;
	
	public AccountActivity accountActivity = null;

	@Override
	public boolean _onCreate(Bundle savedInstanceState) {
		AppClose.getInstance().Add(this);
		accountActivity = this;
		// Here the layout is set only after base setup succeeds; on failure nothing is shown and
		// false is returned.
		if (super._onCreate(savedInstanceState)) {
			setContentView(R.layout.account);
			View main_view = this.findViewById(R.id.main_view);
			main_view.getBackground().setAlpha(180);// 透明度

			accountList = (ListView) this.findViewById(R.id.serverlist);
			mLoadingLayout = (LinearLayout) this.findViewById(R.id.fullscreen_loading_style);
			
			closebtn = this.findViewById(R.id.closebtn);
			closebtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FrameActivity.rightArea.removeAllViews();
				}
			});
			
			// getAccounts runs off the UI thread; on success the loading view is swapped for the
			// list, and on failure a toast is shown.
			this.doAsync(new Callable<List<Account>>() {
				@Override
				public List<Account> call() throws Exception {
					return EMobileHttpClientData.getAccounts();
				}
			}, new com.calvivik.view.task.Callback<List<Account>>() {
				@Override
				public void onCallback(final List<Account> accounts) {
					mLoadingLayout.setVisibility(View.GONE);
					accountList.setVisibility(View.VISIBLE);
					
					BaseAdapter adapter = new AccountAdapter(accountActivity);
					// Stored before setAdapter, because the adapter's getCount and getView read
					// this field.
					accountActivity.accounts = accounts;
					accountList.setAdapter(adapter);
					accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							final Account a = accountActivity.accounts.get(position);
							// Tapping the account already marked "1" does nothing.
							if (!a.iscur.equals("1")) {
								try {

									// The Callable only calls changeaccount; every local change
									// (flags, header, globals, database) waits for the success
									// callback, so a failed switch leaves the list as it was.
									EMobileTask
											.doAsync(
													AccountActivity.this.getParent().getParent(),
													"\u6b63\u5728\u5207\u6362",
													"\u8bf7\u7a0d\u540e...",
													new Callable<Boolean>() {
														@Override
														public Boolean call()
																throws Exception {
															EMobileHttpClientData
																	.changeaccount(a.userid);
															return true;
														}
													},
													new com.calvivik.view.task.Callback<Boolean>() {
														@Override
														public void onCallback(
																Boolean pCallbackValue) {

															accountActivity.DisplayToast("\u8d26\u53f7\u5207\u6362\u6210\u529f");
															// Every entry is reset to "0" before the chosen one
															// is set to "1", leaving exactly one current account
															// in the list.
															for (Account e : accountActivity.accounts) {
																e.iscur = "0";
															}
															a.iscur = "1";
															// An empty username leaves both the header name and
															// the global contact details unchanged.
															if(!"".equals(a.username))
															{
																FrameActivity.username.setText(a.username);
															}

															// Redraws the rows so the current-account suffix
															// moves to the chosen entry.
															adapter.notifyDataSetChanged();

															// 关闭当前所有Activity
															FrameActivity.frameActivity
																	.getLocalActivityManager()
																	.removeAllActivities();

															// 更新全局变量--联系人信息
															// Constants.contactItem
															if (!"".equals(a.username)) {
																Constants.contactItem.id = a.userid;
																Constants.contactItem.lastname = a.username;
																Constants.contactItem.jobtitle = a.jobtitle;
																Constants.contactItem.dept = a.dept;
																// The head picture is replaced only when the account
																// supplies one.
																if(!ActivityUtil.isNull(a.headerpic)){
																	Constants.headpic = a.headerpic;
																}

															}

															// 根据账号切换通讯录 Database
															String dataBaseName = Constants.serverAdd
																	.replace(".", "")
																	.replace("/", "")
																	.replace(":", "")
																	+ a.username;
															EM_DataBase
																	.checkSHUDB(
																			AccountActivity.this,
																			dataBaseName);

														}
													},
													new com.calvivik.view.task.Callback<Exception>() {
														@Override
														public void onCallback(
																Exception pCallbackValue) {
															ExceptionWorkAndToast
																	.ExceptionToast(
																			AccountActivity.this,
																			pCallbackValue);
														}
													}, true, true);
								} catch (Exception e1) {
									// Exceptions thrown while starting the task are toasted the
									// same way as failures reported by the task.
									ExceptionWorkAndToast.ExceptionToast(
											accountActivity, e1);
								}
							}
						}
					});
				}
			}, new com.calvivik.view.task.Callback<Exception>() {
				@Override
				public void onCallback(final Exception pCallbackValue) {
					ExceptionWorkAndToast.ExceptionToast(
							accountActivity, pCallbackValue);
				}
			}, false, "");
			
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of a held back key opens LoginActivity and finishes this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Builds rows directly from the outer accounts list. getItem returns null, so the click
	 * handler indexes accounts by position instead.
	 */
	public class AccountAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;

		public AccountAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return accounts.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View convertView1 = layoutInflater.inflate(R.layout.account_item,
					null);
			// Even positions get com_list_bg_2 and odd positions get com_list_bg_1, alternating
			// the row backgrounds.
			if (position % 2 == 0) {
				convertView1.setBackgroundResource(R.drawable.com_list_bg_2);
			} else {
				convertView1.setBackgroundResource(R.drawable.com_list_bg_1);
			}

			TextView title = (TextView) convertView1
					.findViewById(R.id.accountTitle);
			TextView desc = (TextView) convertView1.findViewById(R.id.accountdesc);
			String titleInfo = "";
			// 当前账号
			if(accounts.get(position).iscur.equals("1"))
			{
				// The account whose iscur is "1" gets a current-account suffix after its jobtitle
				// and username.
				titleInfo = accounts.get(position).jobtitle + "  " + accounts.get(position).username+"（当前账户）";
				title.setText(titleInfo);
			}else
			{
				titleInfo = accounts.get(position).jobtitle + "  " + accounts.get(position).username;
				title.setText(titleInfo);
			}
			
			// The description shows subcom in angle brackets, followed by dept.
			String descInfo = "<" + accounts.get(position).subcom + "> "
					+ accounts.get(position).dept;
			desc.setText(descInfo);
			return convertView1;
		}

	}
}
