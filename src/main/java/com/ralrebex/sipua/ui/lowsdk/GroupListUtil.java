/*
 * Keeps one process-wide map from a group's grpID to a copy of its member list.
 * getDataCurrentGroupList fills an entry, and getGroupListsMap returns the map field itself rather
 * than a copy.
 */
package com.ralrebex.sipua.ui.lowsdk;

import com.ralrebex.sipua.PttGrp;

import org.zoolu.tools.GroupListInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The members of the groups asked for, by grpID.
 */
public class GroupListUtil {

	private static GroupListUtil sInstance;

	private final HashMap<String, ArrayList<GroupListInfo>> mGroupListsMap = new HashMap<String, ArrayList<GroupListInfo>>();

	private GroupListUtil() {
	}

	public static synchronized GroupListUtil getGroupListUtil() {
		if (sInstance == null) {
			sInstance = new GroupListUtil();
		}
		return sInstance;
	}

	public synchronized void getDataCurrentGroupList(PttGrp grp) {
		// A later call with the same grpID replaces the earlier list.
		mGroupListsMap.put(grp.grpID, new ArrayList<GroupListInfo>(grp.members));
	}

	public synchronized HashMap<String, ArrayList<GroupListInfo>> getGroupListsMap() {
		return mGroupListsMap;
	}
}
