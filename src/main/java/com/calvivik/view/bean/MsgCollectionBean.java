/*
 * Saved-message record that can be sent both as Serializable and as an Android Parcelable.
 * writeToParcel writes its thirteen string fields one after another through
 * io.rong.common.ParcelUtils, and the Parcel constructor reads them back in the same order.
 * CREATOR links that constructor to the Android framework, so any field added to one side must be
 * added at the same place on the other.
 */
package com.calvivik.view.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class MsgCollectionBean implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;
	public String head_url;// 用户头像-aurl
	public String sender_id;// 发送者id
	public String important_status;// 重要状态
	public String collection_time;// 收藏时间
	public String collection_content;// 收藏内容
	public String collection_location;// 位置
	public String msg_type;// 消息类型
	public String img_thumUri;// 缩略图
	public String img_localUri;// 本地地址
	public String id;// 消息id
	public String favid;// 消息fvaid
	public String extra;// 额外数据
	public String contentHtml;// html内容

	/**
	 * The no-argument constructor leaves every field null.
	 */
	public MsgCollectionBean() {
	}

	/**
	 * A parcel stores values without names, so this read order must match writeToParcel exactly;
	 * moving or adding one read shifts every later field, for example head_url would end up in
	 * sender_id.
	 */
	public MsgCollectionBean(Parcel in) {
		this.head_url = io.rong.common.ParcelUtils.readFromParcel(in);
		this.sender_id = io.rong.common.ParcelUtils.readFromParcel(in);
		this.important_status = io.rong.common.ParcelUtils.readFromParcel(in);
		this.collection_time = io.rong.common.ParcelUtils.readFromParcel(in);
		this.collection_content = io.rong.common.ParcelUtils.readFromParcel(in);
		this.collection_location = io.rong.common.ParcelUtils.readFromParcel(in);
		this.msg_type = io.rong.common.ParcelUtils.readFromParcel(in);
		this.img_thumUri = io.rong.common.ParcelUtils.readFromParcel(in);
		this.img_localUri = io.rong.common.ParcelUtils.readFromParcel(in);
		this.id = io.rong.common.ParcelUtils.readFromParcel(in);
		this.favid = io.rong.common.ParcelUtils.readFromParcel(in);
		this.extra = io.rong.common.ParcelUtils.readFromParcel(in);
		this.contentHtml = io.rong.common.ParcelUtils.readFromParcel(in);
	}

	/**
	 * Returns 0 because only strings are written and no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here must stay in step with the Parcel constructor; flags is not used.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		io.rong.common.ParcelUtils.writeToParcel(dest, this.head_url);
		io.rong.common.ParcelUtils.writeToParcel(dest, this.sender_id);
		io.rong.common.ParcelUtils.writeToParcel(dest, this.important_status);
		io.rong.common.ParcelUtils.writeToParcel(dest, this.collection_time);
		io.rong.common.ParcelUtils.writeToParcel(dest, this.collection_content);
		io.rong.common.ParcelUtils.writeToParcel(dest, this.collection_location);
		io.rong.common.ParcelUtils.writeToParcel(dest, this.msg_type);
		io.rong.common.ParcelUtils.writeToParcel(dest, this.img_thumUri);
		io.rong.common.ParcelUtils.writeToParcel(dest, this.img_localUri);
		io.rong.common.ParcelUtils.writeToParcel(dest, this.id);
		io.rong.common.ParcelUtils.writeToParcel(dest, this.favid);
		io.rong.common.ParcelUtils.writeToParcel(dest, this.extra);
		io.rong.common.ParcelUtils.writeToParcel(dest, this.contentHtml);
	}

	/**
	 * The framework finds this public static field by its exact name CREATOR when it rebuilds
	 * objects from a parcel.
	 */
	public static final Parcelable.Creator<MsgCollectionBean> CREATOR = new Parcelable.Creator<MsgCollectionBean>() {
		@Override
		public MsgCollectionBean createFromParcel(Parcel source) {
			return new MsgCollectionBean(source);
		}

		// Returns an array of the requested size whose slots are all null.
		@Override
		public MsgCollectionBean[] newArray(int size) {
			return new MsgCollectionBean[size];
		}
	};
}
