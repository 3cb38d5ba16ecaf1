/*
 * Parses an XML application listing from a file into ApplicationItem objects, and returns a fixed
 * server address. A pull parser walks the events. <item> elements are recognised only inside an
 * <applications> element, the text of a child <url> or <description> is attached to the open item,
 * and the item is added to the result when its closing tag is seen. Nothing found, or an error
 * before the first item, gives null.
 */
package com.elnovex.utils;

import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UpgradeUtils {
	private static final String SERVER_URL = "You should use a test url instead";

	/**
	 * The package name is ignored; every package gets the same address.
	 */
	public static String getServerAddress(String pkgName) {
		return SERVER_URL;
	}

	/**
	 * Fields come from an <item>'s attributes. The download URL and description are filled in
	 * later by setters, as the parser reaches the child elements.
	 */
	public static class ApplicationItem {
		private String mTitle;
		private String mPackageName;
		private int mVersionCode;
		private String mVersionName;
		private String mDownloadUrl;
		private String mDescription;
		private boolean mHasSystemFlag;

		public ApplicationItem(String title, String pkgName, int versionCode, String versionName, boolean hasSystemFlag) {
			mTitle = title;
			mPackageName = pkgName;
			mVersionCode = versionCode;
			mVersionName = versionName;
			mHasSystemFlag = hasSystemFlag;
		}

		public void setDownloadUrl(String url) {
			mDownloadUrl = url;
		}

		public void setDescription(String str) {
			mDescription = str;
		}

		public final String getTitle() {
			return mTitle;
		}

		public final String getPackageName() {
			return mPackageName;
		}

		public final int getVersionCode() {
			return mVersionCode;
		}

		public final String getVersionName() {
			return mVersionName;
		}

		public final boolean hasSystemFlag() {
			return mHasSystemFlag;
		}

		public final String getDownloadUrl() {
			return mDownloadUrl;
		}

		public final String getDescription() {
			return mDescription;
		}
	}

	public static ApplicationItem[] parseResponseFile(String file) {
		FileInputStream dataIn = null;
		List<ApplicationItem> list = new ArrayList<ApplicationItem>();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// Attributes are still looked up with a null namespace, so they must be unprefixed in
			// the file.
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			dataIn = new FileInputStream(file);
			// With a null encoding, the parser works out the file's encoding itself.
			parser.setInput(dataIn, null);
			int eventType = parser.getEventType();
			String applications = null;
			String applicationItem = null;
			String applicationUrl = null;
			String description = null;
			// Set on an <applications> start tag and cleared on its end tag. <item> tags outside
			// such a block are ignored.
			boolean isValidApplication = false;
			ApplicationItem item = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					applications = parser.getName();
					if (TextUtils.equals(applications, "applications")) {
						isValidApplication = true;
					} else if (TextUtils.equals(applications, "item") && isValidApplication) {
						String title = parser.getAttributeValue(null, "title");
						String pkgName = parser.getAttributeValue(null, "package");
						String versionName = parser.getAttributeValue(null, "versionName");
						boolean hasSystemFlag = false;
						String systemFlag = parser.getAttributeValue(null, "type");
						// Only the exact value "system" sets the flag; a missing attribute or any
						// other value leaves it false.
						if (systemFlag != null && TextUtils.equals(systemFlag, "system")) {
							hasSystemFlag = true;
						}
						String versionCodeStr = parser.getAttributeValue(null, "versionCode");
						// Stays -1 when the attribute is missing or not numeric. For example,
						// "12a" throws a NumberFormatException, which is caught, leaving -1.
						int versionCode = -1;
						if (versionCodeStr != null) {
							try {
								versionCode = Integer.parseInt(versionCodeStr);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// A new item replaces any item that has not been closed yet, and the
						// replaced item is never added.
						item = new ApplicationItem(title, pkgName, versionCode, versionName, hasSystemFlag);
					} else if (TextUtils.equals(applications, "url") && item != null) {
						// nextText consumes the element's text and stops on its end tag, so the
						// loop's next() moves past </url> without the END_TAG case seeing it.
						applicationUrl = parser.nextText();
						item.setDownloadUrl(applicationUrl);
					} else if (TextUtils.equals(applications, "description") && item != null) {
						description = parser.nextText();
						item.setDescription(description);
					}
					break;
				case XmlPullParser.END_TAG:
					applicationItem = parser.getName();
					if (TextUtils.equals(applicationItem, "applications")) {
						isValidApplication = false;
					} else if (TextUtils.equals(applicationItem, "item") && item != null) {
						list.add(item);
						item = null;
					}
					break;
				case XmlPullParser.TEXT:
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (dataIn != null) {
				try {
					dataIn.close();
				} catch (IOException ex) {
				}
			}
		}
		// Items parsed before an error are still returned
		int size = list.size();
		// An empty list becomes null instead of an empty array, so callers must check for null.
		return (size > 0 ? list.toArray(new ApplicationItem[size]) : null);
	}
}
