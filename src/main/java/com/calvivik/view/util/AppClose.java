/*
 * Keeps a singleton registry of open activities in two lists that Add and Remove update together.
 * The LinkedList is drained by the closing methods, and the ArrayList gives the most recently
 * added activity. Closing polls only the LinkedList, so the ArrayList keeps its entries until
 * Remove is called. The background methods take a stored image index from preferences.
 */
package com.calvivik.view.util;

import android.app.Activity;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.WorkCenterSettingActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AppClose {
	
	private static LinkedList<Activity> acys;
	private static ArrayList<Activity> activitys;
	private static AppClose instance = null;
	public static List<String> bgPaths;
	private AppClose()
    {
		
    };//private 保证该类在其他任何地方都不能被实例化
    
	public static AppClose getInstance()
    {
        // The static lists are created only here, so bgPaths stays null until getInstance has run
        // once.
        if(instance == null)
        {
        	instance = new AppClose();
        	acys = new LinkedList<Activity>();
        	activitys = new ArrayList<Activity>();
        	bgPaths = new ArrayList<String>();
        }
        return instance;
    }
	
	public ArrayList<Activity> getActivitys(){
		return activitys;
	}
	
	/**
	 * No duplicate check: adding the same activity twice lists it twice.
	 */
	public void Add(Activity acy) 
	{
        acys.add(acy);
        activitys.add(acy);
	}
	
	public int getAcyCount() {
		return acys.size();
	}
	
	public void Remove(Activity acy)
	{
		acys.remove(acy);
		activitys.remove(acy);
	}
	
	public void Close() 
	{
		// poll empties the list even for activities that are already finishing; the ArrayList is
		// left unchanged.
		while (acys.size() != 0) 
		{
			Activity tmp = acys.poll();
			if (!tmp.isFinishing()) 
			{
				tmp.finish();
			}
		}

	}

	public void CloseOther() {
		while (acys.size() != 0) {
			Activity tmp = acys.poll();
			// A settings activity is dropped from the list but left open.
			if (!tmp.isFinishing()&&((tmp instanceof WorkCenterSettingActivity) == false )) {
				tmp.finish();
			}
		}

	}
	
	public Activity getCurrActivity(){
		if(activitys == null||activitys.isEmpty()){
			return null;
			
		}else{
			// The last added activity counts as current.
			return activitys.get(activitys.size() - 1);
		}
	}
	//壁纸功能
	public static void setCurrentBg(Activity act) {
	}
	
	public static void changebg(){
		int number = EMobileApplication.mPref.getInt("padbgimg", 0);
		doChangeBkg(number + 1);
	}
	
	public static void changebg(int direction){
		int number = EMobileApplication.mPref.getInt("padbgimg", 0);
		// Any direction other than 1 or -1 passes the stored index through unchanged.
		if(direction == 1)
			++number;
		else if(direction == -1)
			--number;
		doChangeBkg(number);
	}
	
	public static void setBkg(final int bkgNumber) {
	}
	
	public static void setBkg(final int bkgNumber, final String imgFilePath) {
	}
	
	public static void doChangeBkg(int intCurPosi)
	{
	}
	
	public void closeExceptMain() {
		if (acys != null)
			while (acys.size() != 0) {
				Activity tmp = acys.poll();
				if ((!tmp.isFinishing()) && !(tmp instanceof WorkCenterPadActivity)) {
					tmp.finish();
				}
			}
	}
}
