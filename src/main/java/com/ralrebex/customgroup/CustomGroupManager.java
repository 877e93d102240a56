/*
 * Lazily created singleton that formats a custom group as one comma-separated string.
 */
package com.ralrebex.customgroup;

public class CustomGroupManager {

	private static CustomGroupManager sInstance;

	private CustomGroupManager() {
	}

	public static synchronized CustomGroupManager getInstance() {
		if (sInstance == null) {
			sInstance = new CustomGroupManager();
		}
		return sInstance;
	}

	/**
	 * @return creator,creatorName,grpNum,grpName
	 */
	public String getGroupStringInfo(PttCustomGrp grp) {
		// Fields are joined in a fixed order with no escaping, and a null field appears as the
		// text "null".
		return grp.getGroupCreatorNum() + "," + grp.getGroupCreatorName() + "," + grp.getGrpID() + "," + grp.getGrpName();
	}
}
