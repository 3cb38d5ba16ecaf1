/*
 * Holds a process-state result split into five groups of ProcessStateItem lists (noview, submit,
 * nosubmit, view, all), each paired with a count stored as a String. Nothing links a list to its
 * count: the setters store whatever they are given, so callers must keep each count matching its
 * list. Each ProcessStateItem is a node with an id, a name, a count and a list of
 * ProcessStatePersonItem records, one per operator entry. Both nested classes are inner, not
 * static, so creating one needs an enclosing instance, as in response.new ProcessStateItem().
 */
package com.calvivik.view.bean;

import java.util.List;

public class ProcessResponse {
	/**
	 * These three lists are public, so they can be written directly as well as through their
	 * setters, with no check on either path.
	 */
	public List<ProcessStateItem> noview;
	public List<ProcessStateItem> submit;
	public List<ProcessStateItem> nosubmit;
	private List<ProcessStateItem> view;
	private List<ProcessStateItem> all;
	/**
	 * Counts are kept as strings and are never derived from list sizes, so getAllcount does not
	 * reflect all.size() unless a caller set it to match.
	 */
	private String nosubmitcount;
	private String allcount;
	private String submitcount;
	private String viewcount;
	private String noviewcount;
	
	
	public List<ProcessStateItem> getNoview() {
		return noview;
	}
	public void setNoview(List<ProcessStateItem> noview) {
		this.noview = noview;
	}
	public List<ProcessStateItem> getSubmit() {
		return submit;
	}
	public void setSubmit(List<ProcessStateItem> submit) {
		this.submit = submit;
	}
	public List<ProcessStateItem> getNosubmit() {
		return nosubmit;
	}
	public void setNosubmit(List<ProcessStateItem> nosubmit) {
		this.nosubmit = nosubmit;
	}
	public List<ProcessStateItem> getView() {
		return view;
	}
	public void setView(List<ProcessStateItem> view) {
		this.view = view;
	}
	public List<ProcessStateItem> getAll() {
		return all;
	}
	public void setAll(List<ProcessStateItem> all) {
		this.all = all;
	}
	public String getNosubmitcount() {
		return nosubmitcount;
	}
	public void setNosubmitcount(String nosubmitcount) {
		this.nosubmitcount = nosubmitcount;
	}
	public String getAllcount() {
		return allcount;
	}
	public void setAllcount(String allcount) {
		this.allcount = allcount;
	}
	public String getSubmitcount() {
		return submitcount;
	}
	public void setSubmitcount(String submitcount) {
		this.submitcount = submitcount;
	}
	public String getViewcount() {
		return viewcount;
	}
	public void setViewcount(String viewcount) {
		this.viewcount = viewcount;
	}
	public String getNoviewcount() {
		return noviewcount;
	}
	public void setNoviewcount(String noviewcount) {
		this.noviewcount = noviewcount;
	}
		
	
	/**
	 * Inner class, so each instance holds a reference to the ProcessResponse that created it.
	 */
	public class ProcessStateItem{
		private String nodeid;
		private String nodename;
		/**
		 * Set independently of list, so it can disagree with the list's actual size.
		 */
		private String listcount;
		private List<ProcessStatePersonItem> list;
		public String getNodename() {
			return nodename;
		}
		public void setNodename(String nodename) {
			this.nodename = nodename;
		}
		public List<ProcessStatePersonItem> getList() {
			return list;
		}
		public void setList(List<ProcessStatePersonItem> list) {
			this.list = list;
		}
		public String getListcount() {
			return listcount;
		}
		public void setListcount(String listcount) {
			this.listcount = listcount;
		}
		public String getNodeid() {
			return nodeid;
		}
		public void setNodeid(String nodeid) {
			this.nodeid = nodeid;
		}
	}
	
	/**
	 * Inner class whose fields are stored as raw strings, with no parsing of dates or codes.
	 */
	public class ProcessStatePersonItem{
		private String operatortype;
		private String operatorid;
		private String operatedate;
		private String reveivedate;
		/**
		 * Stored as given and not computed from the two date fields.
		 */
		private String intervel; 
		private String statuscode;
		private String operator;
		public String getOperatortype() {
			return operatortype;
		}
		public void setOperatortype(String operatortype) {
			this.operatortype = operatortype;
		}
		public String getOperatorid() {
			return operatorid;
		}
		public void setOperatorid(String operatorid) {
			this.operatorid = operatorid;
		}
		public String getOperatedate() {
			return operatedate;
		}
		public void setOperatedate(String operatedate) {
			this.operatedate = operatedate;
		}
		public String getReveivedate() {
			return reveivedate;
		}
		public void setReveivedate(String reveivedate) {
			this.reveivedate = reveivedate;
		}
		public String getIntervel() {
			return intervel;
		}
		public void setIntervel(String intervel) {
			this.intervel = intervel;
		}
		public String getStatuscode() {
			return statuscode;
		}
		public void setStatuscode(String statuscode) {
			this.statuscode = statuscode;
		}
		public String getOperator() {
			return operator;
		}
		public void setOperator(String operator) {
			this.operator = operator;
		}
		
		
	}
}
