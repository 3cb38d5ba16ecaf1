/*
 * Renders one list that mixes category rows and document rows. Each element of the inherited datas
 * list is a DocDireDataBean, and its directory flag decides which layout getView inflates and
 * which bean it reads. Category rows show a name and an unread count and, when creation is
 * allowed, open DocCreateActivity with the category id. Document rows show subject, owner and
 * date, and their buttons call, text or open the owner's card through ActivityUtil. removeItem,
 * clear and setListItems change the same list that getView reads by position.
 */
package com.calvivik.view.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.DocCreateActivity;
import com.calvivik.view.bean.ContactItem;
import com.calvivik.view.bean.DocDirBean;
import com.calvivik.view.bean.DocDirectoryBean;
import com.calvivik.view.bean.DocHomeBean;
import com.calvivik.view.util.ActivityUtil;

import java.util.List;

public class DocDirectoryItemAdapter extends SwipeBaseAdapter {
	private Activity						activity;
	
	public DocDirectoryItemAdapter(Activity context, List<com.calvivik.view.bean.DocDireDataBean> allList) {
		activity = context;
		this.datas = allList;
	}

	/**
	 * Returns the list object that getView reads, so changes made through it appear after the next
	 * refresh.
	 */
	public List getdatas() {
		return datas;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final com.calvivik.view.bean.DocDireDataBean temp = (com.calvivik.view.bean.DocDireDataBean) datas.get(position);
		if (temp.isDirectory()) {
			final DocDirBean bean = temp.getDirBean();
			ViewHolder2 holder2 = null;
			// Both row kinds share one recycling pool, so a recycled view tagged with the document
			// holder can't be reused here and a fresh directory layout is inflated. Without the
			// instanceof check, the cast in the else branch would fail on such a view.
			if (view == null || (view.getTag() instanceof ViewHolder)) {
				holder2 = new ViewHolder2();
				view = View.inflate(activity, R.layout.doc_directory_item, null);
				holder2.title = (TextView) view.findViewById(R.id.title);
				holder2.unread = (TextView) view.findViewById(R.id.unread);
				holder2.upload_file = view.findViewById(R.id.upload_file);
				view.setTag(holder2);
			}else{
				holder2 = (ViewHolder2) view.getTag();
			}
			// A directory row with no category bean is blanked, listener included, so a recycled
			// view doesn't keep the previous row's text or click target.
			if(bean==null){
				holder2.title.setText("");
				holder2.unread.setText("");
				holder2.upload_file.setOnClickListener(null);
				return view;
			}
			
			holder2.title.setText(bean.getCategoryname());
			holder2.unread.setText(bean.getDocnew());
			// The listener is cleared in the else branch because a recycled view may still carry
			// one from a category that allowed creation.
			if (bean.isCancreate()) {
				holder2.upload_file.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, DocCreateActivity.class);
						// FLAG_ACTIVITY_CLEAR_TOP makes Android finish any activities above an
						// existing DocCreateActivity and reuse it, rather than stacking another
						// copy.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("id", bean.getId());// 新建文档的目录Id
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
					}
				});
			}else{
				holder2.upload_file.setOnClickListener(null);
			}

		} else {

			ViewHolder holder = null;
			// Mirror of the directory branch's check: a view tagged with the directory holder is
			// replaced by a newly inflated document layout.
			if (view == null || (view.getTag() instanceof ViewHolder2)) {
				holder = new ViewHolder();
				view = View.inflate(activity, R.layout.doc_home_item, null);
				holder.image2 = (ImageView) view.findViewById(R.id.image2);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.isnew = (ImageView) view.findViewById(R.id.isnew);
				holder.from_user = (TextView) view.findViewById(R.id.from_user);
				holder.tiem = (TextView) view.findViewById(R.id.tiem);
				holder.status = (TextView) view.findViewById(R.id.status);
				holder.call_mobile = view.findViewById(R.id.call_mobile);
				holder.send_message = view.findViewById(R.id.send_message);
				holder.send_weixin = view.findViewById(R.id.send_weixin);
				holder.open_people_card = view.findViewById(R.id.open_people_card);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			final DocHomeBean bean = temp.getDocuemntBean();
			// With no document bean the view is returned without binding any data.
			if(bean==null) return view;
			holder.image2.setImageResource(ActivityUtil.getResoureID(bean.getDoctype()));
			holder.title.setText(bean.getDocsubject());
			holder.isnew.setVisibility(bean.isIsnew() ? View.VISIBLE : View.INVISIBLE);
			holder.from_user.setText(bean.getOwner());
			holder.tiem.setText(bean.getDoccreatedate());
			holder.status.setText(bean.getDocstatus());
			// Status is always hidden in this list; DocHomeAdapter makes this depend on a
			// constructor flag.
			holder.status.setVisibility(View.GONE);
			holder.call_mobile.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ActivityUtil.callTel(activity, bean.getOwnermobile(), activity.getResources().getString(R.string.no_cellphone));
				}
			});

			holder.send_message.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ActivityUtil.sendMsg(activity, bean.getOwnermobile(), activity.getResources().getString(R.string.no_cellphone));
				}
			});

			holder.send_weixin.setVisibility(View.VISIBLE);
			holder.send_weixin.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});

			holder.open_people_card.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String userId = bean.getOwnerid();
					if (ActivityUtil.isNull(userId)) {
						ActivityUtil.DisplayToast(activity, activity.getString(R.string.not_find_people_id));
					}else{
						ContactItem item = new ContactItem();
						item.id = bean.getOwnerid();
						ActivityUtil.openAddress(activity, item, true);
					}
					
				}
			});
		}
		return view;
	}
	
	/**
	 * Replaces the backing list and redraws.
	 */
	public void setListItems(List<DocDirectoryBean> data){
		this.datas = data;
		notifyDataSetChanged();
	}

	class ViewHolder {
		ImageView image2, isnew;
		TextView  title, from_user, tiem, status;
		View call_mobile, send_message, send_weixin, open_people_card;
	}
	class ViewHolder2 {
		TextView  title, unread;
		View upload_file;
	}

	/**
	 * Empties the list in place but does not call notifyDataSetChanged, so the caller has to
	 * refresh the view itself.
	 */
	public void clear() {
		if (datas != null) {
			datas.clear();
		}
	}
	
	/**
	 * Removes the first document row whose id equals docid, skipping directory rows and rows
	 * without a document bean. The break right after removal stops the for-each before it touches
	 * the changed list, which would otherwise throw ConcurrentModificationException. If nothing
	 * matches, the list and the view stay as they are.
	 */
	public void removeItem(String docid){
		for (Object obj : datas) {
			final com.calvivik.view.bean.DocDireDataBean temp = (com.calvivik.view.bean.DocDireDataBean) obj;
			if(!temp.isDirectory()){//文档列表
				if(temp.getDocuemntBean()==null) continue;
				if(temp.getDocuemntBean().getDocid().equals(docid)){
					this.datas.remove(obj);
					notifyDataSetChanged();
					break;
				}
			}
		}
	}
}
