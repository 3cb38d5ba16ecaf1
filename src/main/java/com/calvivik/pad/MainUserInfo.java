/*
 * Shows one contact's details on a screen opened by an Intent that carries "url", "title" and
 * "icon" extras, and lets the user dial, text, email or save that contact to the device address
 * book. _onCreate binds the views and starts loading the avatar thumbnail. If the base class
 * accepts creation, it then calls getUserinfo, which fetches a ContactItem off the main thread and
 * fills the text views. A successful fetch replaces the shared mUserinfo field, which onClick
 * reads for each action, so taps made before the fetch completes see the empty ContactItem built
 * in _onCreate. Saving goes through doInsertIntoContact, which writes one raw contact and its data
 * rows through the ContentResolver.
 */
package com.calvivik.pad;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.view.AsynImage.AsyncImageLoader;
import com.calvivik.view.base.BaseLoginedActivity;
import com.calvivik.view.bean.ContactItem;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.AppClose;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.KeyUtils;

import java.util.concurrent.Callable;

public class MainUserInfo extends BaseLoginedActivity implements View.OnClickListener{

	/**
	 * Holds this activity so the anonymous listeners and callbacks can pass it as a Context.
	 */
	private MainUserInfo context;
	
	private View backbutton;
	private TextView title;
	
	private ImageView mUserIcon;	//头像
	private LinearLayout mLoadingLayout;
	private RelativeLayout mUserinfoLayout;
	private TextView username;		//姓名
	private TextView position;		//职务
	private TextView subsector;		//分部
	private TextView department;	//部门
	private TextView superior;		//上级
	private TextView state;			//状态
	private TextView office;		//办公室
	private TextView telephone;		//电话号码
	private TextView cellphone;		//手机号码
	private TextView email;			//邮箱
	
	private ImageView doTelephone;		//拨打电话
	private ImageView doCellphone;		//拨打手机、发送短信
	private ImageView doSMS;
	private ImageView doEmail;			//发送邮件
	
	private LinearLayout mSavecontact;
	private RelativeLayout mUITelephone;
	private RelativeLayout mUICellphone;
	private RelativeLayout mUIEmail;
	
	/**
	 * The source handed to EMobileHttpClientData.getUserinfo, taken from the Intent's "url" extra.
	 */
	private String url;
	/**
	 * Starts as an empty ContactItem and is replaced only when the fetch returns a non-null item;
	 * the click handlers and the save action read it.
	 */
	private ContactItem mUserinfo;
	
	@Override
	public boolean _onCreate(Bundle savedInstanceState) {
		AppClose.getInstance().Add(this);
		context = this;
		mUserinfo = new ContactItem();
		
		setContentView(R.layout.main_userinfo);
		
		View mContent = this.findViewById(R.id.content_main);
		// 180 of 255 leaves the background about 71% opaque.
		mContent.getBackground().setAlpha(180);     //透明度  0~255
		
		mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreen_loading_style);
		
		mSavecontact = (LinearLayout) findViewById(R.id.userinfo_savecontact);
		mSavecontact.setOnClickListener(this);
		
		mUserinfoLayout = (RelativeLayout) findViewById(R.id.userinfo_bottom);
		mUITelephone = (RelativeLayout) findViewById(R.id.userinfo_play_telephone);
		mUITelephone.setOnClickListener(this);
		mUICellphone = (RelativeLayout) findViewById(R.id.userinfo_play_cellphone);
		mUICellphone.setOnClickListener(this);
		mUIEmail = (RelativeLayout) findViewById(R.id.userinfo_play_email);
		mUIEmail.setOnClickListener(this);
		
