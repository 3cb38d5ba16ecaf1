/*
 * Static request helpers that call the server's client endpoint and several plugin pages through
 * the shared EMobileApplication.mClient, turning JSON replies into beans or handing the raw JSON
 * back. Session state flows through Constants. getConfig fills Constants.config and stores the
 * encryption flags in preferences. login and reLogin read those flags and set
 * Constants.sessionKey, which nearly every later call then puts in its URL or form. Most list
 * parsers branch on Constants.serverVersion: versions starting with "3." or "2." send "wfs",
 * "docs" or "userKvList" arrays, and other versions send "list". Many parsers turn reply failures
 * into ServerMessageException, and hrSyncData copies changed server tables into local temp tables
 * and swaps them in.
 */
package com.calvivik.view.http;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.bean.Account;
import com.calvivik.view.bean.Config;
import com.calvivik.view.bean.ConfigResult;
import com.calvivik.view.bean.ContactItem;
import com.calvivik.view.bean.ContactsPage;
import com.calvivik.view.bean.GroupsItem;
import com.calvivik.view.bean.Menu;
import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.bean.ModuleGroup;
import com.calvivik.view.bean.NewListItem;
import com.calvivik.view.bean.NewListPage;
import com.calvivik.view.bean.NewsItem;
import com.calvivik.view.bean.NewsPage;
import com.calvivik.view.bean.QuickNews;
import com.calvivik.view.bean.WorkCenterMenuBean;
import com.calvivik.view.bean.WorkflowItem;
import com.calvivik.view.bean.WorkflowsPage;
import com.calvivik.view.common.CameraTool;
import com.calvivik.view.common.ObjectToFile;
import com.calvivik.view.exception.ServerMessageException;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.sqlite.EM_DataBase;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.StringUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static. The only state the class holds itself is the isHResouseLoading flag;
 * everything else goes through the shared client, Constants and the application preferences. The
 * suppression covers the deprecated org.apache.http types used for form pairs and file parts.
 */
@SuppressWarnings("deprecation")
public class EMobileHttpClientData {
	// 上传图片或文件服务器返回错误
	public static final int SEND_MEDIA_FAILURE = 2000;

	/**
	 *  根据url获取地址的配置信息
	 * @param clientVer
	 * @param serverAdd
	 * @return
	 * @throws Exception
	 */
	public static ConfigResult getConfig(String clientVer, String serverAdd)
			throws Exception {
		// Sends clientver, clienttype "android" and androidShowEScene "1" to the "getconfig"
		// method and maps the reply's "config" object onto a new Config. isScuess is set to true
		// only after every required key has been read and Constants.config has been replaced. Any
		// failure inside the try is printed, leaves isScuess unset and keeps the previous
		// Constants.config. A transport exception from postAndGetJson reaches the caller
		// unchanged, because the request runs before the try.
		ConfigResult result = new ConfigResult();
		EMobileHttpClient myclient = EMobileApplication.mClient;
		String url = serverAdd + "?method=getconfig";
		NameValuePair clientVerpara = new BasicNameValuePair("clientver",
				clientVer);
		NameValuePair clienttypepara = new BasicNameValuePair("clienttype",
				"android");
		NameValuePair para19 = new BasicNameValuePair("androidShowEScene", "1");
		JSONObject object = myclient.postAndGetJson(url, clientVerpara,
				clienttypepara,  para19);
		try {
			// "config" must be present. Without it, getJSONObject throws before anything is cached
			// or published.
			JSONObject config = object.getJSONObject("config");
			result.jsonStr = object.toString();
			// The whole reply is cached under "configResultJsonData" as soon as the config object
			// exists. A reply that fails later parsing is therefore still cached, even though
			// Constants.config is not updated.
			ObjectToFile.writeObject(result.jsonStr, "configResultJsonData");
			Config cf = new Config();
            try {
                // The three colours share one try, and a failure resets only navcolor to the
                // default. For example, a valid navcolor with a missing navbarcolor ends with
                // navcolor at the default, and navbarcolor and navbarselectcolor keep whatever the
                // new Config starts with.
                cf.navcolor = Color.parseColor(config.getString("navcolor"));
                cf.navbarcolor = Color.parseColor(config.getString("navbarcolor"));
                cf.navbarselectcolor = Color.parseColor(config.getString("navbarselectcolor"));
            } catch (Exception ex) {
                cf.navcolor = Color.parseColor("#017afd");
            }
            // A value that ActivityUtil.isNull accepts becomes "1", so the account switch shows
            // unless the server sends some other non-empty value.
            cf.showaccountswitch = ActivityUtil.getDataFromJson(config, "showaccountswitch");
            if(ActivityUtil.isNull(cf.showaccountswitch)){
                cf.showaccountswitch = "1";
            }
            // Flags in this block are on when the server value equals "1". This one is inverted:
            // the list shows unless "hideWfSignuture" is "1".
            cf.showLoadOperationList = !"1".equals(ActivityUtil.getDataFromJson(config, "hideWfSignuture"));
            cf.ganaralavatar = "1".equals(ActivityUtil.getDataFromJson(config, "ganaralavatar"));
            cf.moreaccount = "1".equals(ActivityUtil.getDataFromJson(config, "moreaccount"));
            cf.favourite = "1".equals(ActivityUtil.getDataFromJson(config, "favourite"));
            
            cf.hasDocCenter = "1".equals(ActivityUtil.getDataFromJson(config, "newdoc"));
            cf.hasWebDoc = "1".equals(ActivityUtil.getDataFromJson(config, "webdoc"));
            cf.hasPraise = "1".equals(ActivityUtil.getDataFromJson(config, "newdocreply"));
            cf.hasAdvanceFlow = "1".equals(ActivityUtil.getDataFromJson(config, "workflowadsearch"));
            cf.mutiLineEnable = "1".equals(ActivityUtil.getDataFromJson(config, "mutiLineEnable"));
            cf.hideLeftMenu = "1".equals(ActivityUtil.getDataFromJson(config, "hideLeftMenu"));
            
            cf.appscn = ActivityUtil.getDataFromJson(config, "cid"); 
            cf.isShowAllWebView = "1".equals(ActivityUtil.getDataFromJson(config, "isShowAllWebView"));
            // This flag is also inverted, so "1" turns it off. login can later only switch it
            // further off, through the reply's "isAllowJailBreak".
            cf.isAllowJailBreakForLocation = !"1".equals(ActivityUtil.getDataFromJson(config, "isAllowJailBreakForLocation"));
            cf.autoCloseDownload = "1".equals(ActivityUtil.getDataFromJson(config, "autoCloseDownload"));
            cf.isOpenPadFace = "1".equals(ActivityUtil.getDataFromJson(config, "isOpenPadFace"));
            cf.isUseKuangShi = "1".equals(ActivityUtil.getDataFromJson(config, "isUseKuangShi"));
            cf.encryptpassword = "1".equals(ActivityUtil.getDataFromJson(config, "encryptpassword"));
            cf.clientEncryptPassword = "1".equals(ActivityUtil.getDataFromJson(config, "clientEncryptPassword"));
            cf.encryptloginid = "1".equals(ActivityUtil.getDataFromJson(config, "encryptloginid"));
            try {
                // A missing or non-integer "showcreate" gives 0.
                cf.showCreate = config.getInt("showcreate");
            } catch (Exception e) {
                cf.showCreate = 0;
            }
            // Without the key, downloadUrl keeps the value the new Config starts with.
            if(config.has("downloadUrl")){
                cf.downloadUrl = ActivityUtil.getDataFromJson(config, "downloadUrl");
            }
            // "version" is required: getString throws when the key is absent, which ends parsing
            // with isScuess unset. An empty value becomes "3.0", which the list parsers below
            // treat as a server that sends the older "wfs", "docs" or "userKvList" arrays.
            String serVersionNum = config.getString("version");
            if (serVersionNum == null || serVersionNum.equals("")) {
                serVersionNum = "3.0";
            }
                            
                            // Constants.serverVersion is copied from this value further down, once
                            // all parsing has succeeded.
                            cf.version = serVersionNum;
                            
                            // "logo" is required. A value containing "http" anywhere is used as it
                            // is; any other value is treated as a path and appended to the server
                            // address with "/client.do" removed. For example, an address ending in
                            // "/client.do" and a logo of "/img/logo.png" give that address with
                            // "/img/logo.png" in place of "/client.do".
                            String logo = config.getString("logo");
                            if (logo != null && !"".equals(logo)) {
                                if (logo.indexOf("http") > -1) {
                                    cf.logo = logo;
                                } else {
                                    cf.logo = serverAdd.replace("/client.do", "") + logo;
                                }
                            }

                            try {
                                // "welcom" is used when it has non-blank text. A blank "welcom"
                                // falls back to "welcometitle". When "welcom" is missing, the
                                // catch tries "welcometitle" and finally uses "".
                                if (config.getString("welcom").trim().length() >0) { // 优先用配置welcom
                                    cf.welcom = config.getString("welcom");
                                } else {
                                    cf.welcom = config.getString("welcometitle");
                                }
                            } catch (JSONException e2) {
                                
                                try {
                                    cf.welcom = config.getString("welcometitle");
                                } catch (Exception e) {
                                    cf.welcom = "";
                                }

                            }
                            // Resolved the same way as the logo, but read through
                            // ActivityUtil.getDataFromJson and skipped when that yields null or
                            // empty text.
                            String padbgimg = ActivityUtil.getDataFromJson(config, "padbgimg");
                            if (padbgimg != null && !"".equals(padbgimg)) {
                                if (padbgimg.indexOf("http") > -1) {
                                    cf.padbgimg = padbgimg;
                                } else {
                                    cf.padbgimg = serverAdd.replace("/client.do", "") + padbgimg;
                                }
                            }
                            // Both keys are required, and a missing one aborts the whole parse.
                            cf.headtext = config.getString("headtext");
                            cf.footext = config.getString("footext");
                            try {
                                cf.welcomeTitle = config.getString("welcometitle");
                            } catch (Exception e) {
                                cf.welcomeTitle = "";
                            }
                            try {
                                // A non-empty "loginpageinfo" replaces the footer text read just
                                // above.
                                cf.loginPageInfo = config.getString("loginpageinfo");
                                if(!"".equals(cf.loginPageInfo)){
                                    cf.footext = cf.loginPageInfo;
                                }
                            } catch (Exception e) {
                                cf.loginPageInfo = "";
                            }
                            try {
                                // Only an all-digit value is kept. "15" stays, while "15m", "" or
                                // a missing key all become "30".
                                cf.cachetime = config.getString("cachetime");
                                if (!cf.cachetime.matches("[0-9]+")) {
                                    cf.cachetime = "30";
                                }
                            } catch (Exception e) {
                                cf.cachetime = "30";
                            }

                            try {
                            	cf.workflowview = "1";
                            } catch (Exception e) {
                            	cf.workflowview = "1";
                            	e.printStackTrace();
                            }
                            
                            try {
                                // A missing "newschedule" gives "".
                                cf.newschedule = config.getString("newschedule");
                            } catch (Exception e) {
                                cf.newschedule = "";
                                e.printStackTrace();
                            }
                            try {
                                // The four keys share one try, so one missing key resets all four
                                // to their defaults, including those already read. For example, a
                                // reply with "name" but no "pagesize" ends with the default name,
                                // "0", "10" and "0".
                                cf.name = config.getString("name");
                                cf.loginpolicy = config.getString("loginpolicy");
                                cf.pagesize = config.getString("pagesize");
                                cf.opengps = config.getString("opengps");
                            } catch (Exception e) {
                                cf.name = "E-mobile";
                                cf.loginpolicy = "0";
                                cf.pagesize = "10";
                                cf.opengps = "0";
                            }

                            // Constants.config is assigned only here, after every field above has
                            // been set, so this call never publishes a half-filled Config.
                            Constants.config = cf;
                            Constants.serverVersion = cf.version;
                            // 将服务器下载的pad背景图保存到sharedpreference
                            SharedPreferences mPref = EMobileApplication.mPref;
                            // login and reLogin read these preferences to decide whether to
                            // encrypt the login id and password. getConfig must therefore run
                            // before them for a server's encryption settings to take effect. Each
                            // write commits on its own.
                            mPref.edit().putString("welcomepadbgimg", Constants.config.padbgimg).commit();
                            // 将加密同步配置保存
                            mPref.edit().putBoolean("encryptpassword", Constants.config.encryptpassword).commit();
                            mPref.edit().putBoolean("clientEncryptPassword", Constants.config.clientEncryptPassword).commit();
                            mPref.edit().putBoolean("encryptloginid", Constants.config.encryptloginid).commit();
                            result.isScuess = true;
                        } catch (Exception e) {
                            e.printStackTrace();
		}
		return result;
	}

	public static JSONObject collectionFace(String img_path,
			CustomMultipartEntity mpEntity) throws Exception {
		// Returns null without any request when img_path is null.
		JSONObject mJsonObject = null;
		
		if (img_path == null) {
			return mJsonObject;
		}
		// A fresh id from StringUtil.getUid becomes this upload's uploadKey. The method name goes
		// in the form fields, while the session key rides in the URL.
		String uid = StringUtil.getUid();
		File imageFile = new File(img_path);
		EMobileHttpClient myclient = EMobileApplication.mClient;

		String url = Constants.serverAdd + "?sessionkey="
				+ Constants.sessionKey;
		Map<String, String> params = new HashMap<String, String>();
		params.put("uploadFileName", imageFile.getName());
		params.put("uploadContentType", "image/png");
		params.put("uploadKey", uid);
		params.put("method", "faceUpload");
		// The image is added to the caller's entity as the "file" part, so the entity passed in
		// carries this part after the call.
		mpEntity.addPart("file", new FileBody(imageFile));
		mJsonObject = myclient.uploadMediaFiles(url, params, mpEntity);
		return mJsonObject;
	}
	
	
	public static JSONObject sendWebChatRequest(String uid, String fileName, String uploadKey, String resourceids,
			String targetId, String imagefileid) throws Exception {
		EMobileHttpClient myclient = EMobileApplication.mClient;
		//ecology/mobile/plugin/2/imageFileUpload.jsp?operation=saveimagefile&uploadname=ts.jpg&uploaddata=emobile:upload:weohwleo32
		String url = Constants.serverAdd.replace("/client.do", "") + "/mobile/plugin/2/imageFileUpload.jsp";
		// The plugin page sits beside the client endpoint, so its address is the server address
		// with "/client.do" removed.
		NameValuePair p1 = new BasicNameValuePair("operation", "saveimagefile");
		NameValuePair p2 = new BasicNameValuePair("uploadname", fileName);
		NameValuePair p3 = null;
		// The image is identified in one of two ways. With an imagefileid, uploaddata is sent
		// empty. Otherwise uploaddata is uploadKey prefixed with "emobile:upload:", referring to
		// an earlier upload.
		if (StringUtil.isNotEmpty(imagefileid)) {
			p3 = new BasicNameValuePair("uploaddata", "");
		}else{
			p3 = new BasicNameValuePair("uploaddata", "emobile:upload:" + uploadKey);
		}
		NameValuePair p4 = new BasicNameValuePair("from", "chat");
		NameValuePair p5 = new BasicNameValuePair("targetid", targetId);
		NameValuePair p6 = new BasicNameValuePair("resourceids",  resourceids);
		NameValuePair p7 = new BasicNameValuePair("imagefileid",  imagefileid);//包含一个imagefileid 而不包含uploadKey
		NameValuePair p8 = new BasicNameValuePair("resourcetype",  "2");
		JSONObject jObject = myclient.postAndGetJsonForUploadPhoto(url, p1,p2,p3,p4,p5,p6,p7,p8);
		return jObject;
	}
	
