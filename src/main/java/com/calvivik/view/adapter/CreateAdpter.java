/*
 * Lists quick-create entries from the static WorkCenterActivity.qList, each with a label and an
 * icon. The adapter holds no data of its own, so count, item and view all read the shared list at
 * call time, and a null list counts as empty.
 */
package com.calvivik.view.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.bean.QuickNews;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

/** 快速创建界面的Adapter */
public class CreateAdpter extends BaseAdapter{
    private Activity activity;
    
    public CreateAdpter(Activity activity) {
    	this.activity = activity;
    }

	@Override
	public int getCount() {
		return WorkCenterActivity.qList != null?WorkCenterActivity.qList.size():0;
	}

	@Override
	public Object getItem(int position) {
		return WorkCenterActivity.qList != null?WorkCenterActivity.qList.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		
		// Views are inflated once, and their image and text views are cached in a Holder tag for
		// reuse.
		if(convertView == null){
			convertView = View.inflate(activity, R.layout.create_list_item, null);
			holder = new Holder();

			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}
		
		// The list may have changed since the count was read; if it is null or the position is
		// past its end, the view is returned without rebinding.
		if(WorkCenterActivity.qList == null || position >= WorkCenterActivity.qList.size()) return convertView;
		
		QuickNews mi = WorkCenterActivity.qList.get(position);
		holder.text.setText(mi.label);

		// These module codes use built-in icons. Other items load iconName from the server; if
		// neither applies, the image is cleared so a recycled view does not keep its old one.
		if(mi.module.equals("1") || mi.module.equals("7") || mi.module.equals("8") || mi.module.equals("9") || mi.module.equals("10")){//流程
			holder.image.setImageResource(R.drawable.work_center_new_liucheng);
		}else if(mi.module.equals("11")){//微博
			holder.image.setImageResource(R.drawable.work_center_new_weibo);
		}else if(mi.module.equals("12")){//微信
			holder.image.setImageResource(R.drawable.work_center_weixin_new);
		}else if(mi.module.equals("4")){//日程
			holder.image.setImageResource(R.drawable.work_center_new_schedual);
		}else if(mi.module.equals("13")){//邮件
			holder.image.setImageResource(R.drawable.work_center_mail_new);
		}else if(mi.module.equals("-1002")){
			holder.image.setImageResource(R.drawable.create_ding);
		}else if(mi.module.equals("-1006")){//广播
			holder.image.setImageResource(R.drawable.send_broadcast);
		}else if(!ActivityUtil.isNull(mi.iconName)){
        	// The icon URL is the server address up to "/client.do", followed by iconName.
        	String url = Constants.serverAdd.substring(0,Constants.serverAdd.indexOf("/client.do"))+ mi.iconName;
            ImageLoader.getInstance(activity).DisplayImage(url,holder.image,false);
        }else{
        	holder.image.setImageDrawable(null);
        }
		
		return convertView;
	}
	
	class Holder{
		ImageView image;
		TextView text;
	}

}
