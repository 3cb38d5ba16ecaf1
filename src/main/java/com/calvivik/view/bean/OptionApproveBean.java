/*
 * Holds one approval record: the node, the operator, the date and time, several HTML strings and
 * signature parts, plus two fields used while a list scrolls. Values pass through getters and
 * setters. setNodeName, setOperateType and setReceivedPersons store a single space whenever
 * ActivityUtil.isNull reports the argument as null, while every other setter stores its argument
 * unchanged. flagImage starts as "down".
 */
package com.calvivik.view.bean;

import com.calvivik.view.util.ActivityUtil;

public class OptionApproveBean {
	/**
	 * 审批节点ID
	 */
	private String nodeId;

	/**
	 * 审批节点名称
	 */
	private String nodeName;

	/**
	 * 操作人名称
	 */
	private String operatorName;

	/**
	 * 操作人部门
	 */
	private String operatorDept;

	/**
	 * 操作日期
	 */
	private String operateDate;

	/**
	 * 操作时间
	 */
	private String operateTime;

	/**
	 * 审批文档被展开的html数据
	 */
	private String signDocHtmls;

	/**
	 * signWorkFlowHtmls, like the other HTML strings, has no default and is stored unchanged.
	 */
	private String signWorkFlowHtmls;

	/**
	 * 多附件文档的html数据
	 */
	private String annexDocHtmls;

	/**
	 * operateType is only replaced by a space when it passes through setOperateType; until then it
	 * is null.
	 */
	private String operateType;

	/**
	 * 操作人ID
	 */
	private String operatorId;

	// 以下几个是后台为手机端生成的签批意见的html文件名（包括：文本，手写签批，电子签章）
	/**
	 * 签批意见 (文本)
	 */
	private String remark;

	/**
	 * 手写签字
	 */
	private String handWrittenSign;

	/**
	 * 语音附件
	 */
	private String speechAttachment;

	/**
	 * 电子签章
	 */
	private String eletriSignature;


	/**
	 * 移动端签字意见后缀
	 */
	private String mobileSuffix;

	/**
	 * 转发信息
	 */
	private String receivedPersons;

	/**
	 * remarkSign is stored unchanged and may be null.
	 */
	private String remarkSign;

	/**
	 * 自定义签字意见
	 */
	private String customSign;

	/**
	 * flagImage starts as "down", and setFlagImage can replace it with any string, null included.
	 */
	private String flagImage = "down";

	// -------------性能优化处理-start--------
	/**
	 * 文章在list中的位置，为了滑动卡顿，滑动时延迟解析驳回位置的文章
	 */
	private String remarkLocation;
	/**
	 * 记录当前item是否展开，滑动过程中，控制文章是否为view解析走view数据加载动画
	 */
	public boolean isChildShow;

	/**
	 * The empty constructor keeps the field defaults: flagImage "down", isChildShow false, and
	 * every other field null.
	 */
	public OptionApproveBean() {
	}

	// -------------性能优化处理-end--------
	public String getRemarkLocation() {
		// remarkLocation is text, so callers must parse it before using it as a list position.
		return remarkLocation;
	}

	public void setRemarkLocation(String remarkLocation) {
		this.remarkLocation = remarkLocation;
	}

	public String getOperatorId() {
		return operatorId;
	}

	public void setOperatorId(String operatorId) {
		this.operatorId = operatorId;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		// When ActivityUtil.isNull(nodeName) is true a single space is stored, so
		// setNodeName(null) makes getNodeName return " " instead of null.
		this.nodeName = ActivityUtil.isNull(nodeName) ? " " : nodeName;
	}

	public String getSignDocHtmls() {
		return signDocHtmls;
	}

	public void setSignDocHtmls(String signDocHtmls) {
		// This setter does no substitution, so a null argument is stored as null.
		this.signDocHtmls = signDocHtmls;
	}

	public String getAnnexDocHtmls() {
		return annexDocHtmls;
	}

	public String getSignWorkFlowHtmls() {
		return signWorkFlowHtmls;
	}

	public void setSignWorkFlowHtmls(String signWorkFlowHtmls) {
		this.signWorkFlowHtmls = signWorkFlowHtmls;
	}

	public void setAnnexDocHtmls(String annexDocHtmls) {
		this.annexDocHtmls = annexDocHtmls;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getHandWrittenSign() {
		return handWrittenSign;
	}

	public void setHandWrittenSign(String handWrittenSign) {
		this.handWrittenSign = handWrittenSign;
	}

	public String getSpeechAttachment() {
		return speechAttachment;
	}

	public void setSpeechAttachment(String speechAttachment) {
		this.speechAttachment = speechAttachment;
	}

	public String getEletriSignature() {
		return eletriSignature;
	}

	public void setEletriSignature(String eletriSignature) {
		this.eletriSignature = eletriSignature;
	}

	public String getMobileSuffix() {
		return mobileSuffix;
	}

	public void setMobileSuffix(String mobileSuffix) {
		this.mobileSuffix = mobileSuffix;
	}

	public String getOperateTime() {
		return operateTime;
	}

	public void setOperateTime(String operateTime) {
		this.operateTime = operateTime;
	}

	public String getOperatorDept() {
		return operatorDept;
	}

	public void setOperatorDept(String operatorDept) {
		this.operatorDept = operatorDept;
	}

	public String getOperatorName() {
		return operatorName;
	}

	public void setOperatorName(String operatorName) {
		this.operatorName = operatorName;
	}

	public String getOperateDate() {
		return operateDate;
	}

	public void setOperateDate(String operateDate) {
		this.operateDate = operateDate;
	}

	public String getFlagImage() {
		return flagImage;
	}

	public void setFlagImage(String flagImage) {
		this.flagImage = flagImage;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getOperateType() {
		return operateType;
	}

	public void setOperateType(String operateType) {
		// This follows the same rule as setNodeName: an argument that ActivityUtil.isNull reports
		// as null becomes " ", and any other value is stored as given.
		this.operateType = ActivityUtil.isNull(operateType) ? " " : operateType;
	}

	public String getReceivedPersons() {
		return receivedPersons;
	}

	public void setReceivedPersons(String receivedPersons) {
		// Here too a null-reported list of receivers becomes a single space, so getReceivedPersons
		// returns null only before this setter is first called.
		this.receivedPersons = ActivityUtil.isNull(receivedPersons) ? " "
				: receivedPersons;
	}

	public String getRemarkSign() {
		return remarkSign;
	}

	public void setRemarkSign(String remarkSign) {
		this.remarkSign = remarkSign;
	}

	public String getCustomSign() {
		return customSign;
	}

	/**
	 * customSign is stored unchanged, and null is allowed.
	 */
	public void setCustomSign(String customSign) {
		this.customSign = customSign;
	}
}
