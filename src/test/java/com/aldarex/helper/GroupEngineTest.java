/*
 * Robolectric tests of the group engine taken from the GQTHelper singleton, run against the listed
 * groups 5001 and 5002. They cover the group list and current group, floor requests, dispatcher
 * group calls, temporary groups and custom groups. Each test registers a Recorder and asserts on
 * its events, on the Recorder.standIn matches and on admin queries of what was received. tearDown
 * ends any group call on both groups and quits, so no call state carries between tests. Group
 * states as the tests drive them: 1 after a call arrives on a non-current group, 2 once joined, 0
 * after leaving, 4 while another number talks.
 */
package com.aldarex.helper;

import static com.selnoria.wslive.camera.TestSupport.admin;
import static com.selnoria.wslive.camera.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aldarex.bean.GrpMember;
import com.aldarex.bean.PttGroup;
import com.ralrebex.customgroup.CustomGroupType;
import com.ralrebex.sipua.PttGrp;
import com.ralrebex.sipua.ui.Receiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The group list, the floor, group calls, temporary and custom groups. */
@RunWith(RobolectricTestRunner.class)
public class GroupEngineTest {

    private final GroupEngine groups = GQTHelper.getInstance().getGroupEngine();
    private Recorder r;

    @Before
    public void setUp() {
        r = Recorder.register();
    }

    @After
    public void tearDown() {
        admin("/endgroupcall?grp=5001");
        admin("/endgroupcall?grp=5002");
        GQTHelper.getInstance().quit();
    }

    private PttGroup group(String num) {
        // Finds a listed group by number; Optional.get throws NoSuchElementException when the
        // number is not listed.
        return groups.getAllPttGrps().stream().filter(g -> g.getGrpNum().equals(num)).findFirst().get();
    }

    @Test
    public void groupListCurrentGroupAndMembers() {
        // Registration delivers both groups, the current group 5001 and a member count of 3 for
        // it.
        assertTrue(r.got("groups [5001:Site A, 5002:Site B]"));
        assertTrue(r.got("cur 5001"));
        assertTrue(r.got("members 5001 3"));
        assertEquals(2, groups.getAllPttGrps().size());
        assertEquals("5001", groups.getCurGrp().getGrpNum());
        List<GrpMember> members = groups.getGrpMembers(group("5001"));
        // Members keep the listed order, with number 1002 at index 1.
        assertEquals("1002", members.get(1).getNumber());
        assertEquals("Guard Li", members.get(1).getName());
        // A null group or an unlisted group yields an empty list, not null.
        assertTrue(groups.getGrpMembers(null).isEmpty());
        assertTrue(groups.getGrpMembers(new PttGroup(new PttGrp("9999", "none"))).isEmpty());

        // Switching the current group is reported as a cur event and sent as GROUP op=setcur;
        // switching back is reported the same way.
        groups.setCurGrp(group("5002"));
        assertTrue(r.got("cur 5002"));
        assertEquals("5002", groups.getCurGrp().getGrpNum());
        assertTrue(Recorder.standIn("GROUP", "GROUP op=setcur from=1001 grp=5002"));
        groups.setCurGrp(group("5001"));
        assertTrue(r.got("cur 5001"));

        // After quit the list is empty and the current group is null, as before registration.
        GQTHelper.getInstance().quit();
        assertTrue("empty before registration", groups.getAllPttGrps().isEmpty());
        assertNull(groups.getCurGrp());
    }

    @Test
    public void floorGrantedReleasedAndDenied() {
        groups.makeGroupCall(true);
        assertTrue(r.got("floor granted"));
        groups.makeGroupCall(false);
        assertTrue(r.got("floor released"));
        // Granting or releasing one's own floor comes back only as floor events, never as a state
        // change on 5001.
        assertFalse("own floor ops are answered, not state changes", r.events.stream().anyMatch(e -> e.startsWith("state 5001")));
        admin("/talk?grp=5001&from=2001");
        // Once 2001 talks, state 4 is reported and a new floor request is denied with code 1.
        assertTrue(r.got("state 5001 4"));
        groups.makeGroupCall(true);
        assertTrue(r.got("floor denied 1"));
        assertTrue(Recorder.standIn("FLOOR", "FLOOR grp=5001 from=1001 result=denied code=1"));
    }