		mUserIcon = (ImageView)findViewById(R.id.userinfo_icon);
		//通过Intent对象获取传入的数据
		Intent mIntent = this.getIntent();
		//获取传递的url
		url = mIntent.getStringExtra("url");
		// The title is held in a local and only shown once the base class accepts creation and the
		// header view is bound.
		String mtitle = mIntent.getStringExtra("title");
		String micon  = mIntent.getStringExtra("icon");	
		if( micon != null && !"".equals(micon) ){
			//下载图片
			String mUrl = Constants.serverAdd.replace("client", "downloadpic");
			mUrl += ( "?url=" + micon + "&thumbnail=1");
			// The cache name is the text after the last slash, e.g. "a/b/c.png" gives "c.png";
			// with no slash lastIndexOf returns -1, so the whole string is used.
			String mName = micon.substring( (micon.lastIndexOf("/")+1) );
			
			AsyncImageLoader imagLoader = AsyncImageLoader.getIntance();
			// A non-null return is applied right away below; otherwise the callback sets the
			// drawable on the ImageView it is handed when the loader delivers one.
			Drawable cacheImage = imagLoader.loadDrawable(mUrl, mName, mUserIcon, new AsyncImageLoader.ILoadImageCallback() {                 
                @Override
                public void onObtainDrawable(Drawable drawable, ImageView imageView) {
                	   imageView.setImageDrawable(drawable);
                }
			 });
			 //local images
			 if(cacheImage != null)
			   mUserIcon.setImageDrawable(cacheImage);
   		}
		
		
		// The details stay hidden behind the loading layout until the fetch either succeeds or
		// fails.
		mUserinfoLayout.setVisibility(View.GONE);
		
