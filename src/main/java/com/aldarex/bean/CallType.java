package com.aldarex.bean;

public class CallType {

	/**
	 * The call types the account may make, as the CMS gives them; null before registration.
	 */
	public static int[] SupportType = null;
}
