package com.ralrebex.sipua;

import org.zoolu.tools.GroupListInfo;

import java.util.ArrayList;

/**
 * A group of the registered user as the server lists it.
 */
public class PttGrp {

	public String grpID;
	public String grpName;
	/** 0 no group call, 1 a group call rings, 2 in the call with the floor free, 3 this member talks, 4 another member talks */
	public volatile int state;
	/** The members that the server sent. */
	public volatile ArrayList<GroupListInfo> members = new ArrayList<GroupListInfo>();

	public PttGrp(String grpID, String grpName) {
		this.grpID = grpID;
		this.grpName = grpName;
	}

	public String getGrpID() {
		return grpID;
	}

	public String getGrpName() {
		return grpName;
	}

	public int getState() {
		return state;
	}
}
