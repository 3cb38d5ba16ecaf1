/*
 * Builds the organization tree of Node items from local SQL queries. hrTreeData makes the root
 * from the first top-name row and hangs sub-companies under it. addSubCompany recurses through
 * sub-company levels and attaches each one's departments, addDepartment recurses through nested
 * departments, and addPeople adds the staff of each department as leaves. Each company or
 * department node triggers one or two queries of its own.
 */
package com.calvivik.view.util;

import com.calvivik.pad.R;
import com.calvivik.view.bean.Node;
import com.calvivik.view.sqlite.SQLTransaction;

import java.util.ArrayList;
import java.util.Map;

public class WorkCenterUtil {
	
	
	public static Node hrTreeData() {
		ArrayList<Map<String, String>> orgaTopNameList = SQLTransaction.getInstance().queryORGNTopName();
		// The root comes from row 0 of the top-name query, so an empty result throws
		// IndexOutOfBoundsException.
		Node top = new Node(orgaTopNameList.get(0).get("Name"), orgaTopNameList.get(0).get("ID"));
		top.setIcon(R.drawable.house);
		top.setCheckBox(false);
		// The first level of sub-companies is queried with the parent id "0".
		addSubCompany(top, "0");
		return top;
	}


	/**
	 * hrm父子树形结构
	 **/

	public static void addSubCompany(Node supSubCompany, String supSubCompanyID) {

		// 分部的子分部
		ArrayList<Map<String, String>> childSubCompanyList = SQLTransaction.getInstance().queryORGNSubCompany(
				supSubCompanyID);

		for (int i = 0; i < childSubCompanyList.size(); i++) {

			Node childSubCompany = new Node(childSubCompanyList.get(i).get("Name"),
					childSubCompanyList.get(i).get("ID"));
			childSubCompany.setCheckBox(false);
			childSubCompany.setIcon(R.drawable.house);
			childSubCompany.setParent(supSubCompany);
			addSubCompany(childSubCompany, childSubCompanyList.get(i).get("ID"));
			// Top-level departments of this sub-company are queried with the parent department id
			// "0".
			addDepartment(childSubCompany, childSubCompanyList.get(i).get("ID"), "0");
			supSubCompany.add(childSubCompany);
		}
	}

	public static void addDepartment(Node supSubCompany, String supSubCompanyID, String supDepartmentID) {

		ArrayList<Map<String, String>> departList = SQLTransaction.getInstance().queryORGNDepartment(supSubCompanyID,
				supDepartmentID);

		for (int i = 0; i < departList.size(); i++) {
			Node departNode = new Node(departList.get(i).get("Name"), departList.get(i).get("ID"));

			departNode.setCheckBox(false);
			departNode.setIcon(R.drawable.house);
			departNode.setParent(supSubCompany);

			addDepartment(departNode, supSubCompanyID, departList.get(i).get("ID"));
			// People are queried with this department row's own SubCompanyID column, not with the
			// supSubCompanyID argument.
			addPeople(departNode, departList.get(i).get("SubCompanyID"));
			supSubCompany.add(departNode);
		}

	}

	public static void addPeople(Node departNode, String subCompanyID) {

		ArrayList<Map<String, String>> peopleList = SQLTransaction.getInstance().queryORGNPeople(subCompanyID,
				departNode.getValue(), null);
		for (int i = 0; i < peopleList.size(); i++) {
			Node peopleNode = new Node(peopleList.get(i).get("Name"), peopleList.get(i).get("ID"));
			peopleNode.setIcon(R.drawable.widget_dface_loading);
			peopleNode.setParent(departNode);
			peopleNode.setChecked(false);
			peopleNode.setHeadUrl(peopleList.get(i).get("HeaderURL"));
			departNode.add(peopleNode);
		}

	}
	

}
