/*
 * A list of span records (span, start, end, flag) that can be saved to bytes and read back.
 * toBytes puts each record's JSON into an array under one key of a JSON object and encodes it with
 * the platform default charset. fromBytes reads that shape back and appends to the list without
 * clearing it. Bad input is logged or printed and skipped rather than thrown.
 */
package com.elnovex.widget.inkBrowser.gvt.enote;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParagraphSpans extends ArrayList<SpanData> {
	private final static String TAG = "ParagraphSpans";
	private final static String JSON_SPAN_ARR = "spanArr";
	private static final long serialVersionUID = 1L;

    public ParagraphSpans() {
    }

    /**
     * @param spansBytes
     */
    public ParagraphSpans(byte[] spansBytes) {
        this();
        fromBytes(spansBytes);
    }

    /**
     * 
     * @param span
     *            要存储的段落样式
     * @param start
     *            段落样式生效的起始位置
     * @param end
     *            段落样式生效的结束位置
     * @param flag
     *            段落样式生效的标志
     */
    public void add(ISpan span, int start, int end, int flag) {
        // A null span, a negative bound or end < start prints a stack trace and adds nothing. An
        // empty range such as [3,3] is accepted.
        if (span == null) {
            new NullPointerException("span is null")
                    .printStackTrace();
            return;
        }
        if (start < 0 || end < 0 || end < start) {
            new IllegalStateException("start & end [" + start + "," + end
                    + "] is not legal").printStackTrace();
            return;
        }
        SpanData spanData = new SpanData(span, start, end, flag);
        this.add(spanData);
    }

    /**
     * A record is removed only when its span has exactly the same runtime class as the given
     * object, so subclasses don't match. Removing through the iterator avoids
     * ConcurrentModificationException.
     */
    public <T extends ISpan> void removeAll(T spanClass) {
        Iterator<SpanData> iterator = iterator();
        while (iterator.hasNext()) {
            SpanData styleItemInfo = iterator.next();
            if (styleItemInfo.getSpan().getClass().equals(spanClass.getClass())) {
                iterator.remove();
            }
        }
    }
    
    public ArrayList<SpanData> getSpanDataArr(int spanTypeId){
    	
    	// Records are matched by getTypeId, not by class, into a new list, leaving this one
    	// unchanged. The list is empty when nothing matches.
    	ArrayList<SpanData> returnSpanDataArr= new ArrayList<SpanData>();
    	Iterator<SpanData> iterator = iterator();
    	while(iterator.hasNext()){
    	SpanData spanData  = iterator.next();
    	if(spanData.getSpan().getTypeId()==spanTypeId)
    	{
    		returnSpanDataArr.add(spanData);
    	}
    	
    	}
    	return returnSpanDataArr;
    
    }
    
    

    public byte[] toBytes() {
        JSONArray styleJsonArr = new JSONArray();
        Iterator<SpanData> spanDataIter = this.iterator();
        while (spanDataIter.hasNext()) {
            SpanData spanData = spanDataIter.next();
            JSONObject spanJson = spanData.toJson();
            // A record whose toJson returns null is left out of the output.
            if (spanJson == null) {
                continue;
            }
            styleJsonArr.put(spanJson);
        }
        JSONObject styleJson = new JSONObject();
        try {
            styleJson.put(JSON_SPAN_ARR, styleJsonArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return styleJson.toString().getBytes();
    }

    /**
     * A null input or a missing or invalid top-level array leaves the list unchanged. An element
     * that fails to parse or that fromJson rejects is skipped, and the rest still load.
     */
    public void fromBytes(byte[] spansBytes) {
    	if (spansBytes == null) {
			Log.w(TAG, "[fromBytes] para spanBytes is null");
			return;
    	}
    	
    	String spanJsonArrStr  = new String(spansBytes); 

        JSONArray spanJsonArr;

        try {
            JSONObject spanJsonObj = new JSONObject(spanJsonArrStr);
            spanJsonArr = spanJsonObj.getJSONArray(JSON_SPAN_ARR);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        int spanJsonLength = spanJsonArr.length();
        for (int i = 0; i < spanJsonLength; i++) {
            try {
                JSONObject spanDataJson = spanJsonArr.getJSONObject(i);
                SpanData spanData = new SpanData();
                if (spanData.fromJson(spanDataJson)) {
                    this.add(spanData);
                }
            } catch (JSONException e) {
                Log.w(TAG, e.getMessage());
            }
        }
    }
}