    @Test
    public void dispatcherGroupCalls() {
        admin("/groupcall?grp=5001&from=2001");
        assertTrue(r.got("groupcall 5001"));
        // A call on the current group is joined at once, reaching state 2 with an answered reply
        // and no answerGroupCall.
        assertTrue(r.got("state 5001 2"));
        assertTrue(Recorder.standIn("GROUPCALL", "GROUPCALL grp=5001 to=1001 result=answered"));

        admin("/groupcall?grp=5002&from=2001");
        // On the non-current group the call only rings at state 1 until answerGroupCall joins it
        // with op=join. Rejecting afterwards sends op=leave and drops the state to 0.
        assertTrue(r.got("state 5002 1"));
        groups.answerGroupCall(group("5002"));
        assertTrue(r.got("state 5002 2"));
        assertTrue(Recorder.standIn("GROUP", "GROUP op=join from=1001 grp=5002"));
        groups.rejectGroupCall(group("5002"));
        assertTrue(r.got("state 5002 0"));
        assertTrue(Recorder.standIn("GROUP", "GROUP op=leave from=1001 grp=5002"));

        // After the reset, rejecting the ringing call declines it with code 603.
        admin("/reset");
        admin("/groupcall?grp=5002&from=2001");
        assertTrue(Recorder.standIn("GROUPCALL", "result=ringing"));
        groups.rejectGroupCall(group("5002"));
        assertTrue(Recorder.standIn("GROUPCALL", "GROUPCALL grp=5002 to=1001 result=declined code=603"));
    }

    @Test
    public void temporaryGroups() {
        groups.makeTempGrpCall("site", new ArrayList<>(Arrays.asList("1002", "1003")));
        assertTrue(r.got("tmpstate 2"));
        // The member list puts the own number 1001 first, then the numbers passed in.
        assertTrue(r.got("tmpmembers [1001, 1002, 1003]"));
        assertTrue(Recorder.standIn("TMPGROUP", "from=1001 tmp="));
        assertFalse(groups.isTmpCallClosed());
        // Takes the temporary group number from the received TMPGROUP line by capturing the digits
        // after tmp=.
        String tmp = admin("/received?grep=TMPGROUP").replaceAll("(?s).*tmp=(\\d+).*", "$1");
        // Joining through a group other than the current one sends nothing; only the current group
        // 5001 sends op=jointmp.
        groups.JoinTmpGrpCall(group("5002"), tmp);
        groups.JoinTmpGrpCall(groups.getCurGrp(), tmp);
        assertTrue(Recorder.standIn("GROUP", "GROUP op=jointmp from=1001 grp=5001 tmp=" + tmp));
        assertFalse(admin("/received?grep=jointmp").contains("grp=5002"));
        // hangupTmpGrpCall(true) sends a BYE for the temporary group; closing is then polled for
        // up to 3 seconds.
        groups.hangupTmpGrpCall(true);
        assertTrue(Recorder.standIn("BYE", "BYE from=1001 tmp="));
        assertTrue(await(() -> groups.isTmpCallClosed(), 3000));

        // The admin reply starts with ok tmp=, so stripping that prefix leaves the invited
        // temporary group number.
        String invited = admin("/tmpinvite?to=1001&from=2001&name=x&members=1002").substring("ok tmp=".length());
        assertTrue(r.got("tmpincoming " + invited + " [1002]"));
        groups.answerTmpGrpCall();
        assertTrue(Recorder.standIn("TMPINVITE", "tmp=" + invited + " to=1001 result=answered"));
        // After answering, the inviter's members come first and 1001 is appended.
        assertTrue(r.got("tmpmembers [1002, 1001]"));
        groups.hangupTmpGrpCall(false);
        String again = admin("/tmpinvite?to=1001&from=2001&name=y&members=1003").substring("ok tmp=".length());
        assertTrue(r.got("tmpincoming " + again + " [1003]"));
        // A second invite is declined with code 603, and the temporary call must end closed.
        groups.rejectTmpGrpCall();
        assertTrue(Recorder.standIn("TMPINVITE", "tmp=" + again + " to=1001 result=declined code=603"));
        assertTrue(await(() -> groups.isTmpCallClosed(), 3000));
    }