	public static JSONObject getSignList(String moduleid,
			String scopeid, String pageindex, String pagesize,
			String beginQueryDate, String endQueryDate,String operaterId,String signType) throws Exception {
		EMobileHttpClient myclient = EMobileApplication.mClient;
		// The method, the operation and the session key ride in the URL query, while the filter,
		// date and paging values go in the form body.
		String url = Constants.serverAdd
				+ "?method=postjson&operation=getList&sessionkey="
				+ Constants.sessionKey; 
		NameValuePair p2 = new BasicNameValuePair("module", moduleid);
		NameValuePair p3 = new BasicNameValuePair("scope", scopeid);
		NameValuePair p4 = new BasicNameValuePair("pageindex", pageindex);
		NameValuePair p5 = new BasicNameValuePair("pagesize", pagesize);
		NameValuePair p6 = new BasicNameValuePair("beginQueryDate", beginQueryDate);
		NameValuePair p7 = new BasicNameValuePair("endQueryDate",  endQueryDate);
		NameValuePair p8 = new BasicNameValuePair("operaterId",  operaterId);
		NameValuePair p9 = new BasicNameValuePair("signType",  signType);
		JSONObject jObject = myclient.postAndGetJson(url, p2,p3,p4,p5,p6,p7,p8,p9);
		return jObject;
	}
	
	public static JSONObject sendCommentPhotoRequest(String uid, String fileName, String uploadKey) throws Exception {
		EMobileHttpClient myclient = EMobileApplication.mClient;
		    //ecology/mobile/plugin/2/imageFileUpload.jsp?operation=saveimagefile&uploadname=ts.jpg&uploaddata=emobile:upload:weohwleo32
			String url = Constants.serverAdd.replace("/client.do", "") + "/mobile/plugin/2/imageFileUpload.jsp";
			// Uses the same page and fields as sendWebChatRequest, minus the chat fields. The
			// image is always named by the "emobile:upload:" prefix plus uploadKey.
			NameValuePair p1 = new BasicNameValuePair("operation", "saveimagefile");
			NameValuePair p2 = new BasicNameValuePair("uploadname", fileName);
			NameValuePair p3 = new BasicNameValuePair("uploaddata", "emobile:upload:" + uploadKey);
			
			JSONObject jObject = myclient.postAndGetJsonForUploadPhoto(url, p1,p2,p3);
			return jObject;
	}
	
