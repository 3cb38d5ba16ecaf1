/*
 * Gathers helpers for a private-space feature and related device settings. Most methods read or
 * write Settings.System keys directly. The password and login-state methods call an ISecureManager
 * found under the service name "Tsecure" instead. getTimeBeforeNow turns a timestamp into a
 * relative label with help from getWeekday and isSameDate, and loadFromFamilyName feeds the
 * surname lists from an XML file. The only instance state is the observer pair: register stores a
 * CallBackForPrivate and watches two settings keys, and unRegister later removes that observer.
 */
package com.elnovex.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;

import com.elnovex.aidls.ISecureManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CommonUtils {
		
	/**
	 * 获取ISecureManager
	 */
	private static ISecureManager getSecureManager(){
		// checkService returns null when nothing is registered under that name, and asInterface
		// then returns null, which every wrapper below checks.
		IBinder b = ServiceManager.checkService("Tsecure");
		return ISecureManager.Stub.asInterface(b);
	}
	
	// 显示时间
	public static final int FORMAT_SHOW_TIME = 0;

	// 不显示时间
	public static final int FORMAT_NO_TIME = 1;
	
	/**
	 * 将日期转为 刚刚、 分钟前 、 今天 、昨天、一週內的日期、平時日期
	 * 
	 * @param time long 毫秒时间戳
	 * @param formatFlag int formatFlag , 0:显示时间 1:不显示時間
	 * @param timeStrs String[] just now ; minute before ; 昨天 ;
	 * @return String
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getTimeBeforeNow(long time, int formatFlag,
			String[] timeStrs) {
		// timeStrs needs at least three entries: [0] is the same-minute label, [1] a format string
		// that receives the minute count, [2] a format string that receives HH:mm for the previous
		// day.
		Date dateTime = new Date(time);
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间

		// 关于日期
		// 記得要寫y代表year, M代表month, d代表day, H 代表hour, m代表minute, s代表second

		long curdateTime = Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss")
				.format(curDate));
		// Both instants become yyyyMMddHHmmss digits parsed as longs, so integer division trims
		// fields from the right: /10^10 keeps yyyy, /10^8 keeps yyyyMM, /10^6 keeps yyyyMMdd,
		// /10^4 adds HH and /10^2 adds mm. The branches below compare these prefixes from year
		// down to minute to find the largest field that differs.
		long datetime = Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss")
				.format(dateTime));

		SimpleDateFormat dateFormat = null;
		SimpleDateFormat dateFormat_year = null;
		SimpleDateFormat hhmm_format = new SimpleDateFormat("HH:mm", Locale.getDefault());
		// Only the two FORMAT_ constants create the date formatters; any other flag leaves them
		// null, so a branch that needs them throws inside the try and the method returns an empty
		// string.
		switch (formatFlag) {
		case FORMAT_SHOW_TIME:
			dateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
			dateFormat_year = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
			break;
		case FORMAT_NO_TIME:
			dateFormat = new SimpleDateFormat("MM-dd", Locale.getDefault());
			dateFormat_year = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			break;
		default:
			break;
		}

		String resultTime = "";
		try {

			if (datetime == 0) {
				resultTime = "";
			} else if ((curdateTime / 10000000000l)
					- (datetime / 10000000000l) > 0) {
				// 不同年, 填入日期

				resultTime = dateFormat_year.format(time);

			} else if ((curdateTime / 100000000l)
					- (datetime / 100000000l) > 0) {// 同年，月份不同
				// ,填入日期

				resultTime = dateFormat.format(time);

			} else {

				// Year and month match here, so this is the day-of-month gap, e.g. days 12 and 10
				// give 2.
				long different_day = (curdateTime / 1000000l)
						- (datetime / 1000000l);

				if (different_day > 0) {// 同月，日期不同

					// 相隔一天就是昨天

					if (different_day == 1) {

						String tmp = String.valueOf(hhmm_format.format(time));

						// A one-day gap puts HH:mm into timeStrs[2].
						return String.format(timeStrs[2], tmp);

					} else if(!isSameDate(System.currentTimeMillis(), time)){
						
						// isSameDate compares calendar weeks, so a gap of two or more days outside
						// the current week shows the month-day date.
						return dateFormat.format(time);
						
					}else if (formatFlag == FORMAT_SHOW_TIME) {

						// Inside the current week the short weekday name is shown, with HH:mm
						// appended when times are requested.
						return CommonUtils.getWeekday(time) + hhmm_format.format(time);

					} else if (formatFlag == FORMAT_NO_TIME) {

						return CommonUtils.getWeekday(time);

					}
				}

				// An earlier hour on the same day shows only HH:mm.
				if((curdateTime / 10000l) - (datetime / 10000l) > 0 ){
					
					resultTime = hhmm_format.format(time);
					
				} else if ((curdateTime / 100l) - (datetime / 100l) > 0) {// 同小時，分鐘不同

					// Within the same hour the prefix difference equals the minute gap, e.g.
					// minutes 45 and 30 give 15, passed as text into timeStrs[1].
					String tmp = String.valueOf((curdateTime / 100l)
							- (datetime / 100l));
					resultTime = String.format(timeStrs[1], tmp);

				} else if ((curdateTime / 100l) - (datetime / 100l) == 0) {// 同小時，同分鐘
					resultTime = timeStrs[0];
				} else if ((curdateTime / 100l) - (datetime / 100l) > -1440 && (curdateTime / 100l) - (datetime / 100l) < 0) {// 晚于当前时间

					// A negative difference above -1440 means the timestamp lies ahead of now and
					// shows HH:mm; anything further ahead gets the full date with year.
					resultTime = hhmm_format.format(time);

				} else {

					resultTime = dateFormat_year.format(time);
				}
			}

		} catch (Exception e) {
			// Any exception leaves resultTime as assigned so far, normally the empty string.
			e.printStackTrace();
		}

		return resultTime;
	}

	/** 
	 * 根据输入的时间戳确定星期几
	 */
	public static String getWeekday(long longDate){
		// Formatting to yyyy-MM-dd and parsing back gives midnight of the same day in the default
		// time zone. "E" then prints the short weekday name of the default locale.
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");  
		SimpleDateFormat sdw = new SimpleDateFormat("E");
		String date = sd.format(longDate);
		Date d = null;
		try {
			d = sd.parse(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String res = sdw.format(d);
		return res;
	}
	/**
	 * Returns true when both instants share a WEEK_OF_YEAR in the default Calendar. Across a year
	 * boundary it also matches when the December instant already carries the January instant's
	 * week number, e.g. a late-December day counted as week 1.
	 */
	public static boolean isSameDate(long date1, long date2) {
		Date d1 = null, d2 = null;
		try {
			d1 = new Date(date1);
			d2 = new Date(date2);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both calendars use the default time zone and locale, which decide where each week
		// starts.
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();

		cal1.setTime(d1);
		cal2.setTime(d2);

		int subYear = cal1.get(Calendar.YEAR) - cal2.get(Calendar.YEAR);
		if (subYear == 0) {// subYear==0,说明是同一年

			if (cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR))
				return true;
		}else if (subYear == 1 && cal2.get(Calendar.MONTH) == 11) {
			// 如果subYear等于1 就有可能在同一周
            //而且date1是这一年的第一周 date2是上一年的最后一周
			
			if (cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR))
				return true;
		} else if (subYear == -1 && cal1.get(Calendar.MONTH) == 11) {
                //如果subYear等于-1 就有可能在同一周
                //而且date1是上一年的最后一周 date2是这一年的第一周
            
			if (cal1.get(Calendar.WEEK_OF_YEAR) == cal2.get(Calendar.WEEK_OF_YEAR))
				return true;
		}
		
		return false;
	}

	
	/*------------------------------私密------------------------------------*/
	/**
	 * 保存主密码
	 * @param context
	 * @param password
	 * @return
	 */
	public static boolean setMasterPassword(Context context,String password)
	{
	   // Stores the string as given under "master_password"; getMasterPassword reads the same key
	   // and gets null when it was never set.
	   return Settings.System.putString(context.getContentResolver(), "master_password", password);
	}
	
	/**
	 * 获取主密码
	 * @param context
	 * @return
	 */
	public static String getMasterPassword(Context context)
	{
		return Settings.System.getString(context.getContentResolver(), "master_password");
	}
	/**
	 * 设置私密空间显示模式
	 * @param context
	 * @param model
	 */
	public static void setPrivateDisplayMode(Context context,int model)
	{
		Settings.System.putInt(context.getContentResolver(),"safety_display_mode",model);
	}
	/**
	 * 获取私密空间显示模式
	 * @param context
	 * @return 显示模式，未设置时为 1
	 */
	public static int getPrivateDisplayMode(Context context)
	{
		return Settings.System.getInt(context.getContentResolver(),"safety_display_mode",1);	
	} 
	/**
	 * 读取 enableGlobalPrivate 开关，未设置时为开启
	 * @param context
	 * @return
	 */
	public static boolean isGlobalPrivateEnabled(Context context)
	{
		 // Any stored value other than 1, such as 0, reads as disabled.
		 int rs =Settings.System.getInt(context.getContentResolver(),"enableGlobalPrivate",1);
         if(rs == 1)
        	 return true;
         else
        	 return false;
	}
	/**
	 * 设置 enableGlobalPrivate 开关，值未改变时不写入
	 * @param context
	 * @param enable
	 */
	public static void enableGlobalPrivate(Context context,boolean enable)
	{		
		int value = enable?1:0;
		// The -1 default differs from both 0 and 1, so the first call writes even when the key is
		// absent.
		int oldValue = Settings.System.getInt(context.getContentResolver(), "enableGlobalPrivate", -1);
		if(value != oldValue)
		 Settings.System.putInt(context.getContentResolver(),"enableGlobalPrivate",value);
	}
	/**
	 * 是否启用多级密锁
	 */
	public static boolean isGlobalPrivateEnabledSetting(Context context)
	{
		 int rs =Settings.System.getInt(context.getContentResolver(),"enableGlobalPrivateSetting",0);
         if(rs == 1)
        	 return true;
         else
        	 return false;
	}
	/**
	 * 设置是否启用多级密锁
	 */
	public static void enableGlobalPrivateSetting(Context context, boolean value) {
		int v = value ? 1 : 0;
		ContentResolver cr = context.getContentResolver();
		int oldValue = Settings.System.getInt(cr, "enableGlobalPrivateSetting", -1);
		// Writes only on change. Enabling stores 1 here and 0 for enableGlobalPrivate, and an
		// observer from register may be notified for each key.
		if (v != oldValue) {
			Settings.System.putInt(cr, "enableGlobalPrivateSetting", v);
			// enableGlobalPrivate 取相反的值
			Settings.System.putInt(cr, "enableGlobalPrivate", value ? 0 : 1);
		}
	}
	/**
	 * Set by register; onChange calls it without a null check, so register must receive a non-null
	 * callback.
	 */
	public CallBackForPrivate mCallBackForPrivate;
	public Obersver mObersver;
	public void register(Context context,CallBackForPrivate callBackForPrivate)
	{
		this.mCallBackForPrivate=callBackForPrivate;
		// The Handler binds to the looper of the thread calling register, so onChange and the
		// callback run on that thread.
		mObersver=new Obersver(new Handler());
		// Both keys share one observer, so the callback cannot tell which key changed.
		context.getContentResolver().registerContentObserver(Settings.System.getUriFor("enableGlobalPrivate") , true, mObersver);
		context.getContentResolver().registerContentObserver(Settings.System.getUriFor("enableGlobalPrivateSetting") , true, mObersver);
	}
	private  class  Obersver extends ContentObserver {
		public Obersver(Handler handler) {
			super(handler);
		}
		@Override
		public void onChange(boolean selfChange) {
			mCallBackForPrivate.ischanged();			
			super.onChange(selfChange);
		}		
	}
	public void unRegister(Context context) {
		// Removes only the observer from the latest register call; calling register again replaces
		// mObersver and leaves the earlier one registered.
		context.getContentResolver().unregisterContentObserver(mObersver);
	}
	/**
	 * All ISecureManager wrappers below follow this pattern: a missing service or a
	 * RemoteException gives false, or no effect for setters, so false does not distinguish "not
	 * set" from "service unavailable".
	 */
	public static boolean setGlobalPrivatePassword(String password) {
		boolean result = false;
		ISecureManager sm = getSecureManager();
		if (sm != null) {
			try {
				result = sm.setGlobalPrivatePassword(password);
			} catch (RemoteException e) {
				result = false;
				e.printStackTrace();
			}
		}
		return result;
	}

	public static boolean isGlobalPrivateLoginValid() {
		boolean isValid = false;
		ISecureManager sm = getSecureManager();
		if (sm != null) {
			try {
				isValid = sm.isGlobalPrivateLoginValid();
			} catch (RemoteException e) {
				isValid = false;
				e.printStackTrace();
			}
		}
		return isValid;
	}

	public static boolean isGlobalPrivatePassword() {
		boolean isPassword = false;
		ISecureManager sm = getSecureManager();
		if (sm != null) {
			try {
				isPassword = sm.isGlobalPrivatePassword();
			} catch (RemoteException e) {
				isPassword = false;
				e.printStackTrace();
			}
		}
		return isPassword;
	}

	public static void setGlobalPrivateLoginValid(boolean value) {
		ISecureManager sm = getSecureManager();
		if (sm != null) {
			try {
				sm.setGlobalPrivateLoginValid(value);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static boolean setVirtualSecurePassword(String password) {
		boolean result = false;
		ISecureManager sm = getSecureManager();
		if (sm != null) {
			try {
				result = sm.setVirtualSecurePassword(password);
			} catch (RemoteException e) {
				result = false;
				e.printStackTrace();
			}
		}
		return result;
	}

	public static boolean isVirtualSecurePassword() {
		boolean isPassword = false;
		ISecureManager sm = getSecureManager();
		if (sm != null) {
			try {
				isPassword = sm.isVirtualSecurePassword();
			} catch (RemoteException e) {
				isPassword = false;
				e.printStackTrace();
			}
		}
		return isPassword;
	}

	public static boolean isVirtualSecureLoginValid() {
		boolean isValid = false;
		ISecureManager sm = getSecureManager();
		if (sm != null) {
			try {
				isValid = sm.isVirtualSecureLoginValid();
			} catch (RemoteException e) {
				
				isValid = false;
				e.printStackTrace();
			}
		}
		return isValid;
	}

	/**
	 * 
	 * 设置验证指示器
	 */
	public static void setVirtualSecureLoginValid(boolean value) {
		ISecureManager sm = getSecureManager();
		if (sm != null) {
			try {
				sm.setVirtualSecureLoginValid(value);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	public static String getPrivateName(Context context) {
		// Returns null when the key was never set.
		return Settings.System.getString(context.getContentResolver(),"privateName");		
	}		
	public static void setPrivateName(Context context,String rename) {
		Settings.System.putString(context.getContentResolver(),"privateName",rename);		
	}	
	/**
	 * 禁用/启用状态栏
	 * @param what
	 */
	public static void disableStatusbar(int what) {
		// Calls ISecureManager directly, whereas CommandUtils.disableStatusbar sends command code
		// 4 to the command service.
		ISecureManager sm = getSecureManager();
		if (sm != null) {
			try {
				sm.disableStatusbar(what);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static final String KEYNAME_TOURIST_DISABLED = "tourist_disabled";
	/**
	 * 禁止加密应用/应用锁进入游客模式
	 * @param context
	 * @return
	 */
	public static boolean isTouristSettingDisabled(Context context) {
		// Any positive stored value counts as disabled; an unset key reads as 0.
		int value = Settings.System.getInt(context.getContentResolver(),KEYNAME_TOURIST_DISABLED,0);
		return value > 0 ? true : false;
	}
	/**
	 * 禁止加密应用/应用锁进入游客模式
	 * @param context
	 * @param value
	 */
	public static void setTouristSettingDisabled(Context context, boolean value) {
		Settings.System.putInt(context.getContentResolver(), KEYNAME_TOURIST_DISABLED, value ? 1 : 0);
	}
	
	/**
	 * 判断某个“类”中的函数是否存在
	 * 
	 * @param mClass
	 * @param name
	 * @param parameterTypes
	 * @return null 表示不存在, 否则存在
	 */
	public static Method isFunctionExist(Class<?> mClass, String name,
			Class<?>[] parameterTypes) {
		// getDeclaredMethod finds only methods declared by mClass itself, not inherited ones; null
		// inputs or no match give null.
		Method method = null;
		if (mClass == null || name == null) {
			return method;
		}
		try {
			method = mClass.getDeclaredMethod(name, parameterTypes);
		} catch (NoSuchMethodException e) {
			method = null;
			e.printStackTrace();
		}
		return method;
	}
	
	/**
	 * 调用函数
	 * 
	 * @param object
	 * @param method
	 * @param args
	 * @return
	 */
	public static Object invokeFunction(Object object, Method method,
			Object... args) {
		Object result = null;

		// A null object returns early, so static methods cannot be called here. null also comes
		// back for void methods and when invocation throws one of the caught exceptions, and
		// callers cannot tell these apart.
		if ((object == null) || (method == null)) {
			return null;
		}

		try {
			result = method.invoke(object, args);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Streams the XML and collects pairs from every item element inside an element named key.
	 * attr1's value becomes the map key and attr2's value the map value, null when attr2 is null.
	 * A later item with the same attr1 overwrites an earlier one, and items lacking attr1 are
	 * skipped.
	 */
	private static HashMap<String, String> loadFromFamilyName(String key, String attr1, String attr2) {		
		HashMap<String, String> dataList = new HashMap<String, String>();
		FileInputStream fis = null;
		boolean isWorking = false;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			fis = new FileInputStream("/etc/familyname.xml");			
			// A null encoding lets the parser detect one from the document.
			xpp.setInput(fis, null);
			int eventType = xpp.getEventType();			
			while (eventType != XmlPullParser.END_DOCUMENT) {				
			    if(eventType == XmlPullParser.START_TAG) {			    	
			        String tagName = xpp.getName();
			        if(TextUtils.equals(tagName, key)) {
			        	// isWorking is reset on the matching end tag, so item elements outside the
			        	// key element are ignored.
			        	isWorking = true;
			        } else if(TextUtils.equals(tagName, "item") && isWorking) {
			        	String atrrValue1 = xpp.getAttributeValue(null, attr1);			            
			        	if(atrrValue1 != null) {			        		
			        		String atrrValue2 = null;				            
				            if(attr2 != null) {
				                atrrValue2 = xpp.getAttributeValue(null, attr2);
				            }	
			        		dataList.put(atrrValue1, atrrValue2);   
			        	}	            	
			        }
			    } else if(eventType == XmlPullParser.END_TAG) {
			        String tagName = xpp.getName();
			        if(TextUtils.equals(tagName, key)) {
			        	isWorking = false;
			        }
			    }
			    eventType = xpp.next();
			}			
		} catch(XmlPullParserException e) {
			e.printStackTrace();
        } catch(IOException e) {
        	e.printStackTrace();
        } finally {
        	// Close failures are ignored; the finally block closes the stream on every path.
        	try {
        		if(fis != null)
        			fis.close();        		
            } catch(IOException e) {
            }
        }			
        // An empty result, including a missing file or a parse error before any item, becomes
        // null, so callers must check for null.
        if(dataList.size() <= 0) {
        	dataList = null;
        }      
        return dataList;
	}
	
	/**
	 * 获取双姓的姓氏列表
	 * @return
	 */
	public static HashMap<String, String> getCompoundSurnamList() {
		// No second attribute is read, so every value is null and only the keys carry surnames.
		HashMap<String, String> list = loadFromFamilyName("compoundsurname", "name", null);
		return list;
	}
	
	/**
	 * 获取多音字的姓氏列表
	 * @return				返回姓名-读音的对应列表
	 */
	public static HashMap<String, String> getPolyphoneNameList() {
		// Maps each item's name attribute to its spell attribute inside the polyphone element.
		HashMap<String, String> list = loadFromFamilyName("polyphone", "name", "spell");
		return list;
	}

	/**
	 * 获得当前工作模式
	 * @param context
	 * @return          当前工作模式，未设置时为 0
	 */
	public static int getCurrentWorkingMode(Context context) {
		return Settings.System.getInt(context.getContentResolver(),"current_workingmode", 0);
	}
	/**
	 *设置当前模式
	 */
	public static void setCurrentWorkingMode(Context context, int value) {
		ContentResolver cr = context.getContentResolver();
		// The -1 default forces a write when the key is absent.
		int oldValue = Settings.System.getInt(cr, "current_workingmode", -1);
		if (value != oldValue) {
			Settings.System.putInt(cr, "current_workingmode", value);
		}
	}

	public static boolean isAutoVIPModeEnabled(Context context) {
		int value = Settings.System.getInt(context.getContentResolver(), "vipmode_auto_enabled", 0);
		return value > 0;
	}

	public static void enableAutoVIPMode(Context context, boolean value) {
		ContentResolver cr = context.getContentResolver();
		Settings.System.putInt(cr, "vipmode_auto_enabled", value ? 1 : 0);
	}

	public static String getVIPModeTimeRange(Context context, int index) {
		return Settings.System.getString(context.getContentResolver(), "vipmode_timerange");
	}

	public static void setVIPModeTimeRange(Context context, int index, int startHour, int startMinutes, int endHour, int endMinutes) {
		// Produces zero-padded "HH:mm-HH:mm" text, e.g. 8, 5, 22, 0 gives "08:05-22:00".
		String valueTimeRange = String.format("%02d:%02d-%02d:%02d", startHour, startMinutes, endHour, endMinutes);
		Settings.System.putString(context.getContentResolver(), "vipmode_timerange", valueTimeRange);
	}
	
	public static String getSerialNumber(){
		// Returns null when the property is unset or empty.
		return SystemProperties.get("gsm.scril.sn", null);
	}

	/**
	 * 获取 mydoc 存储目录
	 * 
	 * @return mydoc 目录对象
	 */
	@SuppressLint("SdCardPath")
	public static File getMydocStorage() {
		// The path is fixed; the directory is neither checked nor created.
		return new File("/mydoc");
	}

	/**
	 * Called from the observer for every change of either watched key, with no detail about which
	 * one.
	 */
	public interface CallBackForPrivate {
		void ischanged();
	}
}
