/*
 * Renders contacts, each a string map, as list rows: an avatar or short name, a name highlighted
 * by the search key, company, title and department, plus call, message, chat, email and
 * new-schedule buttons. getView recycles rows through Holder and reads the map at the row's
 * position from dataList. It attaches fresh click listeners that capture that map. In multi-select
 * mode a check image mirrors the map's "selected" value, and taps are handed to the fragment.
 * Letter headers come from comparing each row's first PYName character with the previous row's,
 * and the schedule scope id is fixed once at construction.
 */
package com.calvivik.view.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.AddCalActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.CalInfo;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 联系人数据适配器
 */
public class WorkCenterHRListAdapter extends SwipeBaseAdapter{
	/**
	 * Search text used for highlighting; the constructor without a key leaves it null, which
	 * getView treats as blank and so shows plain names.
	 */
	private String key;
	private Activity mActivity;
	/**
	 * Rows shown by the adapter; getCount, getItem and getView all read this list, and a null list
	 * gives zero rows.
	 */
	private ArrayList<Map<String, String>> dataList;
	/**
	 * Held and exposed through its getter and setter only; rows are drawn from dataList alone.
	 */
	private ArrayList<Map<String, String>> allDataList;
	/**
	 * 是否显示多选框
	 */
	private boolean isSelectMode;
	/**
	 * When true alongside isSelectMode, getView leaves the check image and its tap handling alone;
	 * they are only shown and wired for multi-select.
	 */
	private boolean isSingleSelecte;
	/**
	 * 是否显示联系人的首字符提示布局
	 */
	private boolean shouldShowChartHint = true;
	/**
	 * Shared instance from ImageLoader.getInstance, also handed out by getImageLoader.
	 */
	private ImageLoader mImageLoader;
	private LayoutInflater layoutInflater;
	private BaseFragment baseFragment;
	/**
	 * Computed once from WorkCenterActivity.navItems in each constructor; it decides whether the
	 * new-schedule button shows and is passed to AddCalActivity as "scopeid".
	 */
	private String schdualScopeId = "";
	
	/**
	 * 联系人列表构造方法
	 */
	public WorkCenterHRListAdapter(Activity mActivity, BaseFragment baseFragment, ArrayList<Map<String, String>> dataList,ArrayList<Map<String, String>> allDataList,String key,boolean isSelectMode,boolean isSingleSelecte) {
		this.mActivity = mActivity;
		this.baseFragment = baseFragment;
		layoutInflater = LayoutInflater.from(mActivity);
		mImageLoader = ImageLoader.getInstance(mActivity);
		this.isSelectMode = isSelectMode;
		this.isSingleSelecte = isSingleSelecte;
		if(key!=null || key!=""){
			this.key = key;
		}
		if(dataList != null){
			this.dataList = dataList;
		}
		if(allDataList != null){
			this.allDataList = allDataList;
		}
		schdualScopeId = CalUtil.getSceduleScopeId(WorkCenterActivity.navItems);
	}
	/**
	 * Same as the first constructor except that key is never set, so it stays null and names are
	 * never highlighted.
	 */
	public WorkCenterHRListAdapter(Activity mActivity, BaseFragment baseFragment, ArrayList<Map<String, String>> dataList,ArrayList<Map<String, String>> allDataList,boolean isSelectMode,boolean isSingleSelecte) {
		this.mActivity = mActivity;
		this.baseFragment = baseFragment;
		this.isSelectMode = isSelectMode;
		this.isSingleSelecte = isSingleSelecte;
		layoutInflater = LayoutInflater.from(mActivity);
		mImageLoader = ImageLoader.getInstance(mActivity);
		if(dataList != null){
			this.dataList = dataList;
		}
		if(allDataList != null){
			this.allDataList = allDataList;
		}
		schdualScopeId = CalUtil.getSceduleScopeId(WorkCenterActivity.navItems);
	}
	
