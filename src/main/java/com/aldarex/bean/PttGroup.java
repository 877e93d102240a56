package com.aldarex.bean;

import com.ralrebex.sipua.PttGrp;

/**
 * A snapshot of one of the UA's groups.
 */
public class PttGroup {

	private final String grpNum;
	private final String grpName;
	private final int curState;

	public PttGroup(PttGrp grp) {
		grpNum = grp.getGrpID();
		grpName = grp.getGrpName();
		curState = grp.getState();
	}

	public String getGrpNum() {
		return grpNum;
	}

	public String getGrpName() {
		return grpName;
	}

	/**
	 * @return 0 no group call, 1 a group call rings, 2 in the call with the floor free, 3 this
	 *         member talks, 4 another member talks
	 */
	public int getCurState() {
		return curState;
	}
}
