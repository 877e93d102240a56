/*
 * Entry point of the SDK: a lazily created singleton that hands out one lazily created instance of
 * each engine. Every instance sits in a static field, so all callers share it. initAppContext
 * should run before the engines are used, because it publishes the Context into GQTHelper,
 * Receiver and SipUAApp. The engines read those fields, for example SipUAApp.mContext for network
 * checks and GQTHelper.mContext when sending pictures.
 */
package com.aldarex.helper;

import android.content.Context;
import android.os.Build;

import com.ralrebex.bluetooth.MyPhoneStateListener;
import com.ralrebex.sipua.SipUAApp;
import com.ralrebex.sipua.ui.Receiver;
import com.ralrebex.sipua.ui.lowsdk.GroupListUtil;
import com.ralrebex.sipua.welcome.DeviceInfo;
import com.ralrebex.utils.Tools;
import com.ralrebex.video.PhoneSupportTest;

public class GQTHelper {

	private static GQTHelper gh = null;

	private static RegisterEngine re = null;
	private static CallEngine ce = null;
	private static GroupEngine ge = null;
	private static MessageEngine me = null;
	private static SetEngine se = null;
	private static GisEngine gis=null;
	private static EncryptionEngine en= null;
	
	public static Context mContext = null;

	private GQTHelper() {
	}

	public void initAppContext(Context context) {
		mContext = context;
		Receiver.mContext = context;
		SipUAApp.mContext = context;
		// Runs after the three Context fields are set, so both singleton getters already see the
		// Context.
		GroupListUtil.getGroupListUtil();
		MyPhoneStateListener.getInstance();
	}

	/**
	 * 获取sdk单例
	 * 
	 * @return GQTHelper
	 */
	public static GQTHelper getInstance() {
		if (gh == null) {
			gh = new GQTHelper();
			// On API 16 and above, the first getInstance runs the hardware test once and stores
			// its result in DeviceInfo.isSupportHWChange; below 16 that flag is left untouched.
			if (Build.VERSION.SDK_INT >= 16) {
				PhoneSupportTest phoneSupportTest = new PhoneSupportTest();
				DeviceInfo.isSupportHWChange = phoneSupportTest.startTest();
			}
		}
		return gh;
	}

	/**
	 * 获取SDK服务的注册类
	 * 
	 * @return RegisterEngine
	 */
	public RegisterEngine getRegisterEngine() {
		if (re == null) {
			re = new RegisterEngine();
		}
		return re;
	}

	/**
	 * 获取SDK服务的拨号类
	 * 
	 * @return CallEngine
	 */
	public CallEngine getCallEngine() {
		if (ce == null) {
			ce = new CallEngine();
		}
		return ce;
	}

	/**
	 * 获取SDK服务的集群码类
	 * 
	 * @return GroupEngine
	 */
	public GroupEngine getGroupEngine() {
		if (ge == null) {
			ge = new GroupEngine();
		}
		return ge;
	}

	/**
	 * 获取SDK服务的消息类
	 * 
	 * @return MessageEngine
	 */
	public MessageEngine getMessageEngine() {
		if (me == null) {
			me = new MessageEngine();
		}
		return me;
	}

	/**
	 * 获取SDK服务的设置类
	 * 
	 * @return SetEngine
	 */
	public SetEngine getSetEngine() {
		if (se == null) {
			se = new SetEngine();
		}
		return se;
	}
	/**
	 * 获取SDK服务的GIS类
	 * 
	 * @return GisEngine
	 */
	public GisEngine getGisEngine() {
		if (gis == null) {
			gis = new GisEngine();
		}
		return gis;
	}

	/**
	 * 获取SDK服务的 加密 联动模块功能类
	 * 
	 * @return EncryptionEngine
	 */
	public EncryptionEngine getEncryptionEngine(){
		if (en == null) {
			 en = new EncryptionEngine();
		}
		return en;
	}
	
	/**
	 * 获取sdk版本号
	 */
	public int getVersion() {
		// The code and the name both come from Constant and pair up, as with code 1000016 for name
		// 1.0.0.16.
		return Constant.SDK_VERSION_INT;
	}

	/**
	 * 获取SDK版本的名称
	 */
	public String getVersionName() {
		return Constant.SDK_VERSION_NAME;
	}

	/**
	 * 退出应用
	 */
	public void quit() {
		// Passes whatever initAppContext stored, which is null if it never ran.
		Tools.exitApp2(mContext);
	}

	/**
	 * 获取当前账号信息
	 * 
	 */
	public String getUserName() {
		return Constant.userName;
	}

	/**
	 * 获取服务器信息
	 * 
	 */
	public String getServer() {
		return Constant.server;
	}

}
