/*
 * Converts flat key/value property sets, held as a Map or as ContentValues, to and from a small
 * UTF-8 XML document. On the way out, one root element carries an xmlns attribute, followed by one
 * child element per remaining entry. On the way in, every element's name, text and attributes are
 * flattened back into one container. Helpers also format and parse timestamps and build or split
 * the namespace string from app name, format name and version.
 */
package com.elnovex.util.eoxml;

import android.content.ContentValues;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class EoxmlUtils implements EoxmlConst {
    /**
     * These offsets count back from the end of the namespace split on "/": version is last, format
     * second to last, app name third to last.
     */
    private static final int INDEX_APP_FORMAT = 2;
    private static final int INDEX_APP_NAME = 3;
    private static final int INDEX_VERSION = 1;
    private static final int MAX_BUFFER_LEN = 2048;
    
    /**
     * @param Map<String,String> xmlSet:  must exist rootTag value
     * @param  String xmlnsTag   "<?xml version=\"1.0\" encoding=\"UTF-8\"?>
     *    <xmlnsTag xmlns=\"Value\"> </xmlnsTag>"
     * */
    public static byte[] toXml(String xmlnsTag, Map<String,String> xmlSet) throws IOException{
        // An empty or null set throws before any output is created. The entry keyed by xmlnsTag
        // supplies the root's xmlns value and is skipped in the loop, so it is not also written as
        // a child.
        if(xmlSet == null || xmlSet.size() <= 0){
            throw new IOException("xmlSet = null or size = 0");
        }
        XmlSerializer xml = Xml.newSerializer();
        ByteArrayOutputStream bout = new ByteArrayOutputStream(
                MAX_BUFFER_LEN);
        xml.setOutput(bout, "utf-8");
        xml.startDocument("utf-8",true);
        xml.startTag("",xmlnsTag);
        xml.attribute("","xmlns",xmlSet.get(xmlnsTag));
        String name;
        String value;
        // Child elements appear in the map's iteration order, so for a HashMap the order of
        // elements is unspecified. A null value produces an empty element.
        for(Map.Entry<String,String> e : xmlSet.entrySet()){
            name = e.getKey();
            value = e.getValue();
            
            if(name == xmlnsTag || (name != null && name.equals(xmlnsTag))){
                continue;
            }
            xml.startTag("",name);
            if(value != null){
                xml.text(value);
            }
            xml.endTag("",name);
        }
        xml.endDocument();
        return bout.toByteArray();
    }
    
    /**
     * Works like the Map overload, except each value is read back as a string through getAsString
     * before being written.
     */
    public static byte[] toXml(String xmlnsTag, ContentValues contentValues) throws IOException {
        if(contentValues == null || contentValues.size() <= 0){
            throw new IOException("contentValues = null or size = 0");
        }
        XmlSerializer xml = Xml.newSerializer();
        ByteArrayOutputStream bout = new ByteArrayOutputStream(
                MAX_BUFFER_LEN);
        xml.setOutput(bout, "utf-8");
        xml.startDocument("utf-8",true);
        xml.startTag("",xmlnsTag);
        xml.attribute("","xmlns",contentValues.getAsString(xmlnsTag));
        String name;
        String value;
        for(String key : contentValues.keySet()){
            name = key;
            value = contentValues.getAsString(name);
            
            if(name == xmlnsTag || (name != null && name.equals(xmlnsTag))){
                continue;
            }
            xml.startTag("",name);
            if(value != null){
                xml.text(value);
            }
            xml.endTag("",name);
        }
        xml.endDocument();
        
        return bout.toByteArray();
    }

    /**
     * A supplied container is cleared and refilled, so its earlier contents are lost; null input
     * bytes throw IOException, while empty bytes throw IllegalArgumentException from
     * getXmlPullParser.
     */
    public static ContentValues fromXml(byte[] xmlbytes,ContentValues contentValues) throws IOException{
        if(xmlbytes == null){
            throw new IOException("xmlbytes = null");
        }
        XmlPullParser xml = getXmlPullParser(xmlbytes);
        if(contentValues == null){
            contentValues = new ContentValues();
        }else{
            contentValues.clear();
        }
        int stat;
        try {
            stat = xml.getEventType();
            String name;
            String value;
            while( stat != XmlPullParser.END_DOCUMENT){
                if(stat == XmlPullParser.START_TAG){
                    name = xml.getName();
                    
                    // property root tags carry their namespace instead of text
                    if(name.equals("ConfigProperties") || name.equals("DocumentProperties")){
                        value = xml.getNamespace();
                    }else{
                        // nextText leaves the parser on the matching end tag, so the next() below
                        // moves past it. If an element holds child elements, the parser throws,
                        // and that is rethrown as IOException.
                        value = xml.nextText();
                    }
                    contentValues.put(name, value);
                    
                    // parse attributes
                    int count = xml.getAttributeCount();
                    // getAttributeCount returns -1 when the parser is not on a start tag, so after
                    // nextText this loop only runs for the two property root tags. Attribute names
                    // share the map with element names, so a later put overwrites an earlier one
                    // of the same name.
                    if(count > 0){
                        for(int i = 0; i < count ; i++){
                            name = xml.getAttributeName(i);
                            value = xml.getAttributeValue(i);
                            contentValues.put(name, value);
                        }
                    }
                }
                
                stat = xml.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw new IOException("xml parse contentValues error");
        }
        return contentValues;
    }
    
    /**
     * This mirrors the ContentValues overload step for step. Only the container differs: a new
     * HashMap is created when xmlSet is null.
     */
    public static Map<String,String> fromXml(byte[] xmlbytes,Map<String,String> xmlSet) throws IOException{
        if(xmlbytes == null){
            throw new IOException("xmlbytes = null");
        }
        XmlPullParser xml = getXmlPullParser(xmlbytes);
        if(xmlSet == null){
            xmlSet = new HashMap<String,String>();
        }else{
            xmlSet.clear();
        }
        int stat;
        try {
            stat = xml.getEventType();
            String name;
            String value;
            while( stat != XmlPullParser.END_DOCUMENT){
                if(stat == XmlPullParser.START_TAG){
                    name = xml.getName();
                    
                    // property root tags carry their namespace instead of text
                    if(name.equals("ConfigProperties") || name.equals("DocumentProperties")){
                        value = xml.getNamespace();
                    }else{
                        value = xml.nextText();
                    }
                    xmlSet.put(name, value);
                    
                    // parse attributes
                    int count = xml.getAttributeCount();
                    if(count > 0){
                        for(int i = 0; i < count ; i++){
                            name = xml.getAttributeName(i);
                            value = xml.getAttributeValue(i);
                            xmlSet.put(name, value);
                        }
                    }
                }
                
                stat = xml.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw new IOException("xml parse xmlSet error");
        }
        return xmlSet;
    }
    
    
    private static XmlPullParser getXmlPullParser(byte[] xmlbytes) throws IOException{
        XmlPullParser xml;
        InputStream in ;
        if(xmlbytes == null || xmlbytes.length <= 0){
            throw new IllegalArgumentException("xmlbytes = null or xmlbytes.len <= 0");
        }
        xml = Xml.newPullParser();
        in = new ByteArrayInputStream(xmlbytes);
        try {
            // The input is declared UTF-8 explicitly, matching the encoding the toXml methods
            // write.
            xml.setInput(in, "utf-8");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw new IOException("xml setInput error");
        }
        
        return xml;
    }
    
    /** Formats as yyyy-MM-dd'T'HH:mm:ss.
     * */
    public static String toString(Date date){
        if(date == null){
            throw new IllegalArgumentException("toString date = null");
        }
        // A new SimpleDateFormat is built on each call, using the default time zone. No zone is
        // written, so toDate only restores the same instant when it parses in that same zone.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
    }
    /** Parses yyyy-MM-dd'T'HH:mm:ss; returns null when the text does not match.
     * */
    public static Date toDate(String date){
        if(date == null){
            throw new IllegalArgumentException("toDate date = null");
        }
        Date temp = null;
        try {
            // If the text does not match the pattern, a ParseException is caught and printed, and
            // null is returned.
            temp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return temp;
    }
    /**
     * @param appName  
     * @param formatName  Config when null
     * @param version  1.0 when null
     * */
    public  static String getNameSpace(String appName, String formatName, String version){
        // The result is a fixed prefix followed by "/appName/format/version". For example, appName
        // Notes with null format and version ends in "/Notes/Config/1.0", which the three getters
        // below split back apart.
        return "http://schemas.inkdocs.example/handwriting/2012/05/"+appName+"/"+(formatName == null ? "Config" : formatName)+"/"+(version == null ? "1.0" : version);
    }
    /**
     * @param nameSpace 
     * @return the appName part of the namespace
     * */
    public static String getAppName(String nameSpace){
        String[] temp = nameSpace.split("/");
        // With an ending of "/Notes/Config/1.0", this returns Notes. A string with fewer than
        // three "/"-separated parts throws ArrayIndexOutOfBoundsException, and a version
        // containing "/" shifts every segment.
        return temp[temp.length - INDEX_APP_NAME];
    }
    /** 
     * @param nameSpace
     * @return the format name part of the namespace
     * */
    public static String getFormatName(String nameSpace){
        String[] temp = nameSpace.split("/");
        // With an ending of "/Notes/Config/1.0", this returns Config.
        return temp[temp.length - INDEX_APP_FORMAT];
    }
    /** 
     * @param nameSpace
     * @return the version part of the namespace
     * */
    public static String getVersion(String nameSpace){
        String[] temp = nameSpace.split("/");
        // This returns the last non-empty segment, because String.split drops trailing empty
        // strings; "…/Config/1.0/" still yields 1.0.
        return temp[temp.length - INDEX_VERSION];
    }
}