		// The remaining views are looked up and the fetch is started only if the base class
		// accepts creation; getUserinfo's callbacks write to those views, so the fetch must start
		// after they are bound.
		if(super._onCreate(savedInstanceState) ){
			// 获得title左右区域UI引用
			backbutton = findViewById(R.id.btn_userinfo_top_back);
			title = (TextView) findViewById(R.id.text_userinfo_top_middle);
			title.setText(mtitle);	
			
			username 	= (TextView) findViewById(R.id.userinfo_name);
			position 	= (TextView) findViewById(R.id.userinfo_position);
			subsector 	= (TextView) findViewById(R.id.userinfo_subsector);
			department 	= (TextView) findViewById(R.id.userinfo_department);
			superior 	= (TextView) findViewById(R.id.userinfo_superior);
			state 		= (TextView) findViewById(R.id.userinfo_state);
			office 		= (TextView) findViewById(R.id.userinfo_office);
			telephone 	= (TextView) findViewById(R.id.userinfo_telephone_no);
			cellphone 	= (TextView) findViewById(R.id.userinfo_cellphone_no);
			email 		= (TextView) findViewById(R.id.userinfo_email_no);
			//拨打电话、发短信、发送邮件
			doTelephone 	= (ImageView) findViewById(R.id.userinfo_do_telephone);
			doCellphone 	= (ImageView) findViewById(R.id.userinfo_do_celephone);
			doSMS 			= (ImageView) findViewById(R.id.userinfo_do_sms);
			doEmail 		= (ImageView) findViewById(R.id.userinfo_do_email);
			
			backbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Going back empties FrameActivity's shared right-hand container rather than
					// finishing this activity.
					FrameActivity.rightArea.removeAllViews();
				}
			});
			
			getUserinfo();
		}
		return true;
	}
	
	
	/**
	 * Runs the HTTP call through EMobileTask.doAsync, with a Callable for the work, one Callback
	 * for the result and one for an exception.
	 */
	private void getUserinfo(){
		//异步获取用户信息
		EMobileTask.doAsync(context, null, null, 
			 new Callable<ContactItem>(){
				@Override
				public ContactItem call() throws Exception {
					return EMobileHttpClientData.getUserinfo(url);
				}
			},new Callback<ContactItem>(){
				@Override
				public void onCallback(ContactItem ci) {
					// A null result leaves the loading layout showing and mUserinfo unchanged.
					if( ci != null ){
						mUserinfo = ci;
						username.setText( ci.lastname );
						position.setText( ci.jobtitle );
						subsector.setText( ci.subcom );
						department.setText( ci.dept );
						superior.setText( ci.manager );
						state.setText( ci.status );
						office.setText( ci.location );
						telephone.setText( ci.telephone );
						// Action icons are hidden for null or empty fields, but the rows stay
						// clickable, and onClick shows a toast in that case.
						if( ci.telephone == null || ci.telephone.equals("") )
							doTelephone.setVisibility(View.GONE);	///不显示
						
						cellphone.setText( ci.mobile );
						if( ci.mobile == null || ci.mobile.equals("") ){
							doCellphone.setVisibility(View.GONE);	///不显示
							doSMS.setVisibility(View.GONE);
						}
						email.setText( ci.email );
						if( ci.email == null || ci.email.equals("") )
							doEmail.setVisibility(View.GONE);		///不显示
						
						mLoadingLayout.setVisibility(View.GONE);
						mUserinfoLayout.setVisibility(View.VISIBLE);
					}
				}
			},new Callback<Exception>(){
				@Override
				public void onCallback(Exception e) {
					// On failure the details layout is still revealed, showing whatever text the
					// views already hold.
					Toast.makeText(context, getResources().getString(R.string.get_userinfo_fail), Toast.LENGTH_SHORT).show();
					mLoadingLayout.setVisibility(View.GONE);
					mUserinfoLayout.setVisibility(View.VISIBLE);
					e.printStackTrace();
				}
			});
	}
	
	
	/**
	 * 插入某个联系人的操作
	 * @param context 
	 * @param contactInfo
	 */
	private static boolean doInsertIntoContact(Context context, ContactItem contactInfo){
		
		// Returns false when all four fields are null or when any step throws; otherwise it
		// returns true after each non-null field has been given its own Data row.
		boolean result = false;		
	
		try {
			if( contactInfo.lastname == null && contactInfo.mobile == null
					&& contactInfo.telephone == null && contactInfo.email == null ){
				return false;
			}
			ContentValues values = new ContentValues();
			// Inserting an empty raw contact yields the id that links every following Data row, so
			// each call creates a new contact.
			Uri rawContactUri = context.getContentResolver().insert(RawContacts.CONTENT_URI, values);
			long rawContactId = ContentUris.parseId(rawContactUri);
			// 往data表入姓名数据
			String name 		= contactInfo.lastname;
			String mobilenum 	= contactInfo.mobile;
			String phonenum 	= contactInfo.telephone;
			String emails 		= contactInfo.email;
			
			// Only null skips a row; an empty string is still written.
			if( name != null ){
				values.clear();
				values.put(StructuredName.RAW_CONTACT_ID, rawContactId);
				values.put(StructuredName.MIMETYPE,StructuredName.CONTENT_ITEM_TYPE);
				//检验名字是否为英文，非英文名字按长度对半拆分为姓和名
				int mLength = name.length()/2;
				String display_name = name;
				String given_name = name;
				String family_name = name;
				// A letters-only name is stored whole in the display, given and family fields
				// alike.
				if( !checkEnglishName(display_name) ){
					given_name = name.substring(mLength);
					family_name = name.substring(0, mLength);
				}
				values.put(StructuredName.DISPLAY_NAME, display_name);
				values.put(StructuredName.GIVEN_NAME, given_name);
				values.put(StructuredName.FAMILY_NAME, family_name);
				
				context.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
			}
			//往data表入手机号码数据
			if( mobilenum != null ){
				values.clear();
				values.put(Phone.RAW_CONTACT_ID, rawContactId);
				values.put(Phone.MIMETYPE,Phone.CONTENT_ITEM_TYPE);
				values.put(Phone.NUMBER, mobilenum);
				// The mobile number is stored as TYPE_MOBILE and the landline below as TYPE_WORK,
				// so both can sit on one contact.
				values.put(Phone.TYPE, Phone.TYPE_MOBILE);
			
				context.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
			}
			
			//往data表入固定电话数据
			if( phonenum != null ){
				values.clear();
				values.put(Phone.RAW_CONTACT_ID, rawContactId);
				values.put(Phone.MIMETYPE,Phone.CONTENT_ITEM_TYPE);
				values.put(Phone.NUMBER, phonenum);
				values.put(Phone.TYPE, Phone.TYPE_WORK);
			
				context.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
			}
			
			//往data表入email数据
			if( emails != null ){
				values.clear();
				values.put(Email.RAW_CONTACT_ID, rawContactId);
				values.put(Email.MIMETYPE,Email.CONTENT_ITEM_TYPE);
				values.put(Email.ADDRESS, emails);
				// The email is stored as a work address.
				values.put(Email.TYPE, Email.TYPE_WORK);
			
				context.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
			}
			
			result = true;
			
		} catch (Exception e) {
			// 插入失败时返回false
		}
		
		return result;
	}
	
	/**
	 * 校验是否为英文名字
	 */
	 private static boolean checkEnglishName(String name){
		  // True only if every character is an ASCII letter a–z or A–Z; spaces, digits and
		  // accented letters give false, and an empty string gives true because the loop never
		  // runs.
		  char[] temp = name.toCharArray();
		  int len = temp.length;
		  for(int i = 0; i < len; i++){
			  if((temp[i] >= 'a' && temp[i] <= 'z' ) || (temp[i] >= 'A' &&  temp[i] <= 'Z'))
				  continue;
			  else
				  return false;
		  }
		return true;
	 }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key, not only Back, finishes the activity, and returning true consumes the event.
		this.finish();
		return true;
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){

		case R.id.userinfo_savecontact:
			// Taps that KeyUtils.isFastDoubleClick(2000) flags are ignored, so rapid repeats are
			// not each turned into another contact.
			if(!KeyUtils.isFastDoubleClick(2000)){
				if( doInsertIntoContact(context,mUserinfo) ){
					DisplayToast("保存联系人到本地成功");
				}else{
					DisplayToast("保存联系人到本地失败");
				}
			}
			break;
		case R.id.userinfo_play_telephone:
			if( mUserinfo.telephone != null && !mUserinfo.telephone.equals("") ){
				//固定电话
				Uri mUri = Uri.parse("tel:" + mUserinfo.telephone);
		        // ACTION_DIAL opens the dialer with the number filled in. startActivity runs only
		        // when ActivityUtil.isExistIntentCanResponse returns true; otherwise the tap does
		        // nothing.
		        Intent it = new Intent(Intent.ACTION_DIAL, mUri);
		        if(ActivityUtil.isExistIntentCanResponse(it, this)){
		        	startActivity(it);
		        }
			}else{
				DisplayToast(context.getResources().getString(R.string.no_telephone));
			}
			break;	
		case R.id.userinfo_play_cellphone:
			//手机
			if( mUserinfo.mobile != null && !mUserinfo.mobile.equals("") ){
				// The dialog is built on FrameActivity.frameActivity, not on this activity. Its
				// positive button dials the mobile number and its negative button opens an SMS to
				// it through smsto.
				new AlertDialog.Builder(FrameActivity.frameActivity)
				.setTitle(context.getResources().getString(R.string.choose_tel_or_sms))
				.setMessage(mUserinfo.mobile)
				.setPositiveButton(context.getResources().getString(R.string.tel_to), new DialogInterface.OnClickListener() {										
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Uri mUri = Uri.parse("tel:" + mUserinfo.mobile);
   		 			Intent it = new Intent(Intent.ACTION_DIAL, mUri);
   		 			if(ActivityUtil.isExistIntentCanResponse(it, MainUserInfo.this)){
   		 				startActivity(it);
   		 			}
				}})
				.setNegativeButton( context.getResources().getString(R.string.sms_to), new DialogInterface.OnClickListener() {										
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri mUri = Uri.parse("smsto:" + mUserinfo.mobile);
   		 				Intent it = new Intent( Intent.ACTION_SENDTO, mUri);
   		 				if( ActivityUtil.isExistIntentCanResponse(it, MainUserInfo.this)){
   		 					startActivity(it);
   		 				}
					}})
				.show();
			}else{
				DisplayToast(context.getResources().getString(R.string.no_cellphone));
			}
			break;	
		case R.id.userinfo_play_email:
			//邮箱
			if( mUserinfo.email != null && !mUserinfo.email.equals("") ){
				// A mailto URI with ACTION_SENDTO targets apps that handle email addresses, and it
				// is launched under the same isExistIntentCanResponse check as the dial actions.
				Uri mUri = Uri.parse("mailto:" + mUserinfo.email);
	        	Intent it = new Intent(Intent.ACTION_SENDTO,mUri);
	        	if( ActivityUtil.isExistIntentCanResponse(it, MainUserInfo.this)){
		        	startActivity(it);
	        	}
			}else{
				DisplayToast(context.getResources().getString(R.string.no_email));
			}
			break;	
		}
	}
	

}