	@Override
	public int getCount() {
		return dataList==null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes whenever rows are inserted or
		// removed before it.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		try {
			Holder holder;
			// A recycled row already carries its Holder as its tag; only a new row is inflated and
			// has its children looked up.
			if (convertView == null) {
				holder = new Holder();
				convertView = layoutInflater.inflate(R.layout.work_center_address_new, null);
				holder.userinfo_icon = (ImageView) convertView.findViewById(R.id.userinfo_icon);
				holder.round_text = (TextView) convertView.findViewById(R.id.round_text);
				holder.lastname = (TextView) convertView.findViewById(R.id.lastname);
				holder.subcom = (TextView)convertView.findViewById(R.id.subcom);
				holder.jobtitle = (TextView) convertView.findViewById(R.id.jobtitle);
				holder.dept = (TextView) convertView.findViewById(R.id.dept);
				holder.firstCharHintTextView = (TextView) convertView.findViewById(R.id.text_first_char_hint);
				holder.call_mobile = convertView.findViewById(R.id.call_mobile);
				holder.send_message = convertView.findViewById(R.id.send_message);
				holder.send_weixin = convertView.findViewById(R.id.send_weixin);
				holder.weixin_image = (ImageView) convertView.findViewById(R.id.weixin_image);
				holder.send_email = convertView.findViewById(R.id.send_email);
				holder.create_schudual = convertView.findViewById(R.id.create_schudual);
				holder.botttom_line = convertView.findViewById(R.id.botttom_line);
				// The check image and the fixed layout are only looked up in select mode, so in
				// other modes these Holder fields stay null.
				if(isSelectMode){
					holder.im_check = (ImageView) convertView.findViewById(R.id.im_check);
					holder.un_move_layout = convertView.findViewById(R.id.un_move_layout);
				}
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// Every listener below captures this map, so re-attaching them on each bind keeps a
			// recycled row's buttons acting on the contact now shown.
			final Map<String, String> people = dataList.get(position);
			String Name = people.get("Name");
			if(Name == null){
				Name = "";
			}
			//显示头像或者姓名简称
			if (people.get("HeaderURL") != null && people.get("HeaderURL").trim().length() > 0) {
				holder.userinfo_icon.setVisibility(View.VISIBLE);
				holder.round_text.setVisibility(View.GONE);
				// For example, a HeaderURL of "a/b.png" yields serverAdd with "client" replaced by
				// "downloadpic", followed by "?url=a/b.png&thumbnail=1".
				String url = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + people.get("HeaderURL")+"&thumbnail=1";
				mImageLoader.DisplayImage( url, holder.userinfo_icon, isSliding(), R.drawable.widget_dface_loading);
			}else{
				holder.userinfo_icon.setVisibility(View.GONE);
				holder.round_text.setVisibility(View.VISIBLE);
				// Without an avatar the last two characters of the name are shown, e.g. "王小明"
				// gives "小明"; names of one or two characters show whole.
				String shortName = Name;
				if(shortName.length()>2){
					shortName = shortName.substring(shortName.length() - 2, shortName.length());
				}
				holder.round_text.setText(shortName);
			}
			if(isSelectMode && !isSingleSelecte){
				holder.im_check.setVisibility(View.VISIBLE);
				// A "1" under "selected" shows the selected image; any other value, or none, shows
				// the unselected one.
				if("1".equals(people.get("selected"))){
					holder.im_check.setImageResource(R.drawable.work_center_push_select);
				}else{
					holder.im_check.setImageResource(R.drawable.work_center_push_unselect);
				}
				// Taps on the layout that stays put while the row slides pass the whole map to
				// baseFragment.doOtherClick; with no fragment the tap does nothing.
				holder.un_move_layout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (baseFragment != null) {
							baseFragment.doOtherClick(people);
						}
					}
				});
			}
			// Name highlighting rules. A blank key or a digits-only key shows the plain name. A
			// key found in PYName picks positions by key length: 1 to 4 characters start at
			// indexOf(key), one position per key character. Those
			// positions are then cut from Name. A key longer than 4 characters adds no positions,
			// so the whole name is colored.
			if (StringUtils.isBlank(key)) {
				holder.lastname.setText(Name);
			} else if (key.matches("[0-9]+")) {
				holder.lastname.setText(Name);
			} else if(people.get("PYName") != null && people.get("PYName").contains(key)){
				char[] keyarray= key.toCharArray();
				List<Integer> indexs  = new ArrayList<Integer>();
				if(keyarray.length == 1){
					indexs.add( people.get("PYName").indexOf(key));
				}else if(keyarray.length ==2){
					int index = people.get("PYName").indexOf(key);
					indexs.add(index);
					indexs.add(index+1);
				}else if(keyarray.length ==3){
					int index = people.get("PYName").indexOf(key);
					indexs.add(index);
					indexs.add(index+1);
					indexs.add(index+2);
				}else if (keyarray.length ==4){
					int index = people.get("PYName").indexOf(key);
					indexs.add(index);
					indexs.add(index+1);
					indexs.add(index+2);
					indexs.add(index+3);
				}
				// Example: key "zs" with PYName "zs" and Name "张三" gives positions 0 and 1, both
				// inside the name, so both characters are colored. The same key on PYName "wzs"
				// with a two-character Name gives positions 1 and 2; 2 reaches past the name, so
				// the plain name shows.
				if(!indexs.isEmpty() && indexs.get(indexs.size()-1) >= Name.length()){
					holder.lastname.setText(Name);
				}else if(indexs.size() == 1){
					// Name.replace colors every occurrence of that character, not just the one at
					// the position.
					String subString = Name.substring(indexs.get(0),indexs.get(0)+1);
					String Colortext = "<font color=\"#0066ff\">"+subString+"</font>";
					holder.lastname.setText(Html.fromHtml(Name.replace(subString,Colortext)));
				}else if(indexs.size()==2){ 
					String subString1 = Name.substring(indexs.get(0),indexs.get(0)+1);
					String subString2 = Name.substring(indexs.get(1),indexs.get(1)+1);
					String Colortext1 = "<font color=\"#0066ff\">"+subString1+"</font>";
					String Colortext2 = "<font color=\"#0066ff\">"+subString2+"</font>";
					String str1=Name;
					String str2=colorChars(str1, subString1, Colortext1, subString2, Colortext2);
					holder.lastname.setText(Html.fromHtml(str2));
				}else if(indexs.size()==3){
					// With three positions, the first two characters are colored one by one within
					// the prefix before the third position, and everything from the third position
					// to the end is colored as one span; e.g. "王小明" colors 王, then 小, then 明.
					String subString1 = Name.substring(indexs.get(0),indexs.get(0)+1);
					String subString2 = Name.substring(indexs.get(1),indexs.get(1)+1);
					String subString3 = Name.substring(indexs.get(2));
					String Colortext1 = "<font color=\"#0066ff\">"+subString1+"</font>";
					String Colortext2 = "<font color=\"#0066ff\">"+subString2+"</font>";
					String Colortext3 = "<font color=\"#0066ff\">"+subString3+"</font>";
					String str1 = Name.substring(0, indexs.get(2));
					String str2 = colorChars(str1, subString1, Colortext1, subString2, Colortext2);
					String str3 = str2 + Colortext3;
					holder.lastname.setText(Html.fromHtml(str3));
				}else {
	        		// Four positions land here, as does a key longer than four characters, which
	        		// adds none; either way the whole name is colored.
	        		String Colortext = "<font color=\"#0066ff\">"+Name+"</font>";
	        		holder.lastname.setText(Html.fromHtml(Colortext));
				}
				
			} else {
				// Fallback for keys not found in PYName: the key must occur in Name as written.
				// Every position of each key character in Name is then collected, so repeats
				// count; key "明" in "明明" gives positions 0 and 1.
				if(Name.contains(key)){
					char[] keyarray= key.toCharArray();
					char[] numarray= Name.toCharArray();
					List<Integer> indexs  = new ArrayList<Integer>();
					for(int i=0;i<keyarray.length;i++){
						for(int j=0;j<numarray.length;j++){
							if(keyarray[i] == numarray[j]){
								indexs.add(j);
							}
						}
					}
					// One position colors that character, two go through colorChars, and three or
					// more color the whole name.
					if(indexs.size() == 1){
						String subString = Name.substring(indexs.get(0),indexs.get(0)+1);
						String Colortext = "<font color=\"#0066ff\">"+subString+"</font>";
						holder.lastname.setText(Html.fromHtml(Name.replace(subString,Colortext)));
					}else if(indexs.size()==2){
						String subString1 = Name.substring(indexs.get(0),indexs.get(0)+1);
						String subString2 = Name.substring(indexs.get(1),indexs.get(1)+1);
						String Colortext1 = "<font color=\"#0066ff\">"+subString1+"</font>";
						String Colortext2 = "<font color=\"#0066ff\">"+subString2+"</font>";
						String str1=Name;
						String str2=colorChars(str1, subString1, Colortext1, subString2, Colortext2);
						holder.lastname.setText(Html.fromHtml(str2));
					}else{
		        		String Colortext = "<font color=\"#0066ff\">"+Name+"</font>";
		        		holder.lastname.setText(Html.fromHtml(Colortext));
					}
				}else{
					holder.lastname.setText(Name);
				}
			}
			holder.subcom.setText(people.get("SubCompanyName"));
			holder.jobtitle.setText(people.get("title"));
			holder.dept.setText(people.get("DepartmentName"));	
			// Each action reads the map's "mobile", "ID", "Name" or "email" entry when tapped, not
			// when the row is bound.
			holder.call_mobile.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityUtil.callTel(mActivity, people.get("mobile"),mActivity.getResources().getString(R.string.no_cellphone));
				}
			});
			holder.send_message.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityUtil.sendMsg(mActivity, people.get("mobile"),mActivity.getResources().getString(R.string.no_cellphone));
				}
			});
			
			holder.send_weixin.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityUtil.openSingleChat(mActivity,people.get("ID"), people.get("Name"));
				}
			});
			
			holder.send_email.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityUtil.sendEmail(mActivity, people.get("email"),mActivity.getResources().getString(R.string.no_email));
				}
			});
			
			// Without a scope id the new-schedule button is hidden; otherwise it opens
			// AddCalActivity in add mode with a CalInfo whose touser is this contact's ID.
			if(ActivityUtil.isNull(schdualScopeId)){
				holder.create_schudual.setVisibility(View.GONE);
			}else{
				holder.create_schudual.setVisibility(View.VISIBLE);
				holder.create_schudual.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mActivity, AddCalActivity.class);
						CalInfo calInfo = new CalInfo();
						calInfo.setTouser(people.get("ID"));
						intent.putExtra("calInfo", calInfo);
						intent.putExtra("isAdd", true);
						intent.putExtra("scopeid", schdualScopeId);
						intent.putExtra("title", "新建日程");
						mActivity.startActivity(intent);
					}
				});
			}
			if (shouldShowChartHint) {
				char previewChar;
				// The first row compares against '#', so it gets a header unless its own PYName is
				// missing or blank.
				int position1 = position - 1;
				if(position1 >= 0) {
					if(dataList.get(position1).get("PYName") != null && dataList.get(position1).get("PYName").trim().length()>0) {
						previewChar = dataList.get(position1).get("PYName").charAt(0);
					} else {
						previewChar = '#';
					}
				} else {
					previewChar = '#';
				}
				char currentChar;
				if(people.get("PYName") != null && people.get("PYName").trim().length()>0) {
					currentChar = people.get("PYName").charAt(0);
				} else {
					currentChar = '#';
				}
				// Example: previous PYName "zs" and current "zl" share 'z', so no header shows; a
				// current "ls" shows "L". Headers mark each change of first character, so a list
				// not grouped by PYName shows a letter more than once.
				if ( currentChar != previewChar ) {
					holder.firstCharHintTextView.setVisibility(View.VISIBLE);
					holder.firstCharHintTextView.setText(String.valueOf(currentChar).toUpperCase(Locale.getDefault()));
				} else {
					holder.firstCharHintTextView.setVisibility(View.GONE);
				}
			} else {
				holder.firstCharHintTextView.setVisibility(View.GONE);
			}
			// The last row's divider spans the full width; other rows inset it by padding_default.
			if(position==dataList.size()-1){
				holder.botttom_line.setPadding(0, 0, 0, 0);
			}else{
				holder.botttom_line.setPadding(mActivity.getResources().getDimensionPixelSize(R.dimen.padding_default), 0, 0, 0);
			}
		} catch (Exception e) {
			// Any failure while binding is only printed, and the row view is returned as far as it
			// was bound.
			e.printStackTrace();
		}
		return convertView;
	}
	
	/**
	 * Walks name one character at a time, swapping each character equal to sub1 for color1, or
	 * else equal to sub2 for color2; sub1 wins when both match. Every occurrence is replaced, e.g.
	 * ("王小明", "王", A, "小", B) gives A + B + "明".
	 */
	static String colorChars(String name, String sub1, String color1, String sub2, String color2) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			String c = name.substring(i, i + 1);
			if (c.equals(sub1)) {
				sb.append(color1);
			} else if (c.equals(sub2)) {
				sb.append(color2);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Caches a row's child views in its tag so that recycled rows skip findViewById.
	 */
	class Holder {
		ImageView userinfo_icon;
		TextView round_text;
		TextView lastname;
		TextView firstCharHintTextView;
		TextView jobtitle;
		TextView dept;
		TextView subcom;
		View call_mobile;
		View send_message;
		View send_weixin;
		ImageView weixin_image;
		View send_email;
		View create_schudual;
		
		View botttom_line;
		ImageView im_check;//是否选中-选择图片
		View  un_move_layout;//不随滑动块移动的布局
	}
	
	
	/**
	 * 设置是否显示联系人的首字符提示布局
	 * @param shouldShowChartHint 
	 */
	public void setShouldShowChartHint(boolean shouldShowChartHint) {
		// Read on each bind, so rows already on screen change only when they are bound again.
		this.shouldShowChartHint = shouldShowChartHint;
	}

	public ArrayList<Map<String, String>> getDataList() {
		return dataList;
	}

	/**
	 * Replaces the list that getView reads; rows follow it on the next getCount and getView calls,
	 * and a null list shows no rows.
	 */
	public void setDataList(ArrayList<Map<String, String>> dataList) {
		this.dataList = dataList;
	}

	public ArrayList<Map<String, String>> getAllDataList() {
		return allDataList;
	}

	public void setAllDataList(ArrayList<Map<String, String>> allDataList) {
		this.allDataList = allDataList;
	}

	public void setBaseFragment(BaseFragment baseFragment) {
		this.baseFragment = baseFragment;
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}
	
	
}
