// Stand-in for the RongCloud IM SDK (io.rong.imlib.model.Discussion): a discussion (multi-person chat) and its members.
package io.rong.imlib.model;

import java.util.ArrayList;
import java.util.List;

import android.os.Parcel;
import android.os.Parcelable;

public class Discussion implements Parcelable {
	private String id;
	private String name;
	private String creatorId;
	/**
	 * The open flag is stored and parcelled but has no getter in this stub, unlike the RongCloud
	 * class, which exposes it through isOpen().
	 */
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

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(creatorId);
		dest.writeInt(isOpen ? 1 : 0);
		dest.writeStringList(memberIdList);
	}

	public static final Parcelable.Creator<Discussion> CREATOR = new Parcelable.Creator<Discussion>() {
		public Discussion createFromParcel(Parcel in) {
			String id = in.readString();
			String name = in.readString();
			String creatorId = in.readString();
			boolean isOpen = in.readInt() == 1;
			List<String> members = new ArrayList<String>();
			in.readStringList(members);
			return new Discussion(id, name, creatorId, isOpen, members);
		}

		public Discussion[] newArray(int size) {
			return new Discussion[size];
		}
	};
}
