/*
 * Declares the contract of a content provider under the authority com.elnovex.misc: column names,
 * one content URI per table, data-name strings and four row value classes. No query runs here; the
 * constants only name tables and columns for code using a ContentResolver. Every value class takes
 * all of its fields in its constructor and exposes only getters, so an instance cannot change
 * after creation.
 */
package com.elnovex.support;

import android.net.Uri;

public class MiscProvider {
    public static final String AUTHORITY = "com.elnovex.misc";
    
    /**
     * '_id' follows the usual Android row id column name.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_VERSION = "version";
    public static final String COLUMN_NUMAREA = "numarea";
    public static final String COLUMN_COMMENT = "comment";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_DATAID = "data_id";
    public static final String COLUMN_DATANAME = "data_name";
    /**
     * The generic columns data1 to data10 carry no meaning of their own in this class.
     */
    public static final String COLUMN_DATA1 = "data1";
    public static final String COLUMN_DATA2 = "data2";
    public static final String COLUMN_DATA3 = "data3";
    public static final String COLUMN_DATA4 = "data4";
    public static final String COLUMN_DATA5 = "data5";
    public static final String COLUMN_DATA6 = "data6";
    public static final String COLUMN_DATA7 = "data7";
    public static final String COLUMN_DATA8 = "data8";
    public static final String COLUMN_DATA9 = "data9";
    public static final String COLUMN_DATA10= "data10";
    
    public static final String COLUMN_COMPANY   = "company";
    public static final String COLUMN_CITY      = "city";
    
    public static final String COLUMN_PROVINCE  = "province";
    public static final String COLUMN_ISP       = "isp";
    
    public static final String COLUMN_PHONE     = "phone";
    
    public static final String COLUMN_CATEGORY  = "category";
    public static final String COLUMN_TIMES     = "times";
    
    // Content uri
    public static final Uri DATASET_CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/dataset");
    public static final Uri REPORT_CONTENT_URI         = Uri.parse("content://" + AUTHORITY + "/report");
    public static final Uri VERSION_CONTENT_URI        = Uri.parse("content://" + AUTHORITY + "/version");
    public static final Uri LOCATION_CONTENT_URI       = Uri.parse("content://" + AUTHORITY + "/location");
    public static final Uri PUBLIC_CONTENT_URI         = Uri.parse("content://" + AUTHORITY + "/public");  
    public static final Uri HARASS_CONTENT_URI         = Uri.parse("content://" + AUTHORITY + "/harass");
    public static final Uri BLACK_CONTENT_URI          = Uri.parse("content://" + AUTHORITY + "/black");
    
    /**
     * These data names equal the last path segments of PUBLIC_CONTENT_URI, LOCATION_CONTENT_URI,
     * BLACK_CONTENT_URI and HARASS_CONTENT_URI.
     */
    public static final String DATANAME_PUBLIC   = "public";
    public static final String DATANAME_LOCATION = "location";
    public static final String DATANAME_BLACK    = "black";
    public static final String DATANAME_HARASS   = "harass";
    
    public static final String LOCAL_NAME = "local";
    
    /**
     * Row value holding a number with its city and company; the constructor stores the arguments
     * as given, nulls included.
     */
    public static class PublicNumber {
        private long mId;
        private String mNumber;
        private String mCity;
        private String mCompany;
        
        public PublicNumber(long id, String number, String city, String company) {
            mId = id;
            mNumber = number;
            mCity = city;
            mCompany = company;
        }
        
        public long getId() {
            return mId;
        }
        
        public String getNumber() {
            return mNumber;
        }
        
        public String getCity() {
            return mCity;
        }
        
        public String getCompany() {
            return mCompany;
        }
    }
    
    /**
     * Row value holding a number with a category and an int count of times, stored without checks.
     */
    public static class HarassNumber {
        private long mId;
        private String mNumber;
        private String mCategory;
        private int mTimes;
        
        public HarassNumber(long id, String number, String category, int times) {
            mId = id;
            mNumber = number;
            mCategory = category;
            mTimes = times;
        }
        
        public long getId() {
            return mId;
        }
        
        public String getNumber() {
            return mNumber;
        }
        
        public String getCategory() {
            return mCategory;
        }
        
        public int getTimes() {
            return mTimes;
        }
    }
    
    /**
     * Row value holding a number with its province, city and isp; the constructor does no
     * validation.
     */
    public static class NumberLocation {
        private long mId;
        private String mNumber;
        private String mProvince;
        private String mCity;
        private String mIsp;
        
        public NumberLocation(long id, String number, String province, String city, String isp) {
            mId = id;
            mNumber = number;
            mProvince = province;
            mCity = city;
            mIsp = isp;
        }
        
        public long getId() {
            return mId;
        }
        
        public String getNumber() {
            return mNumber;
        }
        
        public String getProvince() {
            return mProvince;
        }
        
        public String getCity() {
            return mCity;
        }
        
        public String getIsp() {
            return mIsp;
        }
    }
    
    /**
     * Row value holding a number with a comment and a date kept as a long; nothing is checked on
     * construction.
     */
    public static class BlackNumber {
        private long mId;
        private String mNumber;
        private String mComment;
        private long mDate;
        
        public BlackNumber(long id, String number, String comment, long date) {
            mId = id;
            mNumber = number;
            mComment = comment;
            mDate = date;
        }
        
        public long getId() {
            return mId;
        }
        
        public String getNumber() {
            return mNumber;
        }
        
        public String getComment() {
            return mComment;
        }
        
        public long getDate() {
            return mDate;
        }
    }
}
