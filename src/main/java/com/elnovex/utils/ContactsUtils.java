/*
 * Checks whether a phone number belongs to a private contact by running a PhoneLookup query with
 * with_private=true and reading is_private from the first row.
 */
package com.elnovex.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsUtils {
	/**
	 * 判断电话号码是不是私密联系人
	 * @param context
	 * @param num
	 * @return
	 */
	public static boolean isPrivateContactNumber(Context context, String num) {
		boolean ret = false;
		Cursor cursor = null;
		try {
			Uri uri = ContactsContract.PhoneLookup.CONTENT_FILTER_URI.buildUpon().appendPath(num)
					.appendQueryParameter("with_private", "true").build();
			// Sorting is_private descending puts a private match first, so reading one row is
			// enough.
			String sortOrder = "is_private" + " DESC";
			cursor = context.getContentResolver().query(uri, null, null, null, sortOrder);
			if (cursor != null && cursor.moveToFirst()) {
				int count = cursor.getInt(cursor.getColumnIndex("is_private"));
				// A positive value gives true; no match or any exception leaves false.
				ret = count > 0 ? true : false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ret;
	} 
}
