/*
 * Wraps the SIP user-agent layer in a call API for SDK users. makeCall runs its checks in a fixed
 * order, returns the code of the first one that fails, and otherwise dials through
 * Receiver.engine. The other call methods pass straight to the user agent that Receiver.GetCurUA()
 * returns, and video goes through CameraCallManager's default instance. The single CallListener is
 * only stored here, and other code reads it back through getCallListener.
 */
package com.aldarex.helper;

import android.os.Build;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceView;

import com.aldarex.bean.CallListener;
import com.aldarex.bean.CallType;
import com.ralrebex.bluetooth.MyPhoneStateListener;
import com.ralrebex.net.util.NetChecker;
import com.ralrebex.sipua.SipUAApp;
import com.ralrebex.sipua.ui.CameraCallManager;
import com.ralrebex.sipua.ui.Receiver;

import org.zoolu.tools.MyLog;

public class CallEngine {
	
	/**
	 * Null until registerCallListener runs, and null again after unRegisterCallListener, so anyone
	 * reading it through getCallListener must handle null.
	 */
	private CallListener callListener = null;

	
	protected CallEngine() {
	}
	
	public void registerCallListener(CallListener callListener){
		MyLog.e("API_CALL", Thread.currentThread().getStackTrace()[2].getMethodName());
		// Null is rejected, so clearing goes only through unRegisterCallListener; a second
		// registration replaces the first listener.
		if(callListener == null){
			throw new IllegalArgumentException();
		}
		this.callListener = callListener;
	}
	
	protected void unRegisterCallListener(){
		MyLog.e("API_CALL", Thread.currentThread().getStackTrace()[2].getMethodName());
		callListener = null;
	}
	
	/**
	 * @param type
	 * @param callNum
	 * @return 0 on success, otherwise an error code
	 */
	public int makeCall(int type,String callNum){
		MyLog.e("API_CALL", Thread.currentThread().getStackTrace()[2].getMethodName());
		MyLog.e("API_CALL", "type = "+type+",callNum = "+callNum);
		// Each check returns its own code: 1 for no network, 6 for an empty number, 4 for an
		// unsupported type, 3 when the phone is already in a call, 2 when not registered and 5 for
		// a non-zero call state.
		if (!NetChecker.check(SipUAApp.mContext, false)) {
			return 1;
		}
		if (TextUtils.isEmpty(callNum)) {
			return 6;
		}
		
		boolean isSupportMakeCall = false;
		// A null CallType.SupportType leaves isSupportMakeCall false, so every type returns 4; if
		// SupportType were {1, 2}, type 3 would also return 4.
		if (CallType.SupportType != null) {
			for (int callType:CallType.SupportType) {
				if(type == callType){
					isSupportMakeCall = true;
					break;
				}
			}
		}
		
		if(!isSupportMakeCall){
			return 4;
		}
		
		if (MyPhoneStateListener.getInstance().isInCall()) {
			return 3;
		}

		if (Receiver.mSipdroidEngine != null && Receiver.mSipdroidEngine.isRegistered(true)) {
			if (Build.VERSION.SDK_INT < 16) {
				if (type == 2) {
					return 4;//android 4.1以下单向视频不给看
				}
			}

			// A non-zero Receiver.call_state returns 5 before anything is dialled.
			if (Receiver.call_state != 0) {
				return 5;
			}else {
				// Types 1 and 2 use call(), and type 2 sets its last flag. Types 4 and 5 use
				// makeAntaCall with Constant.userName as the first argument, and type 5 sets its
				// flag. Any other type that passed the support check dials nothing but still
				// returns 0.
				if (type == 1 || type == 2) {
					Receiver.engine(SipUAApp.mContext).call(callNum, true, type == 2);
				}else if (type == 4 || type == 5) {
					Receiver.engine(SipUAApp.mContext).makeAntaCall(Constant.userName,callNum, true,type == 5);
				}
				
				return 0;
			}
		}else{
			return 2;
		}
	}
	
	public void hangupCall(int type,String callNum){
		MyLog.e("API_CALL", Thread.currentThread().getStackTrace()[2].getMethodName());
		MyLog.e("API_CALL", "type = "+type+",callNum = "+callNum);
		// type and callNum are only logged here and in answerCall; the action always goes to the
		// agent's current call.
		Receiver.GetCurUA().hangup();
	}
	
	public void answerCall(int type,String callNum){
		MyLog.e("API_CALL", Thread.currentThread().getStackTrace()[2].getMethodName());
		MyLog.e("API_CALL", "type = "+type+",callNum = "+callNum);
		Receiver.GetCurUA().accept();
	}
	
	/**
	 * @param selfView SurfaceView
	 * @param otherView Surface
	 */
	public void startVideo(SurfaceView selfView,Surface otherView){
		MyLog.e("API_CALL", Thread.currentThread().getStackTrace()[2].getMethodName());
		CameraCallManager.getDefault().initUI(SipUAApp.mContext, selfView, otherView);
	}
	
	public void stopVideo(){
		MyLog.e("API_CALL", Thread.currentThread().getStackTrace()[2].getMethodName());
		CameraCallManager.getDefault().stopVideo();
	}
	
	/**
	 * @param c
	 * @param duration
	 */
	public void sendDTMFINFO(char c,int duration){
		MyLog.e("API_CALL", Thread.currentThread().getStackTrace()[2].getMethodName());
		MyLog.e("API_CALL", "c = "+c+",duration = "+duration);
		Receiver.GetCurUA().info(c, duration);
	}
	
	public boolean mute(){
		MyLog.e("API_CALL", Thread.currentThread().getStackTrace()[2].getMethodName());
		return Receiver.GetCurUA().muteMediaApplication();
	}
	
	/**
	 * @param loudSpeaker
	 */
	public void speaker(boolean loudSpeaker){
		MyLog.e("API_CALL", Thread.currentThread().getStackTrace()[2].getMethodName());
		MyLog.e("API_CALL", "loudSpeaker = "+loudSpeaker);
		// true sends mode 0 and false sends mode 2.
		int mode = loudSpeaker?0:2;
		Receiver.GetCurUA().speakerMediaApplication(mode);
	}
	
	public CallListener getCallListener(){
		return callListener;
	}
	
}
