/*
 * Exposes push-to-talk group features by adapting the user agent that Receiver.GetCurUA() returns.
 * The agent's PttGrp objects are wrapped in new PttGroup objects for callers, and PttGroup
 * arguments are mapped back to the agent's groups by group number through getGrpById or
 * GetGrpByID. Registering the listener immediately pushes the full group list to it. Temporary
 * group calls go through TempGroupCallUtil or the agent. Custom group operations build a
 * comma-separated name string from Constant.userName and Constant.displayname and hand it to the
 * agent's SendCustomGroupMessage.
 */
package com.aldarex.helper;

import android.text.TextUtils;
import android.util.Log;

import com.aldarex.bean.GroupCallListener;
import com.aldarex.bean.GrpMember;
import com.aldarex.bean.PttGroup;
import com.ralrebex.customgroup.CustomGroupManager;
import com.ralrebex.customgroup.CustomGroupParserListener;
import com.ralrebex.customgroup.CustomGroupType;
import com.ralrebex.customgroup.PttCustomGrp;
import com.ralrebex.sipua.PttGrp;
import com.ralrebex.sipua.PttGrps;
import com.ralrebex.sipua.ui.Receiver;
import com.ralrebex.sipua.ui.lowsdk.GroupListUtil;
import com.ralrebex.sipua.ui.lowsdk.TempGroupCallUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.zoolu.tools.GroupListInfo;
import org.zoolu.tools.MyLog;

public class GroupEngine {

	/**
	 * Null until regGroupEngineListener runs, and null again after unRegGroupEngineListener.
	 */
	private GroupCallListener groupListener = null;
	
	protected GroupEngine() {}
	
	/**
	 * @param grpListener
	 */
	public void regGroupEngineListener(GroupCallListener grpListener) {
		MyLog.e("API_CALL", Thread.currentThread().getStackTrace()[2]
				.getMethodName());
		if (grpListener == null) {
			throw new IllegalArgumentException();
		}
		this.groupListener = grpListener;
		
		Log.e("API_CALL", "grps = 5555");
		// The listener is stored first, so the first onAllGrpsChanged reaches the new listener; a
		// current user agent must exist, because getAllPttGrps reads its groups.
		List<PttGroup> grps = getAllPttGrps();
		this.groupListener.onAllGrpsChanged(grps);

	}

	public void unRegGroupEngineListener() {
		MyLog.e("API_CALL", Thread.currentThread().getStackTrace()[2]
				.getMethodName());
		this.groupListener = null;
	}

	public GroupCallListener getGroupCallListener(){
		return groupListener;                                                                                          
	}

	/**
	 * @param isPressKey
	 */
	public int makeGroupCall(boolean isPressKey) {
		MyLog.e("API_CALL", Thread.currentThread().getStackTrace()[2]
				.getMethodName());
		MyLog.e("API_CALL", "down = " + isPressKey);

		// With no current user agent the key event is dropped; 0 is returned either way.
		if (Receiver.GetCurUA() != null) {
			Receiver.GetCurUA().OnPttKey(isPressKey);
		}
		return 0;
	}
	
	/**
     * make tmp group call
     * @param tmpGrpName 临时组名称
     * @param mbrList 临时组成员号码
     */
    public void makeTempGrpCall(String tmpGrpName, ArrayList<String> mbrList){
        TempGroupCallUtil.makeTempGroupCall(tmpGrpName, mbrList, true);
    }
    
    /**
     * answer tmp group call(dont need arguments)
     */
    public void answerTmpGrpCall(){
        Receiver.GetCurUA().answerTmpGrpCall();
    }
    
    /**
     * join temp group call
     * @description 仅当传入的组是当前拥有焦点组时加入临时组
     * @param grp 当前拥有焦点组
     * @param tmpGrpNum 临时组号码
     */
    public void JoinTmpGrpCall(PttGroup grp, String tmpGrpNum){
        PttGrp grp1 = Receiver.GetCurUA().GetCurGrp();
        // Joins only when the focused group's ID equals grp's number, and nothing is reported
        // otherwise; grp must be non-null once a group has focus.
        if((grp1 != null) && (grp1.getGrpID()).equals(grp.getGrpNum())){
            Receiver.GetCurUA().JoinTmpGrpCall(grp1, tmpGrpNum); 
        }
    }
    
    /**
     * @description  当前临时组是否挂断
     * @return
     */
    public boolean isTmpCallClosed(){
        return TempGroupCallUtil.isTmpCallClosed();
    }
    
