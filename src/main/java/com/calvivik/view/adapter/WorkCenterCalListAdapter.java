/*
 * Binds a list of person records, each a map of string fields, to list rows. getView reuses each
 * row's Holder, loads the avatar through the shared ImageLoader, and colors the parts of the name
 * that match the search key. It also shows a letter header whenever the first pinyin letter
 * changes from the row above. Row buttons call, text, email, open a chat fragment or a
 * create-schedule fragment on the pad activity, and the sub-count badge asks the CalFragment to
 * load that person's children. dataList drives what is shown; allDataList is only held and exposed
 * through its accessors.
 */
package com.calvivik.view.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberen.view.fragment.CalFragment;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.bean.CalInfo;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WorkCenterCalListAdapter extends SwipeBaseAdapter {
	
	private Activity mActivity;
	private CalFragment calFragment;
	/**
	 * Rows currently shown; getCount treats null as empty, while getItem and getView index it
	 * directly.
	 */
	private ArrayList<Map<String, String>> dataList ;
	private ArrayList<Map<String, String>> allDataList;
	
	private LayoutInflater layoutInflater;
	private ImageLoader mImageLoader;
	/**
	 * When true, which is the default, getView shows a header letter above each row whose first
	 * pinyin letter differs from the row above; setShouldShowChartHint can turn it off.
	 */
	private boolean shouldShowChartHint = true;
	/**
	 * Search text used to highlight the name; a blank or all-digit key leaves the name plain.
	 */
	private String key;
	/**
	 * When ActivityUtil.isNull treats this as empty, the create-schedule button is hidden on every
	 * row.
	 */
	private String schdualScopeId = "";
	/**
	 * Passed unchanged as the scopeid of the create-schedule fragment.
	 */
	private String scopeid;
	
	public WorkCenterCalListAdapter(Activity activity, CalFragment calFragment, ArrayList<Map<String, String>> dataList, ArrayList<Map<String, String>> allDataList, String scopeid) {
		this.mActivity = activity;
		this.calFragment = calFragment;
		this.layoutInflater = LayoutInflater.from(activity);
		this.mImageLoader = ImageLoader.getInstance(activity);
		
		// A null argument leaves the field null, so a null dataList makes getCount return 0.
		if (dataList != null) {
			this.dataList = dataList;
		}
		if (allDataList != null) {
			this.allDataList = allDataList;
		}
		
		// Read once at construction, so later changes to navItems do not affect this adapter.
		schdualScopeId = CalUtil.getSceduleScopeId(WorkCenterActivity.navItems);
		this.scopeid = scopeid;
	}
	
	@Override
	public int getCount() {
		return dataList==null? 0 : dataList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return dataList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}
	
	/**
	 * Cached child views of one row, stored as the row's tag so that a recycled convertView skips
	 * the findViewById lookups.
	 */
	class Holder{
		ImageView userinfo_icon;
		TextView lastname;
		TextView subcom;
		TextView jobtitle;
		TextView dept;
		TextView firstCharHintTextView;
		View call_mobile;
		View send_message;
		View send_weixin;
		ImageView weixin_image;
		View send_email;
		View create_schudual;
		View botttom_line;
		View sub_num_layout;
		TextView sub_num;
	}
	
	@Override  
	public View getView(final int position, View convertView, ViewGroup parent) {  
		try {
			  
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = layoutInflater.inflate(R.layout.work_center_sign_address, null);
				holder.userinfo_icon = (ImageView) convertView.findViewById(R.id.userinfo_icon);
				holder.lastname = (TextView) convertView.findViewById(R.id.lastname);
				holder.subcom = (TextView) convertView.findViewById(R.id.subcom);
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
				holder.sub_num_layout = convertView.findViewById(R.id.sub_num_layout);
				holder.sub_num = (TextView) convertView.findViewById(R.id.sub_num);
				
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			
			// Captured by the click listeners below, which are set again on every bind because
			// rows are recycled; each listener acts on the record bound most recently.
			final Map<String, String> people = dataList.get(position);
			
			// Only a non-blank HeaderURL is fetched; otherwise the loading drawable is set
			// directly, so a recycled row does not keep the previous person's picture.
			if(people.get("HeaderURL") != null && people.get("HeaderURL").trim().length()>0) {
				// The URL takes the server address with "client" replaced by "downloadpic", then
				// appends "?url=" with HeaderURL and "&thumbnail=1"; the loader is also given the
				// result of isSliding().
				String imageUrl = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + people.get("HeaderURL")+"&thumbnail=1";
				mImageLoader.DisplayImage(imageUrl,holder.userinfo_icon, isSliding(), R.drawable.widget_dface_loading);
			} else {
				holder.userinfo_icon.setImageResource(R.drawable.widget_dface_loading);
			}
			
			if (StringUtils.isBlank(key)) {
				holder.lastname.setText(people.get("Name"));
			}else{
				
				if (key.matches("[0-9]+")) {
					holder.lastname.setText(people.get("Name"));
				} else {
					// When the pinyin contains the key, the key's length picks how many positions
					// are collected. A key of one or two characters takes positions from where the
					// key starts in PYName; a key of three or four characters takes them from the
					// first occurrence of its first character. These positions are then used as
					// indexes into Name.
					if (people.get("PYName").contains(key)) {
						//关键字的字符数组
						char[] keyarray = key.toCharArray();
						//getPython的字符数组
						char[] namearray = people.get("PYName").toCharArray();
						List<Integer> indexs = new ArrayList<Integer>();
						if (keyarray.length == 1) {
							indexs.add(people.get("PYName").indexOf(key));
						} else if (keyarray.length == 2) {
							int index = people.get("PYName").indexOf(key);
							indexs.add(index);
							indexs.add(index+1);

						} else if (keyarray.length == 3) {
							int index = people.get("PYName").indexOf(keyarray[0]);
							indexs.add(index);
							indexs.add(index+1);
							indexs.add(index+2);
						} else if (keyarray.length == 4) {
							int index = people.get("PYName").indexOf(keyarray[0]);
							indexs.add(index);
							indexs.add(index+1);
							indexs.add(index+2);
							indexs.add(index+3);
						}

						// Each collected position's character in Name is wrapped in a blue font
						// tag and parsed with Html.fromHtml. Four collected positions, or none
						// when the key is longer than four characters, fall to the last branch,
						// which colors the whole name.
						if (indexs.size() == 1) {//只有第一个字可高亮
							//搜索结果在真实名称中截取第一位
							String subString = people.get("Name").substring(indexs.get(0), indexs.get(0) + 1);
							String Colortext = "<font color=\"#0066ff\">" + subString + "</font>";
							holder.lastname.setText(Html.fromHtml(people.get("Name").replace(subString, Colortext)));
						} else if (indexs.size() == 2) {//有两个字可高亮
							String subString = people.get("Name").substring(indexs.get(0), indexs.get(0) + 1);
							String subString2 = people.get("Name").substring(indexs.get(1), indexs.get(1) + 1);
							String Colortext = "<font color=\"#0066ff\">" + subString + "</font>";
							String Colortext2 = "<font color=\"#0066ff\">" + subString2 + "</font>";

							String str = people.get("Name").replace(subString, Colortext);
							String str1 = str.replace(subString2, Colortext2);

							holder.lastname.setText(Html.fromHtml(str1));
						} else if (indexs.size() == 3) {//有多个字可高亮
							String subString = people.get("Name").substring(indexs.get(0), indexs.get(0) + 1);
							String subString2 = people.get("Name").substring(indexs.get(1), indexs.get(1) + 1);
							// The third piece runs from that position to the end of Name rather
							// than being a single character.
							String subString3 = people.get("Name").substring(indexs.get(2));

							String Colortext = "<font color=\"#0066ff\">" + subString + "</font>";
							String Colortext2 = "<font color=\"#0066ff\">" + subString2 + "</font>";
							String Colortext3 = "<font color=\"#0066ff\">" + subString3 + "</font>";

							String str = people.get("Name").replace(subString, Colortext);
							String str1 = str.replace(subString2, Colortext2);
							String str2 = str1.replace(subString3, Colortext3);
							holder.lastname.setText(Html.fromHtml(str2));
						} else {
							String Colortext = "<font color=\"#0066ff\">" + people.get("Name") + "</font>";
							holder.lastname.setText(Html.fromHtml(Colortext));
						}
						
					}else if (people.get("Name").contains(key)) {
						//关键字的字符数组
						char[] keyarray = key.toCharArray();
						//名称的字符数组
						char[] namearray = people.get("Name").toCharArray();
						List<Integer> indexs = new ArrayList<Integer>();
						// Every position in Name of every key character is collected, so repeats
						// add extra indexes. For example, key "ab" in Name "abca" gives 0, 3, 1,
						// and three indexes fall to the branch that colors the whole name.
						for(char temp : keyarray) {
							for (int i = 0; i < namearray.length; i++) {
								if (temp == namearray[i]) {
									indexs.add(i);
								}
							}
						}

						if (indexs.size() == 1) {
							String subString = people.get("Name").substring(indexs.get(0), indexs.get(0) + 1);
							String Colortext = "<font color=\"#0066ff\">" + subString + "</font>";													
							holder.lastname.setText(Html.fromHtml(people.get("Name").replace(subString, Colortext)));
						} else if (indexs.size() == 2) {
							String subString = people.get("Name").substring(indexs.get(0), indexs.get(0) + 1);
							String subString2 = people.get("Name").substring(indexs.get(1), indexs.get(1) + 1);
							String Colortext = "<font color=\"#0066ff\">" + subString + "</font>";
							String Colortext2 = "<font color=\"#0066ff\">" + subString2 + "</font>";

							String str = people.get("Name").replace(subString, Colortext);
							String str1 = str.replace(subString2, Colortext2);

							holder.lastname.setText(Html.fromHtml(str1));
						} else {
							String Colortext = "<font color=\"#0066ff\">" + people.get("Name") + "</font>";
							holder.lastname.setText(Html.fromHtml(Colortext));
						}
					} else {
						holder.lastname.setText(people.get("Name"));
					}
					
				}
				
			}
			
			String num = people.get("subNum");
			// The badge appears only for a non-empty count other than "0"; its click records this
			// ID in the fragment's parentIds before asking it to load the children.
			if (!ActivityUtil.isNull(num) && !"0".equals(num)) {
				holder.sub_num.setText(num);
				holder.sub_num_layout.setVisibility(View.VISIBLE);
				holder.sub_num_layout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						String parentId = people.get("ID");
						calFragment.parentIds.add(parentId);
						calFragment.loadSubDataFroChile(people.get("ID"), false);
						
					}
				});
			} else {
				// The text is cleared as well, so a recycled row does not keep an old count.
				holder.sub_num_layout.setVisibility(View.GONE);
				holder.sub_num.setText("");
			}
			
			holder.subcom.setText(people.get("SubCompanyName"));
			holder.jobtitle.setText(people.get("title"));
			holder.dept.setText(people.get("DepartmentName"));
			
			holder.call_mobile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityUtil.callTel(mActivity,people.get("mobile"),mActivity.getResources().getString(R.string.no_cellphone));
				}
			});
			
			holder.send_message.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {				
					ActivityUtil.sendMsg(mActivity,people.get("mobile"),mActivity.getResources().getString(R.string.no_cellphone));
				}
			});
			
			holder.send_weixin.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					String perpeoId = people.get("ID");
					// The record's ID is compared with the current contact's ID, so a person
					// cannot open a chat with themselves.
					if (perpeoId.equals(Constants.contactItem.id)) {
						ActivityUtil.DisplayToast(mActivity, "不能给自己发微信");
					} else {
						// The record ID is mapped to a login ID through the local database; the
						// chat fragment is keyed by that login ID.
						String loginID = SQLTransaction.getInstance().queryLoginIDByID(perpeoId);
						if (ActivityUtil.isNull(loginID)) {
							ActivityUtil.DisplayToast(mActivity, "找不到人员id");
						} else {
							// The chat fragment opens only on WorkCenterPadActivity; in any other
							// activity the click does nothing after the lookup.
							if (mActivity instanceof WorkCenterPadActivity) {
								Bundle bundle = new Bundle();
								bundle.putString("loginid", loginID);
								bundle.putBoolean("shouldShowBack", true);
								((WorkCenterPadActivity) mActivity).addFragment("12","","", "", "12,"+loginID, R.id.right,false,bundle);
								((WorkCenterPadActivity) mActivity).new_layout.setVisibility(View.INVISIBLE);
								((WorkCenterPadActivity) mActivity).create_in.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			});
			
			holder.send_email.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					ActivityUtil.sendEmail(mActivity, people.get("email"), mActivity.getResources().getString(R.string.no_email));
				}
			});
			
			if(ActivityUtil.isNull(schdualScopeId)) {
				//不显示“写日程”按钮
				holder.create_schudual.setVisibility(View.GONE);
			} else {
				holder.create_schudual.setVisibility(View.VISIBLE);
				holder.create_schudual.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
						// The schedule form gets module "4", the adapter's scopeid, and a new
						// CalInfo whose touser is this person's ID; isAdd marks it as a new entry.
						String moduleid = "4";
						Bundle bundle = new Bundle();
						bundle.putString("moduleid", moduleid);
						bundle.putString("scopeid", scopeid);
						bundle.putString("title", mActivity.getString(R.string.create_schedule));
						CalInfo object = new CalInfo();
						object.setTouser(people.get("ID"));
						bundle.putSerializable("object", object);
						bundle.putBoolean("isAdd", true);
						if (mActivity instanceof WorkCenterPadActivity) {
							((WorkCenterPadActivity)mActivity).addFragment("4", scopeid,mActivity.getString(R.string.create_schedule),"", moduleid+","+scopeid+",create", R.id.right,false,bundle);
						}
					}
				});
			}
			if (shouldShowChartHint) {
				// Row 0, or a previous row with a missing or blank PYName, counts as '#'. After
				// "zhang", a row with "zhao" has the same 'z' and hides the header, while a row
				// with "li" shows "L".
				char previewFirstChar = position - 1 >= 0 ? (dataList.get(position - 1)
						.get("PYName") != null && dataList.get(position - 1)
						.get("PYName").trim().length() > 0 ? dataList.get(position - 1).get("PYName").charAt(0)
						: '#') : '#';
				char currentFirstChar = people.get("PYName") != null && people.get("PYName").trim().length() > 0 ? people.get("PYName").charAt(
						0) : '#';
				if (currentFirstChar != previewFirstChar) {
					holder.firstCharHintTextView.setVisibility(View.VISIBLE);
					holder.firstCharHintTextView.setText(String.valueOf(currentFirstChar).toUpperCase(Locale.getDefault()));
				} else {
					holder.firstCharHintTextView.setVisibility(View.GONE);
				}
			} else {
				holder.firstCharHintTextView.setVisibility(View.GONE);
			}
			
			// The last row's divider spans the full width; every other row's divider is inset by
			// padding_default.
			if(position == dataList.size() - 1) {
				holder.botttom_line.setPadding(0, 0, 0, 0);
			} else {
				holder.botttom_line.setPadding(mActivity.getResources().getDimensionPixelSize(R.dimen.padding_default), 0, 0, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	public void setShouldShowChartHint(boolean shouldShowChartHint) {
		this.shouldShowChartHint = shouldShowChartHint;
	}
	
	

	public ArrayList<Map<String, String>> getDataList() {
		return dataList;
	}

	/**
	 * Replaces the shown list; no change notification is sent here.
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

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}
	
	
}
