/*
 * Shows one row per person map in dataList as a contact entry: an avatar loaded asynchronously,
 * the name with search matches coloured blue through HTML font tags, company, title and
 * department, plus buttons for call, SMS, chat, email and a new schedule. getView reads only
 * dataList, plus key, shouldShowChartHint and the schedule scope id fixed in the constructor. The
 * chat and schedule buttons open a fragment in R.id.right only when the host activity is a
 * WorkCenterPadActivity. A letter header appears when a row's first PYName character differs from
 * the previous row's.
 */
package com.calvivik.view.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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

public class WorkCenterHRSignListAdapter extends SwipeBaseAdapter {
	
	private Activity mActivity;//上下文对象
	private ArrayList<Map<String, String>> dataList;//人员集合
	/**
	 * Kept only for its getter and setter; getView reads dataList alone.
	 */
	private ArrayList<Map<String,String>> allDataList ;//全部人员集合
	
	private LayoutInflater layoutInflater;//布局渲染器
	private ImageLoader mImageLoader;//异步加载图片
	/**
	 * Defaults to true; setShouldShowChartHint(false) hides every letter header.
	 */
	private boolean shouldShowChartHint=true;
	/**
	 * Read once in the constructor, so later changes to the navigation items do not show or hide
	 * the schedule button.
	 */
	private String schdualScopeId = "";
	/**
	 * Search text for highlighting; a blank key shows the plain name.
	 */
	private String key;
	private String scopeid;
	
	/**
	 * 构造
	 * @param activity 上下文
	 * @param dataList 数据集合
	 * @param allDataList 全部数据集合
	 * @param scopeid 页面id
	 */
	@SuppressLint("DefaultLocale") 
	public WorkCenterHRSignListAdapter(Activity activity, ArrayList<Map<String, String>> dataList,ArrayList<Map<String, String>> allDataList,String scopeid) {
		this.mActivity = activity;//上下文
		layoutInflater = LayoutInflater.from(activity);//渲染
		mImageLoader = ImageLoader.getInstance(activity);
		// A null argument leaves the field null, and getCount then returns 0.
		if (dataList!=null) {
			this.dataList = dataList;
		}
		if (allDataList!=null) {
			this.allDataList = allDataList;
		}
		schdualScopeId = CalUtil.getSceduleScopeId(WorkCenterActivity.navItems);
		this.scopeid = scopeid;
	}
	
	/**
	 * Caches child views in the row's tag so recycled rows skip findViewById.
	 */
	class Holder {
		ImageView userinfo_icon;
		TextView lastname;////联系人
		TextView subcom;//分部
		TextView  jobtitle;////职位
		TextView  dept;// 部门
		TextView  firstCharHintTextView;  //首字母
		View call_mobile;
		View send_message;
		View send_weixin;
		ImageView weixin_image;
		View send_email;
		View create_schudual;
		View botttom_line;
		View  sub_num_layout;
		TextView sub_num;
	}
	
