/*
 * Holds a group member's number and name, copied once from a GroupListInfo into final fields.
 */
package com.aldarex.bean;

import org.zoolu.tools.GroupListInfo;

public class GrpMember {

	private final String number;
	private final String name;

	public GrpMember(GroupListInfo info) {
		number = info.getNumber();
		name = info.getName();
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}
}
