/*
 * Reads the ids and the read flag from the starting intent. It looks each id up in the local
 * contacts inside EMobileTask.doAsync while a wait message shows. The callback then copies the
 * results into datas, sets the title with the count and attaches ReadAdapter. The adapter reads
 * only datas, so it is attached after the list is filled.
 */
package com.calvivik.view;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.bean.ReciverItem;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The whole list of the receivers of a message who have read it ("has_read" true) or not: the
 * user ids come in "more_read_detail"; each row shows the head picture and the name from the
 * local contacts. Empty ids (padding of the caller's grid) are skipped.
 */
public class MoreReadDetailActivity extends BaseDialogActivity {
	private ListView listView;
	private ImageLoader loader;
	private final List<ReciverItem> datas = new ArrayList<ReciverItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_read_detail);
		loader = ImageLoader.getInstance(this);
		// A missing extra gives null, and the lookup step then builds an empty list.
		final ArrayList<String> ids = getIntent().getStringArrayListExtra("more_read_detail");
		final boolean hasRead = getIntent().getBooleanExtra("has_read", false);
		findViewById(R.id.top_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final TextView title = (TextView) findViewById(R.id.title);
		listView = (ListView) findViewById(R.id.list_view);
		EMobileTask.doAsync(this, null, getString(R.string.being_processed_please_wait), new Callable<List<ReciverItem>>() {
			@Override
			public List<ReciverItem> call() throws Exception {
				List<ReciverItem> items = new ArrayList<ReciverItem>();
				if (ids != null) {
					for (String id : ids) {
						if (StringUtil.isEmpty(id)) {
							continue;
						}
						ReciverItem item = new ReciverItem();
						item.userid = id;
						// Every row gets the same read state, stored as the text "true" or
						// "false".
						item.confirm = String.valueOf(hasRead);
						// Each id costs two lookups in the local contacts, one for the name and
						// one for the face address.
						item.userName = SQLTransaction.getInstance().queryNameByID(id);
						item.headUrl = SQLTransaction.getInstance().queryFaceUrlByID(id);
						items.add(item);
					}
				}
				return items;
			}
		}, new Callback<List<ReciverItem>>() {
			@Override
			public void onCallback(List<ReciverItem> result) {
				datas.clear();
				datas.addAll(result);
				// The title's format takes the count. For example, ids ["a", "", "b"] skip the
				// empty one and give 2.
				title.setText(String.format(getString(hasRead ? R.string.has_read : R.string.not_read), datas.size()));
				listView.setAdapter(new ReadAdapter());
			}
		});
	}

	private class ReadAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(MoreReadDetailActivity.this, R.layout.more_read_detail_item, null);
			}
			ReciverItem item = datas.get(position);
			ImageView head = (ImageView) convertView.findViewById(R.id.head);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			name.setText(item.userName);
			// Without a face address the placeholder is set directly, so a recycled row doesn't
			// keep another person's picture.
			if (StringUtil.isEmpty(item.headUrl)) {
				head.setImageResource(R.drawable.widget_dface_loading);
			} else {
				// The picture address comes from the server address with "client" replaced by
				// "downloadpic", asking for a thumbnail. For example, ".../client" with headUrl
				// "x" gives ".../downloadpic?url=x&thumbnail=1".
				String imageUrl = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + item.headUrl + "&thumbnail=1";
				loader.DisplayImage(imageUrl, head, false, R.drawable.widget_dface_loading);
			}
			return convertView;
		}
	}
}
