/*
 * Robolectric tests of the message engine taken from the GQTHelper singleton. They cover texts
 * pushed from the admin side, texts sent to another number with their 32-character eid and
 * delivery results, and refusal codes from sendMessage. They also cover a picture sent through
 * sendMultiMessage. Each test registers a Recorder and checks its events and the Recorder.standIn
 * matches; tearDown quits after every test.
 */
package com.aldarex.helper;

import static com.selnoria.wslive.camera.TestSupport.admin;
import static com.selnoria.wslive.camera.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.telephony.TelephonyManager;

import com.ralrebex.sipua.ui.Receiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Texts from the dispatcher, texts and pictures to another number, and their codes. */
@RunWith(RobolectricTestRunner.class)
public class MessageEngineTest {

    private final MessageEngine messages = GQTHelper.getInstance().getMessageEngine();
    private Recorder r;

    @Before
    public void setUp() {
        r = Recorder.register();
    }

    @After
    public void tearDown() {
        GQTHelper.getInstance().quit();
    }

    @Test
    public void dispatcherTextArrives() throws IOException {
        String text = "AISITE&{\"type\":\"9\",\"move\":\"0\"}";
        // The text contains & and braces, so it is URL-encoded before it goes into the query
        // string.
        assertTrue(admin("/text?to=1001&from=2001&text=" + URLEncoder.encode(text, "UTF-8")).startsWith("ok"));
        assertTrue(r.got("message 2001 " + text));
    }

    @Test
    public void textGoesToTheServerWithItsEid() {
        assertEquals(0, messages.sendMessage("1002", "hello"));
        // The sent event reads sent, eid, number and text, so the eid is its second word.
        String sent = r.events.stream().filter(e -> e.startsWith("sent ")).findFirst().orElse("");
        String eid = sent.split(" ")[1];
        assertEquals("sent " + eid + " 1002 hello", sent);
        assertEquals(32, eid.length());
        assertTrue(Recorder.standIn("MESSAGE", "MESSAGE from=1001 to=1002 eid=" + eid));
        // Result 1 follows a delivered message; the message to 1999 must end with a result of 0
        // within 8 seconds.
        assertTrue(r.got("result " + eid + " 1"));
        messages.sendMessage("1999", "refused");
        assertTrue(await(() -> r.events.stream().anyMatch(e -> e.startsWith("result ") && e.endsWith(" 0")), 8000));
    }

    @Test
    public void sendMessageCodes() {
        // Codes asserted: 6 for an empty or non-digit number or empty text, 5 while call_state is
        // 3, 3 while the phone rings and 2 after quit; none of these sends a MESSAGE.
        assertEquals(6, messages.sendMessage("", "x"));
        assertEquals(6, messages.sendMessage("10a2", "x"));
        assertEquals(6, messages.sendMessage("1002", ""));
        Receiver.call_state = 3;
        assertEquals(5, messages.sendMessage("1002", "x"));
        Receiver.call_state = 0;
        TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(3, messages.sendMessage("1002", "x"));
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        GQTHelper.getInstance().quit();
        assertEquals(2, messages.sendMessage("1002", "x"));
        assertTrue(admin("/received?grep=MESSAGE").isEmpty());
    }

    @Test
    public void pictureIsUploadedThenSent() throws IOException {
        // Mounted storage is set first; removing it at the end makes the same call return 7.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Writes 1234 zero bytes, the size the PICTURE check expects.
            out.write(new byte[1234]);
        }
        // A path that does not exist returns 6.
        assertEquals(6, messages.sendMultiMessage("1002", "look", "jpg", picture.getPath() + ".none"));
        assertEquals(0, messages.sendMultiMessage("1002", "look", "jpg", picture.getPath()));
        assertTrue(r.got("multi 1002 look"));
        // The upload is checked by its byte count. The MESSAGE to 1002 is checked next; it carries
        // the .jpg name with delivered=false and the caption.
        assertTrue(Recorder.standIn("PICTURE", " bytes=1234"));
        assertTrue(Recorder.standIn("MESSAGE", "to=1002 eid="));
        assertTrue(admin("/received?grep=MESSAGE").contains(".jpg delivered=false text=look"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(7, messages.sendMultiMessage("1002", "look", "jpg", picture.getPath()));
    }
}
