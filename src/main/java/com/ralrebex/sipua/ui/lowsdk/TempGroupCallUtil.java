/*
 * Static wrappers that hand temporary group calls, and the check for a closed one, to the current
 * user agent from Receiver.
 */
package com.ralrebex.sipua.ui.lowsdk;

import com.ralrebex.sipua.ui.Receiver;

import java.util.ArrayList;

public class TempGroupCallUtil {

	public static void makeTempGroupCall(String name, ArrayList<String> numbers, boolean isSendInvite) {
		Receiver.GetCurUA().makeTmpGrpCall(name, numbers);
	}

	public static boolean isTmpCallClosed() {
		return Receiver.GetCurUA().isTmpCallClosed();
	}
}
