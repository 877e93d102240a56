package com.ralrebex.sipua.welcome;

public class DeviceInfo {

	/**
	 * Whether the device can encode H.264 (PhoneSupportTest).
	 */
	public static boolean isSupportHWChange = false;

	/**
	 * The account's right to check for updates, from the CMS.
	 */
	public static boolean CONFIG_CHECK_UPGRADE = false;
}