	/**
	 *获取item的条目
	 */
	@Override
	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}
	
	/**
	 * 获取某个位置的数据
	 */
	@Override
	public Object getItem(int position) {
		// No bounds check; the position must be below getCount().
		return dataList.get(position);
	}
	
	/**
	 * 获取id
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * 获取人员视图
	 * @param position  位置
	 * @param convertView
	 * @param parent
	 * @return
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = layoutInflater.inflate(R.layout.work_center_sign_address, null); //获取布局文件
				holder.userinfo_icon = (ImageView) convertView.findViewById(R.id.userinfo_icon);
				holder.lastname = (TextView) convertView.findViewById(R.id.lastname);
				holder.subcom = (TextView)  convertView.findViewById(R.id.subcom);
				holder.jobtitle = (TextView) convertView.findViewById(R.id.jobtitle);
				holder.dept = (TextView) convertView.findViewById(R.id.dept);
				holder.firstCharHintTextView=(TextView)convertView.findViewById(R.id.text_first_char_hint);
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
			
			final Map<String, String> people = dataList.get(position);
			
			if (people.get("HeaderURL")!=null&&people.get("HeaderURL").trim().length()>0) {
				// Builds the image URL by replacing every "client" in the server address with
				// "downloadpic", then adding the header path and thumbnail=1.
				String imgurl=Constants.serverAdd.replace("client", "downloadpic")+"?url="+people.get("HeaderURL")+"&thumbnail=1";
				mImageLoader.DisplayImage(imgurl, holder.userinfo_icon, isSliding(), R.drawable.widget_dface_loading);
			}else{
				// Resets a recycled row's icon so it never keeps an earlier person's picture.
				holder.userinfo_icon.setImageResource(R.drawable.widget_dface_loading);
			}
			// Branches are tried in order: blank key, all-digit key, match in PYName, match in
			// Name, no match.
			if ( StringUtils.isBlank(key)) {
				holder.lastname.setText(people.get("Name"));
			}else if (key.matches("[0-9]+")) {            //都是数字情况，尚未做处理
				holder.lastname.setText(people.get("Name"));
			} else if(people.get("PYName") != null && people.get("PYName").contains(key)){
				List<Integer> indexs = new ArrayList<Integer>();
				char[] keyarray = key.toCharArray();
				char[] pyarray = people.get("PYName").toCharArray();
				
				
				// Keys of 1 to 4 letters are found as a whole substring. Example: PYName "zhangsan"
				// with key "an" gives index 2, so positions [2, 3]. A key longer than four adds no
				// position.
				if (keyarray.length == 1) {
					indexs.add(people.get("PYName").indexOf(key));
				} else if(keyarray.length == 2) {
					int index = people.get("PYName").indexOf(key);
					indexs.add(index);
					indexs.add(index+1);
				} else if (keyarray.length == 3) {
					int index = people.get("PYName").indexOf(key);
					indexs.add(index);
					indexs.add(index+1);
					indexs.add(index+2);
				}else if (keyarray.length == 4) {
					int index = people.get("PYName").indexOf(key);
					indexs.add(index);
					indexs.add(index+1);
					indexs.add(index+2);
					indexs.add(index+3);
				}
				// Pinyin positions are used as Name positions one to one. Example: Name of 2
				// characters, PYName "zhangsan", key "an" gives [2, 3]; 3 ≥ 2 shows the plain
				// name, while key "zh" gives [0, 1] and colours both characters.
				if (!indexs.isEmpty() && indexs.get(indexs.size()-1) >= people.get("Name").length()) {
					holder.lastname.setText(people.get("Name"));
				}else if (indexs.size()==1) {
					// replace colours every occurrence of that character in Name, not just the one
					// at the index.
					String name = people.get("Name").substring(indexs.get(0), indexs.get(0)+1);//获取匹配字符
					String s = "<font color=\"#0066ff\">" + name + "</font>";  //字体颜色加清
					holder.lastname.setText(Html.fromHtml(people.get("Name").replace(name, s)));
				}else if (indexs.size()==2) {
					String name1 = people.get("Name").substring(indexs.get(0), indexs.get(0)+1);
					String name2 = people.get("Name").substring(indexs.get(1), indexs.get(1)+1);
					String s1 = "<font color=\"#0066ff\">" + name1 + "</font>";  //字体颜色加清
					String s2 = "<font color=\"#0066ff\">" + name2 + "</font>";  //字体颜色加清
					String n = WorkCenterHRListAdapter.colorChars(people.get("Name"), name1, s1, name2, s2);
					holder.lastname.setText(Html.fromHtml(n));
				}else if (indexs.size()==3) {
					String name1 = people.get("Name").substring(indexs.get(0), indexs.get(0)+1);
					String name2 = people.get("Name").substring(indexs.get(1), indexs.get(1)+1);
					// The third piece runs from its index to the end of Name, not a single
					// character.
					String name3 = people.get("Name").substring(indexs.get(2));
					String s1 = "<font color=\"#0066ff\">" + name1 + "</font>";  //字体颜色加清
					String s2 = "<font color=\"#0066ff\">" + name2 + "</font>";  //字体颜色加清
					String s3 = "<font color=\"#0066ff\">" + name3 + "</font>";  //字体颜色加清
					String name_1 = people.get("Name").replace(name1, s1);
					String name_2 = name_1.replace(name2, s2);
					String n = name_2.replace(name3, s3);
					holder.lastname.setText(Html.fromHtml(n));
				}else {
					String s = "<font color=\"#0066ff\">" + people.get("Name") + "</font>";  //字体颜色加清
					holder.lastname.setText(Html.fromHtml(s));
				}
				
			}  else if (people.get("Name").contains(key)) {
				List<Integer> indexs = new ArrayList<Integer>();
				char[] keyarray = key.toCharArray();
				char[] nmaearray = people.get("Name").toCharArray();
				// Collects every position of every key character, so repeats add positions.
				// Example: key "a" in Name "aba" gives [0, 2] and takes the two-position branch.
				for (char c : keyarray) {
					for (int i = 0; i < nmaearray.length; i++) {
						char n = nmaearray[i];
						if (c == n) {
							indexs.add(i);
						}
					}
				} 
				if (indexs.size()==1) {
					String name = people.get("Name").substring(indexs.get(0), indexs.get(0)+1);
					String s = "<font color=\"#0066ff\">" + name + "</font>";  //字体颜色加清
					holder.lastname.setText(Html.fromHtml(people.get("Name").replace(name, s)));
				}else if (indexs.size() == 2) {
					String name1 = people.get("Name").substring(indexs.get(0), indexs.get(0)+1);
					String name2 = people.get("Name").substring(indexs.get(1), indexs.get(1)+1);
					String s1 = "<font color=\"#0066ff\">" + name1 + "</font>";  //字体颜色加清
					String s2 = "<font color=\"#0066ff\">" + name2 + "</font>";  //字体颜色加清
					String n = WorkCenterHRListAdapter.colorChars(people.get("Name"), name1, s1, name2, s2);
					holder.lastname.setText(Html.fromHtml(n));
				}else {
					String s = "<font color=\"#0066ff\">" + people.get("Name") + "</font>";  //字体颜色加清
					holder.lastname.setText(Html.fromHtml(s));
				}
			} else {
				holder.lastname.setText(people.get("Name"));
			}
			
			
			String s = people.get("subNum");
			// The sub-count badge is hidden and cleared on every bind.
			holder.sub_num_layout.setVisibility(View.GONE);
			holder.sub_num.setText("");
			holder.subcom.setText(people.get("SubCompanyName"));
			holder.jobtitle.setText(people.get("title"));
			holder.dept.setText(people.get("DepartmentName"));
			
			 //给打电话键绑定点击事件
			holder.call_mobile.setOnClickListener(new TextView.OnClickListener() {
				public void onClick(View arg0) {
					ActivityUtil.callTel(mActivity, people.get("mobile"), mActivity.getResources().getString(R.string.no_cellphone));//没有绑定，跳出提示框
				}
			});
			
			//短信
			holder.send_message.setOnClickListener(new TextView.OnClickListener() {
				public void onClick(View arg0) {
					ActivityUtil.sendMsg(mActivity, people.get("mobile"), mActivity.getResources().getString(R.string.no_cellphone));
				}
			});
			
			//微信
			holder.send_weixin.setOnClickListener(new TextView.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String perpeoId = people.get("ID");//获取人员ID
					// Equal to Constants.contactItem.id shows a toast instead of opening chat.
					if (perpeoId.equals(Constants.contactItem.id)) {
						ActivityUtil.DisplayToast(mActivity, "不能给自己发微信");
					} else {
						// Maps the person ID to a login ID through SQLTransaction; an empty result
						// shows a toast.
						String loginID = SQLTransaction.getInstance().queryLoginIDByID(perpeoId);//获取登录ID
						if (ActivityUtil.isNull(loginID)) {
							ActivityUtil.DisplayToast(mActivity, "找不到人员id");
						} else {
							// Other host activities do nothing on this click.
							if (mActivity instanceof WorkCenterPadActivity) {
								Bundle  bundle = new Bundle();
								bundle.putString("loginid", loginID);//登录ID
								bundle.putBoolean("shouldShowBack", true);
								((WorkCenterPadActivity )mActivity).addFragment("12", "","","", "12,"+loginID, R.id.right, false, bundle);
								((WorkCenterPadActivity )mActivity).new_layout.setVisibility(View.INVISIBLE);
								((WorkCenterPadActivity )mActivity).create_in.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			});
			
			holder.send_email.setOnClickListener(new TextView.OnClickListener() {
				public void onClick(View arg0) {
					ActivityUtil.sendEmail(mActivity, people.get("email"), mActivity.getResources().getString(R.string.no_email));
				}
			});
			
			
			
			// With no schedule scope id the button is only hidden.
			if (ActivityUtil.isNull(schdualScopeId)) {
				holder.create_schudual.setVisibility(View.GONE);
			} else {
				holder.create_schudual.setVisibility(View.VISIBLE);
				holder.create_schudual.setOnClickListener(new TextView.OnClickListener() {
					public void onClick(View arg0) {
						
						// Opens module "4" in add mode, with a CalInfo whose touser is this
						// person's ID.
						String  moduleid = "4";
						Bundle bundle = new Bundle();
						bundle.putString("moduleid", moduleid);//模块id
						bundle.putString("scopeid", scopeid);//页面id
						bundle.putString("title", mActivity.getString(R.string.create_schedule));//标题
						CalInfo calinfo = new CalInfo();//创建日历记录对象封装数据
						calinfo.setTouser(people.get("ID"));//给联系人的id
						bundle.putSerializable("object", calinfo);
						bundle.putBoolean("isAdd", true);//跳转添加
						if (mActivity instanceof WorkCenterPadActivity) {
							((WorkCenterPadActivity )mActivity).addFragment("4", scopeid, mActivity.getString(R.string.create_schedule), "", moduleid + "," + scopeid +",create", R.id.right, false, bundle); 
						}
					}
				});
			}
			
			if (shouldShowChartHint) { //若显示首字母
				char preChar;    //前一个首字
				char perClazzChar;  //当前首字
				// The first row compares against '#', so it gets a header unless its own character
				// is also '#'. Example: "liu" after "li" shares 'l' and gets none; "wang" next
				// shows "W".
				if (position-1>=0) {
					if (dataList.get(position-1).get("PYName")!=null&&dataList.get(position-1).get("PYName").trim().length()>0) {
						preChar=dataList.get(position-1).get("PYName").charAt(0);
					}else {
						preChar='#';
					}
				}else {
					preChar='#';
				}
				if (people.get("PYName")!=null&&people.get("PYName").trim().length()>0) {
					perClazzChar=people.get("PYName").charAt(0);
				}else {
					perClazzChar='#';
				}
				if(perClazzChar!=preChar){
					holder.firstCharHintTextView.setVisibility(View.VISIBLE);
					// Characters are compared as they are, before upper-casing, so 'w' and 'W'
					// count as different letters.
					String  firstChar=String.valueOf(perClazzChar).toUpperCase(Locale.getDefault());
					holder.firstCharHintTextView.setText(firstChar);
				}else{
					
					holder.firstCharHintTextView.setVisibility(View.GONE);
				}
			}else {
				holder.firstCharHintTextView.setVisibility(View.GONE);
			}
			
			// The last row's bottom line runs full width; the others are indented by
			// padding_default.
			if (position == dataList.size()-1) {
				holder.botttom_line.setPadding(0, 0, 0, 0);
			}else {
				holder.botttom_line.setPadding(mActivity.getResources().getDimensionPixelSize(R.dimen.padding_default), 0, 0, 0);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	/**
	 * 首字母是否可见
	 * @param isVisible
	 */
	public void setShouldShowChartHint(boolean isVisible) {
		// Takes effect on the next getView; nothing here refreshes the list.
		this.shouldShowChartHint = isVisible;
	}
	
	public ArrayList<Map<String, String>> getDataList() {
		return dataList;
	}
	
	public void setDataList(ArrayList<Map<String, String>> dataList) {
		// Swaps the list reference without calling notifyDataSetChanged.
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
