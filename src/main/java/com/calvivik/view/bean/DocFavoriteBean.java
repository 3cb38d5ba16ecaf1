/*
 * Holds one favourite-document row as serializable fields with getters and setters and no logic of
 * its own.
 */
package com.calvivik.view.bean;

import java.io.Serializable;

/**
 * One favourite document row.
 */
public class DocFavoriteBean implements Serializable {
	/**
	 * Fixed serialization version for this class's serialized form.
	 */
	private static final long serialVersionUID = 1L;

	private String docid;
	private String docsubject;
	private String doctype;
	private String doccreatedate;
	private String owner;
	private String ownerid;
	private String ownermobile;
	/**
	 * The new-item marker is held as a string rather than a boolean; its values are whatever the
	 * filling code sets.
	 */
	private String isnew;
	/**
	 * A plain boolean that stays false until setFavorite is called, independent of every other
	 * field here.
	 */
	private boolean favorite;

	public String getDocid() {
		return docid;
	}

	public void setDocid(String docid) {
		this.docid = docid;
	}

	public String getDocsubject() {
		return docsubject;
	}

	public void setDocsubject(String docsubject) {
		this.docsubject = docsubject;
	}

	public String getDoctype() {
		return doctype;
	}

	public void setDoctype(String doctype) {
		this.doctype = doctype;
	}

	public String getDoccreatedate() {
		return doccreatedate;
	}

	public void setDoccreatedate(String doccreatedate) {
		this.doccreatedate = doccreatedate;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getOwnerid() {
		return ownerid;
	}

	public void setOwnerid(String ownerid) {
		this.ownerid = ownerid;
	}

	public String getOwnermobile() {
		return ownermobile;
	}

	public void setOwnermobile(String ownermobile) {
		this.ownermobile = ownermobile;
	}

	public String getIsnew() {
		return isnew;
	}

	public void setIsnew(String isnew) {
		this.isnew = isnew;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
}
