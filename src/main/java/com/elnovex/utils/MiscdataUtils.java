/*
 * Looks up phone numbers in MiscProvider tables: number locations, harassment numbers and a
 * blocked-number list. Location lookup tries the platform offline geocoder for the detected
 * country first, then falls back to a prefix lookup in the location table. Harassment checks use
 * the harass table and a user report table whose rows are tied to the "harass" dataset id from
 * getDataIdByName. Reports and blocked numbers are upserted by first finding a matching row. Every
 * provider call logs and swallows its own exceptions.
 */
package com.elnovex.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Country;
import android.location.CountryDetector;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import com.android.i18n.phonenumbers.NumberParseException;
import com.android.i18n.phonenumbers.PhoneNumberUtil;
import com.android.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.android.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;
import com.elnovex.support.MiscProvider;
import com.elnovex.support.MiscProvider.BlackNumber;
import com.elnovex.support.MiscProvider.HarassNumber;
import com.elnovex.support.MiscProvider.NumberLocation;

import java.util.Locale;

public class MiscdataUtils {

	/**
	 * Returns the _id of the first dataset row whose data_name equals dataname, or -1 when there
	 * is none, the cursor is null or the query throws. Callers treat a negative id as the dataset
	 * being absent.
	 */
	public static int getDataIdByName(Context context, String dataname) {
		int ret = -1;
		Cursor c = null;
		try {
			String selection = "data_name=?";
			String[] selectionArgs = new String[]{dataname};
			c = context.getContentResolver().query(MiscProvider.DATASET_CONTENT_URI, null, selection, selectionArgs, null);
			if (c != null && c.moveToFirst()) {
				ret = c.getInt(c.getColumnIndex("_id"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return ret;
	}

	// for number loc
	private static String extractNumberArea(String number) {
		String ret = null;
		String backup = null;

		// Reduces the number to a lookup key. It is null when the number is empty, too short, or
		// has a non-digit after the prefix step, and "local" when it starts with 2 to 9; otherwise
		// it is a leading prefix. For example, "01012345678" gives "010", "02112345678" gives
		// "021", "07551234567" gives "0755" and "13812345678" gives "1381234".
		backup = PhoneNumberUtils.stripSeparators(number);
		if (backup != null && backup.length() > 0) {
			if(backup.charAt(0) == '+') {
				if (backup.length() < 3) {
                    return ret;
				} else {
					// A leading '+' drops the first three characters, so "+8613812345678"
					// continues as "13812345678" and yields "1381234".
					backup = backup.substring(3);
				}
			}
			int len = backup.length();
			if (len >= 3) {
				for (int i = 0 ; i < len ; i++) {
					char chB = backup.charAt(i);
					if (chB < '0' || chB > '9') {
						return ret;
					}
				}
				char ch0 = backup.charAt(0);
				char ch1 = backup.charAt(1);
				char ch2 = backup.charAt(2);

				// A number starting with 0 that has length 3 or 4 and is not 010 or 02x leaves ret
				// null, as does a number starting with 1 whose length is not 11.
				switch (ch0) {
				case '0':
					if ((ch1 == '1' && ch2 == '0') || ch1 == '2') {
						ret = backup.substring(0, 3);
					} else if (len > 4) {
						ret = backup.substring(0, 4);
					}
					break;
				case '1':
					if (len == 11) {
						ret = backup.substring(0, 7);
					} 
					break;

				default:
					ret = "local";
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Describes the number in the detected country and the current resource locale. It returns
	 * null when no country is detected or parsing fails, and only NumberParseException is caught.
	 */
	private static String findLocationFromGeocoder(Context context, String number) {
		String result = null;
		try {
			CountryDetector cd = (CountryDetector) context.getSystemService(Context.COUNTRY_DETECTOR);
			Country country = cd != null ? cd.detectCountry() : null;
			String ciso = country != null ? country.getCountryIso() : null;
			if (ciso != null) {
				PhoneNumber pn = PhoneNumberUtil.getInstance().parse(number, ciso);
				if (pn != null) {
					Locale loc = context.getResources().getConfiguration().locale;
					result = PhoneNumberOfflineGeocoder.getInstance().getDescriptionForNumber(pn, loc);
				}
			}
		} catch (NumberParseException ignore) {}
		return result;
	}

	private static NumberLocation findLocationFromCloud(Context context, String number) {
		NumberLocation ret = null;
		String biggies = extractNumberArea(number);
		if (biggies == null) {
			return ret;
		} else if (biggies.endsWith("local")) {
			// The "local" key skips the query: the result has id -1 and "local" where the query
			// path passes the city.
			ret = new NumberLocation(-1, number, null, "local", null);
			return ret;
		}

		Cursor c = null;
		try {
			String selection = "numarea=?";
			String[] selectionArgs = new String[]{biggies};
			c = context.getContentResolver().query(MiscProvider.LOCATION_CONTENT_URI, null, selection, selectionArgs, null);
			if (c != null && c.moveToFirst()) {
				long id = c.getLong(c.getColumnIndex("_id"));
				String province = c.getString(c.getColumnIndex("province"));
				String city = c.getString(c.getColumnIndex("city"));
				String isp = c.getString(c.getColumnIndex("isp"));
				ret = new NumberLocation(id, number, province, city, isp);
			}
		} catch (Exception e) { 
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return ret;	
	}

	/**
	 * A non-empty geocoder description wins and is returned with id -1 in the city position. Only
	 * otherwise is the location table consulted, which may itself return null.
	 */
	public static NumberLocation findNumberLocation(Context context, String number) {
		NumberLocation ret = null;

		String result = findLocationFromGeocoder(context, number);
		if (result != null && !result.isEmpty()) {
			ret = new NumberLocation(-1, number, null, result, null);
			return ret;
		}

		ret = findLocationFromCloud(context, number);
		return ret;
	}

	/**
	 * The report table is queried only when the harass table has no match.
	 */
	public static boolean isHarassNumber(Context context, String number) {
		if (findHarassFromCloud(context, number) != null || findHarassFromReport(context, number) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Report rows use data6 for the number, data7 for the category and data1 for the count. A
	 * first report inserts count 1 under the "harass" dataset id. A repeat overwrites the category
	 * and bumps the count, so 2 becomes 3, and returns the row URI built from its id. The result
	 * is null for an empty number, an update touching no rows, or an exception.
	 */
	public static Uri setNumberAsHarass(Context context, String number, String category) {
		Uri ret = null;
		if (number == null || number.isEmpty()) {
			return ret;
		}

		ContentValues cv = new ContentValues();
		cv.put("data6", number);
		cv.put("data7", category);

		try {
			ContentResolver contentResolver = context.getContentResolver();
			HarassNumber hn = findHarassFromReport(context, number);
			if (hn == null) {
				cv.put("data_id", getDataIdByName(context, "harass"));
				cv.put("data1", 1);
				ret = contentResolver.insert(MiscProvider.REPORT_CONTENT_URI, cv);
			} else {
				cv.put("data1", hn.getTimes() + 1);
				String where = "_id=" + String.valueOf(hn.getId());
				if (contentResolver.update(MiscProvider.REPORT_CONTENT_URI, cv, where, null) > 0) {
					ret = Uri.withAppendedPath(MiscProvider.REPORT_CONTENT_URI, String.valueOf(hn.getId()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static HarassNumber findHarassFromCloud(Context context, String number) {
		HarassNumber ret = null;
		Cursor c = null;
		try {
			// PHONE_NUMBERS_EQUAL compares as phone numbers in SQL rather than by string equality,
			// and only the first matching row is read.
			String selection = "PHONE_NUMBERS_EQUAL(phone, ?, 0)";
			String[] selectionArgs = new String[]{number};
			c = context.getContentResolver().query(MiscProvider.HARASS_CONTENT_URI, null, selection, selectionArgs, null);
			if (c != null && c.moveToFirst()) {
				long id = c.getLong(c.getColumnIndex("_id"));
				String phone = c.getString(c.getColumnIndex("phone"));
				String category = c.getString(c.getColumnIndex("category"));
				int times = c.getInt(c.getColumnIndex("times"));
				ret = new HarassNumber(id, phone, category, times);
			}
		} catch (Exception e) { 
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return ret;	
	}

	public static HarassNumber findHarassFromReport(Context context, String number) {
		HarassNumber ret = null;

		// Without the "harass" dataset row there is nothing to filter reports by, so null is
		// returned without querying.
		int dataId = getDataIdByName(context, "harass");
		if (dataId < 0) {
			return ret;
		}
		Cursor c = null;
		try {
			String selection = "data_id =? AND PHONE_NUMBERS_EQUAL(data6, ?, 0)";
			String[] selectionArgs = new String[]{String.valueOf(dataId), number};
			c = context.getContentResolver().query(MiscProvider.REPORT_CONTENT_URI, null, selection, selectionArgs, null);                
			if (c != null && c.moveToFirst()) {
				long id = c.getLong(c.getColumnIndex("_id"));
				String phone = c.getString(c.getColumnIndex("data6"));
				String category = c.getString(c.getColumnIndex("data7"));
				int times = c.getInt(c.getColumnIndex("data1"));
				ret = new HarassNumber(id, phone, category, times);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return ret;
	}

	/**
	 * Removes every harass report row whose data6 matches, and does nothing if the dataset id is
	 * missing.
	 */
	public static void delHarassFromReport(Context context, String number) {
		int dataId = getDataIdByName(context, "harass");
		if (dataId < 0) {
			return ;
		}
		try {
			String selection = "data_id =? AND PHONE_NUMBERS_EQUAL(data6, ?, 0)";
			String[] selectionArgs = new String[]{String.valueOf(dataId), number};
			context.getContentResolver().delete(MiscProvider.REPORT_CONTENT_URI, selection, selectionArgs);
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}

	public static boolean isBlackNumber(Context context, String number) {
		if (findBlackNumber(context, number) != null) {
			return true;
		}
		return false;
	}

	/**
	 * An existing match keeps its id and has its phone and comment overwritten; otherwise the
	 * number is inserted. The result is the insert URI or the id-appended URI, or null for an
	 * empty number, a zero-row update or an exception. The date column is not written here.
	 */
	public static Uri setNumberAsBlack(Context context, String number, String comment) {
		Uri ret = null;
		if (number == null || number.isEmpty()) {
			return ret;
		}

		ContentValues cv = new ContentValues();
		cv.put("phone", number);
		cv.put("comment", comment);

		try {
			ContentResolver contentResolver = context.getContentResolver();
			BlackNumber bn = findBlackNumber(context, number);
			if (bn == null) {
				ret = contentResolver.insert(MiscProvider.BLACK_CONTENT_URI, cv);
			} else {
				String where = "_id=" + String.valueOf(bn.getId());
				if (contentResolver.update(MiscProvider.BLACK_CONTENT_URI, cv, where, null) > 0) {
					ret = Uri.withAppendedPath(MiscProvider.BLACK_CONTENT_URI, String.valueOf(bn.getId()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static BlackNumber findBlackNumber(Context context, String number) {
		BlackNumber ret = null;
		Cursor c = null;
		try {
			String selection = "PHONE_NUMBERS_EQUAL(phone, ?, 0)";
			String[] selectionArgs = new String[]{number};
			c = context.getContentResolver().query(MiscProvider.BLACK_CONTENT_URI, null, selection, selectionArgs, null);	
			if (c != null && c.moveToFirst()) {
				long id = c.getLong(c.getColumnIndex("_id"));
				String phone = c.getString(c.getColumnIndex("phone"));
				String comment = c.getString(c.getColumnIndex("comment"));
				long date = c.getLong(c.getColumnIndex("date"));
				ret = new BlackNumber(id, phone, comment, date);
			}
		} catch (Exception e) { 
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return ret;
	}

	/**
	 * Deletes all rows whose phone matches.
	 */
	public static void delNumberFromBlack(Context context, String number) {
		try {
			String selection = "PHONE_NUMBERS_EQUAL(phone, ?, 0)";
			String[] selectionArgs = new String[]{number};
			context.getContentResolver().delete(MiscProvider.BLACK_CONTENT_URI, selection, selectionArgs);
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}
}
