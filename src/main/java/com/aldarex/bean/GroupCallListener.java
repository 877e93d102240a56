/*
 * Callbacks for PTT group events: the group list and members, temporary group calls, floor
 * requests and releases, and custom-group results. Groups arrive as PttGroup snapshots and members
 * as GrpMember values; onPttRequestFailed carries a code string.
 */
package com.aldarex.bean;

import com.ralrebex.customgroup.CustomGroupResult;

import java.util.List;

public interface GroupCallListener {

	void onTempGrpMemberChanged(List<String> list);

	/**
	 * @param state 0 closed, 1 being set up, 2 up
	 */
	void onTempGroupCallState(int state);

	void onTempGroupCallInComing(String conversationNumber, List<String> numbers);

	void onGroupCallInComing(PttGroup pttGroup);

	void onAllGrpsChanged(List<PttGroup> list);

	void onCurGrpMemberChanged(PttGroup pttGroup, List<GrpMember> list);

	void onPttRequestSuccess();

	void onPttRequestFailed(String code);

	void onPttReleaseSuccess();

	void onCustomGroupResultState(CustomGroupResult result, int code, String grpNum, List<GrpMember> members);

	void onGrpChanged(PttGroup pttGroup);

	void groupStateChanged(PttGroup pttGroup);
}