    /**
     * hangup  tmp group call
     * @param isResponse
     */
    public void hangupTmpGrpCall(boolean isResponse){
        Receiver.GetCurUA().hangupTmpGrpCall(isResponse);
    }
    
    /**
     * reject  tmp group call
     */
    public void rejectTmpGrpCall(){
        Receiver.GetCurUA().rejectTmpGrpCall();
    }
    

	/**
	 * @param grp
	 */
	public void answerGroupCall(PttGroup grp) {
		MyLog.e("API_CALL", Thread.currentThread().getStackTrace()[2]
				.getMethodName());
		MyLog.e("API_CALL", "grp = " + grp + (grp != null ? grp.getGrpName() : null));
		// grp must be non-null, because its number is used to look up the agent's own group.
		Receiver.GetCurUA().answerGroupCall(Receiver.GetCurUA().getGrpById(grp.getGrpNum()));
	}

	/**
	 * @param grp
	 */
	public void rejectGroupCall(PttGroup grp) {
		MyLog.e("API_CALL", Thread.currentThread().getStackTrace()[2]
				.getMethodName());
		MyLog.e("API_CALL", "grp = " + grp + (grp != null ? grp.getGrpName() : null));
		// A reject is carried out as a hangup on the agent's matching group.
		Receiver.GetCurUA().grouphangup(Receiver.GetCurUA().getGrpById(grp.getGrpNum()));
	}

	public List<PttGroup> getAllPttGrps() {
		MyLog.e("API_CALL", Thread.currentThread().getStackTrace()[2]
				.getMethodName());
		List<PttGroup> mPttGrps = new ArrayList<PttGroup>();
		// Each PttGrp becomes a new PttGroup in the agent's order; with a count of zero the empty
		// list comes back, not null.
		PttGrps grps = Receiver.GetCurUA().GetAllGrps();
		Log.e("API_CALL", "grps =6666=" + grps.GetCount());
		if (grps.GetCount() > 0) {
			for (PttGrp pttGrp : grps.getPttGrps()) {
				mPttGrps.add(new PttGroup(pttGrp));
			}
			return mPttGrps;
		} else {
			return mPttGrps;
		}
	}

	/**
	 * @param grp
	 * @return
	 */
	public List<GrpMember> getGrpMembers(PttGroup grp) {
		MyLog.e("API_CALL", Thread.currentThread().getStackTrace()[2]
				.getMethodName());
		Log.e("API_CALL", "grp = " + grp + (grp != null ? grp.getGrpName() : null));
		List<GrpMember> grpMemList = new ArrayList<GrpMember>();
		// Every early exit returns the empty list, so a null grp, an unknown number or a missing
		// map all show as no members.
		if (grp == null) {
			return grpMemList;
		}
		PttGrp newGrp =Receiver.GetCurUA().getGrpById(grp.getGrpNum());
		if(newGrp == null){
			return grpMemList;
		}
		// Loads this group's members into GroupListUtil's shared map, which is then read back by
		// grpID.
		GroupListUtil.getGroupListUtil().getDataCurrentGroupList(newGrp);
		HashMap<String, ArrayList<GroupListInfo>> mGroupListsMap = GroupListUtil
				.getGroupListUtil().getGroupListsMap();
		if (mGroupListsMap == null || grp == null) {
			return grpMemList;
		}
		if (mGroupListsMap.size() > 0&& grp!=null) {
				// The key is the grpID of the agent's group for grp's number; a null or empty
				// entry leaves the result empty.
				ArrayList<GroupListInfo> mCurrentGroupList = mGroupListsMap
						.get(Receiver.GetCurUA().GetGrpByID(grp.getGrpNum()).grpID);
				
				if (mCurrentGroupList != null && mCurrentGroupList.size() > 0) {
					Log.e("API_CALL", "mGroupListsMap"
							+ mCurrentGroupList.get(0).getGrpName());
					for (GroupListInfo groupListInfo : mCurrentGroupList) {
						grpMemList.add(new GrpMember(groupListInfo));
					}
				}
		}

		return grpMemList;
	}

	public PttGroup getCurGrp() {
		MyLog.e("API_CALL", Thread.currentThread().getStackTrace()[2]
				.getMethodName());
		PttGroup grp = null;
		// Builds a new PttGroup wrapper on each call, or returns null when no group has focus.
		if (Receiver.GetCurUA().GetCurGrp() != null) {
			grp = new PttGroup(Receiver.GetCurUA().GetCurGrp());
		} else {
			grp = null;
		}
		return grp;
	}

