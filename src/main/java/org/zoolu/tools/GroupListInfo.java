package org.zoolu.tools;

/**
 * One member of a group as the server lists it.
 */
public class GroupListInfo {

	private final String grpName;
	private final String number;
	private final String name;

	public GroupListInfo(String grpName, String number, String name) {
		this.grpName = grpName;
		this.number = number;
		this.name = name;
	}

	public String getGrpName() {
		return grpName;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}
}
