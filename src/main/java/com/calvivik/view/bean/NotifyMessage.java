/*
 * A serializable carrier for one push notice: the sender's id and name, the receiver's id, and the
 * alert text, sound, vibrate setting and badge count. Each value is stored as set and returned
 * unchanged by its getter.
 */
package com.calvivik.view.bean;

import java.io.Serializable;

/**
 * One push notice handed to the notifying service.
 */
public class NotifyMessage implements Serializable {
	/**
	 * The serial version is fixed, so Java serialization treats copies as compatible as long as
	 * the field names and types match.
	 */
	private static final long serialVersionUID = 1L;

	private String fromID;
	private String fromName;
	private String toID;
	private String alert;
	private String sound;
	/**
	 * Vibrate is kept as text, not as a boolean. This class gives the text no meaning.
	 */
	private String vibrate;
	/**
	 * Badge is a primitive, so a notice that never had it set carries 0, not null.
	 */
	private int badge;

	public String getFromID() {
		return fromID;
	}

	public void setFromID(String fromID) {
		this.fromID = fromID;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getToID() {
		return toID;
	}

	public void setToID(String toID) {
		this.toID = toID;
	}

	public String getAlert() {
		return alert;
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}

	public String getSound() {
		return sound;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}

	public String getVibrate() {
		return vibrate;
	}

	public void setVibrate(String vibrate) {
		this.vibrate = vibrate;
	}

	public int getBadge() {
		return badge;
	}

	public void setBadge(int badge) {
		this.badge = badge;
	}
}
