/*
 * Checks registration of the shared GQTHelper against the test server: a working CMS account, each
 * failure code, the periodic re-register and logout. tearDown puts back the SIP answering and the
 * 60 s expiry that some tests change. It also quits the engine and sets account 860000000000002
 * back to stopped, because the helper is one singleton kept across tests. failure() runs one
 * registration with a fresh Recorder and returns its events as text.
 */
package com.aldarex.helper;

import static com.selnoria.wslive.camera.TestSupport.admin;
import static com.selnoria.wslive.camera.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.aldarex.bean.CallType;
import com.ralrebex.sipua.SipdroidEngine;
import com.ralrebex.sipua.ui.Receiver;
import com.ralrebex.sipua.welcome.DeviceInfo;
import com.selnoria.wslive.camera.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Registration through the CMS, its failures, the refresh, logging out. */
@RunWith(RobolectricTestRunner.class)
public class RegisterEngineTest {

    private final GQTHelper helper = GQTHelper.getInstance();

    @Before
    public void setUp() {
        TestSupport.startStandIn();
    }

    @After
    public void tearDown() {
        admin("/sip?answer=1");
        admin("/expires?s=60");
        helper.quit();
        // failureReasons expects failure 47 for this IMEI while it is stopped and then activates
        // it; this puts it back for the next run.
        admin("/account?imei=860000000000002&state=stopped");
    }

    private String failure(String host, String imei, String type) {
        Recorder r = new Recorder();
        helper.getRegisterEngine().cmsAutoRegister(RuntimeEnvironment.getApplication(), r, host, imei, "8986", type);
        // Waits up to 10 s for the first callback, then returns the whole list, e.g. "[failed
        // 46]", or "[]" if none came, so exact equality also catches an extra callback.
        await(() -> !r.events.isEmpty(), 10000);
        return r.events.toString();
    }

    @Test
    public void registersWithTheCmsAccount() {
        // Starts an hour off, so the last assertion shows that registration replaced it with an
        // offset under 5 s.
        SipdroidEngine.serverTimeVal = 3600000;
        Recorder.register();
        assertTrue(helper.getRegisterEngine().isRegister());
        assertEquals("1001", helper.getUserName());
        assertEquals("ptt.example", helper.getServer());
        assertEquals("Camera 1001", Constant.displayname);
        assertArrayEquals(new int[] { 1, 2, 4, 5 }, CallType.SupportType);
        assertTrue(DeviceInfo.CONFIG_CHECK_UPGRADE);
        assertTrue(admin("/received?grep=CMS").contains("imei=860000000000001 iccid=8986 type=AICamera code=0"));
        // expires=60 is the expiry tearDown restores with /expires?s=60.
        assertTrue(admin("/received?grep=REGISTER").contains("user=1001 expires=60 code=200"));
        assertTrue("Date taken", Math.abs(SipdroidEngine.serverTimeVal) < 5000);
    }

    @Test
    public void failureReasons() {
        Recorder.register();
        // Logs out, so each failure() call starts without a registered engine.
        helper.quit();
        assertEquals("[failed 46]", failure("cms.example", "860000000000009", "AICamera"));
        assertEquals("[failed 47]", failure("cms.example", "860000000000002", "AICamera"));
        assertEquals("[failed 51]", failure("cms.example", "860000000000003", "AICamera"));
        assertEquals("[failed 50]", failure("cms.example", "", "AICamera"));
        assertEquals("[failed 44]", failure("down.invalid", "860000000000001", "AICamera"));
        admin("/account?imei=860000000000002&state=active");
        // Once active, the same IMEI registers and gets account 1004 rather than 1001.
        assertEquals("[registered]", failure("cms.example", "860000000000002", "AICamera"));
        assertEquals("1004", helper.getUserName());
    }

    @Test
    public void unansweredRegisterGives45() {
        // With answer=0 the server leaves SIP requests unanswered; registration reports 45 and the
        // engine stays unregistered.
        admin("/sip?answer=0");
        assertEquals("[failed 45]", failure("cms.example", "860000000000001", "AICamera"));
        assertFalse(helper.getRegisterEngine().isRegister());
    }

    @Test
    public void refreshIsTheHeartbeat() {
        // A 2 s expiry makes refreshes come quickly.
        admin("/expires?s=2");
        Recorder.register();
        // More than two pieces from split means the record appears at least twice: the first
        // register plus at least one refresh.
        assertTrue("refreshed", await(() -> admin("/received?grep=REGISTER").split("expires=60 code=200").length > 2, 5000));
        // Stopping answers makes a refresh fail, so the engine drops to unregistered and logs a
        // heartbeat timeout under tag testgps. It registers again by itself once answers resume.
        admin("/sip?answer=0");
        assertTrue(await(() -> !helper.getRegisterEngine().isRegister(), 8000));
        assertTrue(await(() -> ShadowLog.getLogsForTag("testgps").stream()
                .anyMatch(l -> l.msg.contains("onHeartBeatTimeout(1)")), 3000));
        admin("/sip?answer=1");
        assertTrue(await(() -> helper.getRegisterEngine().isRegister(), 8000));
        admin("/expires?s=60");
    }

    @Test
    public void quitLogsOutAndTheProcessGoesOn() {
        Recorder.register();
        assertNotNull(Receiver.GetCurUA());
        helper.quit();
        assertFalse(helper.getRegisterEngine().isRegister());
        // Logout shows on the server as a REGISTER with expires=0 answered 200.
        assertTrue(Recorder.standIn("REGISTER", "user=1001 expires=0 code=200"));
        // A user agent still exists after quit, but it is unregistered.
        assertTrue("a new engine after quit", Receiver.GetCurUA() != null && !helper.getRegisterEngine().isRegister());
    }
}
