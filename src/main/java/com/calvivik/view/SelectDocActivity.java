/*
 * Shows a list of documents passed in as a JSON string and opens the chosen one in
 * WebViewDialogActivity. onCreate parses the "dosJson" extra into docments before the list is
 * built, because SelectAdapter reads that list directly for its count and rows. A tap hands the
 * row's url on and closes this screen, while the close button and the back key only close it.
 */
package com.calvivik.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.bean.DocmentBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectDocActivity extends Activity{

	/**
	 * Filled once by initData and not changed afterwards, so list positions index straight into
	 * it.
	 */
	private List<DocmentBean> docments	=new ArrayList<DocmentBean>(1);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pop_for_workflow);
		initData();
		
		initView();
	}

	/**
	 * 初始化页面
	 */
	private void initView() {
		ListView listView = (ListView)findViewById(R.id.poplist);
		
		listView.setAdapter(new SelectAdapter());
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String url = docments.get(position).getUrl();
				
				Intent intent = new Intent(SelectDocActivity.this,WebViewDialogActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);
				
				// Finishing here removes this picker from the back stack, so going back from the
				// web view does not return to it.
				finish();
				
			}
		});
		
		Button close = (Button) findViewById(R.id.pop_close);
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
				
			}
		});

	}

	
	/**
	 * 初始化数据
	 */
	private void initData() {
		
		String doJson = getIntent().getStringExtra("dosJson");
		
		// A missing or empty extra leaves the list empty, so the screen shows no rows.
		if(doJson!=null && !"".equals(doJson)){
			
			try {
				JSONArray jsonArr = new JSONArray(doJson);
				
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jobj = jsonArr.getJSONObject(i);
					DocmentBean doc = new DocmentBean();
					doc.setName(getDataFromJson(jobj, "name"));
					doc.setUrl(getDataFromJson(jobj,"url"));
					docments.add(doc);
				}
				
			} catch (JSONException e) {
				
				// A malformed array stops parsing at the bad element, and documents added before
				// it stay in the list.
				e.printStackTrace();
			}
			
			
		}
	}
	
		
	private String getDataFromJson(JSONObject json ,String key){
		
		// Returned when the key is absent or getString fails, so a document without "url" gets an
		// empty string rather than null.
		String string="";
		
		try {
			string = json.getString(key);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		return string;
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	
	class SelectAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return docments.size();
		}

		@Override
		public Object getItem(int position) {
			return docments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A fresh row is inflated on every call and convertView is not reused.
			View view = View.inflate(SelectDocActivity.this,R.layout.popup_for_workflow,null);
			TextView textView = (TextView)view.findViewById(R.id.content);
			
				textView.setText(docments.get(position).getName());
			
			
			
			return view;
		}
		
	}
}
