/*
 * Keeps the registered user's group list and a map of custom groups keyed by group number. The
 * group list is replaced whole through set, and readers get copies or find a group by ID with a
 * linear scan. parseCustomGroup applies a server answer to the custom map under the object lock,
 * then posts the result to the parse listener on the main thread.
 */
package com.ralrebex.sipua;

import com.aldarex.helper.Constant;
import com.ralrebex.customgroup.CustomGroupParserListener;
import com.ralrebex.customgroup.CustomGroupResult;
import com.ralrebex.customgroup.PttCustomGrp;
import com.ralrebex.utils.LogUtil;

import org.zoolu.tools.GroupListInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's groups and custom groups.
 */
public class PttGrps {

	/**
	 * Replaced whole by set rather than edited in place.
	 */
	private volatile List<PttGrp> mGrps = new ArrayList<PttGrp>();
	private final Map<String, PttCustomGrp> mCustomGrpMap = new HashMap<String, PttCustomGrp>();
	private CustomGroupParserListener mParserListener;

	public int GetCount() {
		return mGrps.size();
	}

	public List<PttGrp> getPttGrps() {
		return new ArrayList<PttGrp>(mGrps);
	}

	public synchronized Map<String, PttCustomGrp> getCustomGrpMap() {
		return new HashMap<String, PttCustomGrp>(mCustomGrpMap);
	}

	public synchronized void setOnParseCompledtedListener(CustomGroupParserListener listener) {
		mParserListener = listener;
	}

	/**
	 * Returns the first group whose ID matches, or null for a null or unknown ID.
	 */
	PttGrp get(String grpID) {
		if (grpID == null) {
			return null;
		}
		for (PttGrp grp : mGrps) {
			if (grpID.equals(grp.grpID)) {
				return grp;
			}
		}
		return null;
	}

	void set(List<PttGrp> grps) {
		mGrps = grps;
	}

	/**
	 * Applies a custom-group answer (result, code, grp, name, creator, creatorName, members) to
	 * the map and tells the parse listener.
	 */
	CustomGroupResult parseCustomGroup(Map<String, String> fields, final List<GroupListInfo> members) {
		CustomGroupResult result;
		try {
			result = CustomGroupResult.valueOf(fields.get("result"));
		} catch (RuntimeException e) {
			LogUtil.makeLog("PttGrps", "unknown custom group result " + fields.get("result"));
			return null;
		}
		final String grpNum = fields.get("grp");
		final CustomGroupParserListener listener;
		synchronized (this) {
			// Only a result whose name ends in _SUCCESS and that names a group changes the map;
			// any other result just reaches the listener.
			if (result.name().endsWith("_SUCCESS") && grpNum != null) {
				boolean member = false;
				for (GroupListInfo info : members) {
					member |= info.getNumber().equals(Constant.userName);
				}
				// A destroy, or a member list without this user, removes the group; otherwise it
				// is stored with a copy of the members, replacing any earlier entry.
				if (result == CustomGroupResult.DESTROY_SUCCESS || !member) {
					mCustomGrpMap.remove(grpNum);
				} else {
					PttCustomGrp grp = new PttCustomGrp(grpNum, fields.get("name"), fields.get("creator"), fields.get("creatorName"));
					grp.members = new ArrayList<GroupListInfo>(members);
					mCustomGrpMap.put(grpNum, grp);
				}
			}
			// Read under the lock but called outside it, on the main thread.
			listener = mParserListener;
		}
		if (listener != null) {
			SipUAApp.getMainThreadHandler().post(new Runnable() {
				@Override
				public void run() {
					listener.onParseCompledted(result, grpNum);
				}
			});
		}
		return result;
	}
}
