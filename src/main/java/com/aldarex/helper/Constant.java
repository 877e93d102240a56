package com.aldarex.helper;

public class Constant {

	/**
	 * server ip
	 */
	public static String server = "";

	/**
	 * server port
	 */
	public static int port;

	/**
	 * user name
	 */
	public static String userName = "";

	/**
	 * device name
	 */
	public static String displayname = "";

	/**
	 * device password
	 */
	public static String password = "";

	/**
	 * IMEI of device
	 */
	public static String imei = "";

	/**
	 * Model of device
	 */
	public static String model  = "";

	/**
	 * ICCID of device
	 */
	public static String iccid = "";
	
	/**
	 * version name 
	 */
	protected static final String SDK_VERSION_NAME = "1.0.0.16";
	
	/**
	 * version code
	 */
	protected static final int SDK_VERSION_INT = 1000016;
}
