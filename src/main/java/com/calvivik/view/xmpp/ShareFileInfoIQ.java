/*
 * Holds a room id and its files and writes them back by getChildElementXML as a sharefile query,
 * one file element per file. The list is created empty and the getter returns the list itself, so
 * files added through it appear in the XML; groupID has no setter in this class.
 */
package com.calvivik.view.xmpp;

import com.calvivik.view.bean.ShareFile;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;

/**
 * The files shared in one room, the answer to QuerySharedFileIQ.
 */
public class ShareFileInfoIQ extends IQ {

	private String groupID;
	/**
	 * Returned as is by getShareArrayList, not copied.
	 */
	private ArrayList<ShareFile> shareArrayList = new ArrayList<ShareFile>();

	public String getGroupID() {
		return groupID;
	}

	public ArrayList<ShareFile> getShareArrayList() {
		return shareArrayList;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<query xmlns=\"http://jabber.org/protocol/muc/room#sharefile\"><roomid>")
				.append(StringUtils.escapeForXML(groupID)).append("</roomid>");
		for (ShareFile file : shareArrayList) {
			// Each file becomes one empty file element, its six fields as escaped attributes in a
			// fixed order.
			sb.append("<file id=\"").append(StringUtils.escapeForXML(file.getFileID()))
					.append("\" name=\"").append(StringUtils.escapeForXML(file.getFileName()))
					.append("\" size=\"").append(StringUtils.escapeForXML(file.getFileSize()))
					.append("\" createtime=\"").append(StringUtils.escapeForXML(file.getCreateTime()))
					.append("\" uploader=\"").append(StringUtils.escapeForXML(file.getFileUpLoaderName()))
					.append("\" loginid=\"").append(StringUtils.escapeForXML(file.getLoginID())).append("\"/>");
		}
		sb.append("</query>");
		return sb.toString();
	}

}
