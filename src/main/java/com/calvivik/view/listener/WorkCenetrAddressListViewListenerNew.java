/*
 * Handles taps on the front view of rows in a swipeable contact list. In organization mode the tap
 * goes to a WorkCenterOrganizationAdapterNew and then the group adapter, and the returned contact
 * is saved to RecentBrowse by a private AsyncTask. Otherwise the row's map from listData goes to
 * the attached fragment in select mode. Outside select mode it becomes a ContactItem that is
 * opened, and ActivityUtil.updateRecent records the visit. The setters must configure mode,
 * adapters and fragment before taps arrive.
 */
package com.calvivik.view.listener;

import android.app.Activity;
import android.os.AsyncTask;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.adapter.WorkCenterGroupAdapter;
import com.calvivik.view.adapter.WorkCenterOrganizationAdapterNew;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.ContactItem;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.widget.BaseSwipeListViewListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WorkCenetrAddressListViewListenerNew extends BaseSwipeListViewListener{
	
	private ArrayList<Map<String,String>> listData;
	private boolean isOrganization;
	private WorkCenterOrganizationAdapterNew organizationAdapter;
	private WorkCenterGroupAdapter groupAdapter;
	private BaseFragment baseFragment;
	/**
	 * Count of leading rows subtracted from each tapped position; with the default 1, position 1
	 * maps to index 0.
	 */
	private int offsetIndex = 1;
	private Activity activity;
	private boolean isSelectMode;
	
	/**
	 * Static and shared by all instances; filled once from WorkCenterActivity.navItems while
	 * ActivityUtil.isNull reports it empty.
	 */
	private static String schdualScopeId = "";
	
	public WorkCenetrAddressListViewListenerNew(Activity activity,ArrayList<Map<String, String>> listData,boolean isSelectMode) {
		super();
		this.activity = activity;
		this.listData = listData;
		this.isSelectMode = isSelectMode;
		if(ActivityUtil.isNull(schdualScopeId)){
			schdualScopeId = CalUtil.getSceduleScopeId(WorkCenterActivity.navItems);
		}
	}


	@Override
	public void onClickFrontView(int position) {
		ContactItem contactItem = null;
		try{
			if(isOrganization){
				if(organizationAdapter != null){
					// With both adapters set, each doClick runs, and the group adapter's contact
					// is the one kept.
					contactItem = organizationAdapter.doClick(position - offsetIndex);
				}
				if(groupAdapter != null){
					contactItem = groupAdapter.doClick(position - offsetIndex);
				}
				updateRecent(contactItem);
			}else{
				// An out-of-range index throws, and the exception is only logged by the catch
				// below.
				Map<String, String> people = getPeople(position - offsetIndex);
				if(isSelectMode && baseFragment != null){
					baseFragment.doOtherClick(people);
				}else{
					// An empty or null map opens nothing and records nothing.
					if(people != null && !people.isEmpty()){
						ContactItem item = new ContactItem();
						item.id = people.get("ID");
						item.mobile = people.get("mobile");
						item.telephone = people.get("tel");
						item.email = people.get("email");
						item.lastname = people.get("Name");
						item.dept = people.get("DepartmentName");
						item.subcom = people.get("SubCompanyName");
						item.jobtitle = people.get("title");
						item.msgerurl = people.get("HeaderURL");
						item.manager = people.get("managerName");
						item.status = people.get("statusName");
						item.pyName = people.get("PYName");
						item.location = people.get("locationName");
						ActivityUtil.openAddress(activity, item, true);
						// The list-mode visit is recorded through ActivityUtil, while adapter taps
						// use the private task below.
						ActivityUtil.updateRecent(people);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Records an adapter contact's ID as recent off the main thread; a null contact is skipped.
	 */
	private void updateRecent(final ContactItem item){
		if(item != null){
			new AsyncTask<ContactItem, Void, Boolean>(){

				@Override
				protected Boolean doInBackground(ContactItem... params) {
					Boolean flag = true;
					try{
						ContactItem it = params[0];
						EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
						try{
						// Deleting any existing row before inserting keeps each ID from gaining a
						// second row. The transaction undoes both steps if either fails.
						EM_DBHelper.getEMDBHelper().getSQLDatabase().delete("RecentBrowse", "ID=?", new String[]{it.id});
						
						Map<String, String> data = new HashMap<String, String>();
						data.put("ID", it.id);
						EM_DBHelper.getEMDBHelper().insert("RecentBrowse", data);
						EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
						}finally{
							// Commits only if setTransactionSuccessful ran; otherwise the delete
							// is rolled back.
							EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
						}
					}catch(Exception e){
						e.printStackTrace();
						flag = false;
					}
					return flag;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// The preference flag is set only when the write succeeded, leaving other
					// screens to reload recents themselves.
					if(result){
						EMobileApplication.mPref.edit().putBoolean("shouldUpdeRecent", true).commit();
					}
				}
				
			}.execute(item,null,null);
		}
	}
	
	public void setListData(ArrayList<Map<String, String>> allUserList) {
		this.listData = allUserList;
	}
	public void setOrganization(boolean isOrganization) {
		this.isOrganization = isOrganization;
	}
	public void setOrganizationAdapter(WorkCenterOrganizationAdapterNew organizationAdapter) {
		this.organizationAdapter = organizationAdapter;
	}
	public void setGroupAdapter(WorkCenterGroupAdapter groupAdapter) {
		this.groupAdapter = groupAdapter;
	}
	
	public void setOffsetIndex(int offsetIndex) {
		this.offsetIndex = offsetIndex;
	}

	/**
	 * Returns null only for a null or empty list; otherwise a bad index throws.
	 */
	private Map<String, String> getPeople(int position){
		if(listData != null && !listData.isEmpty()){
			return listData.get(position);
		}
		return null;
	}

	public void setBaseFragment(BaseFragment baseFragment) {
		this.baseFragment = baseFragment;
	}

}