	public static JSONObject addSign(String url,String latitudeLongitude, String address,String remark,String attachmentIds) throws Exception {
		// The caller supplies the full URL, including any method and session parameters; only the
		// location, remark and attachment fields are added here. Failures are printed and rethrown
		// unchanged, so on failure nothing is returned.
		JSONObject jObject = new JSONObject();
		try {
			EMobileHttpClient myclient = EMobileApplication.mClient;
			NameValuePair p1 = new BasicNameValuePair("latitudeLongitude", latitudeLongitude);
			NameValuePair p01 = new BasicNameValuePair("address", address);
			NameValuePair p2 = new BasicNameValuePair("remark", remark);
			NameValuePair p3 = new BasicNameValuePair("attachmentIds", attachmentIds);
			jObject = myclient.postAndGetJson(url, p1,p01,p2,p3);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return jObject;
	}

	public static JSONObject doCal(String url,String detailid, String title,
			String notes, String startdate, String enddate, String urgentlevel,
			String touser, String scheduletype, String alarmway,
			String alarmstart, String alarmend) {
		// Unlike addSign, every exception is swallowed here. The caller gets an empty JSONObject
		// on failure and the server's reply otherwise, so it must tell the two apart by the
		// reply's content.
		JSONObject jObject = new JSONObject();
		try {
			EMobileHttpClient myclient = EMobileApplication.mClient;
			NameValuePair p1 = new BasicNameValuePair("detailid", detailid);
			NameValuePair p2 = new BasicNameValuePair("title", title);
			NameValuePair p3 = new BasicNameValuePair("notes", notes);
			NameValuePair p4 = new BasicNameValuePair("startdate", startdate);
			NameValuePair p5 = new BasicNameValuePair("enddate", enddate);
			NameValuePair p6 = new BasicNameValuePair("urgentlevel", urgentlevel);
			NameValuePair p7 = new BasicNameValuePair("touser", touser);
			NameValuePair p8 = new BasicNameValuePair("scheduletype", scheduletype);
			NameValuePair p9 = new BasicNameValuePair("alarmway", alarmway);
			NameValuePair p10 = new BasicNameValuePair("alarmstart", alarmstart);
			NameValuePair p11 = new BasicNameValuePair("alarmend", alarmend);
			jObject = myclient.postAndGetJson(url, p1,p2,p3,p4,p5,p6,p7,p8,p9,p10,p11);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jObject;	
	}
	
	
	

	/**
	 * 登录成功后的数据获取
	 * @param context
	 * @param username
	 * @param password
	 * @param clientVersion
	 * @param DeviceUDID
	 * @param token
	 * @param clientOs
	 * @param clientOsVer
	 * @param language
	 * @param country
	 * @param authcode
	 * @param dynapass
	 * @param tokenpass
	 * @return
	 * @throws ServerMessageException
	 */
	public static Map<String, List<?>> login(final Context context,
			String username,String password, String clientVersion, String DeviceUDID,
			String token, String clientOs, String clientOsVer, String language,String country,
			String authcode, String dynapass, String tokenpass, boolean isReLogin) throws Exception {
		// Constants.config must already hold a Config from getConfig. The reply handling writes
		// into it and reads isOpenPadFace and isAllowJailBreakForLocation from it, and if that
		// dereference fails it lands in the catch below and surfaces as a ServerMessageException.
		// The returned map holds "modules", plus "groups" for servers that
		// ActivityUtil.isServierVersionLagerThanFour accepts.
		EMobileHttpClient myclient = EMobileApplication.mClient;

		String url = Constants.serverAdd;
		SharedPreferences pref = EMobileApplication.mPref;
		// The channel id stored under "BDChannelId" is what goes out as "token". When that
		// preference is unset, "" is sent.
		String channelId = pref.getString("BDChannelId", "");
		NameValuePair p1 = new BasicNameValuePair("method", "login");

		NameValuePair p2 = new BasicNameValuePair("loginid", username);
		NameValuePair p3 = new BasicNameValuePair("password", password);

		NameValuePair p4 = new BasicNameValuePair("isneedmoulds", "1");
		NameValuePair p5 = new BasicNameValuePair("client", "1");
		NameValuePair p6 = new BasicNameValuePair("clientver", clientVersion);
		NameValuePair p7 = new BasicNameValuePair("udid", DeviceUDID);
		NameValuePair p8 = new BasicNameValuePair("token", channelId);
		NameValuePair p9 = new BasicNameValuePair("clientos", clientOs);

		NameValuePair p10 = new BasicNameValuePair("clientosver", clientOsVer);
		NameValuePair p11 = new BasicNameValuePair("clienttype", "android");

		NameValuePair p12 = new BasicNameValuePair("language", language);
		NameValuePair p13 = new BasicNameValuePair("country", country);

		NameValuePair p14 = new BasicNameValuePair("authcode", authcode);
		NameValuePair p15 = new BasicNameValuePair("dynapass", dynapass);
		NameValuePair p16 = new BasicNameValuePair("tokenpass", tokenpass);
		NameValuePair p17 = new BasicNameValuePair("relogin", isReLogin ? "1" : "0");
		NameValuePair p18 = new BasicNameValuePair("ispad", "1");
		NameValuePair p19 = new BasicNameValuePair("clientuserid", "");
		
		NameValuePair p20 = new BasicNameValuePair("encryptpassword", "0");
        NameValuePair p21 = new BasicNameValuePair("encryptloginid", "0");
        // When either encryption flag stored by getConfig is set, the password sent is the
        // encrypted, trimmed Constants.pass rather than the password argument, so Constants.pass
        // must hold the same password before this call. Likewise the login id comes from
        // Constants.user when "encryptloginid" is set. The companion flags tell the server which
        // fields arrive encrypted.
        if(pref.getBoolean("clientEncryptPassword", false) || pref.getBoolean("encryptpassword", false)){
        	p3 = new BasicNameValuePair("password", 
        			ActivityUtil.getEncString(Constants.pass.trim()));
        	p20 = new BasicNameValuePair("encryptpassword", "1");
        }
        if(pref.getBoolean("encryptloginid", false)){
        	p2 = new BasicNameValuePair("loginid", 
        			ActivityUtil.getEncString(Constants.user.trim()));
        	p21 = new BasicNameValuePair("encryptloginid", "1");
        }
		
		Map<String, List<?>> returnMap = new HashMap<String, List<?>>();
		List<MenuItem> menus = new ArrayList<MenuItem>();
		// The request runs outside the try. Network errors therefore reach the caller as they are,
		// while any failure while reading the reply becomes a ServerMessageException.
		JSONObject object = myclient.postAndGetJson(url, p1, p2, p3, p4, p5,
				p6, p7, p8, p9, p10, p11, p12, p13, p14, p15, p16,p17,p18,p19,p20,p21);
		try {
			// These values are recorded before the reply is checked, so they stay set even when
			// the reply then turns out to lack "sessionkey".
			EMobileApplication.mApplication.setServerAdd(Constants.serverAdd);
			EMobileApplication.mApplication.setUserName(username);
			EMobileApplication.mApplication.setPassWord(password);
			// Group creation defaults to on. It is switched off only when the reply carries
			// "creategroupchat" with a value other than "1".
			Constants.config.showCreateGroup = true;
			if(object.has("creategroupchat")){
				Constants.config.showCreateGroup = "1".equals(ActivityUtil.getDataFromJson(object, "creategroupchat"));;
			}
			// These visibility flags default to on, and only the literal "false" hides them.
			// openfireModule, by contrast, needs the literal "true".
			Constants.config.shouldShowOrganization = !"false".equals(ActivityUtil.getDataFromJson(object, "hrmorgshow"));
			Constants.config.isOpenfireModule = "true".equals(ActivityUtil.getDataFromJson(object, "openfireModule"));
			Constants.config.openfireHost = ActivityUtil.getDataFromJson(object, "openfireHost");
			Constants.config.openfireDomain = ActivityUtil.getDataFromJson(object, "openfireDomain");
			Constants.config.mysubordinateshow = !"false".equals(ActivityUtil.getDataFromJson(object, "mysubordinateshow"));
			Constants.config.sameDepartmentshow = !"false".equals(ActivityUtil.getDataFromJson(object, "sameDepartmentshow"));
			Constants.config.commonGroupshow = !"false".equals(ActivityUtil.getDataFromJson(object, "commonGroupshow"));
			Constants.config.groupChatshow = !"false".equals(ActivityUtil.getDataFromJson(object, "groupChatshow"));
			Constants.config.allPeopleshow = !"false".equals(ActivityUtil.getDataFromJson(object, "allPeopleshow"));
			Constants.config.forceUpdate = "1".equals(ActivityUtil.getDataFromJson(object, "forceUpdate"));
			/*"faceScan":"1"//是否进行人脸采集（1采集、0不采集），
			 * "faceStatusEdit":"0"//是否可编辑人脸认证（1可编辑、0不可编），
			 * "openfaceanalyse":"1"//是否开启人脸识别（1开启、0不开启）*/
			if(Constants.config.isOpenPadFace){
				// Face settings come from the reply only when getConfig enabled isOpenPadFace;
				// otherwise all four are forced off. faceStatusEdit is true when the server sends
				// "0", the reverse of the other three.
				Constants.config.faceStatusEdit = "0".equals(ActivityUtil.getDataFromJson(object, "faceStatusEdit"));;
				Constants.config.shouldFaceVertify = "1".equals(ActivityUtil.getDataFromJson(object, "openfaceanalyse"));;
				Constants.config.shouldCollectionFace = "1".equals(ActivityUtil.getDataFromJson(object, "faceScan"));;
				Constants.config.collectionFaceHideBack = "1".equals(ActivityUtil.getDataFromJson(object, "collectionFaceHideBack"));;
			}else {
				Constants.config.faceStatusEdit = false;
				Constants.config.shouldFaceVertify = false;
				Constants.config.shouldCollectionFace = false;
				Constants.config.collectionFaceHideBack = false;
			}
			EMobileApplication.selfsecurity = "1".equals(ActivityUtil.getDataFromJson(object, "selfsecurity"));
			// This can only narrow the setting. A location setting already off from getConfig
			// stays off, and one that is on turns off when the reply sends "0".
			if(Constants.config.isAllowJailBreakForLocation){
				Constants.config.isAllowJailBreakForLocation = !"0".equals(ActivityUtil.getDataFromJson(object, "isAllowJailBreak"));
			}
			Constants.config.hasBroadCast ="1".equals(ActivityUtil.getDataFromJson(object, "hasBroadCast"));//默认关闭
			Constants.config.hasBroadCast = false;
			
			// Two reply forms are accepted. With "ryudid", the app key comes from the manifest
			// meta-data. Without it, "ryudidNew" and "rongAppKey" in the reply supply both values.
			// The form found is also saved under "newOrold" further down.
			String ryudid = "";
			String rongAppKey = "";
			if(object.has("ryudid")){
				ryudid = ActivityUtil.getDataFromJson(object, "ryudid");
				rongAppKey = ActivityUtil.getMetaValue(context, "RONG_CLOUD_APP_KEY");
			}else{
				ryudid = ActivityUtil.getDataFromJson(object, "ryudidNew");
				rongAppKey = ActivityUtil.getDataFromJson(object, "rongAppKey");
			}
			
			EMobileApplication.mPref.edit().putString("ryudid", ryudid).commit();
			/**
			 *  配置消息中心可用
			 */
			if(StringUtil.isNotEmpty(ryudid) && StringUtil.isNotEmpty(rongAppKey)){
				// The message centre turns on only when both values are non-empty. Nothing in this
				// method sets it back to false, so when they are empty a true value from an
				// earlier login persists.
				Constants.config.messagecenter = true;
				if(object.has("messagetypes")){
					// Constants.messageTypes is replaced only when "messagetypes" is present;
					// otherwise the list from an earlier login stays.
					List<Map<String,String>> types = new ArrayList<>();
					JSONArray messagetypes = object.getJSONArray("messagetypes");
					for(int i = 0;i<messagetypes.length();i++){
						Map<String,String> map = new HashMap<>();
						JSONObject obj = (JSONObject) messagetypes.get(i);
						String id = ActivityUtil.getDataFromJson(obj, "id");
						String typename = ActivityUtil.getDataFromJson(obj, "typename");
						String messageicon = ActivityUtil.getDataFromJson(obj, "messageicon");
						map.put("id", id);
						map.put("typename", typename);
						map.put("messageicon", messageicon);
						types.add(map);
						// replace swaps only the "/client.do" endpoint, so ".../client.do" becomes
						// ".../downloadpic.do". The icon is passed as the url parameter with
						// thumbnail=1.
						String imageUrl = Constants.serverAdd.replace("/client.do", "/downloadpic.do")+"?url="+messageicon+"&thumbnail=1";
						// Each type's icon is prefetched into the image cache. A missing cached
						// file is fetched, a zero-length one is deleted and fetched again, and a
						// non-empty one is left as it is.
						File f = ImageLoader.getInstance(context).getFileCache().getFile(imageUrl);
						if(f == null || !f.exists()){
							ImageLoader.getInstance(context).getHeadFile(imageUrl);
						}else{
							if(f.length() == 0){
								f.delete();
								ImageLoader.getInstance(context).getHeadFile(imageUrl);
							}
						}
					}
					Constants.messageTypes = types;
				}
			}
			// The key is handed to the application and to ActivityUtil even when it is empty.
			EMobileApplication.mApplication.setRYappKey(rongAppKey);
			ActivityUtil.setAppKey(rongAppKey);
			List<Menu> navList = new ArrayList<Menu>();
			// A non-empty "navigation" array defines the bottom menu. Item URLs that do not start
			// with "http" get the server address minus "/client.do" put in front of them. Without
			// the array, four built-in entries with ids "1" to "4" are used, and the first is
			// marked default.
			JSONArray navigation = ActivityUtil.getArrDataFromJson(object, "navigation");
			if(navigation != null && navigation.length() != 0){
				for(int i=0;i<navigation.length();i++){
					JSONObject jsonItem = navigation.getJSONObject(i);
					Menu menu = new Menu();
					menu.id = ActivityUtil.getDataFromJson(jsonItem, "id");
					menu.defaultItem = ActivityUtil.getDataFromJson(jsonItem, "default");
					menu.url = ActivityUtil.getDataFromJson(jsonItem, "url");
					if(!StringUtil.isEmpty(menu.url) && !menu.url.startsWith("http")){
						menu.url = Constants.serverAdd.replace("/client.do", "")+menu.url;
					}
					menu.displayname = ActivityUtil.getDataFromJson(jsonItem, "displayname");
						navList.add(menu);
				}
			}else{
				Menu msgMenu = new Menu();
				msgMenu.id = "1";
				msgMenu.displayname = context.getString(R.string.discover_message);
				msgMenu.defaultItem = "1";
				navList.add(msgMenu);
				Menu appMenu = new Menu();
				appMenu.id = "2";
				appMenu.displayname = context.getString(R.string.application);
				navList.add(appMenu);
				Menu addressMenu = new Menu();
				addressMenu.id = "3";
				addressMenu.displayname = context.getString(R.string.address_list);
				navList.add(addressMenu);
				Menu myMenu = new Menu();
				myMenu.id = "4";
				myMenu.displayname = context.getString(R.string.doc_mine);
				navList.add(myMenu);
			}
			if(!navList.isEmpty()){
				// The menu is cached under "bottom_menu" for screens that read it later.
				ObjectToFile.writeObject(navList, "bottom_menu");
			}
			
			// "sessionkey" and "headpic" are required, and a missing one fails the whole login.
			// The session key must be set before getUserinfo below, which appends it to its URL.
			Constants.sessionKey = object.getString("sessionkey");
			String headpic = object.getString("headpic");
			Constants.headpic = headpic;
			// 保存用户头像链接地址
			EMobileApplication.mPref.edit().putString("userHeadpic", headpic)
					.commit();

			try {
				// A missing or non-integer value gives 0.
				Constants.createworkflow = object.getInt("createworkflow");
			} catch (Exception e2) {
				Constants.createworkflow = 0;
			}
			
			JSONArray jsonArray_groups = ActivityUtil.getArrDataFromJson(object, "groups");
			List<GroupsItem> groupsItems = new ArrayList<GroupsItem>();
			for (int i = 0; i < jsonArray_groups.length(); i++) {
				JSONObject jsobj = jsonArray_groups.getJSONObject(i);
				GroupsItem item = new GroupsItem();
				item.id = ActivityUtil.getDataFromJson(jsobj, "id");
				item.description = ActivityUtil.getDataFromJson(jsobj, "description");
				item.name = ActivityUtil.getDataFromJson(jsobj,"name");
				item.iconname= ActivityUtil.getDataFromJson(jsobj, "iconname");
				item.showorder= ActivityUtil.getDataFromJson(jsobj, "showorder");
				groupsItems.add(item);
			}
			// The previous group list is cleared in place before it is replaced, so any code still
			// holding the old list sees it empty.
			if(EMobileApplication.appGroups != null){
				EMobileApplication.appGroups.clear();
			}
			EMobileApplication.appGroups = groupsItems;
			
			// Each module needs label, iconname, scope, module, count and unread as JSON strings.
			// A missing key or a non-string value throws and fails the login. component, url and
			// counturl are read through the lenient helper instead.
			JSONArray jsonArray = object.getJSONArray("modules");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsobj = jsonArray.getJSONObject(i);
				MenuItem mi = new MenuItem();
				mi.lable = (String) jsobj.get("label");
				mi.iconname = (String) jsobj.get("iconname");
				mi.scope = (String) jsobj.get("scope");
				mi.module = (String) jsobj.get("module");
				mi.count = (String) jsobj.get("count");
				mi.unread = (String) jsobj.get("unread");
				mi.component = ActivityUtil.getDataFromJson(jsobj, "component");
				mi.url = ActivityUtil.getDataFromJson(jsobj, "url");
				mi.counturl = ActivityUtil.getDataFromJson(jsobj, "counturl");
				// Only module "-4" reads the andr fields.
				if("-4".equals(mi.module)){
					mi.andr = ActivityUtil.getDataFromJson(jsobj, "andr");
					mi.andr_url = ActivityUtil.getDataFromJson(jsobj, "andr_url");
				}
				if(ActivityUtil.isServierVersionLagerThanFour(Constants.serverVersion)){//版本大于4的服务器才有以下项
					// Here id and group are required, whereas getMenus tolerates their absence.
					mi.id = jsobj.getString("id");
					mi.group = jsobj.getString("group");
				}
				// The server's unread value is overwritten, so every module starts at "0".
				mi.unread = "0";
				// Modules "6" and "12" are left out of the list.
				if(!("6".equals(mi.module))){
					if (!("12".equals(mi.module))) {
						menus.add(mi);
					}
				}
				
			}
			
			// The list is published both to EMobileApplication.navItems and in the returned map.
			EMobileApplication.navItems = menus;
			returnMap.put("modules", menus);

			if (ActivityUtil.isServierVersionLagerThanFour(Constants.serverVersion)) {
				try {
					// The old list is cleared in place and the field nulled before the rebuild. If
					// anything below fails, the field is set to an empty list, so a failure in
					// quick entries does not fail the login.
					if (null != WorkCenterActivity.qList) {
						WorkCenterActivity.qList.clear();
					}
					WorkCenterActivity.qList = null;
					List<QuickNews> qList = new ArrayList<QuickNews>();

					// Local entries come first: the "12" entry when group creation is allowed,
					// then the "-1006" entry when hasBroadCast is set. Server entries with module
					// "12" are skipped, so that entry appears only through the local rule.
					if (Constants.config.showCreateGroup) {
						QuickNews quickNews = new QuickNews();
						quickNews.module = "12";
						quickNews.componentid = "12";
						quickNews.label = context.getString(R.string.group_chat);
						qList.add(quickNews);
					}
					if (Constants.config.hasBroadCast) {
						QuickNews quickNews = new QuickNews();
						quickNews.module = "-1006";
						quickNews.componentid = "-1006";
						quickNews.label = context.getString(R.string.send_broadcast);
						qList.add(quickNews);
					}
					
					JSONArray quckNews = object.getJSONArray("quicknews");
					if (quckNews.length() > 0) {
						for (int i = 0; i < quckNews.length(); i++) {
							QuickNews quickNews = new QuickNews();
							JSONObject item = quckNews.getJSONObject(i);
							quickNews.id = ActivityUtil.getDataFromJson(item, "id");
							// Both module and componentid take the reply's "componentid", whereas
							// getMenus reads "module".
							quickNews.module = ActivityUtil.getDataFromJson(item, "componentid");
							quickNews.scope = ActivityUtil.getDataFromJson(item, "scope");
							quickNews.url = ActivityUtil.getDataFromJson(item, "url");
							quickNews.iconName = ActivityUtil.getDataFromJson(item, "iconname");
							quickNews.label = ActivityUtil.getDataFromJson(item, "label");
							quickNews.componentid = ActivityUtil.getDataFromJson(item, "componentid");
							if (!("12".equals(quickNews.module))) {
								qList.add(quickNews);
							}
						}
					}
					WorkCenterActivity.qList = qList;
				} catch (Exception e1) {
					e1.printStackTrace();
					WorkCenterActivity.qList = new ArrayList<QuickNews>();
				}
				
				// This second pass over "groups" uses strict getString, so a group missing any of
				// its five fields fails the login. The first pass above read the same fields
				// leniently.
				List<ModuleGroup> groups = new ArrayList<ModuleGroup>();
				JSONArray jsonArrayGroups = object.getJSONArray("groups");
				for (int i = 0; i < jsonArrayGroups.length(); i++) {
					JSONObject jsobj = jsonArrayGroups.getJSONObject(i);
					ModuleGroup mg = new ModuleGroup();
					mg.id = jsobj.getString("id");
					mg.name = jsobj.getString("name");
					mg.description = jsobj.getString("description");
					mg.showorder = jsobj.getString("showorder");
					mg.iconname = jsobj.getString("iconname");
					groups.add(mg);
				}
				returnMap.put("groups", groups);
			} else {
				// Servers that the version check rejects get an empty quick list.
				WorkCenterActivity.qList = new ArrayList<QuickNews>();
			}

			try {
				// getUserinfo appends the session key assigned above, so this call must follow
				// that assignment. Any failure leaves an empty ContactItem instead of failing the
				// login.
				Constants.contactItem = getUserinfo(Constants.serverAdd
						+ "?method=getuser&userid=&sesson");
			} catch (Exception e) {
				Constants.contactItem = new ContactItem();
			}
			try {
				JSONArray wctmodules = new JSONArray();
				try {
					// A missing "wctmodules" leaves an empty array, and the saved menu file below
					// is then rewritten as an empty list.
					wctmodules = object.getJSONArray("wctmodules");
				} catch (Exception e) {
					e.printStackTrace();
				}
				List<WorkCenterMenuBean> lists = new ArrayList<WorkCenterMenuBean>();
				// Rebuilds the work centre menu from the reply while keeping the user's choices
				// from the saved list. A saved bean with the same id passes on its show value, and
				// its selection only when that is true. For example, a saved bean 2 that is
				// selected and hidden makes the new bean 2 selected and hidden. Saved beans whose
				// id the reply no longer lists are dropped when the file is rewritten.
				List<WorkCenterMenuBean> existMenus = (List<WorkCenterMenuBean>) ObjectToFile.readObject("work_center_list_menu.dat");
				for(int i=0;i<wctmodules.length();i++){
					WorkCenterMenuBean bean = new WorkCenterMenuBean();
					JSONObject jsonObject_ = wctmodules.getJSONObject(i);
					bean.setTitle(ActivityUtil.getDataFromJson(jsonObject_, "categoryname"));
					
					String categoryid = ActivityUtil.getDataFromJson(jsonObject_,"categoryid");
					// NumberUtils.toInt gives 0 for a missing or non-numeric id. Only ids "1" to
					// "4" get an icon below.
					bean.setId(NumberUtils.toInt(categoryid));
					
					//用于显示图标
					if("1".equals(categoryid)){
						bean.setIcon(R.drawable.work_center_tip_flow);
					}else if("2".equals(categoryid)){
						bean.setIcon(R.drawable.work_center_tip_schudual);
					}else if("3".equals(categoryid)){
						bean.setIcon(R.drawable.work_center_tip_meeting);
					}else if("4".equals(categoryid)){
						bean.setIcon(R.drawable.work_center_list_send_email);
					}
					//用于获取已保存的数据
					if(null!=existMenus){
						for(WorkCenterMenuBean exustBean : existMenus){
							if (categoryid.equals(exustBean.getId() + "")) {
								if (exustBean.isSelected()) {
									bean.setSelected(true);
								}
								bean.setShow(exustBean.isShow());
								break; // 找到即可
							}
						}
					}
					// Unread text is reset to "" for every category.
					bean.setUnread("");
					lists.add(bean);
				}
				ObjectToFile.writeObject(lists, "work_center_list_menu.dat");
				SharedPreferences.Editor edit = EMobileApplication.mPref.edit();
				edit.putString("ryudid", ryudid);//更新ryudid
				// On a fresh login, the preference whose key is the ryudid value itself is reset
				// to ""; a relogin leaves it as it is.
				if(!isReLogin){
					edit.putString(ryudid, "");
				}
				edit.commit();
				//通过ryudidNew方式判断版本
				SharedPreferences.Editor ryedit = EMobileApplication.mPref.edit();
				// Records which reply form arrived, "ryudid" or "ryudidNew", under the "newOrold"
				// preference.
				if(object.has("ryudid")){
					ActivityUtil.getDataFromJson(object, "ryudid");
					ActivityUtil.getMetaValue(context, "RONG_CLOUD_APP_KEY");
					ryedit.putString("newOrold", "ryudid").commit();
				}else{
					ActivityUtil.getDataFromJson(object, "ryudidNew");
					ActivityUtil.getDataFromJson(object, "rongAppKey");
					ryedit.putString("newOrold", "ryudidNew").commit();
				}
			} catch (Exception e) {
				// Failures in this work centre block are printed and do not fail the login.
				e.printStackTrace();
			}
			
		} catch (Exception e) {
			// The message is built from the reply: "error", then "@" and "errorno" when both
			// exist. For example, "locked" and "5" give "locked@5". An empty "error" is replaced
			// by the caught exception's message, and a reply without "error" yields an empty
			// message.
			String logMsg = "";
			try {
				logMsg = object.getString("error");
				String logMsgId = "";
				try {
					logMsgId = object.getString("errorno");
				} catch (Exception e2) {
				}
				if ("".equals(logMsg)) {
					logMsg = e.getMessage();
				}

				if (!"".equals(logMsgId)) {
					logMsg = logMsg + "@" + logMsgId;
				}
			} catch (JSONException e2) {
				e.printStackTrace();
			}
			throw new ServerMessageException(logMsg);
		}
		return returnMap;
	}

	/**
	 * @param context
	 * @param username
	 * @param password
	 * @param clientVersion
	 * @param DeviceUDID
	 * @param token
	 * @param clientOs
	 * @param clientOsVer
	 * @param language
	 * @param country
	 * @param authcode
	 * @param dynapass
	 * @param tokenpass
	 * @return
	 * @throws Exception
	 */
	public static Map<String, List<?>> login(final Context context,
			String username,String password, String clientVersion, String DeviceUDID,
			String token, String clientOs, String clientOsVer, String language,String country,
			String authcode, String dynapass, String tokenpass) throws Exception {
		// Behaves the same as the full overload with isReLogin false. That is a fresh login, which
		// also resets the preference keyed by the ryudid value.
		return login(context, username, password, clientVersion, DeviceUDID, token, clientOs, clientOsVer, language, country, authcode, dynapass, tokenpass, false);
	}

	public static void reLogin(String username,String password, String clientVersion,
			String DeviceUDID, String token, String clientOs,
			String clientOsVer, String language,String country, String authcode,
			String dynapass, String tokenpass) throws Exception {
		// Refreshes only Constants.sessionKey. It sends isneedmoulds "0", reads nothing else from
		// the reply, and leaves the menus and config untouched. Encryption follows the same
		// preferences and the same Constants.pass / Constants.user rule as login, but here the
		// token argument is sent as given.
		SharedPreferences pref = EMobileApplication.mPref;
		EMobileHttpClient myclient = EMobileApplication.mClient;
		String url = Constants.serverAdd;
		NameValuePair p1 = new BasicNameValuePair("method", "login");
		NameValuePair p2 = new BasicNameValuePair("loginid", username);
		NameValuePair p3 = new BasicNameValuePair("password", password);

		NameValuePair p4 = new BasicNameValuePair("isneedmoulds", "0");
		NameValuePair p5 = new BasicNameValuePair("client", "1");
		NameValuePair p6 = new BasicNameValuePair("clientver", clientVersion);
		NameValuePair p7 = new BasicNameValuePair("udid", DeviceUDID);
		NameValuePair p8 = new BasicNameValuePair("token", token);
		NameValuePair p9 = new BasicNameValuePair("clientOs", clientOs);

		NameValuePair p10 = new BasicNameValuePair("clientOsVer", clientOsVer);
		NameValuePair p11 = new BasicNameValuePair("clienttype", "android");

		NameValuePair p12 = new BasicNameValuePair("language", language);
		NameValuePair p13 = new BasicNameValuePair("country", country);

		NameValuePair p14 = new BasicNameValuePair("authcode", authcode);
		NameValuePair p15 = new BasicNameValuePair("dynapass", dynapass);
		NameValuePair p16 = new BasicNameValuePair("tokenpass", tokenpass);
		NameValuePair p17 = new BasicNameValuePair("encryptpassword", "0");
        NameValuePair p18 = new BasicNameValuePair("encryptloginid", "0");
        
        if(pref.getBoolean("clientEncryptPassword", false) || pref.getBoolean("encryptpassword", false)){
        	p3 = new BasicNameValuePair("password", 
        			ActivityUtil.getEncString(Constants.pass.trim()));
        	p17 = new BasicNameValuePair("encryptpassword", "1");
        }
        if(pref.getBoolean("encryptloginid", false)){
        	p2 = new BasicNameValuePair("loginid", 
        			ActivityUtil.getEncString(Constants.user.trim()));
        	p18 = new BasicNameValuePair("encryptloginid", "1");
        }
		
		JSONObject object = myclient.postAndGetJson(url, p1, p2, p3, p4, p5,
				p6, p7, p8, p9, p10, p11, p12, p13, p14, p15, p16,p17,p18);
		try {
			Constants.sessionKey = object.getString("sessionkey");
		} catch (Exception e) {
			// Unlike login, this message carries no error number.
			String logMsg = "";
			try {
				logMsg = object.getString("error");
				if ("".equals(logMsg)) {
					logMsg = e.getMessage();
				}
			} catch (JSONException e2) {
				e.printStackTrace();
			}
			throw new ServerMessageException(logMsg);
		}
	}

	public static Map<String, List<?>> getMenus() throws Exception {
		// Re-reads the modules and, for servers the version check accepts, the quick entries of
		// the current session. Module parsing mirrors login except for four points: id and group
		// may be missing, url and counturl are not read, the "-4" fields are not read, and unread
		// keeps the server's value.
		EMobileHttpClient myclient = EMobileApplication.mClient;
		String url = Constants.serverAdd + "?sessionkey="
				+ Constants.sessionKey;
		NameValuePair p1 = new BasicNameValuePair("method", "getmodules");
		Map<String, List<?>> returnMap = new HashMap<String, List<?>>();
		List<MenuItem> menus = new ArrayList<MenuItem>();
		JSONObject object = myclient.postAndGetJson(url, p1);
		try {
			JSONArray jsonArray = object.getJSONArray("modules");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsobj = jsonArray.getJSONObject(i);
				MenuItem mi = new MenuItem();
				mi.lable = (String) jsobj.get("label");
				mi.iconname = (String) jsobj.get("iconname");
				mi.scope = (String) jsobj.get("scope");
				mi.module = (String) jsobj.get("module");
				mi.count = (String) jsobj.get("count");
				mi.unread = (String) jsobj.get("unread");
				mi.component = ActivityUtil.getDataFromJson(jsobj, "component");
				if(ActivityUtil.isServierVersionLagerThanFour(Constants.serverVersion)){
					try {
						mi.id = jsobj.getString("id");
						mi.group = jsobj.getString("group");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(!("6".equals(mi.module))){
					if (!("12".equals(mi.module)))
						menus.add(mi);
				}
			}
			
			returnMap.put("modules", menus);
			if (ActivityUtil.isServierVersionLagerThanFour(Constants.serverVersion)) {
				// WorkCenterActivity.qList is replaced only when the reply has at least one quick
				// entry. An empty array leaves the earlier list, including any local entries login
				// added. Each entry needs id, module, scope, iconname and label as strings.
				JSONArray quckNews = object.getJSONArray("quicknews");
				if (quckNews.length() > 0) {
					List<QuickNews> qList = new ArrayList<QuickNews>();
					for (int i = 0; i < quckNews.length(); i++) {
						QuickNews quickNews = new QuickNews();
						JSONObject item = quckNews.getJSONObject(i);
						quickNews.id = (String) item.get("id");
						quickNews.module = (String) item.get("module");
						quickNews.scope = (String) item.get("scope");
						quickNews.iconName = (String) item.get("iconname");
						quickNews.label = (String) item.get("label");
						qList.add(quickNews);
					}
					WorkCenterActivity.qList = qList;
				}
			}
		} catch (Exception e) {
			// Only "error" forms the message here, and a missing key gives "".
			String logMsg = "";
			try {
				logMsg = object.getString("error");
			} catch (JSONException e2) {
				e.printStackTrace();
			}
			throw new ServerMessageException(logMsg);
		}
		return returnMap;
	}

	public static String getModuleUnread(String moduleid, String scopeid, String counturl,String name)
			throws Exception {
		// Modules "-3" and "-5" take a page count. Without a counturl they return "0" with no
		// request; otherwise they call getpage with getCount "1" and read "count". Other modules
		// call getcount and read "unread", except the two module names listed below, which read
		// "count". counturl only gates the request and is never sent. Any exception, including a
		// missing key or a null name, is swallowed and yields null.
		String unread = null;
		try {
			EMobileHttpClient myclient = EMobileApplication.mClient;
			String url = Constants.serverAdd + "?sessionkey="
					+ Constants.sessionKey;
			NameValuePair p3 = new BasicNameValuePair("getCount", "");
			NameValuePair p1 = new BasicNameValuePair("method", "getcount");
			if ("-3".equals(moduleid) || "-5".equals(moduleid)) {
				if(StringUtil.isEmpty(counturl)){
					return "0";
				}
				p1 = new BasicNameValuePair("method", "getpage");
				p3 = new BasicNameValuePair("getCount", "1");
			}
			NameValuePair p2 = new BasicNameValuePair("module", moduleid);
			NameValuePair p4 = new BasicNameValuePair("scope", scopeid);
			JSONObject object = myclient.postAndGetJson(url, p3, p1, p2, p4);
			
			if("-3".equals(moduleid) || "-5".equals(moduleid)){
				unread = object.getString("count");
			}else{
				if(name.equals("公文办理") || name.equals("机关事务")){
					unread = object.getString("count");
	        	}else{
	        		unread = object.getString("unread");
	        	}
			}
		} catch (Exception e) {
		}
		return unread;
	}
	public static String getModuleUnread(String moduleid, String scopeid, String counturl)
			throws Exception {
		// Same rules as the four-argument overload, without the name check: every module other
		// than "-3" and "-5" reads "unread".
		String unread = null;
		try {
			EMobileHttpClient myclient = EMobileApplication.mClient;
			String url = Constants.serverAdd + "?sessionkey="
					+ Constants.sessionKey;
			NameValuePair p3 = new BasicNameValuePair("getCount", "");
			NameValuePair p1 = new BasicNameValuePair("method", "getcount");
			if ("-3".equals(moduleid) || "-5".equals(moduleid)) {
				if(StringUtil.isEmpty(counturl)){
					return "0";
				}
				p1 = new BasicNameValuePair("method", "getpage");
				p3 = new BasicNameValuePair("getCount", "1");
			}
			NameValuePair p2 = new BasicNameValuePair("module", moduleid);
			NameValuePair p4 = new BasicNameValuePair("scope", scopeid);
			JSONObject object = myclient.postAndGetJson(url, p3, p1, p2, p4);
			
			if("-3".equals(moduleid) || "-5".equals(moduleid)){
				unread = object.getString("count");
			}else{
				unread = object.getString("unread");
			}
	        	
		} catch (Exception e) {
		}
		return unread;
	}
	
	
	public static WorkflowsPage getWorkCenterList(String moduleid,
			String scopeid, String pageindex, String pagesize, String keyword) throws Exception {
		// Sends getwfpages with the paging and keyword fields. The six page counters in the reply
		// are required, and a missing one throws a ServerMessageException.
		WorkflowsPage mw = new WorkflowsPage();
		EMobileHttpClient myclient = EMobileApplication.mClient;
		String url = Constants.serverAdd + "?sessionkey="
				+ Constants.sessionKey;
		NameValuePair p1 = new BasicNameValuePair("method", "getwfpages");

		NameValuePair p2 = new BasicNameValuePair("module", moduleid);
		NameValuePair p3 = new BasicNameValuePair("scope", scopeid);

		NameValuePair p4 = new BasicNameValuePair("keyword", keyword);
		NameValuePair p5 = new BasicNameValuePair("pageindex", pageindex);
		NameValuePair p6 = new BasicNameValuePair("pagesize", pagesize);
		JSONObject object = myclient.postAndGetJson(url, p1, p2, p3, p4, p5, p6);
		List<WorkflowItem> wflist = new ArrayList<WorkflowItem>();
		try {
			mw.count = object.getString("count");
			mw.pageindex = object.getString("pageindex");
			mw.pagesize = object.getString("pagesize");
			mw.ishavepre = object.getString("ishavepre");
			mw.ishavenext = object.getString("ishavenext");
			mw.pagecount = object.getString("pagecount");
			//判断服务器版本
			if(Constants.serverVersion.indexOf("3.")!=0 && Constants.serverVersion.indexOf("2.")!=0 ){
			
			}else{
				try {
					// An entry failure here is caught and ends the loop early, keeping the items
					// already parsed. For example, if the third entry lacks "status", the page
					// holds the first two and no exception reaches the caller.
					JSONArray jsonArray = object.getJSONArray("wfs");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsobj = jsonArray.getJSONObject(i);
						WorkflowItem wi = new WorkflowItem();
						wi.implev = (String) jsobj.get("implev");
						wi.recivetime = (String) jsobj.get("recivetime");
						wi.createtime = (String) jsobj.get("createtime");
						wi.wfid = (String) jsobj.get("wfid");
						wi.wftype = (String) jsobj.get("wftype");
						wi.wftitle = (String) jsobj.get("wftitle");
						wi.isnew = (String) jsobj.get("isnew");
						wi.creator = (String) jsobj.get("creator");
						wi.status = (String) jsobj.get("status");
						wi.creatorpic = (String) jsobj.get("creatorpic");
						wflist.add(wi);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mw.WorkflowItems = wflist;
				}
			}
			mw.WorkflowItems = wflist;
		} catch (Exception e) {
			e.printStackTrace();
			mw.WorkflowItems = wflist;
			mw.ishavenext = "0";
			String logMsg = "";
			try {
				logMsg = object.getString("error");
				String logMsgId = "";
				try {
					logMsgId = object.getString("errorno");
				} catch (Exception e2) {
				}
				if ("".equals(logMsg)) {
					logMsg = e.getMessage();
				}

				if (!"".equals(logMsgId)) {
					logMsg = logMsg + "@" + logMsgId;
				}
			} catch (JSONException e2) {
				e.printStackTrace();
			}
			throw new ServerMessageException(logMsg);
		}

		return mw;

	}

	public static WorkflowsPage getModuleWorkflows(String method,String moduleid, String scopeid,
			String pageindex, String pagesize, String keyword,String categoryid)
			throws Exception {
		// The caller picks the server method, and the module, keyword, paging and categoryid go in
		// the form. The six page counters are required.
		WorkflowsPage mw = new WorkflowsPage();
		EMobileHttpClient myclient = EMobileApplication.mClient;
		String url = Constants.serverAdd + "?sessionkey="
				+ Constants.sessionKey;
		NameValuePair p1 = new BasicNameValuePair("method", method);

		NameValuePair p2 = new BasicNameValuePair("module", moduleid);
		NameValuePair p3 = new BasicNameValuePair("scope", scopeid);

		NameValuePair p4 = new BasicNameValuePair("keyword", keyword);
		NameValuePair p5 = new BasicNameValuePair("pageindex", pageindex);
		NameValuePair p6 = new BasicNameValuePair("pagesize", pagesize);
		NameValuePair p7 = new BasicNameValuePair("categoryid", categoryid);
		JSONObject object = myclient.postAndGetJson(url, p1, p2, p3, p4, p5, p6,p7);
		List<WorkflowItem> wflist = new ArrayList<WorkflowItem>();
		try {
			mw.count = object.getString("count");
			mw.pageindex = object.getString("pageindex");
			mw.pagesize = object.getString("pagesize");
			mw.ishavepre = object.getString("ishavepre");
			mw.ishavenext = object.getString("ishavenext");
			mw.pagecount = object.getString("pagecount");
			//判断服务器版本
			if(Constants.serverVersion.indexOf("3.")!=0 && Constants.serverVersion.indexOf("2.")!=0 ){
				// Versions starting with neither "3." nor "2." come here; for example "4.0" reads
				// "list", while "3.0" and "2.5" read "wfs". For "getworkcenter", entries are read
				// leniently, with name as the title and creater as the creator. Other methods read
				// strict fields: subject becomes the title, description the creator and image the
				// picture, and implev is set to the literal "implev".
				JSONArray jsonArray = object.getJSONArray("list");
				if ("getworkcenter".equals(method)) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = jsonArray.getJSONObject(i);
						WorkflowItem wi = new WorkflowItem();
						wi.wfid = ActivityUtil.getDataFromJson(json, "id");
						wi.module = ActivityUtil.getDataFromJson(json, "module");
						wi.scope = ActivityUtil.getDataFromJson(json, "scope");
						wi.status = ActivityUtil.getDataFromJson(json, "status");
						wi.recivetime = ActivityUtil.getDataFromJson(json, "recivetime");
						wi.wftitle = ActivityUtil.getDataFromJson(json, "name");
						wi.creator = ActivityUtil.getDataFromJson(json, "creater");
						wi.createrid = ActivityUtil.getDataFromJson(json, "createrid");
						wi.creatermobile = ActivityUtil.getDataFromJson(json, "creatermobile");
						wi.category = ActivityUtil.getDataFromJson(json, "category");
						wflist.add(wi);
					}
				}else{
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsobj = jsonArray.getJSONObject(i);
						WorkflowItem wi = new WorkflowItem();
						wi.implev = "implev";
						wi.recivetime = jsobj.getString("time");
						wi.createtime = "";
						wi.wfid = jsobj.getString("id");
						wi.wftype = "";
						wi.wftitle = jsobj.getString("subject");
						wi.isnew = jsobj.getString("isnew");
						wi.creator = jsobj.getString("description");
						wi.status = "";
						wi.creatorpic = jsobj.getString("image");
						wi.module = moduleid;
						try {
							// An entry with id "-1" may also carry a url; if it is missing, the
							// error is only printed.
							if ("-1".equals(wi.wfid)) {
								wi.url = (String) jsobj.get("url");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
			            wflist.add(wi);
					}
				}
			}else{
				try {
					// The older format, with the same partial-page rule as getWorkCenterList plus
					// the "-1" url rule.
					JSONArray jsonArray = object.getJSONArray("wfs");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsobj = jsonArray.getJSONObject(i);
						WorkflowItem wi = new WorkflowItem();
						wi.implev = (String) jsobj.get("implev");
						wi.recivetime = (String) jsobj.get("recivetime");
						wi.createtime = (String) jsobj.get("createtime");
						wi.wfid = (String) jsobj.get("wfid");
						wi.wftype = (String) jsobj.get("wftype");
						wi.wftitle = (String) jsobj.get("wftitle");
						wi.isnew = (String) jsobj.get("isnew");
						wi.creator = (String) jsobj.get("creator");
						wi.status = (String) jsobj.get("status");
						wi.creatorpic = (String) jsobj.get("creatorpic");

						try {
							if ("-1".equals(wi.wfid)) {
								wi.url = (String) jsobj.get("url");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						wflist.add(wi);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mw.WorkflowItems = wflist;
				}
			}
			mw.WorkflowItems = wflist;
		} catch (Exception e) {
			e.printStackTrace();
			mw.WorkflowItems = wflist;
			mw.ishavenext = "0";
			String logMsg = "";
			try {
				logMsg = object.getString("error");
				String logMsgId = "";
				try {
					logMsgId = object.getString("errorno");
				} catch (Exception e2) {
				}
				if ("".equals(logMsg)) {
					logMsg = e.getMessage();
				}

				if (!"".equals(logMsgId)) {
					logMsg = logMsg + "@" + logMsgId;
				}
			} catch (JSONException e2) {
				e.printStackTrace();
			}
			throw new ServerMessageException(logMsg);
		}

		return mw;

	}
	public static WorkflowItem getWorkflowItem(String moduleid,String scopeid, String detailid) throws Exception {
		// Sends getwf for one detailid and returns the last entry of the reply's array. It returns
		// null when that array is empty. It also returns null when the version starts with neither
		// "3." nor "2." and ActivityUtil.isServierVersionLagerThanFour rejects it.
		EMobileHttpClient myclient = EMobileApplication.mClient;
		String url = Constants.serverAdd + "?sessionkey="
				+ Constants.sessionKey;
		NameValuePair p1 = new BasicNameValuePair("method", "getwf");

		NameValuePair p2 = new BasicNameValuePair("module", moduleid);
		NameValuePair p3 = new BasicNameValuePair("scope", scopeid);

		NameValuePair p4 = new BasicNameValuePair("detailid", detailid);
		JSONObject object = myclient.postAndGetJson(url, p1, p2, p3, p4);
		WorkflowItem wi = null;
		try {
			//判断服务器版本
			if(Constants.serverVersion.indexOf("3.")!=0 && Constants.serverVersion.indexOf("2.")!=0 ){
				if (ActivityUtil.isServierVersionLagerThanFour(Constants.serverVersion)) {
					JSONArray jsonArray = object.getJSONArray("list");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsobj = jsonArray.getJSONObject(i);
						wi = new WorkflowItem();
						wi.implev = "implev";
						wi.recivetime = jsobj.getString("time");
						wi.createtime = "";
						wi.wfid = jsobj.getString("id");
						wi.wftype = "";
						wi.wftitle = jsobj.getString("subject");
						wi.isnew = jsobj.getString("isnew");
						wi.creator = jsobj.getString("description");
						wi.status = "";
						wi.creatorpic = jsobj.getString("image");
					}
				}
			}else{
				JSONArray jsonArray = object.getJSONArray("wfs");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsobj = jsonArray.getJSONObject(i);
					wi = new WorkflowItem();
					wi.implev = (String) jsobj.get("implev");
					wi.recivetime = (String) jsobj.get("recivetime");
					wi.createtime = (String) jsobj.get("createtime");
					wi.wfid = (String) jsobj.get("wfid");
					wi.wftype = (String) jsobj.get("wftype");
					wi.wftitle = (String) jsobj.get("wftitle");
					wi.isnew = (String) jsobj.get("isnew");
					wi.creator = (String) jsobj.get("creator");
					wi.status = (String) jsobj.get("status");
					wi.creatorpic = (String) jsobj.get("creatorpic");
				}
			}
			return wi;
		} catch (Exception e) {
			String logMsg = "";
			try {
				logMsg = object.getString("error");

			} catch (JSONException e2) {
				e.printStackTrace();
			}
			throw new ServerMessageException(logMsg);
		}

	}
	public static ContactsPage getContacts(String moduleid, String scopeid,
			String pageindex, String pagesize, String keyword) throws Exception {
		// Both formats need the six page counters. Servers passing isServierVersionLagerThanFour
		// send "list" entries, whose subject, description and image become the name, department
		// and picture; the remaining contact fields are set to fixed strings. Servers starting
		// with "3." or "2." send "userKvList" entries, whose thirteen fields must all be strings.
		// Any other version gives an empty list.
		ContactsPage cp = new ContactsPage();
		EMobileHttpClient myclient = EMobileApplication.mClient;
		String url = Constants.serverAdd + "?sessionkey="
				+ Constants.sessionKey;
		NameValuePair p1 = new BasicNameValuePair("method", "getadrpages");

		NameValuePair p2 = new BasicNameValuePair("module", moduleid);
		NameValuePair p3 = new BasicNameValuePair("scope", scopeid);

		NameValuePair p4 = new BasicNameValuePair("keyword", keyword);
		NameValuePair p5 = new BasicNameValuePair("pageindex", pageindex);
		NameValuePair p6 = new BasicNameValuePair("pagesize", pagesize);
		JSONObject object = myclient.postAndGetJson(url, p1, p2, p3, p4, p5, p6);
		List<ContactItem> cplist = new ArrayList<ContactItem>();
		
		try {
			cp.count = object.getString("count");
			cp.pageindex = object.getString("pageindex");
			cp.pagesize = object.getString("pagesize");
			cp.ishavepre = object.getString("ishavepre");
			cp.ishavenext = object.getString("ishavenext");
			cp.pagecount = object.getString("pagecount");
			JSONArray jsonArray = new JSONArray();
			if(Constants.serverVersion.indexOf("3.")!=0 && Constants.serverVersion.indexOf("2.")!=0 ){
				if(ActivityUtil.isServierVersionLagerThanFour(Constants.serverVersion)){
					jsonArray = object.getJSONArray("list");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsobj = jsonArray.getJSONObject(i);
						ContactItem ci = new ContactItem();
						ci.id = jsobj.getString("id");
		                ci.mobile = "mobile";
		                ci.telephone = "telephone";
		                ci.email = "email";
		                ci.lastname = jsobj.getString("subject");
		                ci.dept = jsobj.getString("description");
		                ci.subcom = "";
		                ci.jobtitle = "";
		                ci.msgerurl = jsobj.getString("image");
		                ci.sex = "sex";
		                ci.manager = "manager";
		                ci.status = "status";
		                ci.location = "location";
						cplist.add(ci);
					}
				}
			}else{
				jsonArray = object.getJSONArray("userKvList");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsobj = jsonArray.getJSONObject(i);
					ContactItem ci = new ContactItem();
					ci.id = (String) jsobj.get("id");
					ci.mobile = (String) jsobj.get("mobile");
					ci.telephone = (String) jsobj.get("telephone");
					ci.email = (String) jsobj.get("email");
					ci.lastname = (String) jsobj.get("lastname");
					ci.dept = (String) jsobj.get("dept");
					ci.subcom = (String) jsobj.get("subcom");
					ci.jobtitle = (String) jsobj.get("jobtitle");
					ci.msgerurl = (String) jsobj.get("msgerurl");
					ci.sex = (String) jsobj.get("sex");
					ci.manager = (String) jsobj.get("manager");
					ci.status = (String) jsobj.get("status");
					ci.location = (String) jsobj.get("location");
					cplist.add(ci);
				}
			}
			
			cp.contactItems = cplist;

		} catch (Exception e) {
			e.printStackTrace();
			cp.contactItems = cplist;
			cp.ishavenext = "0";
			String logMsg = "";
			try {
				logMsg = object.getString("error");
				String logMsgId = "";
				try {
					logMsgId = object.getString("errorno");
				} catch (Exception e2) {
				}
				if ("".equals(logMsg)) {
					logMsg = e.getMessage();
				}

				if (!"".equals(logMsgId)) {
					logMsg = logMsg + "@" + logMsgId;
				}
			} catch (JSONException e2) {
				e.printStackTrace();
			}
			throw new ServerMessageException(logMsg);
		}

