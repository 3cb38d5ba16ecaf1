/*
 * Lists favorited documents and lets each row toggle its favorite state on the server. Tapping a
 * row's upload_file view calls favorite, which runs one AsyncTask: a progress dialog on the UI
 * thread, then an HTTP GET built from Constants.serverAdd in the background. Back on the UI
 * thread, the bean's flag flips and the list redraws only when the server answers success. The
 * constructor casts the context to BaseActivity, because the dialog and toast helpers come from
 * it.
 */
package com.calvivik.view.adapter;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.bean.DocFavoriteBean;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

import java.util.List;

public class DocFavoriteAdapter extends SwipeBaseAdapter {
	private BaseActivity	activity;
	/**
	 * Holds the latest toggle request so that a new tap can cancel it.
	 */
	private AsyncTask<Void, Void, String> favorTask;

	public DocFavoriteAdapter(Activity context, List<DocFavoriteBean> datas) {
		this.activity = (BaseActivity) context;
		this.datas = datas;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		// Every row uses the same layout, so any recycled view already carries a ViewHolder tag.
		if (view == null) {
			holder = new ViewHolder();
			view = View.inflate(activity, R.layout.doc_favorite_item, null);
			holder.image2 = (ImageView) view.findViewById(R.id.image2);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.isnew = (ImageView) view.findViewById(R.id.isnew);
			holder.isfavorite = (ImageView) view.findViewById(R.id.isfavorite);
			holder.from_user = (TextView) view.findViewById(R.id.from_user);
			holder.tiem = (TextView) view.findViewById(R.id.tiem);
			holder.favorite_text = (TextView) view.findViewById(R.id.favorite_text);
			holder.upload_file = view.findViewById(R.id.upload_file);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		final DocFavoriteBean bean = (DocFavoriteBean) datas.get(position);
		if(bean!=null){
			holder.image2.setImageResource(ActivityUtil.getResoureID(bean.getDoctype()));
			holder.title.setText(bean.getDocsubject());
			// The badge shows only when isnew is exactly the string "1"; any other value, null
			// included, hides it.
			holder.isnew.setVisibility("1".equals(bean.getIsnew()) ? View.VISIBLE : View.INVISIBLE);
			holder.from_user.setText(bean.getOwner());
			holder.tiem.setText(bean.getDoccreatedate());
			holder.isfavorite.setImageResource(bean.isFavorite()?R.drawable.doc_favorite_icon_pressed:R.drawable.doc_favorite_icon_normal);
			holder.upload_file.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					favorite(bean);
				}
			});
		}
		
		return view;
	}
	
	private void favorite(final DocFavoriteBean bean){
		// Any request still in flight is cancelled first, so at most one toggle is pending. A
		// cancelled AsyncTask skips onPostExecute, so its answer never flips a flag.
		if (favorTask != null) {
			favorTask.cancel(true);
			favorTask = null;
		}
		favorTask = new AsyncTask<Void, Void, String>() {
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				activity.showProgrssDialog("", activity.getResources().getString(R.string.please_waiting));
			}
			
			@Override
			protected String doInBackground(Void... params) {
				String json = null;
				String url = null;
				// The operation follows the current state: a favorited document sends undocollect,
				// any other sends docollect. The "/client.do" suffix is removed from the server
				// address before the plugin path is appended.
				if(bean.isFavorite()){
					url = Constants.serverAdd.replace("/client.do", "")+"/mobile/plugin/2/operDocJSON.jsp?documentid="+bean.getDocid()+"&operation=undocollect";
				}else{
					url = Constants.serverAdd.replace("/client.do", "")+"/mobile/plugin/2/operDocJSON.jsp?documentid="+bean.getDocid()+"&operation=docollect";
				}
				try {
					// Any exception, from the request or from reading result, is caught and leaves
					// json null, which onPostExecute reports with its failure toast.
					json = EMobileHttpClient.getInstance(activity).getAndGetJson(url).getString("result");
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return json;
			}
			
			@Override
			protected void onPostExecute(String result) {
				activity.dismissProgrssDialog();
				if(result==null){
					activity.DisplayToast("请求失败");
				}else{
					// Only the literal "success" changes the flag; any other text is shown to the
					// user verbatim.
					if(result.equals("success")){
						bean.setFavorite(!bean.isFavorite());
						notifyDataSetChanged();
						if(bean.isFavorite()){
							activity.DisplayToast(activity.getString(R.string.doc_favorite_success));
						}else{
							activity.DisplayToast(activity.getString(R.string.undo_favorite_success));
						}
					}else{
						activity.DisplayToast(result);
					}
				}
				
			}
		};
		favorTask.execute();

	}

	class ViewHolder {
		ImageView image2, isnew, isfavorite;
		TextView  title, from_user, tiem, favorite_text;
		View upload_file;
	}
}
