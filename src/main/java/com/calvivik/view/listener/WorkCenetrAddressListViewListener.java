/*
 * Handles taps on the front view of rows in a swipeable contact list. In organization mode the tap
 * goes to the organization adapter and then the group adapter, and the returned contact is saved
 * as recently browsed. Otherwise the row's map is read from listData. In select mode it goes to
 * the attached fragment; outside it, the map becomes a ContactItem that is opened and saved as
 * recent. Recent saves run in an AsyncTask that deletes and then reinserts the ID in RecentBrowse
 * within one transaction. The task then reloads the attached AddressFragment or sets the
 * shouldUpdeRecent preference. The setters must configure mode, adapters and fragments before taps
 * arrive.
 */
package com.calvivik.view.listener;

import android.app.Activity;
import android.os.AsyncTask;

import com.valberen.view.fragment.AddressFragment;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.adapter.WorkCenterGroupAdapter;
import com.calvivik.view.adapter.WorkCenterOrganizationAdapter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.ContactItem;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.widget.BaseSwipeListViewListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WorkCenetrAddressListViewListener extends BaseSwipeListViewListener{
	
	private ArrayList<Map<String,String>> listData;
	private boolean isOrganization;
	private WorkCenterOrganizationAdapter organizationAdapter;
	private WorkCenterGroupAdapter groupAdapter;
	private AddressFragment addressFragment;
	private BaseFragment baseFragment;
	/**
	 * Count of leading rows before the data, subtracted from each tapped position; with 1,
	 * position 3 maps to index 2.
	 */
	private int offsetIndex = 1;
	private Activity activity;
	private boolean isSelectMode;
	
	/**
	 * Shared by all instances; the first constructor that finds it empty, per ActivityUtil.isNull,
	 * fills it from WorkCenterActivity.navItems.
	 */
	private static String schdualScopeId = "";
	
	
	
	
	
	public WorkCenetrAddressListViewListener(Activity activity,ArrayList<Map<String, String>> listData,boolean isSelectMode) {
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
					// If both adapters are set, both doClick calls run and the group adapter's
					// result replaces the organization adapter's.
					contactItem = organizationAdapter.doClick(position - offsetIndex);
				}
				if(groupAdapter != null){
					contactItem = groupAdapter.doClick(position - offsetIndex);
				}
				// A null contact, for example when neither adapter is set, is ignored by
				// updateRecent.
				updateRecent(contactItem);
			}else{
				// An index outside listData throws, and the exception is only logged by the catch
				// below.
				Map<String, String> people = getPeople(position - offsetIndex);
				// In select mode the map, which may be null, is handed to the fragment instead of
				// being opened.
				if(isSelectMode && baseFragment != null){
					baseFragment.doOtherClick(people);
				}else{
					if(people != null && !people.isEmpty()){
						// Copies the server field names onto the ContactItem, for example "tel" to
						// telephone and "Name" to lastname; a missing key leaves that field null.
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
						updateRecent(people);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Saves the person's ID as a recently browsed entry in the background; a null map does
	 * nothing.
	 */
	public void updateRecent(final Map<String, String> people){
		if(people != null){
			new AsyncTask<Map<String,String>, Void, Boolean>(){

				@Override
				protected Boolean doInBackground(Map<String, String>... params) {
					Boolean flag = true;
					try{
						Map<String, String> people = params[0];
						// This removes the key from the caller's own map object, so the row held
						// in listData loses recodeId as well.
						people.remove("recodeId");
						Map<String, String> data = new HashMap<String, String>();
						data.put("ID", people.get("ID"));
						// Deleting before inserting inside one transaction keeps a contact from
						// gaining a second row. If either step fails, both are rolled back.
						EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
						try{
							EM_DBHelper.getEMDBHelper().getSQLDatabase().delete("RecentBrowse", "ID=?", new String[]{data.get("ID")});
							EM_DBHelper.getEMDBHelper().insert("RecentBrowse", data);
							EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
						}finally{
							// endTransaction in finally commits only when setTransactionSuccessful
							// was reached and otherwise rolls back.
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
					// An attached AddressFragment is reloaded even when the write failed. Without
					// one, the preference flag is set only after a successful write.
					if(addressFragment != null){
						addressFragment.loadData(false);
					}else{
						if(result){
							EMobileApplication.mPref.edit().putBoolean("shouldUpdeRecent", true).commit();
						}
					}
				}
				
			}.execute(people,null,null);
		}
	}
	
	/**
	 * The same delete-then-insert runs for a contact returned by an adapter. Afterwards the task
	 * only sets the preference flag on success and never reloads addressFragment.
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
						EM_DBHelper.getEMDBHelper().getSQLDatabase().delete("RecentBrowse", "ID=?", new String[]{it.id});
						
						Map<String, String> data = new HashMap<String, String>();
						data.put("ID", it.id);
						EM_DBHelper.getEMDBHelper().insert("RecentBrowse", data);
						EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
						}finally{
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
	public void setOrganizationAdapter(WorkCenterOrganizationAdapter organizationAdapter) {
		this.organizationAdapter = organizationAdapter;
	}
	public void setGroupAdapter(WorkCenterGroupAdapter groupAdapter) {
		this.groupAdapter = groupAdapter;
	}
	
	public void setOffsetIndex(int offsetIndex) {
		this.offsetIndex = offsetIndex;
	}

	/**
	 * Returns null for a null or empty list; a negative or too-large index on a non-empty list
	 * throws.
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


	public void setAddressFragment(AddressFragment addressFragment) {
		this.addressFragment = addressFragment;
	}

}
