/*
 * Reads document properties from the "document.xml" entry of a zip archive into a string map. The
 * map is loaded on the first call to getDocumentInfo(), and every accessor goes through that
 * method first, so none of them reads the map before it has been filled.
 */
package com.elnovex.util.eoxml.impl;

import com.elnovex.util.eoxml.EoxmlReader;
import com.elnovex.util.eoxml.EoxmlUtils;
import com.elnovex.util.zip.impl.FilterReader;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

public class EoxmlReaderImpl extends FilterReader implements EoxmlReader {

		
	// This mDocument cannot be call directly, by using getDocumentInfo() instead of.
	private Map<String, String> mDocument;

	public EoxmlReaderImpl(String filename) throws IOException {
		super(filename);
	}
	
	public EoxmlReaderImpl(File file) throws IOException {
		super(file);
	}
	
	public float getVersion() {
		return 1.0F;
	}
		
	public Date getDateCreated() {
		return getDocumentInfo() != null ? EoxmlUtils.toDate(mDocument.get("DateCreated")) : null;
	}

	public Date getDateModified() {
		return getDocumentInfo() != null ? EoxmlUtils.toDate(mDocument.get("DateModified")) : null;
	}
	
	
	public String getDoucmentValue(String key) {
		return getDocumentInfo() == null ? null : mDocument.get(key);
	}
	
	/**
	 * If reading or parsing throws IOException, the stack trace is printed and null is returned.
	 * mDocument stays null, so the next call tries the read again and the date getters return null
	 * until then.
	 */
	public Map<String, String> getDocumentInfo() {
		if(mDocument == null){
			byte[] docdata;
			try {
				docdata = read("document.xml");
				mDocument = EoxmlUtils.fromXml(docdata, mDocument);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return mDocument;
	}
}
