/*
 * Wraps org.json lookups so that a JSONException is printed and a fallback value is returned
 * instead of thrown.
 */
package com.calvivik.view.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSonUtil {

    public static JSONObject paraJsonObject(String json){
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return jsonObject;
    }
    
    public static String getString(JSONObject jsonObject,String key){
        String value = "";
        try {
            // A null object or a missing key both give "" rather than an exception.
            value = (jsonObject==null)?"":jsonObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return value;
    }
    
    public static JSONObject getJSONObject(JSONObject jsonObject,String key){
        JSONObject valueObject = null;
        try {
            // A missing key or a value that is not an object gives null.
            valueObject = jsonObject.getJSONObject(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return valueObject;
    }
    
    public static JSONArray getJSONArray(JSONObject jsonObject,String key){
        JSONArray valueArray = null;
        try {
            // A missing key or an explicit JSON null returns null without printing anything.
            if(!jsonObject.isNull(key)){
                valueArray = jsonObject.getJSONArray(key);    
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return valueArray;
    }
    
}
