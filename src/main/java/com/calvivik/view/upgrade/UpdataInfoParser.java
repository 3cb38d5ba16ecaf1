/*
 * Builds an UpdataInfo holding a version, a download URL and a description, read either from an
 * XML stream or from a JSON string. The XML reader copies the text of version, url and description
 * tags and ignores all others. The JSON reader takes only version and url and composes the
 * description from two string resources.
 */
package com.calvivik.view.upgrade;

import android.content.res.Resources;
import android.util.Xml;

import com.calvivik.pad.R;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.util.StringUtil;

import java.io.InputStream;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class UpdataInfoParser {
	
	   static BaseActivity baseActivity = new BaseActivity();
		
		/**
		 * XML
		 */
		public static UpdataInfo getUpdataInfo(InputStream is) throws Exception{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is,"utf-8");
			int type = parser.getEventType();
			UpdataInfo info = new UpdataInfo();
			while(type != XmlPullParser.END_DOCUMENT ){
				switch (type) {
				case XmlPullParser.START_TAG:
					// nextText reads the tag's text content; if a tag never appears, its field is
					// left unset.
					if("version".equals(parser.getName())){
						info.setVersion(parser.nextText());	// 获取软件的版本号
					}else if ("url".equals(parser.getName())){
						info.setUrl(parser.nextText());		// 获取软件的下载路径
					}else if ("description".equals(parser.getName())){
						info.setDescription(parser.nextText());	//获取更新的描述信息
					}
					break;
				}
				type = parser.next();
			}
			return info;
		}
		
		
		/**
		 * JSON
		 */
		public static UpdataInfo getUpdataInfo(String json,Resources resources) throws Exception{
			JSONObject jsoninfo = StringUtil.String2Json(json);
			UpdataInfo info = new UpdataInfo();		//new一個對象存放每個數據
			// The org.json getString throws if "version" or "url" is missing, and that exception
			// reaches the caller.
			info.setVersion(jsoninfo.getString("version"));	//获取软件的版本号
			info.setUrl(jsoninfo.getString("url"));	//获取软件的下载路径
			//获取更新的描述信息
			info.setDescription(resources.getString(R.string.find_new_version)+info.getVersion() + resources.getString(R.string.wehether_to_upgrade));
			// The description is never read from the JSON; it is the version number placed between
			// two localized strings.
			return info;
		}
}
