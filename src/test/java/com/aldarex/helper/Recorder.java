/*
 * Turns each SDK callback into one short line of text in a shared list, so a test can wait for an
 * exact string such as "registered" or "floor granted". got() polls that list through
 * TestSupport.await for up to 8 s. standIn() polls the test server's /received records in the same
 * way. register() attaches one Recorder to the message, call and group engines, passes it as the
 * registration listener, and blocks until registration succeeds.
 */
package com.aldarex.helper;

import static com.selnoria.wslive.camera.TestSupport.admin;
import static com.selnoria.wslive.camera.TestSupport.await;
import static org.junit.Assert.assertTrue;

import com.aldarex.bean.CallListener;
import com.aldarex.bean.GroupCallListener;
import com.aldarex.bean.GrpMember;
import com.aldarex.bean.MessageListener;
import com.aldarex.bean.PttGroup;
import com.aldarex.bean.RegisterListener;
import com.ralrebex.customgroup.CustomGroupResult;
import com.selnoria.wslive.camera.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Every SDK callback as one line of text, for the tests of the SDK against the stand-in. */
class Recorder implements RegisterListener, MessageListener, CallListener, GroupCallListener {

    /**
     * The IMEI register() sends; RegisterEngineTest expects it back in the server's CMS record as
     * imei=860000000000001.
     */
    static final String IMEI = "860000000000001";

    /**
     * Kept in arrival order with duplicates, so has() only tells whether an event came at least
     * once.
     */
    final List<String> events = new ArrayList<>();

    /**
     * Shares its lock with has(), so a poll from await never reads the list in the middle of an
     * append.
     */
    synchronized void add(String event) {
        events.add(event);
    }

    synchronized boolean has(String event) {
        return events.contains(event);
    }

    boolean got(String event) {
        // await retries has() until it holds or 8000 ms pass; on a miss the event and the whole
        // list go to stdout, so the failed assertion can be read against what did come.
        boolean got = await(() -> has(event), 8000);
        if (!got) {
            System.out.println("not got \"" + event + "\" in " + events);
        }
        return got;
    }

    /** The stand-in's records of a kind, once one containing part has come. */
    static boolean standIn(String kind, String part) {
        // For example, kind "REGISTER" and part "user=1001 expires=0 code=200" ask admin for
        // "/received?grep=REGISTER" and retry until the answer contains the part or 8 s pass.
        return await(() -> admin("/received?grep=" + kind).contains(part), 8000);
    }

    /** Starts the stand-in, logs out any engine left from before and registers 1001 with this recorder everywhere. */
    static Recorder register() {
        TestSupport.startStandIn();
        GQTHelper h = GQTHelper.getInstance();
        // Quits before the reset, so whatever quit sends reaches the server before /reset is
        // issued.
        h.quit();
        admin("/reset");
        Recorder r = new Recorder();
        // All three are attached before registration starts, so they are in place for anything the
        // engines report during it.
        h.getMessageEngine().registerMessageListener(r);
        h.getCallEngine().registerCallListener(r);
        h.getGroupEngine().regGroupEngineListener(r);
        // The "8986" shows up in the CMS record as iccid=8986 and "AICamera" as type=AICamera.
        h.getRegisterEngine().cmsAutoRegister(RuntimeEnvironment.getApplication(), r, "cms.example", IMEI, "8986", "AICamera");
        assertTrue(r.got("registered"));
        return r;
    }

    /**
     * Tests look these strings up exactly, so changing a format here breaks every has() and got()
     * that names it.
     */
    @Override public void onRegisterSuccess() { add("registered"); }
    @Override public void onRegisterFailed(String reason) { add("failed " + reason); }
    @Override public void onMessageSendInfo(String eid, String time, String num, String content) { add("sent " + eid + " " + num + " " + content); }
    @Override public void onMultiMessageSendInfo(String eid, String time, String num, String text, String path) { add("multi " + num + " " + text); }
    @Override public void onSendMessageResult(String eid, int result) { add("result " + eid + " " + result); }
    @Override public void onReceiveMessage(String eid, String time, String num, String content) { add("message " + num + " " + content); }
    @Override public void onCallInComing(int type, String num) { add("incoming " + type + " " + num); }
    @Override public void onCallOutGoing(int type, String num) { add("outgoing " + type + " " + num); }
    @Override public void onCallInCall(int type, String num) { add("incall " + type + " " + num); }
    @Override public void onCallIdle(int type, String num) { add("idle " + type + " " + num); }
    @Override public void onTempGrpMemberChanged(List<String> list) { add("tmpmembers " + list); }
    @Override public void onTempGroupCallState(int state) { add("tmpstate " + state); }
    @Override public void onTempGroupCallInComing(String num, List<String> numbers) { add("tmpincoming " + num + " " + numbers); }
    @Override public void onGroupCallInComing(PttGroup g) { add("groupcall " + g.getGrpNum()); }
    @Override public void onAllGrpsChanged(List<PttGroup> list) { add("groups " + names(list)); }
    @Override public void onCurGrpMemberChanged(PttGroup g, List<GrpMember> list) { add("members " + g.getGrpNum() + " " + list.size()); }
    @Override public void onPttRequestSuccess() { add("floor granted"); }
    @Override public void onPttRequestFailed(String code) { add("floor denied " + code); }
    @Override public void onPttReleaseSuccess() { add("floor released"); }
    @Override public void onCustomGroupResultState(CustomGroupResult result, int code, String grp, List<GrpMember> list) { add("custom " + result + " " + code + " " + list.size()); }
    @Override public void onGrpChanged(PttGroup g) { add("cur " + g.getGrpNum()); }
    @Override public void groupStateChanged(PttGroup g) { add("state " + g.getGrpNum() + " " + g.getCurState()); }

    /**
     * Each group becomes "num:name" and the list's toString joins them, so groups 1 "A" and 2 "B"
     * give "[1:A, 2:B]" and an empty list gives "[]".
     */
    static String names(List<PttGroup> list) {
        List<String> out = new ArrayList<>();
        for (PttGroup g : list) {
            out.add(g.getGrpNum() + ":" + g.getGrpName());
        }
        return out.toString();
    }
}
