/*
 * Lists the shared files of one chat room from the local database and lets the user upload,
 * delete, download and expand entries. onCreate reads the room from the "room" extra, loads its
 * rows through SQLTransaction and sets a MyAdapter. A "com.calvivik.pad.shareFileInfo" broadcast
 * for the same room reloads the rows and sets a new adapter. Uploads run in an AsyncTask that
 * posts a multipart body with a progress dialog and then sends "<fileupdate/>" to the room's
 * MultiUserChat. Deletes send a DeleteSharedFileIQ, then drop the row and its expand flag locally.
 */
package com.calvivik.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.bean.ChatGroupBean;
import com.calvivik.view.common.CameraTool;
import com.calvivik.view.filechooser.FileChooserActivity;
import com.calvivik.view.filechooser.utils.FileUtils;
import com.calvivik.view.http.CustomMultipartEntity;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.Constants;
import com.calvivik.view.xmpp.DeleteSharedFileIQ;
import com.calvivik.view.xmpp.XmppConnection;
import com.calvivik.view.xmpp.XmppGroups;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class WeChatFileShareActivity extends BaseActivity{
	private LayoutInflater layoutInflater;
	private ListView mListView;
	private ProgressDialog progressDialog;
	private ChatGroupBean chatGroupBean;
	private String myLoginID;
	//群主的ID
	private String adminLoginID;
	/**
	 * One map per shared file, keyed by the column names read in getView ("file_id", "file_name",
	 * "file_size", "login_id" and others); it may be null, and getCount then reports zero rows.
	 */
	private ArrayList<Map<String,String>> dataList;
	/**相机Imagepath,在onActivityResult传入getCachePath**/
	private CameraTool cameraTool;
	/**
	 * Tells a chooser result apart from the camera request codes 1130 and 1131 handled in
	 * onActivityResult.
	 */
	private final int REQUEST_CODE = 6384; // onActivityResult request
	/**
	 * Byte length of the multipart body, set just before the upload starts and read by the
	 * progress listener; 512 bytes sent of 2048 gives 25 percent.
	 */
	private long totalSize;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		setContentView(R.layout.chat_file_share_layout);
		// Every query, permission check and XMPP message below keys on this room's group id and
		// name.
		chatGroupBean = (ChatGroupBean) this.getIntent().getSerializableExtra("room");
		dataList = SQLTransaction.getInstance().querySharedFilesByGroupID(chatGroupBean.getGroupId());
		findViewById(R.id.back).setOnClickListener(onClickListener);
		findViewById(R.id.upload_file).setOnClickListener(onClickListener);
		layoutInflater = LayoutInflater.from(this);
		
		mListView = (ListView) findViewById(R.id.file_list);
		
		MyAdapter myAdapter = new MyAdapter();
		mListView.setAdapter(myAdapter);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.calvivik.pad.shareFileInfo");
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(receiver, filter);
		
		myLoginID = Constants.lowerUser();
		// The owner id is whatever follows "|||" in the group name, so "Team|||alice" yields
		// "alice"; without the marker indexOf gives -1, and the substring starts at index 2.
		adminLoginID = chatGroupBean.getGroupName().substring(chatGroupBean.getGroupName().indexOf("|||") + 3);
		
		cameraTool = CameraTool.getInstance(this);
		cameraTool.setCrop(false, 320, 320);
	}
	
	/**
	 * Expanded state of each row, indexed in step with dataList; each new MyAdapter reallocates
	 * it, so every row starts collapsed.
	 */
	private boolean isExpand[];
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}
	
	@Override
	protected void onDestroy() {
		// A dialog still showing when the activity is destroyed would leak its window, so it is
		// dismissed first.
		if(progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/** 后台接收到共享文件改变的广播 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String rName = intent.getStringExtra("roomID");
			// 本人所在的群组
			if (rName.equals(chatGroupBean.getGroupId())) {
				dataList = SQLTransaction.getInstance().querySharedFilesByGroupID(chatGroupBean.getGroupId());
				MyAdapter myAdapter = new MyAdapter();
				mListView.setAdapter(myAdapter);
			}
		}
	};

	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				WeChatFileShareActivity.this.finish();
				WeChatFileShareActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				break;
			case R.id.upload_file:
				Intent intent = new Intent(WeChatFileShareActivity.this,
						FileChooserActivity.class);
				startActivityForResult(intent, REQUEST_CODE);
				break;
			default:
				break;
			}
		}
	};
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		// Only the first back press finishes, using the reverse slide so it matches the back
		// button; repeated key events go to the default handling.
		if(keyCode == event.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			WeChatFileShareActivity.this.finish();
			WeChatFileShareActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			b = true;
		}else
		{
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera results go to cameraTool, which supplies the cached image path; a chooser result
        // is turned from a Uri into a file path, and a failure there is only logged and leaves
        // filePath null.
        if(resultCode == Activity.RESULT_OK) 
        {
    		String filePath = null;
            switch(requestCode)
            {
    		case 1130:
    		case 1131:
    			if(cameraTool != null)
    			{
    				cameraTool.onActivityResult(requestCode, resultCode, data);
    				filePath = cameraTool.getCachePath();
    			}
    			break;
    		case REQUEST_CODE:
                if ( resultCode == RESULT_OK ) { 
                    if ( data != null ) {
                        Uri uri = data.getData();
                        try {
                            filePath = FileUtils.getPath(this, uri);
                        } catch (Exception e) {
                            Log.e("FileSelectorTestActivity","File select error", e);
                        }
                    }
                }
            }
  
            // A null or blank path means nothing was chosen, so no upload starts.
            if( ( filePath != null) && (filePath.trim().length() > 0) )
            {
            	final String filePath1 = filePath;
            	// The path is passed to execute and arrives in doInBackground as arg0[0].
            	new AsyncTask<String, Integer, String>(){
            		protected void onPreExecute() {
            			// The dialog is horizontal and cannot be cancelled, so the user waits for
            			// onPostExecute to dismiss it.
            			progressDialog = new ProgressDialog(WeChatFileShareActivity.this);  
            			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		            	progressDialog.setMessage("文件上传...");
		            	progressDialog.setCancelable(false);
		            	progressDialog.show();  
            			super.onPreExecute();
            		}
            		
					@Override
					protected String doInBackground(String... arg0) {
						String res = null;
						String nameid = EMobileApplication.mPref.getString("scopeid", "");	
						// The upload name is the trimmed text after the last "/";
						// "/sdcard/docs/report.pdf" gives "report.pdf", and a path with no slash
						// is kept whole because lastIndexOf returns -1.
						final String fileName = (arg0[0].substring(arg0[0].lastIndexOf("/")+1, arg0[0].length())).trim();
						try {
							
							// The listener gets the running byte count and publishes it as a
							// percent of totalSize for onProgressUpdate.
							CustomMultipartEntity multipartContent = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {  
			                    @Override  
			                    public void transferred(long num) {  
			                		publishProgress(new Integer[]{(int) (((float)num / (float) totalSize) * 100)});  
			                    }  
			               });  
							StringBody uploadFileNameBody = new StringBody(fileName,Charset.defaultCharset());
							FileBody fileBody = new FileBody(new File(arg0[0]));
							
							multipartContent.addPart("uploadFileName", uploadFileNameBody);
							multipartContent.addPart("uploadFile",  fileBody);
							// Must be set before the upload call, since the progress listener
							// divides by it.
							totalSize = multipartContent.getContentLength();
		            		// Any exception leaves res null, which onPostExecute treats as a
		            		// failed upload.
		            		res = EMobileHttpClientData.uploadSharedFiles("12",nameid,chatGroupBean.getGroupId(),"image/png",fileName,multipartContent);
						} catch (Exception e) {
							e.printStackTrace();
						}	
						
						return res;
					}
					
					@Override
					protected void onProgressUpdate(Integer... values) {  
						progressDialog.setProgress(values[0]);  
		            }  
					
		            @Override  
		            protected void onPostExecute(String result) {
		            	if(progressDialog != null)
		            	{
		            		progressDialog.dismiss();
		            	}
		            	
		            	// On success, "<fileupdate/>" is sent to the room so members learn the
		            	// file list changed; send errors are only printed, and the local list is
		            	// not reloaded here.
		            	if(result != null)
		            	{
		            		MultiUserChat muChat = XmppGroups.getGroups().getMuChatByID(chatGroupBean.getGroupId());
		            		if(muChat != null)
		            		{
		            			try {
									muChat.sendMessage("<fileupdate/>");
								} catch (XMPPException e) {
									e.printStackTrace();
								} catch (NotConnectedException e) {
									e.printStackTrace();
								}
		            		}
		            		
		            	}else{
		        			Toast.makeText(WeChatFileShareActivity.this, "上传失败！", Toast.LENGTH_SHORT).show();
		        		}
		                super.onPostExecute(result);
		            }
            	}.execute(filePath1);
            }
        }
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	class MyAdapter extends BaseAdapter {
		
		public MyAdapter()
		{
			// With no rows a one-element array is made, but getCount returns zero, so no row reads
			// it.
			if(dataList == null)
			{
				isExpand = new boolean[1];
			}else
			isExpand = new boolean[dataList.size()];
		}

		@Override
		public int getCount() {
			return dataList == null ? 0 : dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// Rows are recycled; the ViewHolder in the view's tag saves repeating findViewById on
			// every bind.
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.chat_file_share_item, null);
				
				holder.deleteFile = convertView.findViewById(R.id.delete_file);
				holder.toggle = (ImageView) convertView.findViewById(R.id.toggle);
				holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
				holder.fileSize =  (TextView) convertView.findViewById(R.id.file_size);
				holder.fileDescription = (TextView) convertView.findViewById(R.id.file_description);
				holder.detailLayout = convertView.findViewById(R.id.detail_layout);
				holder.topLayout = convertView.findViewById(R.id.top_layout);
				
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// A recycled view still shows the previous row's state, so visibility and arrow are
			// always reset from isExpand.
			if(isExpand[position])
			{
				holder.detailLayout.setVisibility(View.VISIBLE);
				holder.toggle .setImageResource(R.drawable.wechat_up);
			}else
			{
				holder.detailLayout.setVisibility(View.GONE);
				holder.toggle.setImageResource(R.drawable.wechat_down);
			}
			
			final Map<String,String> fileInfo = dataList.get(position);
			// The name is underlined to mark it as tappable; tapping it opens the download screen.
			holder.fileName.setText(Html.fromHtml("<u>" + fileInfo.get("file_name") + "</u>"));
			holder.fileSize.setText("大小:" + fileInfo.get("file_size"));
			holder.fileDescription.setText(fileInfo.get("file_uploader_name") + " " + fileInfo.get("create_time"));
			
			// In "group" rooms the owner sees delete on every row and others only on files they
			// uploaded; in other room types only the uploader sees it.
			if(chatGroupBean.getType().equals("group"))
			{
				if(adminLoginID.equals(myLoginID))
				{
					holder.deleteFile.setVisibility(View.VISIBLE);
				}else if(myLoginID.equals(fileInfo.get("login_id")))
				{
					holder.deleteFile.setVisibility(View.VISIBLE);
				}else
				{
					holder.deleteFile.setVisibility(View.GONE);
				}
			}else
			{
				if(myLoginID.equals(fileInfo.get("login_id")))
				{
					holder.deleteFile.setVisibility(View.VISIBLE);
				}else
				{
					holder.deleteFile.setVisibility(View.GONE);
				}
			}
			
			// Listeners are set again on every bind so they capture the row's current position and
			// map, not those of the row the view last showed.
			holder.deleteFile.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(WeChatFileShareActivity.this);
					builder.setTitle("删除文件");
					builder.setNegativeButton(getResources().getString(R.string.cancel), null);
					builder.setPositiveButton(getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// The delete request goes out as an IQ of type SET. The local row is
							// removed only after sending succeeds.
							DeleteSharedFileIQ deleteSharedFileIQ = new DeleteSharedFileIQ(fileInfo.get("file_id"));
							deleteSharedFileIQ.setType(IQ.Type.SET);
							try {
								XmppConnection.getConnection().sendPacket(deleteSharedFileIQ);
							} catch (NotConnectedException e) {
								e.printStackTrace();
								Toast.makeText(WeChatFileShareActivity.this, "删除失败！", Toast.LENGTH_SHORT).show();
								return;
							}
							
							// Removing the row shifts later flags left by one and clears the last
							// slot, so [false, true, false] after deleting position 0 becomes
							// [true, false, false] and the array keeps its length.
							dataList.remove(position);
							System.arraycopy(isExpand, position + 1, isExpand, position, isExpand.length - position - 1);
							isExpand[isExpand.length - 1] = false;
							notifyDataSetChanged();
							
					  		// Tells other members the file list changed, as after an upload.
					  		MultiUserChat muChat = XmppGroups.getGroups().getMuChatByID(chatGroupBean.getGroupId());
					  		if(muChat != null)
					  		{
					  			try {
									muChat.sendMessage("<fileupdate/>");
								} catch (XMPPException e) {
									e.printStackTrace();
								} catch (NotConnectedException e) {
									e.printStackTrace();
								}
					  		}
						}
					});
					builder.show();
				}
			});
			
			holder.fileName.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(WeChatFileShareActivity.this,DownLoadActivity.class);
					Map<String, String> map = dataList.get(position);
					// The download address is the server address with "/client.do" removed, plus
					// "/download.do" with the file id and the URL-encoded name; "a b.txt" is sent
					// as "a+b.txt".
					String downUrl = Constants.serverAdd.replace(
							"/client.do", "")
							+ "/download.do?fileid="
							+ map.get("file_id") + "&filename="
							+ URLEncoder.encode(map.get("file_name"));
					intent.putExtra("url", downUrl);
					intent.putExtra("isContainSession", false);
					startActivity(intent);
				}
			});
			
			// A new listener holds this bind's view and position, so toggling acts on the row now
			// shown.
			holder.toggle.setOnClickListener(new ExpandOnClickListener(convertView, position));
			
			return convertView;
		}

		/**
		 * Flips one row's flag and updates that row's views in place, with no
		 * notifyDataSetChanged, so the list does not rebind.
		 */
		class ExpandOnClickListener implements OnClickListener {
			View convertView;
			int position;

			public ExpandOnClickListener(View connvert, int position) {
				this.convertView = connvert;
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				ViewHolder holder = (ViewHolder) convertView.getTag();

				if(isExpand[position])
		    	{
		    		holder.toggle.setImageResource(R.drawable.wechat_down);
		    		holder.detailLayout.setVisibility(View.GONE);
		    		isExpand[position] = false;
		    	}else
		    	{
		    		holder.toggle.setImageResource(R.drawable.wechat_up);
		    		holder.detailLayout.setVisibility(View.VISIBLE);
		    		isExpand[position] = true;
		    	}
			}
		}
	}
	

	/**
	 * Holds a row's child views once found, kept in the row view's tag.
	 */
	static class ViewHolder
	{
		public View deleteFile;
		public ImageView toggle;
		public TextView fileName, fileSize, fileDescription;
		public View detailLayout;
		public View topLayout; 
	}
}