    @Test
    public void customGroups() {
        // A single-element array lets the lambda set a flag, since it cannot reassign a local
        // variable.
        boolean[] parsed = new boolean[1];
        groups.setOnParseCompledtedListener((result, grp) -> parsed[0] = true);
        assertEquals(0, groups.SendCustomGroupMessage(CustomGroupType.CREATE, "team", null, "1002,1003"));
        // The last number in each custom event is the member count: 3 after creating with 1002 and
        // 1003, where getCustomCreatorNum reports 1001 as creator.
        assertTrue(r.got("custom CREATE_SUCCESS 0 3"));
        assertTrue(parsed[0]);
        // The first key of the custom group map is taken as the new group's number.
        String num = Receiver.GetCurUA().GetAllGrps().getCustomGrpMap().keySet().iterator().next();
        assertTrue(admin("/received?grep=CUSTOMGROUP").contains("type=CREATE from=1001 grp=" + num + " name=team members=1002,1003 code=0"));
        assertEquals("1001", groups.getCustomCreatorNum(num));
        // An unknown group number gives null as creator.
        assertNull(groups.getCustomCreatorNum("7777"));

        // MODIFY renames the group to crew with an empty member list, and the count stays 3.
        // DELETE of 1003 drops it to 2, ADD of 2001 raises it to 3 again, and exiting drops it
        // back to 2 and clears the creator.
        assertEquals(0, groups.SendCustomGroupMessage(CustomGroupType.MODIFY, "crew", num, ""));
        assertTrue(r.got("custom MODIFY_SUCCESS 0 3"));
        assertEquals("crew", Receiver.GetCurUA().GetAllGrps().getCustomGrpMap().get(num).getGrpName());
        assertEquals(0, groups.SendCustomGroupMessage(CustomGroupType.DELETE, "crew", num, "1003"));
        assertTrue(r.got("custom DELETE_SUCCESS 0 2"));
        assertEquals(0, groups.SendCustomGroupMessage(CustomGroupType.ADD, "crew", num, "2001"));
        assertTrue(r.got("custom ADD_SUCCESS 0 3"));
        assertEquals(0, groups.SendCustomGroupMessage(CustomGroupType.EXIT_CURRENT_CUSTOM_GROUP, null, num, null));
        assertTrue(r.got("custom EXIT_CURRENT_CUSTOM_GROUP_SUCCESS 0 2"));
        assertNull(groups.getCustomCreatorNum(num));
        assertEquals(0, groups.SendCustomGroupMessage(CustomGroupType.DESTROY, "crew", num, ""));
        assertTrue(r.got("custom DESTROY_SUCCESS 0 2"));

        // Counting the received CUSTOMGROUP lines before and after shows that each -1 return sent
        // nothing.
        int before = admin("/received?grep=CUSTOMGROUP").split("\n").length;
        // Rejected with -1: a null type, an empty name or member list on CREATE, an empty group
        // number on ADD, and an exit from the listed group 5001.
        assertEquals(-1, groups.SendCustomGroupMessage(null, "team", null, "1002"));
        assertEquals(-1, groups.SendCustomGroupMessage(CustomGroupType.CREATE, "", null, "1002"));
        assertEquals(-1, groups.SendCustomGroupMessage(CustomGroupType.CREATE, "team", null, ""));
        assertEquals(-1, groups.SendCustomGroupMessage(CustomGroupType.ADD, "team", "", "1002"));
        assertEquals(-1, groups.SendCustomGroupMessage(CustomGroupType.EXIT_CURRENT_CUSTOM_GROUP, "Site A", "5001", ""));
        assertEquals(before, admin("/received?grep=CUSTOMGROUP").split("\n").length);
    }
}
