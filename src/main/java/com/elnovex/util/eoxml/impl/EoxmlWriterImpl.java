/*
 * Writes a zip archive through a CRC-tracking file stream and collects document properties in a
 * string map while entries are written. The constructor stamps DateCreated and DateModified with
 * the same current time, and the setters overwrite keys in that map. Only close() turns the map,
 * with a DocumentProperties namespace built from the app name and version, into a "document.xml"
 * entry, then closes the underlying writer. Properties changed after close() are therefore not
 * stored.
 */
package com.elnovex.util.eoxml.impl;

import com.elnovex.util.eoxml.EoxmlUtils;
import com.elnovex.util.eoxml.EoxmlWriter;
import com.elnovex.util.zip.impl.CrcFileOutputStream;
import com.elnovex.util.zip.impl.FilterWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EoxmlWriterImpl extends FilterWriter implements	EoxmlWriter {	
	
	private final String mAppName;
	protected Map<String, String> mDoc = new HashMap<String, String>();
	private String mFormatName = "Config";
	private String mVersion = "1.0";

	public EoxmlWriterImpl(File file, String appName)
			throws FileNotFoundException {
		super(new CrcFileOutputStream(file));
		mAppName = appName;

		Date date = new Date();
		mDoc.put("DateCreated", EoxmlUtils.toString(date));
		mDoc.put("DateModified", EoxmlUtils.toString(date));
	}

	public EoxmlWriterImpl(String filename, String appName)
			throws FileNotFoundException {
		this(new File(filename), appName);
	}

	/**
	 * The namespace here uses the fixed "DocumentInfo" format name, while mFormatName only affects
	 * getNameSpace(). The entry is written before super.close() so that it goes into the archive
	 * while the stream is still open.
	 */
	public void close() throws IOException {
		mDoc.put("DocumentProperties", EoxmlUtils.getNameSpace(mAppName,
				"DocumentInfo", mVersion));
		write( "document.xml", EoxmlUtils.toXml("DocumentProperties", mDoc));
		super.close();
	}
	
	public void write(String filename,File file) {
	}

    
    public void setTitle(String title) {
        // Title
        setDocumentInfo("Title", title);
    }

    public void setAuthor(String author) { 
        setDocumentInfo("Author", author);
    }
        
    /**
     * Used both for the DocumentProperties namespace at close() and for getNameSpace().
     */
    public void setVersion(String version) {
        mVersion = version;
    }

    public void setFormatName(String formatName) {           
        mFormatName = formatName;
    }
    /**
     * A null date changes nothing. If the stored DateModified is earlier than the new creation
     * date, it is raised to match: creation 10:00 with modified 09:00 gives modified 10:00, while
     * modified 11:00 is kept. If DateModified is present but toDate returns null for it, it is
     * left unchanged.
     */
    public void setDateCreated(Date date) {
        if(date != null) {
            setDocumentInfo("DateCreated", EoxmlUtils.toString(date));
                
            // Ensure date modified >= date created
                
            Date lastModifiedDate = null;
            String dateModified = mDoc.get("DateModified");
            if (dateModified != null) {
                lastModifiedDate = EoxmlUtils.toDate(dateModified);
            }                    
            if((dateModified == null) || (lastModifiedDate != null && lastModifiedDate.getTime() < date.getTime())) {
                setDocumentInfo("DateModified", EoxmlUtils.toString(date));
            }
        }
    }
    
    public void setDateModified(Date date) {
        if(date != null)
            setDocumentInfo("DateModified", EoxmlUtils.toString(date));
    }
   
    /**
     * A null version is ignored rather than stored, so an earlier AppVersion value survives.
     */
    @Override
    public void setAppVersion(String version) {
    	if(version != null)
            mDoc.put("AppVersion",version);
    }

    @Override
    public String getNameSpace(){
    	return EoxmlUtils.getNameSpace(mAppName, mFormatName, mVersion);
    }
    
    private void setDocumentInfo(String key, String value) {
        mDoc.put(key, value);
    }
}