		return cp;
	}

	public static ContactItem getUserinfo(String userurl) throws Exception {
		// userurl must already contain a query string, because the session key is appended with
		// "&". Every field is read with get and a cast, so a missing key or a non-string value
		// throws straight to the caller. The reply's "name" and "headerpic" become lastname and
		// msgerurl.
		ContactItem ci = new ContactItem();
		EMobileHttpClient myclient = EMobileApplication.mClient;
		userurl += "&sessionkey=" + Constants.sessionKey;
		JSONObject jsobj = myclient.getAndGetJson(userurl);
		ci.id = (String) jsobj.get("id");
		ci.mobile = (String) jsobj.get("mobile");
		ci.telephone = (String) jsobj.get("telephone");
		ci.email = (String) jsobj.get("email");
		ci.lastname = (String) jsobj.get("name");
		ci.dept = (String) jsobj.get("dept");
		ci.subcom = (String) jsobj.get("subcom");
		ci.jobtitle = (String) jsobj.get("jobtitle");
		ci.msgerurl = (String) jsobj.get("headerpic");
		ci.sex = (String) jsobj.get("sex");
		ci.manager = (String) jsobj.get("manager");
		ci.status = (String) jsobj.get("status");
		ci.location = (String) jsobj.get("location");
		return ci;
	}
	
	public static NewListPage getList(String moduleid, String scopeid,
			String pageindex, String pagesize, String keyword) throws Exception {
		// Reads the "list" format regardless of server version. The page fields are copied onto
		// the result only after all entries parse. Any failure throws a ServerMessageException, so
		// the caller never receives a partly filled page.
		NewListPage nlp = new NewListPage();
		List<NewListItem> nlis = new ArrayList<NewListItem>();
		EMobileHttpClient myclient = EMobileApplication.mClient;
		String url = Constants.serverAdd + "?sessionkey=" + Constants.sessionKey;
		NameValuePair p1 = new BasicNameValuePair("method", "getlist");

		NameValuePair p2 = new BasicNameValuePair("module", moduleid);
		NameValuePair p3 = new BasicNameValuePair("scope", scopeid);

		NameValuePair p4 = new BasicNameValuePair("keyword", keyword);
		NameValuePair p5 = new BasicNameValuePair("pageindex", pageindex);
		NameValuePair p6 = new BasicNameValuePair("pagesize", pagesize);
		JSONObject object = myclient.postAndGetJson(url, p1, p2, p3, p4, p5, p6);
		try {
			String count = object.getString("count");
			String pageIndex = object.getString("pageindex");
			String pageSize = object.getString("pagesize");
			String ishavepre = object.getString("ishavepre");
			String ishavenext = object.getString("ishavenext");
			String pagecount = object.getString("pagecount");
			
			JSONArray jsonArray = object.getJSONArray("list");;
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsobj = jsonArray.getJSONObject(i);
				NewListItem nli = new NewListItem();
				nli.time = jsobj.getString("time");
				nli.id = jsobj.getString("id");
				nli.subject = jsobj.getString("subject");
				nli.isnew = jsobj.getString("isnew");
				nli.description = jsobj.getString("description");
				nli.image = jsobj.getString("image");
				nlis.add(nli);
			}
			nlp.lists = nlis;
			nlp.count = count;
			nlp.pagecount = pagecount;
			nlp.pagesize = pageSize;
			nlp.pageindex = pageIndex;
			nlp.ishavenext = ishavenext;
			nlp.ishavepre = ishavepre;
		} catch (Exception e) {
			e.printStackTrace();
			nlp.lists = nlis;
			nlp.ishavenext = "0";
			String logMsg = "";
			try {
				logMsg = object.getString("error");
				String logMsgId = "";
				try {
					logMsgId = object.getString("errorno");
				} catch (Exception e2) {
				}
				if ("".equals(logMsg)) {
					logMsg = e.getMessage();
				}

				if (!"".equals(logMsgId)) {
					logMsg = logMsg + "@" + logMsgId;
				}
			} catch (JSONException e2) {
				e.printStackTrace();
			}
			throw new ServerMessageException(logMsg);
		}

		return nlp;
	}
	
	public static NewsPage getNews(String moduleid, String scopeid,
			String pageindex, String pagesize, String keyword) throws Exception {
		// Same shape as getContacts. The newer "list" format puts description into createtime and
		// leaves owner empty, while the older "docs" entries must carry six string fields.
		NewsPage np = new NewsPage();
		EMobileHttpClient myclient = EMobileApplication.mClient;
		String url = Constants.serverAdd + "?sessionkey=" + Constants.sessionKey;
		NameValuePair p1 = new BasicNameValuePair("method", "getdocpages");

		NameValuePair p2 = new BasicNameValuePair("module", moduleid);
		NameValuePair p3 = new BasicNameValuePair("scope", scopeid);

		NameValuePair p4 = new BasicNameValuePair("keyword", keyword);
		NameValuePair p5 = new BasicNameValuePair("pageindex", pageindex);
		NameValuePair p6 = new BasicNameValuePair("pagesize", pagesize);
		JSONObject object = myclient.postAndGetJson(url, p1, p2, p3, p4, p5, p6);
		List<NewsItem> nilist = new ArrayList<NewsItem>();
		try {
			np.count = object.getString("count");
			np.pageindex = object.getString("pageindex");
			np.pagesize = object.getString("pagesize");
			np.ishavepre = object.getString("ishavepre");
			np.ishavenext = object.getString("ishavenext");
			np.pagecount = object.getString("pagecount");
			JSONArray jsonArray = new JSONArray();
			if(Constants.serverVersion.indexOf("3.")!=0 && Constants.serverVersion.indexOf("2.")!=0 ){
				if(ActivityUtil.isServierVersionLagerThanFour(Constants.serverVersion)){
					jsonArray = object.getJSONArray("list");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsobj = jsonArray.getJSONObject(i);
						NewsItem ni = new NewsItem();
						ni.docid = jsobj.getString("id");
						ni.docsubject = jsobj.getString("subject");
						ni.docimg = jsobj.getString("image");
						ni.owner = "";
						ni.createtime = jsobj.getString("description");
						ni.isnew = jsobj.getString("isnew");;
						nilist.add(ni);
					}
				}
			}else{
				jsonArray = object.getJSONArray("docs");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsobj = jsonArray.getJSONObject(i);
					NewsItem ni = new NewsItem();
					ni.docid = (String) jsobj.get("docid");
					ni.docsubject = (String) jsobj.get("docsubject");
					ni.docimg = (String) jsobj.get("docimg");
					ni.owner = (String) jsobj.get("owner");
					ni.createtime = (String) jsobj.get("createtime");
					ni.isnew = (String) jsobj.get("isnew");
					nilist.add(ni);
				}
			}
			
			np.news = nilist;
			
		} catch (Exception e) {
			e.printStackTrace();
			np.news = nilist;
			np.ishavenext = "0";
			String logMsg = "";
			try {
				logMsg = object.getString("error");
				String logMsgId = "";
				try {
					logMsgId = object.getString("errorno");
				} catch (Exception e2) {
				}
				if ("".equals(logMsg)) {
					logMsg = e.getMessage();
				}

				if (!"".equals(logMsgId)) {
					logMsg = logMsg + "@" + logMsgId;
				}
			} catch (JSONException e2) {
				e.printStackTrace();
			}
			throw new ServerMessageException(logMsg);
		}
		
		return np;
	}
	

	public static List<Account> getAccounts() throws Exception {
		EMobileHttpClient myclient = EMobileApplication.mClient;
		String url = Constants.serverAdd + "?sessionkey="
				+ Constants.sessionKey;
		NameValuePair p1 = new BasicNameValuePair("method", "getrelaccount");
		JSONObject object = myclient.postAndGetJson(url, p1);
		List<Account> accounts = new ArrayList<Account>();
		// Each account is read leniently. id falls back to "userid", and name falls back to
		// "username" and then to "". ismaster and headerpic share one try, so a missing headerpic
		// resets ismaster to false even when the reply sent "1". A missing "users" array or a
		// missing jobtitle, dept, subcom or iscur replaces the cause with a fixed message.
		try {

			JSONArray jsonArray = object.getJSONArray("users");

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsobj = jsonArray.getJSONObject(i);
				Account acount = new Account();
				try {
					acount.userid = jsobj.getString("id");
				} catch (Exception e) {
					acount.userid = jsobj.getString("userid");
				}
				acount.jobtitle = jsobj.getString("jobtitle");
				acount.dept = jsobj.getString("dept");
				acount.subcom = jsobj.getString("subcom");
				acount.iscur = jsobj.getString("iscur");
				acount.belongtoshow = ActivityUtil.getDataFromJson(jsobj, "belongtoshow");
				try {
					acount.ismaster = "1".equals(jsobj.getString("ismaster"));
					acount.headerpic = jsobj.getString("headerpic");
				} catch (Exception e) {
					acount.ismaster = false;
					acount.headerpic = "";
				}
				try {
					acount.username = jsobj.getString("name");
				} catch (Exception e) {
					try {
						acount.username = jsobj.getString("username");
					} catch (Exception e1) {
						acount.username = "";
					}
				}
				accounts.add(acount);
			}

		} catch (Exception e) {
			
			throw new ServerMessageException("未找到主从账号信息");
		}
		return accounts;
	}

	public static void changeaccount(String reluserid) throws Exception {
		EMobileHttpClient myclient = EMobileApplication.mClient;
		String url = Constants.serverAdd + "?sessionkey="
				+ Constants.sessionKey;
		NameValuePair p1 = new BasicNameValuePair("method", "chgaccount");
		NameValuePair p2 = new BasicNameValuePair("reluserid", reluserid);
		JSONObject object = myclient.postAndGetJson(url, p1, p2);
		// "error" must be present, or getString throws a JSONException. A non-blank error becomes
		// a ServerMessageException, and a blank one means the switch succeeded.
		String message = object.getString("error");
		if (!message.trim().equals("")) {
			throw new ServerMessageException(message);
		}
	}

	/**
	 * 上传并返回图片路径
	 * 
	 * @param uri
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public static String uploadImageInWeb(String uploadKey, Uri uri, Activity context, CustomMultipartEntity mpEntity)
			throws Exception {
		// Resolves the uri to a file path and returns null without uploading when that fails. The
		// image goes out as "uploadFile" with method "upload" and the caller's uploadKey.
		String img_path = CameraTool.getAbsoluteImagePath(uri, context);
		String fileName = null;
		if (img_path == null) {
			return null;
		}
		File imageFile = new File(img_path);
		EMobileHttpClient myclient = EMobileApplication.mClient;
		String url = Constants.serverAdd + "?sessionkey="
				+ Constants.sessionKey;
		Map<String, String> params = new HashMap<String, String>();
		params.put("uploadFileName", imageFile.getName());
		params.put("uploadContentType", "image/png");
		params.put("uploadKey", uploadKey);
		params.put("method", "upload");
		mpEntity.addPart("uploadFile", new FileBody(imageFile));
		JSONObject object = myclient.uploadMediaFiles(url, params, mpEntity);
		// The reply must carry an "upload" array, or getJSONArray throws. Its content is not used,
		// and the method returns the local file name.
		object.getJSONArray("upload");
		fileName = imageFile.getName();
		return fileName;
	}

	public static String uploadSharedFiles(String module, String scope,
			String roomid, String uploadContentType, String fileName,
			CustomMultipartEntity mpEntity) throws Exception {
		EMobileHttpClient myclient = EMobileApplication.mClient;
		// Two requests share one key. First the caller's entity, which must already hold the file
		// part, is uploaded under a fresh uploadKey. Then a postjson "docupload" request sends
		// that same key as uploadID, and the reply's "docid" is returned.
		String url = Constants.serverAdd + "?sessionkey="
				+ Constants.sessionKey;
		Map<String, String> params = new HashMap<String, String>();
		params.put("uploadContentType", uploadContentType);
		params.put("uploadKey", StringUtil.getUid());
		params.put("method", "upload");
		JSONObject object = myclient.uploadMediaFiles(url, params, mpEntity);
		JSONArray jsonArray = object.getJSONArray("upload");
		String docId = null;
		if (jsonArray != null) {
			NameValuePair p0 = new BasicNameValuePair("method", "postjson");
			NameValuePair p1 = new BasicNameValuePair("module", module);
			NameValuePair p2 = new BasicNameValuePair("scope", scope);
			NameValuePair p3 = new BasicNameValuePair("func", "docupload");
			NameValuePair p4 = new BasicNameValuePair("roomid", roomid);
			NameValuePair p5 = new BasicNameValuePair("msg", "sendmsg");
			NameValuePair p6 = new BasicNameValuePair("msgType", "image");
			NameValuePair p8 = new BasicNameValuePair("fileType", uploadContentType);
			NameValuePair p7 = new BasicNameValuePair("uploadID",
					params.get("uploadKey"));
			JSONObject jsonObject = myclient.postAndGetJson(url, p0, p1, p2,
					p3, p4, p5, p6, p7, p8);
			docId = jsonObject.getString("docid");
		}
		return docId;
	}

	/**
	 * A chat message of the pad shell's chat (WeChatActivity) to detailid, posted as
	 * postjson with msg (e.g. "sendmsg"); a file sent before goes by its uploadID. Returns the
	 * server's result, "1" when delivered.
	 */
	public static String sendWeiXinMSG(String module, String scope, String msg, String content,
			String detailid, String msgType, String uploadID) throws Exception {
		// The method and the session key ride in the URL, while detailid is sent as "roomid".
		JSONObject object = EMobileApplication.mClient.postAndGetJson(
				Constants.serverAdd + "?method=postjson&sessionkey=" + Constants.sessionKey,
				new BasicNameValuePair("module", module), new BasicNameValuePair("scope", scope),
				new BasicNameValuePair("msg", msg), new BasicNameValuePair("content", content),
				new BasicNameValuePair("roomid", detailid), new BasicNameValuePair("msgType", msgType),
				new BasicNameValuePair("uploadID", uploadID));
		return ActivityUtil.getDataFromJson(object, "result");
	}

	/** Uploads mediaFile with the upload fields in data, then sends it as a message. */
	public static String sendWeiXinMediaMSG(String module, String scope, String msg, String content,
			String detailid, String msgType, Map<String, String> data, File mediaFile) throws Exception {
		// The caller's data map is copied before "method" is added, so the caller's map is not
		// changed. It must contain "uploadKey", which both names the upload and becomes the
		// message's uploadID. The upload reply is not inspected, so only an exception from
		// uploadMediaFiles stops the message.
		CustomMultipartEntity mpEntity = new CustomMultipartEntity(null);
		mpEntity.addPart("uploadFile", new FileBody(mediaFile));
		Map<String, String> params = new HashMap<String, String>(data);
		params.put("method", "upload");
		EMobileApplication.mClient.uploadMediaFiles(Constants.serverAdd + "?sessionkey=" + Constants.sessionKey, params, mpEntity);
		return sendWeiXinMSG(module, scope, msg, content, detailid, msgType, data.get("uploadKey"));
	}

	/** The new messages of the chat with detailid (msg "msglist"), each as its fields. */
	public static ArrayList<Map<String, String>> getWeiXinMSG(String module, String scope, String msg,
			String detailid, Context context) throws Exception {
		JSONObject object = EMobileApplication.mClient.postAndGetJson(
				Constants.serverAdd + "?method=postjson&sessionkey=" + Constants.sessionKey,
				new BasicNameValuePair("module", module), new BasicNameValuePair("scope", scope),
				new BasicNameValuePair("msg", msg), new BasicNameValuePair("roomid", detailid));
		// Every key of each entry is copied with getString, which turns numbers and booleans into
		// their text form.
		ArrayList<Map<String, String>> result = new ArrayList<Map<String, String>>();
		JSONArray list = ActivityUtil.getArrDataFromJson(object, "list");
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			Map<String, String> map = new HashMap<String, String>();
			for (java.util.Iterator<String> keys = item.keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, item.getString(key));
			}
			result.add(map);
		}
		return result;
	}

	public static ArrayList<String> syncDataTables() throws Exception {
		// Asks the server which local tables changed since their stored timestamps. The form holds
		// one tablename/timestamp pair per SyncInfo row except HrmGroupMember, then method and
		// sessionkey. For example, three rows make an array of eight entries: pairs at indexes 0
		// to 5, method at 6 and sessionkey at 7.
		ArrayList<String> result = new ArrayList<String>();
		String where = " where syncType != 'HrmGroupMember'";
		ArrayList<Map<String, String>> tables = EM_DBHelper.getEMDBHelper()
				.query("SyncInfo", null, where, null, null);
		NameValuePair[] para = new NameValuePair[tables.size() * 2 + 2];
		for (int i = 0; i < tables.size(); i++) {
			para[i * 2] = new BasicNameValuePair("tablename",
					tables.get(i).get("syncType"));
			para[i * 2 + 1] = new BasicNameValuePair("timestamp", tables.get(i)
					.get("syncLastTime"));
		}
		para[tables.size() * 2] = new BasicNameValuePair("method",
				"syncData");
		para[tables.size() * 2 + 1] = new BasicNameValuePair("sessionkey",
				Constants.sessionKey);
		EMobileHttpClient httpClient = EMobileApplication.mClient;
		JSONObject object = httpClient.postAndGetJson(Constants.serverAdd,
				para);
		JSONArray dataArray = object.getJSONArray("data");
		// Until the "asy_5.0" flag is stored, every table in the reply is returned regardless of
		// hasSync, and the flag is then set. Later calls return only tables whose hasSync is "1".
		if (!EMobileApplication.mPref.getBoolean("asy_5.0", false)) {
			for (int i = 0; i < dataArray.length(); i++) {
				result.add(dataArray.getJSONObject(i).getString("tablename"));
			}
			EMobileApplication.mPref.edit().putBoolean("asy_5.0", true)
					.commit();
		} else {
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject item = dataArray.getJSONObject(i);
				if ("1".equals(item.getString("hasSync"))) {
					result.add(item.getString("tablename"));
				}
			}
		}
		return result;
	}

	/** True while one hrSyncData call runs in this process. */
	private static volatile boolean isHResouseLoading;

	public static boolean hrSyncData(Context context) throws Exception {
		boolean result = true;
		Map<String, Object> object = null;
		// This flag keeps two syncs from running at once. A second caller gets true straight
		// away without syncing, and the finally block below clears the flag on every path out of
		// the call that set it. It lives in memory, so a sync cut off by the process dying does
		// not block the next start.
		synchronized (EMobileHttpClientData.class) {
			if (isHResouseLoading) {// 已经在加载中，不用再执行下面
				return true;
			}
			isHResouseLoading = true;
		}
		try {

			// The changed tables come from syncDataTables. If that call fails, nothing is copied
			// and the outer catch sets "shouldShowHrLoadDialog" to true.
			ArrayList<String> tables = syncDataTables();
			for (int i = 0; i < tables.size(); i++) {
				NameValuePair[] para = null;
				para = new NameValuePair[] {
						new BasicNameValuePair("type", tables.get(i)),
						new BasicNameValuePair("sessionkey", Constants.sessionKey),
						new BasicNameValuePair("method", "syncData") };
				// Each listed table gets its temp table before the request. HrmGroup also creates
				// the member temp table, because member ids arrive inside group rows and
				// HrmGroupMember is left out of syncDataTables.
				if (tables.get(i).equals("HrmResource")) {
					EM_DataBase.createHrmResourceTemp();
				} else if (tables.get(i).equals("HrmDepartment")) {
					EM_DataBase.createHrmDepartmentTemp();
				} else if (tables.get(i).equals("HrmSubCompany")) {
					EM_DataBase.createHrmSubCompanyTemp();
				} else if (tables.get(i).equals("HrmGroup")) {
					EM_DataBase.createHrmGroupTemp();
					EM_DataBase.createHrmGroupMemberTemp();
				} else if (tables.get(i).equals("HrmCompany")) {
					EM_DataBase.createHrmCompanyTemp();
				} else if (tables.get(i).equals("WorkPlanType")) {
					EM_DataBase.createScheduleTypeTemp();
				} else if(tables.get(i).equals("WorkFlowType")){
					EM_DataBase.createPustSetTemp();
				}
				EMobileHttpClient httpClient = EMobileApplication.mClient;
				try {
					// post2 returns the reply as a map. Its "data" is a list of row maps and its
					// "timestamp" is the new sync point.
					object = httpClient.post2(Constants.serverAdd, para);

					@SuppressWarnings("unchecked")
					ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) object
							.get("data");

					if (tables.get(i).equals("HrmResource")) {
						// Rows go into "<table>_temp". For HrmResource, the loginid column is then
						// lower-cased in place through the SQL expression lower(loginid), before
						// people status is updated.
						EM_DBHelper.getEMDBHelper().insetHResouce(
								tables.get(i) + "_temp", list);
						Map<String, String> fileds = new HashMap<String, String>();
						fileds.put("loginid", "lower(loginid)");
						EM_DBHelper.getEMDBHelper().updateFun(
								tables.get(i) + "_temp", fileds, null);
						SQLTransaction.getInstance().updateLastPeopleStatus();
					} else {
						// HrmGroupMember的数据包含在HrmGroup中，从userList提取出来
						if (tables.get(i).equals("HrmGroup")) {
							for (int j = 0; j < list.size(); j++) {
								Map<String, Object> itemMap = list.get(j);
								@SuppressWarnings("unchecked")
								ArrayList<String> userList = (ArrayList<String>) itemMap
										.get("userList");
								// The member ids are removed from each group row before that row
								// is inserted, and turned into UserID/GroupID rows, with GroupID
								// taken from the group's "ID". For example, a group with ID "3"
								// and users "7" and "9" yields two member rows. The member table
								// is swapped in before the group rows are written.
								itemMap.remove("userList");
								if (userList != null) {
									ArrayList<Map<String, Object>> list2 = new ArrayList<Map<String, Object>>();
									for (int k = 0; k < userList.size(); k++) {
										Map<String, Object> memberMap = new HashMap<String, Object>();
										memberMap.put("UserID",
												userList.get(k));
										memberMap.put(
												"GroupID",
												(String) itemMap.get("ID"));
										list2.add(memberMap);
									}
									EM_DBHelper
											.getEMDBHelper()
											.insertObject(
													"HrmGroupMember" + "_temp",
													list2);
								}
							}
							EM_DBHelper.getEMDBHelper().dropTableAndRename(
									"HrmGroupMember");
						}

						EM_DBHelper.getEMDBHelper().insertObject(
								tables.get(i) + "_temp", list);
					}

					// Replaces the live table with the filled temp copy once the rows are in.
					EM_DBHelper.getEMDBHelper().dropTableAndRename(
							tables.get(i));
					// The server timestamp is stored as the table's syncLastTime after the rows
					// are written. The next syncDataTables call sends it as this table's
					// timestamp.
					SQLTransaction.getInstance().updateSyncLastTime(
							tables.get(i), (String) object.get("timestamp"));
					// The row list and the reply map are emptied, so this table's data is not held
					// while the next table is fetched.
					if (list != null) {
						list.clear();
					}
					if (object != null) {
						object.clear();
					}
				} catch (Exception e) {
					if (e != null) {
						e.printStackTrace();
					}
					// A failure in one table only sets "hr_asy" to false, and the loop goes on
					// with the next table. When the failure comes before updateSyncLastTime, that
					// table's timestamp is not advanced.
					EMobileApplication.mPref.edit().putBoolean("hr_asy", false)
							.commit();
				}
			}
			// Set to false once the loop ends, even when some tables failed.
			EMobileApplication.mPref.edit()
					.putBoolean("shouldShowHrLoadDialog", false).commit();
		} catch (Exception e) {
			e.printStackTrace();
			result = true;
			EMobileApplication.mPref.edit()
					.putBoolean("shouldShowHrLoadDialog", true).commit();
		} finally {
			// This runs on every exit, so "isHResouseRirstLoaded" becomes true even after a failed
			// sync.
			isHResouseLoading = false;
			EMobileApplication.mPref.edit()
					.putBoolean("isHResouseRirstLoaded", true).commit();
		}
		return result;
	}

	private static void checkHrmGroupMember() throws Exception {
		// Sends the same request as syncDataTables, limited to the HrmGroupMember row of SyncInfo.
		// With no such row, only method and sessionkey are sent. Only the first reply entry's
		// hasSync decides whether members are fetched.
		String where = " where syncType ='HrmGroupMember' ";
		ArrayList<Map<String, String>> tables = EM_DBHelper.getEMDBHelper().query("SyncInfo", null, where, null, null);
		NameValuePair[] para = new NameValuePair[tables.size() * 2 + 2];
		for (int i = 0; i < tables.size(); i++) {
			para[i * 2] = new BasicNameValuePair("tablename",tables.get(i).get("syncType"));
			para[i * 2 + 1] = new BasicNameValuePair("timestamp", tables.get(i).get("syncLastTime"));
		}
		para[tables.size() * 2] = new BasicNameValuePair("method","syncData");
		para[tables.size() * 2 + 1] = new BasicNameValuePair("sessionkey",Constants.sessionKey);
		EMobileHttpClient httpClient = EMobileApplication.mClient;
		JSONObject object = httpClient.postAndGetJson(Constants.serverAdd,para);
		if (object != null) {
			JSONArray dataArray = object.getJSONArray("data");
			if (dataArray.length() > 0) {
				JSONObject item = dataArray.getJSONObject(0);
				if ("1".equals(item.getString("hasSync"))) {
					asyHrmGroupMembers();
				}
			}
		}
	}

	private static void asyHrmGroupMembers() throws Exception {
		// Fetches HrmGroupMember on its own, inserts each row separately into its temp table, and
		// then swaps that table in. Unlike hrSyncData, the timestamp is stored before the rows are
		// written, and no temp table is created here.
		NameValuePair para[] = new NameValuePair[] {
				new BasicNameValuePair("type", "HrmGroupMember"),
				new BasicNameValuePair("sessionkey", Constants.sessionKey),
				new BasicNameValuePair("method", "syncData") };
		EMobileHttpClient httpClient = EMobileApplication.mClient;
		Map<String, Object> object = httpClient.post2(Constants.serverAdd,
				para);
		SQLTransaction.getInstance().updateSyncLastTime("HrmGroupMember",
				(String) object.get("timestamp"));
		@SuppressWarnings("unchecked")
		ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) object
				.get("data");
		for (int i = 0; i < list.size(); i++) {
			EM_DBHelper.getEMDBHelper().insertObject(
					"HrmGroupMember" + "_temp", list.get(i));
		}
		EM_DBHelper.getEMDBHelper().dropTableAndRename("HrmGroupMember");
	}

	public static JSONObject getUnReadCountRequest(String uid, String moduleid, String scopeid) throws Exception {
		EMobileHttpClient myclient = EMobileApplication.mClient;
		// The blog page sits beside the client endpoint. The "tk" parameter's name carries the
		// current time in milliseconds, so requests made in different milliseconds have different
		// URLs. Values are appended as given, without URL encoding, so callers pass URL-safe text.
		String url =  Constants.serverAdd.replace("/client.do", "")+"/mobile/plugin/11/BlogOperation.jsp?method=getpage&dataType=json&userid="+uid+"&sessionkey="
				+ Constants.sessionKey+"&module="+moduleid+"&scope="+scopeid+"&comefrom=android&tk"+new Date().getTime()+"=1&operation=getUnreadCount";
		JSONObject jObject = myclient.getAndGetJson(url);
		return jObject;
	}
	
	public static JSONObject sendAddScoreRequest(String discussid, String moduleid, String scopeid, String score) throws Exception {
		EMobileHttpClient myclient = EMobileApplication.mClient;
		// The discussion id and the score travel in the query string, with the operation addScore.
		String url =  Constants.serverAdd.replace("/client.do", "")+"/mobile/plugin/11/BlogOperation.jsp?method=getpage&dataType=json&discussid="+discussid+"&sessionkey="
				+ Constants.sessionKey+"&module="+moduleid+"&scope="+scopeid+"&comefrom=android&tk"+new Date().getTime()+"=1&operation=addScore&score="+score;
		JSONObject jObject = myclient.getAndGetJson(url);
		return jObject;
	}
	
	public static JSONObject getBlogMainInfos(String uid, String moduleid, String scopeid, String pageSize, String pageIndex, int type) throws Exception {
		EMobileHttpClient myclient = EMobileApplication.mClient;
		String url =  Constants.serverAdd.replace("/client.do", "")+"/mobile/plugin/11/BlogOperation.jsp?method=getpage&dataType=json&userid="+uid+"&sessionkey="
				+ Constants.sessionKey+"&module="+moduleid+"&scope="+scopeid+"&comefrom=android&groupid=all&tk"+new Date().getTime()+"=1";
		// Type 1 asks for viewBlogDynamic, and type 2 for getBlogDynamic with the page index. Any
		// other type sends no operation.
		if(type == 1) {
			url = url + "&operation=viewBlogDynamic";
		} else if(type == 2) {
			url = url + "&operation=getBlogDynamic&pageindex="+pageIndex;
		}
		JSONObject jObject = myclient.getAndGetJson(url);
		return jObject;
	}
	
	public static JSONObject sendBlogItemHasReadRequest(String uid, String moduleid, String scopeid, String blogId, String discussId) throws Exception {
		EMobileHttpClient myclient = EMobileApplication.mClient;
		String url =  Constants.serverAdd.replace("/client.do", "")+"/mobile/plugin/11/BlogOperation.jsp?method=getpage&dataType=json&userid="+uid+"&sessionkey="+
				Constants.sessionKey+"&module="+moduleid+"&scope="+scopeid+"&comefrom=android&tk"+new Date().getTime()+"=1&operation=markBlogRead&blogid="+blogId+"&discussid="+discussId;
		JSONObject jObject = myclient.getAndGetJson(url);
		return jObject;
	}
	
	public static JSONObject saveBlogReplyInfos(String uid, String moduleid, String scopeid, String content, String blogId, String workDate, String commentType, String relatedid) throws Exception {
		EMobileHttpClient myclient = EMobileApplication.mClient;
		String url =  Constants.serverAdd.replace("/client.do", "")+"/mobile/plugin/11/BlogOperation.jsp?method=getpage&dataType=json&userid="+uid+"&sessionkey="
				+ Constants.sessionKey+"&module="+moduleid+"&scope="+scopeid+"&comefrom=android&tk"+new Date().getTime()+"=1&operation=saveBlogReply";
		NameValuePair p1 = new BasicNameValuePair("workdate", workDate);
		// The content is percent-encoded as UTF-8 here, before it becomes a form value. The
		// operation itself is in the URL.
		NameValuePair p2 = new BasicNameValuePair("content",  URLEncoder.encode(content, "UTF-8"));
		NameValuePair p3 = new BasicNameValuePair("blogid",  blogId);
		NameValuePair p4 = new BasicNameValuePair("commentType",  commentType);
		NameValuePair p5 = new BasicNameValuePair("relatedid",  relatedid);
		
		JSONObject jObject = myclient.postAndGetJson(url, p1,p2,p3,p4, p5);
		return jObject;
	}
	
	public static JSONObject getMyBlogInfosById(String uid, String moduleid, String scopeid, String pageSize, String endDateStr, int type, String blogId) throws Exception {
		EMobileHttpClient myclient = EMobileApplication.mClient;
		String url =  Constants.serverAdd.replace("/client.do", "")+"/mobile/plugin/11/BlogOperation.jsp?method=getpage&dataType=json&userid="+uid+"&sessionkey="
				+ Constants.sessionKey+"&module="+moduleid+"&scope="+scopeid+"&pagesize="+pageSize+"&comefrom=android&tk"+new Date().getTime()+"=1";
		// Type 1 views a blog, and type 2 lists entries ending at endDateStr. Both add blogid only
		// when it is non-null; any other type sends no operation.
		if(type == 1) {
			url = url + "&operation=viewBlog";
			if(blogId != null) {
			    url = url+"&blogid="+blogId;
			}
		} else if(type == 2) {
			url = url + "&operation=getBlogListBydate&enddatestr="+endDateStr;
            if(blogId != null) {
                url = url+"&blogid="+blogId;
            }  
		}
		JSONObject jObject = myclient.getAndGetJson(url);
		return jObject;
	}
	
	public static JSONObject sendRemindRequest(String uid, String moduleid, String scopeid, String blogId, String workDate) throws Exception {
		EMobileHttpClient myclient = EMobileApplication.mClient;
		String url =  Constants.serverAdd.replace("/client.do", "")+"/mobile/plugin/11/BlogOperation.jsp?method=getpage&dataType=json&userid="+uid+"&sessionkey="
				+ Constants.sessionKey+"&module="+moduleid+"&scope="+scopeid+"&comefrom=android&tk"+new Date().getTime()+"=1&operation=sendRemind";
		// workdate and blogid go in the form, and the operation in the URL.
		NameValuePair p1 = new BasicNameValuePair("workdate", workDate);
		NameValuePair p2 = new BasicNameValuePair("blogid",  blogId);
	
		JSONObject jObject = myclient.postAndGetJson(url, p1,p2);
		return jObject;
	}
	
	public static JSONObject getMyBlogInfos(String uid, String moduleid, String scopeid, String pageSize, String endDateStr, int type) throws Exception {
	    // Passes a null blogId, so no blogid is sent.
	    return getMyBlogInfosById(uid, moduleid, scopeid, pageSize, endDateStr, type, null);
	}
	
	public static JSONObject submitOrUpdateMyBlogInfos(String uid, String moduleid, String scopeid, String content, String blogId, String workDate, String discussId, String moodid, String imageIds, String location, int type) throws Exception {
		EMobileHttpClient myclient = EMobileApplication.mClient;
		String url =  Constants.serverAdd.replace("/client.do", "")+"/mobile/plugin/11/BlogOperation.jsp?method=getpage&dataType=json&userid="+uid+"&sessionkey="
				+ Constants.sessionKey+"&module="+moduleid+"&scope="+scopeid+"&comefrom=android&tk"+new Date().getTime()+"=1";
		NameValuePair p1 = new BasicNameValuePair("workdate", workDate);
		NameValuePair p2 = new BasicNameValuePair("content",  URLEncoder.encode(content, "UTF-8"));
		NameValuePair p3 = new BasicNameValuePair("blogid",  blogId);
		String operation = null;
		// Types 0 and 1 save a new entry and type 2 updates one; any other type leaves operation
		// null. Unlike the other blog calls, the operation goes in the form, and the content is
		// percent-encoded first.
		if(type == 0 || type == 1) {
			operation = "saveBlog";
		} else if(type == 2) {
			operation = "updateBlog";
		}
		NameValuePair p4 = new BasicNameValuePair("operation",  operation);
		NameValuePair p5 = new BasicNameValuePair("discussid",  discussId);
		NameValuePair p6 = new BasicNameValuePair("moodid",  moodid);
		NameValuePair p7 = new BasicNameValuePair("imageids",  imageIds);
		NameValuePair p8 = new BasicNameValuePair("location",  location);
	
		JSONObject jObject = myclient.postAndGetJson(url, p1,p2,p3,p4,p5,p6,p7,p8);
		return jObject;
	}
	
	public static JSONObject getBlogDiscussListInfos(String uid, String moduleid, String scopeid, String pageSize, String pageIndex) throws Exception {
		EMobileHttpClient myclient = EMobileApplication.mClient;
		String url =  Constants.serverAdd.replace("/client.do", "")+"/mobile/plugin/11/BlogOperation.jsp?method=getpage&dataType=json&userid="+uid+"&operation=getCommentList&sessionkey="
				+ Constants.sessionKey+"&module="+moduleid+"&scope="+scopeid+"&pagesize="+pageSize+"&comefrom=android&tk"+new Date().getTime()+"=1&pageindex="+pageIndex;
		
		JSONObject jObject = myclient.getAndGetJson(url);
		return jObject;
	}
	
	public static JSONObject sendAddAttentionRequest(String uid, String moduleid, String scopeid, String blogId) throws Exception {
		EMobileHttpClient myclient = EMobileApplication.mClient;
		String url =  Constants.serverAdd.replace("/client.do", "")+"/mobile/plugin/11/BlogOperation.jsp?method=getpage&dataType=json&userid="+uid+"&operation=addAttention&sessionkey="
				+ Constants.sessionKey+"&module="+moduleid+"&scope="+scopeid+"&comefrom=android&tk"+new Date().getTime()+"=1&blogid="+blogId;
		JSONObject jObject = myclient.getAndGetJson(url);
		return jObject;
	}
	
	public static JSONObject sendCancelAttentionRequest(String uid, String moduleid, String scopeid, String blogId) throws Exception {
		EMobileHttpClient myclient = EMobileApplication.mClient;
		String url =  Constants.serverAdd.replace("/client.do", "")+"/mobile/plugin/11/BlogOperation.jsp?method=getpage&dataType=json&userid="+uid+"&operation=cancelAttention&sessionkey="
				+ Constants.sessionKey+"&module="+moduleid+"&scope="+scopeid+"&comefrom=android&tk"+new Date().getTime()+"=1&blogid="+blogId;
		JSONObject jObject = myclient.getAndGetJson(url);
		return jObject;
	}
	
	public static JSONObject sendRequestAttentionRequest(String uid, String moduleid, String scopeid, String blogId) throws Exception {
		EMobileHttpClient myclient = EMobileApplication.mClient;
		String url =  Constants.serverAdd.replace("/client.do", "")+"/mobile/plugin/11/BlogOperation.jsp?method=getpage&dataType=json&userid="+uid+"&operation=requestAttention&sessionkey="
				+ Constants.sessionKey+"&module="+moduleid+"&scope="+scopeid+"&comefrom=android&tk"+new Date().getTime()+"=1&blogid="+blogId;
		JSONObject jObject = myclient.getAndGetJson(url);
		return jObject;
	}
	
	public static JSONObject getMyAttentionInfos(String uid, String moduleid, String scopeid, String pageSize, String pageIndex) throws Exception {
		EMobileHttpClient myclient = EMobileApplication.mClient;
		String url =  Constants.serverAdd.replace("/client.do", "")+"/mobile/plugin/11/BlogOperation.jsp?method=getpage&dataType=json&userid="+uid+"&operation=getAttentionList&sessionkey="
				+ Constants.sessionKey+"&module="+moduleid+"&scope="+scopeid+"&pagesize="+pageSize+"&comefrom=android&tk"+new Date().getTime()+"=1&pageindex="+pageIndex;
		JSONObject jObject = myclient.getAndGetJson(url);
		return jObject;
	}
	
