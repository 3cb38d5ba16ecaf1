// Stand-in for the RongCloud IM SDK (io.rong.imlib.model.Discussion): a discussion (multi-person chat) and its members.
package io.rong.imlib.model;

import java.util.ArrayList;
import java.util.List;

public class Discussion {
	private String id;
	private String name;
	private String creatorId;
	private boolean isOpen;
	private List<String> memberIdList = new ArrayList<String>();

	public Discussion(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public Discussion(String id, String name, String creatorId, boolean isOpen, List<String> memberIdList) {
		this.id = id;
		this.name = name;
		this.creatorId = creatorId;
		this.isOpen = isOpen;
		if (memberIdList != null)
			this.memberIdList = memberIdList;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public List<String> getMemberIdList() {
		return memberIdList;
	}
}