	/**
	 * @param grp
	 */
	public void setCurGrp(PttGroup grp) {
		MyLog.e("API_CALL", Thread.currentThread().getStackTrace()[2]
				.getMethodName());
		Log.e("tester", grp.getGrpNum());
		// grp must be non-null; its number is mapped to the agent's group, which is then set as
		// current.
		Receiver.GetCurUA().SetCurGrp(Receiver.GetCurUA().GetGrpByID(grp.getGrpNum()), true);
	}
	
	/**
	 * 发送集群码消息
	 * @param groupOptionType CREATE：创建自组集群码  MODIFY：修改自组集群码 ADD：增加自组集群码成员  DELETE：删除自组集群码成员  DESTROY：解散整个集群码  EXIT_CURRENT_CUSTOM_GROUP：退出当前自组集群码
	 * @param groupName 群组名称
	 * @param grpNum 自建集群码群组号
	 * @param groupMemStr 群组成员字符串
	 * @return   -1 失败; 0 成功
	 */
	public int SendCustomGroupMessage(CustomGroupType groupOptionType, String groupName, String grpNum, String groupMemStr) {
		
		// Returns -1 without sending when the type is null or no user name is set; the switch then
		// builds sendGroupName.
		if (groupOptionType == null  || TextUtils.isEmpty(Constant.userName) ) {
			return -1;
		}
		
		String quitCurrentAliasName = "";
		String sendGroupName = groupName;
		switch (groupOptionType) {
		case CREATE:
			if (TextUtils.isEmpty(groupName) || TextUtils.isEmpty(groupMemStr)) {
				return -1;
			}
			
			// CREATE leaves the third field empty; for example, user 1001 with no display name and
			// group name Team gives 1001,1001,,Team.
			sendGroupName = Constant.userName + ","+(TextUtils.isEmpty(Constant.displayname) ? Constant.userName : Constant.displayname) + ",," + groupName;
			break;
		case ADD:
		case DESTROY:
		case DELETE:
		case MODIFY:
		case EXIT_CURRENT_CUSTOM_GROUP:
			// The other listed types need grpNum. MODIFY, ADD, DELETE and DESTROY put it in the
			// third field, so the same user with group number 5001 gives 1001,1001,5001,Team.
			if (TextUtils.isEmpty(grpNum)) {
				return -1;
			}
			
			 if(groupOptionType == CustomGroupType.EXIT_CURRENT_CUSTOM_GROUP){
                 // Exit is allowed only for a group in the agent's custom group map. Its
                 // CustomGroupManager info string replaces the name, and grpNum is passed as the
                 // alias to quit.
                 PttCustomGrp grp = Receiver.GetCurUA().GetAllGrps().getCustomGrpMap().get(grpNum);
                 if(grp!= null){
                 	sendGroupName = CustomGroupManager.getInstance().getGroupStringInfo(grp);
                 	quitCurrentAliasName = grpNum;
                 }else{//不是自组集群码
                 	return -1;
                 }
             } else{
            	 sendGroupName = Constant.userName + ","+(TextUtils.isEmpty(Constant.displayname) ? Constant.userName : Constant.displayname) + "," + grpNum + "," + groupName;
             }
			break;
			
		// Types not listed skip every check and send groupName unchanged.
		default:
			break;
		}
		// Returns 0 once the message is handed to the agent; the send's outcome is not part of the
		// return value.
		Receiver.GetCurUA().SendCustomGroupMessage(groupOptionType, sendGroupName, groupMemStr, Constant.userName, quitCurrentAliasName, null);
		return 0;
	}
	
	/**
	 * 设置自组集群码消息解析完成监听
	 * @param oncompledtedListener
	 */
	public void setOnParseCompledtedListener(CustomGroupParserListener oncompledtedListener){
		// Sets the listener on the agent's current group collection.
		Receiver.GetCurUA().GetAllGrps().setOnParseCompledtedListener(oncompledtedListener);
	}
	
	/**
     * 通过群组号获取群主号码
     * @param grpID 自建群组号
     */
	public String getCustomCreatorNum(String grpID){
		// An unknown grpID returns null.
		PttCustomGrp grp = Receiver.GetCurUA().GetAllGrps().getCustomGrpMap().get(grpID);
		if(grp != null){
			return grp.getGroupCreatorNum();
		}else{
			return null;
		}
	}
}
