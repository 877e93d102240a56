package com.ralrebex.customgroup;

import com.ralrebex.sipua.PttGrp;

/**
 * A group that a user made himself; the server lists its creator with it.
 */
public class PttCustomGrp extends PttGrp {

	private final String groupCreatorNum;
	private final String groupCreatorName;

	public PttCustomGrp(String grpID, String grpName, String creatorNum, String creatorName) {
		super(grpID, grpName);
		groupCreatorNum = creatorNum;
		groupCreatorName = creatorName;
	}

	public String getGroupCreatorNum() {
		return groupCreatorNum;
	}

	public String getGroupCreatorName() {
		return groupCreatorName;
	}
}