public static JSONObject getMyAttentionInfosByGroup(String uid, String moduleid, String scopeid, String groupId, String pageSize, String pageIndex,String searchConditon) throws Exception {
		
		EMobileHttpClient myclient = EMobileApplication.mClient;
		// Among the query values, only the search text is URL-encoded. URLEncoder.encode throws a
		// NullPointerException for a null searchConditon.
		String url =  Constants.serverAdd.replace("/client.do", "")+"/mobile/plugin/11/BlogOperation.jsp?method=getpage&dataType=json&userid="+uid+"&operation=getAttentionList&sessionkey="
				+ Constants.sessionKey+"&module="+moduleid+"&scope="+scopeid+"&groupid="+groupId+"&pagesize="+pageSize+"&comefrom=android&tk"+new Date().getTime()+"=1&pageindex="+pageIndex
				+"&userName="+URLEncoder.encode(searchConditon, "UTF-8");
		JSONObject jObject = myclient.getAndGetJson(url);
		return jObject;
	}
	
public static JSONObject getAttentionMeInfos(String uid, String moduleid, String scopeid, String pageSize, String pageIndex) throws Exception {
    EMobileHttpClient myclient = EMobileApplication.mClient;
    // The uid goes out as "blogid" here, not as "userid".
    String url =  Constants.serverAdd.replace("/client.do", "")+"/mobile/plugin/11/BlogOperation.jsp?method=getpage&dataType=json&blogid="+uid+"&operation=getAttentionMeList&sessionkey="
            + Constants.sessionKey+"&module="+moduleid+"&scope="+scopeid+"&pagesize="+pageSize+"&comefrom=android&tk"+new Date().getTime()+"=1&pageindex="+pageIndex;
    JSONObject jObject = myclient.getAndGetJson(url);
    return jObject;
}
	
	public static JSONObject getGroupListRequest(String uid, String moduleid, String scopeid) throws Exception {
		EMobileHttpClient myclient = EMobileApplication.mClient;
		String url =  Constants.serverAdd.replace("/client.do", "")+"/mobile/plugin/11/BlogOperation.jsp?method=getpage&dataType=json&userid="+uid+"&operation=getGroupList&sessionkey="
			+ Constants.sessionKey+"&module="+moduleid+"&scope="+scopeid+"&comefrom=android&tk"+new Date().getTime()+"=1";
		JSONObject jObject = myclient.getAndGetJson(url);
		return jObject;
	}
	
	public static JSONObject getAttentionCountRequest(String uid, String moduleid, String scopeid) throws Exception {
        EMobileHttpClient myclient = EMobileApplication.mClient;
        String url =  Constants.serverAdd.replace("/client.do", "")+"/mobile/plugin/11/BlogOperation.jsp?method=getpage&dataType=json&userid="+uid+"&operation=getBlogCount&sessionkey="
            + Constants.sessionKey+"&module="+moduleid+"&scope="+scopeid+"&comefrom=android&tk"+new Date().getTime()+"=1";
        JSONObject jObject = myclient.getAndGetJson(url);
        return jObject;
    }
	
	public static JSONObject sendBlogPhotoRequest(String uid, String moduleid, String scopeid, String fileName, String uploadKey) throws Exception {
		EMobileHttpClient myclient = EMobileApplication.mClient;
		String url =  Constants.serverAdd.replace("/client.do", "")+"/mobile/plugin/11/BlogOperation.jsp?method=getpage&dataType=json&userid="+uid+"&sessionkey="
			+ Constants.sessionKey+"&module="+moduleid+"&scope="+scopeid+"&comefrom=android&tk"+new Date().getTime()+"=1";
		// The photo is referred to by the "emobile:upload:" prefix plus the key of an earlier
		// upload, and the operation is uploadFile.
		NameValuePair p1 = new BasicNameValuePair("operation", "uploadFile");
		NameValuePair p2 = new BasicNameValuePair("uploadname", fileName);
		NameValuePair p3 = new BasicNameValuePair("uploaddata", "emobile:upload:" + uploadKey);

		JSONObject jObject = myclient.postAndGetJsonForUploadPhoto(url, p1,p2,p3);
		return jObject;
	}
	
	public static JSONObject getRecentlyVisitInfos(String uid, String moduleid, String scopeid, String pageSize, String pageIndex) throws Exception {
		EMobileHttpClient myclient = EMobileApplication.mClient;
		String url =  Constants.serverAdd.replace("/client.do", "")+"/mobile/plugin/11/BlogOperation.jsp?method=getpage&dataType=json&userid="+uid+"&operation=getVisit&sessionkey="
			+ Constants.sessionKey+"&module="+moduleid+"&scope="+scopeid+"&pagesize="+pageSize+"&comefrom=android&tk"+new Date().getTime()+"=1&pageindex="+pageIndex;
		JSONObject jObject = myclient.getAndGetJson(url);
		return jObject;
	}
	
	public static JSONObject deleteBlogComment(String uid, String moduleid, String scopeid, String replyId, String discussId) throws Exception {
		EMobileHttpClient myclient = EMobileApplication.mClient;
		// The reply id and the discussion id both travel in the query with the operation
		// delComment.
		String url =  Constants.serverAdd.replace("/client.do", "")+"/mobile/plugin/11/BlogOperation.jsp?method=getpage&dataType=json&userid="+uid+"&operation=delComment&discussid="+discussId+"&replyid="+replyId+"&sessionkey="
			+ Constants.sessionKey+"&module="+moduleid+"&scope="+scopeid+"&comefrom=android&tk"+new Date().getTime()+"=1";
		JSONObject jObject = myclient.getAndGetJson(url);
		return jObject;
	}
	
	public static JSONObject setData2Services(Context context, String content, String dingMsgId, String operation, String endUrl) throws Exception {
		JSONObject jObject = new JSONObject();
		EMobileHttpClient myclient = EMobileApplication.mClient;
		// endUrl is appended to the server address minus "/client.do", so it must start with its
		// own path. content is sent only when ActivityUtil.isNull rejects it; otherwise just the
		// method and dingid go out.
		String url =  Constants.serverAdd.replace("/client.do", "")+ endUrl;
		NameValuePair p1 = new BasicNameValuePair("method",  operation);
		NameValuePair p2 = new BasicNameValuePair("dingid",  dingMsgId);
		if(!ActivityUtil.isNull(content)) {
			NameValuePair p3 = new BasicNameValuePair("content",  content);
			jObject = myclient.postAndGetJson(url, p1,p2, p3);
		} else {
			jObject = myclient.postAndGetJson(url, p1,p2);
		}
		return jObject;
	}
	
	/**
	 *  针对融云重写的上传图片
	 * @param uploadKey
	 * @param img_path
	 * @param context
	 * @param mpEntity
	 * @return
	 * @throws Exception
	 */
	public static JSONObject uploadImageForRong(String uploadKey, String img_path, Activity context, CustomMultipartEntity mpEntity)
			throws Exception {
		JSONObject mJsonObject = null;
		// Returns null without a request for a null path.
		if (img_path == null) {
			return mJsonObject;
		}
		File imageFile = new File(img_path);
		EMobileHttpClient myclient = EMobileApplication.mClient;
		String url = Constants.serverAdd + "?sessionkey="
				+ Constants.sessionKey;
		Map<String, String> params = new HashMap<String, String>();
		// The file name taken from the path is URL-encoded as UTF-8. When that name comes back
		// empty, the whole path is encoded and sent instead.
		String filename = ActivityUtil.getFileNamefromPath(img_path);
		if(StringUtil.isNotEmpty(filename)) {
			params.put("uploadFileName", URLEncoder.encode(filename, "utf-8"));
		}else{
			 params.put("uploadFileName", URLEncoder.encode(img_path, "utf-8"));
		}
		params.put("uploadContentType", "image/png");
		params.put("uploadKey", uploadKey);
		params.put("method", "upload");
		mpEntity.addPart("uploadFile", new FileBody(imageFile));
		mJsonObject = myclient.uploadMediaFiles(url, params, mpEntity);
		
		return mJsonObject;
	}

	public static JSONObject sendPhotoRequest(String uid, String fileName, String uploadKey) throws Exception {
		EMobileHttpClient myclient = EMobileApplication.mClient;
			// The avatar goes to the sync plugin page with type setAvatar in the URL, and
			// uploaddata refers to an earlier upload by its key.
			String url = Constants.serverAdd.replace("/client.do", "") + "/mobile/plugin/syncData.jsp?type=setAvatar";
			NameValuePair p1 = new BasicNameValuePair("operation", "uploadFile");
			NameValuePair p2 = new BasicNameValuePair("uploadname", fileName);
			NameValuePair p3 = new BasicNameValuePair("uploaddata", "emobile:upload:" + uploadKey);
			
			JSONObject jObject = myclient.postAndGetJsonForUploadPhoto(url, p1,p2,p3);
			return jObject;
	}
	
	public static JSONObject loadDingData(Context context) {
		// Any failure is printed and yields an empty JSONObject, so callers see no exception and
		// cannot tell a failure from a reply without fields.
		JSONObject json = new JSONObject();
		try {
			String url =  Constants.serverAdd.replace("/client.do", "")+"/mobile/plugin/ding/postjson.jsp";
			EMobileHttpClient myclient = EMobileApplication.mClient;
			NameValuePair p1 = new BasicNameValuePair("method",  "getDingHistory");
			json = myclient.postAndGetJson(url, p1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
}
