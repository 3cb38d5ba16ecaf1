/*
 * Holds one span with its start, end and flag, and converts it to and from a JSON object whose
 * keys are start, end, flag, span (the span's type id) and data (the span's string array).
 * Rebuilding goes through SpanCollection.createSpan, which turns the type id and data back into an
 * ISpan.
 */
package com.elnovex.widget.inkBrowser.gvt.enote;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpanData {
    
    private static final String JSON_START = "start";

    private static final String JSON_END = "end";

    private static final String JSON_FLAG = "flag";

    private static final String JSON_SPANTYPEID = "span";
    
    private static final String JSON_DATA = "data";
    
    private ISpan span;
    
    private int start;
    
    private int end;
    
    private int flag;
    
    /**
     * Leaves every field at its default so that fromJson can fill it in.
     */
    public SpanData() {
        
    }

    public SpanData(ISpan span, int start, int end, int flag) {
        this.span = span;
        this.start = start;
        this.end = end;
        this.flag = flag;
    }

    public ISpan getSpan() {
        return span;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getFlag() {
        return flag;
    }

    /**
     * Overloads rather than overrides Object.equals, so it runs only where the argument's static
     * type is SpanData; spans are compared with their own equals and the three integers exactly.
     */
    public boolean equals(SpanData spanData) {
        return spanData == null ? false : 
            getSpan().equals(spanData.getSpan()) &&
            getStart() == spanData.getStart() && 
            getEnd() == spanData.getEnd() &&
            getFlag() == spanData.getFlag();
    }
    
    /**
     * A null data array from the span is written as an empty JSON array; any JSONException makes
     * the whole result null.
     */
    public JSONObject toJson() {
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put(JSON_START, start);
            resultJson.put(JSON_END, end);
            resultJson.put(JSON_FLAG, flag);
            resultJson.put(JSON_SPANTYPEID, span.getTypeId());
            JSONArray spanDataJsonArr = new JSONArray();
            String[] spanData = span.getData();
            if(spanData != null) {
                for(String data : spanData) {
                    spanDataJsonArr.put(data);
                }
            }
            resultJson.put(JSON_DATA, spanDataJsonArr);
        } catch (JSONException e) {
            e.printStackTrace();
            resultJson = null;
        }
        return resultJson;
    }
    
    /**
     * Returns true only if every key parses and createSpan yields a span; fields read before a
     * missing or mistyped key keep their new values, and a null json changes nothing.
     */
    public boolean fromJson(JSONObject json) {
        boolean hasSpan = false;
        if (json != null) {
            try {
                start = json.getInt(JSON_START);
                end = json.getInt(JSON_END);
                flag = json.getInt(JSON_FLAG);
                int spanTypeId = json.getInt(JSON_SPANTYPEID);
                JSONArray spanData = json.getJSONArray(JSON_DATA);
                int spanDataLength = spanData.length();
                String[] spanDataList = new String[spanDataLength];
                for (int i = 0; i < spanDataLength; ++i) {
                    spanDataList[i] = spanData.getString(i);
                }
                span = SpanCollection.createSpan(spanTypeId, spanDataList);
                hasSpan = span == null ? false : true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return hasSpan;
    }

}
