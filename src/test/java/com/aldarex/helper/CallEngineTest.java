/*
 * Robolectric tests of the call engine taken from the GQTHelper singleton. Each test registers a
 * Recorder to collect event strings. Calls are driven from the device side, or from the far end
 * through admin requests. The tests check the recorded events, Receiver.call_state and the
 * Recorder.standIn matches. tearDown hangs up and quits after every test so that the next one
 * starts from idle.
 */
package com.aldarex.helper;

import static com.selnoria.wslive.camera.TestSupport.admin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.aldarex.bean.CallType;
import com.ralrebex.sipua.ui.Receiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Calls both ways, DTMF, mute and speaker. */
@RunWith(RobolectricTestRunner.class)
public class CallEngineTest {

    private final CallEngine calls = GQTHelper.getInstance().getCallEngine();
    private Recorder r;

    @Before
    public void setUp() {
        // Registered before each test so that r collects the events of this test's calls.
        r = Recorder.register();
    }

    @After
    public void tearDown() {
        // Runs even after a failure, so a call left open cannot carry into the next test.
        calls.hangupCall(0, "");
        GQTHelper.getInstance().quit();
    }

    @Test
    public void outgoingVoiceCallRingsIsAnsweredAndHungUp() {
        // makeCall returns 0 on acceptance; the events then go outgoing, then incall, leaving
        // call_state at 3.
        assertEquals(0, calls.makeCall(1, "2001"));
        assertTrue(r.got("outgoing 1 2001"));
        assertTrue(r.got("incall 1 2001"));
        assertEquals(3, Receiver.call_state);
        assertTrue(Recorder.standIn("ACK", "ACK from=1001 to=2001"));
        // Hanging up returns to idle with state 0, and a BYE with type=1 is expected.
        calls.hangupCall(1, "2001");
        assertTrue(r.got("idle 1 2001"));
        assertEquals(0, Receiver.call_state);
        assertTrue(Recorder.standIn("BYE", "BYE from=1001 to=2001 type=1"));
    }

    @Test
    public void typesFourAndFiveGoOutAsConferenceAndBroadcast() {
        assertEquals(0, calls.makeCall(5, "2001"));
        assertTrue(Recorder.standIn("INVITE", "INVITE from=1001 to=2001 type=5"));
        assertTrue(r.got("incall 5 2001"));
        calls.hangupCall(5, "2001");
        assertTrue(r.got("idle 5 2001"));
        assertEquals(0, calls.makeCall(4, "5002"));
        // The far end answers the type 4 call with code 404, so idle is reported for 5002 and
        // call_state returns to 0.
        assertTrue(Recorder.standIn("INVITE", "INVITE from=1001 to=5002 type=4 code=404"));
        assertTrue(r.got("idle 4 5002"));
        assertEquals(0, Receiver.call_state);
    }

    @Test
    public void makeCallCodes() {
        // Codes as asserted here: 6 for an empty number, 4 for an unsupported type, 5 while
        // call_state is non-zero, 3 while the phone line is off-hook, 1 with no active network and
        // 2 after quit.
        assertEquals(6, calls.makeCall(1, ""));
        assertEquals(4, calls.makeCall(3, "1002"));
        int[] types = CallType.SupportType;
        // With SupportType null even type 1 is refused with 4. The array is restored right after,
        // so each later check has a single cause.
        CallType.SupportType = null;
        assertEquals(4, calls.makeCall(1, "1002"));
        CallType.SupportType = types;
        Receiver.call_state = 1;
        assertEquals(5, calls.makeCall(1, "1002"));
        Receiver.call_state = 0;
        TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(3, calls.makeCall(1, "1002"));
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(1, calls.makeCall(1, "1002"));
        shadowOf(cm).setActiveNetworkInfo(network);
        GQTHelper.getInstance().quit();
        assertEquals(2, calls.makeCall(1, "1002"));
        // None of the refused calls may produce an INVITE.
        assertTrue(admin("/received?grep=INVITE").isEmpty());
    }

    @Test
    public void dispatcherVideoCallIsAnsweredThenHungUpByTheFarEnd() {
        assertTrue(admin("/call?to=1001&from=2001&type=2").startsWith("ok"));
        assertTrue(r.got("incoming 2 2001"));
        // State 1 marks an incoming call that is waiting to be answered.
        assertEquals(1, Receiver.call_state);
        calls.answerCall(2, "");
        assertTrue(r.got("incall 2 2001"));
        assertTrue(Recorder.standIn("CALL", "CALL from=2001 to=1001 type=2 result=answered"));
        // The far end ends the call, and the device must still reach idle with state 0.
        admin("/hangup?to=1001");
        assertTrue(r.got("idle 2 2001"));
        assertEquals(0, Receiver.call_state);
    }

    @Test
    public void dtmfMuteAndSpeakerInACall() {
        calls.makeCall(2, "2001");
        assertTrue(r.got("incall 2 2001"));
        calls.sendDTMFINFO('5', 250);
        assertTrue(Recorder.standIn("INFO", "INFO from=1001 to=2001 dtmf=5 duration=250"));
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // mute toggles the state and returns the new one, which the microphone mute mirrors.
        assertTrue(calls.mute());
        assertTrue(am.isMicrophoneMute());
        assertFalse(calls.mute());
        assertFalse(am.isMicrophoneMute());
        calls.speaker(true);
        // Speaker on means mode 0 (MODE_NORMAL) with the speakerphone on; speaker off means mode 2
        // (MODE_IN_CALL) with it off.
        assertEquals(0, am.getMode());
        assertTrue(am.isSpeakerphoneOn());
        calls.speaker(false);
        assertEquals(2, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
    }
}
