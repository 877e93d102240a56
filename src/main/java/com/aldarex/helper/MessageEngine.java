/*
 * Sends text and picture messages through the SIP user agent after a shared series of checks, and
 * holds the MessageListener that is told about each sent message. The send methods return 0 on
 * success or a code: 7 for no mounted storage (pictures only), 1 for no network, 6 for bad input,
 * 3 when the phone is in a call, 5 for a busy call state and 2 when not registered. Text is sent
 * on the calling thread, and the agent returns its message id. A picture gets a locally made UUID
 * id and is sent on a new thread, while the listener is told at once with result 1.
 */
package com.aldarex.helper;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.aldarex.bean.MessageListener;
import com.ralrebex.bluetooth.MyPhoneStateListener;
import com.ralrebex.net.util.NetChecker;
import com.ralrebex.sipua.SipUAApp;
import com.ralrebex.sipua.SipdroidEngine;
import com.ralrebex.sipua.ui.Receiver;
import com.ralrebex.sipua.ui.message.MessageSender;
import com.ralrebex.utils.Tools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.UUID;

import org.zoolu.tools.MyLog;

public class MessageEngine {
	
	/**
	 * Package-private and null until registered; other code reads it through getMessageListener.
	 */
	MessageListener mMsgListener = null;

	protected MessageEngine() {
	}

	/**
	 * @param msgListener
	 */
	public void registerMessageListener(MessageListener msgListener) {
		MyLog.e("API_CALL", Thread.currentThread().getStackTrace()[2]
				.getMethodName());
		if (msgListener == null) {
			throw new IllegalArgumentException();
		}
		this.mMsgListener = msgListener;
	}

	public void unregisterMessageListener() {
		MyLog.e("API_CALL", Thread.currentThread().getStackTrace()[2]
				.getMethodName());
		this.mMsgListener = null;
	}

	/**发送多媒体消息
	 * @param callNum 号码
	 * @param text  文字内容
	 * @param picType 类型
	 * @param path 路径
	 * @return
	 */
	public int sendMultiMessage(final String callNum, final String text,String picType,String path) {
		
		if (!hasSDCard()) {
			return 7;
		}
		
		if (!NetChecker.check(SipUAApp.mContext, false)) {
			return 1;
		}
		// The number must be all digits, so 12a4 returns 6.
		if (TextUtils.isEmpty(callNum) || TextUtils.isEmpty(text)||!TextUtils.isDigitsOnly(callNum)) {
			return 6;
		}
		
		if (TextUtils.isEmpty(path)) {
			return 6;
		}
		
		if (MyPhoneStateListener.getInstance().isInCall()) {
			return 3;
		}
	
		if (Receiver.mSipdroidEngine != null
				&& Receiver.mSipdroidEngine.isRegistered(true)) {
			if (Receiver.call_state != 0) {
				return 5;
			}
			
			// path must name an existing regular file; a directory or a missing file returns 6.
			File f = new File(path);
			if (!f.isFile()) {
			return 6;
			}
	  	    final String E_id = getE_id();
	  	  	final Uri image_uri_jpg = Uri.fromFile(f);
	  	    new Thread(new Runnable() {		
			    @Override
			    public void run() {
					// The attachment is named from characters 3 to 11 of the 32-character id plus
					// .jpg, and the MIME type passed is image/jpg.
					final MessageSender mMessageSender = new MessageSender(
							GQTHelper.mContext, callNum, text, image_uri_jpg,
							"image/jpg", E_id.substring(3, 12)+".jpg", E_id);
					mMessageSender.sendMultiMessage();
			   }
			}).start();
	  	    
	  	  // These callbacks run on the calling thread and may fire before the sender thread has
	  	  // sent anything.
	  	  if (GQTHelper.getInstance().getMessageEngine().getMessageListener() != null) {
			  	GQTHelper.getInstance().getMessageEngine().getMessageListener()
			  	.onMultiMessageSendInfo(E_id, getCurrentTime(System.currentTimeMillis()),callNum, text, path);
			    GQTHelper.getInstance().getMessageEngine().getMessageListener().onSendMessageResult(E_id, 1);
		  	}
			return 0;
		  } else {
			return 2;
		  }
		
	}

	/**
	 * @param callNum
	 * @param content
	 * @return
	 */
	public int sendMessage(final String callNum, final String content) {
		if (!NetChecker.check(SipUAApp.mContext, false)) {
			return 1;
		}
		if (TextUtils.isEmpty(callNum) || TextUtils.isEmpty(content)
				|| !TextUtils.isDigitsOnly(callNum)) {//当号码中含有非数字时
			return 6;
		}

		if (MyPhoneStateListener.getInstance().isInCall()) {
			return 3;
		}

		if (Receiver.mSipdroidEngine != null
				&& Receiver.mSipdroidEngine.isRegistered(true)) {
			if (Receiver.call_state != 0) {
				return 5;
			}
		
				long nowTime = System.currentTimeMillis();
				// The time is whole seconds of local time minus SipdroidEngine.serverTimeVal; for
				// example, 10,500 ms minus 500 gives 10.
				String currentTime = String.valueOf((nowTime - SipdroidEngine.serverTimeVal) / 1000L);
				// The id is eight 0 characters, then the seconds value, then
				// Tools.getRandomCharNum(14).
				String msgID = getMsgId(GQTHelper.mContext,currentTime);
				String mE_id = Receiver.GetCurUA().SendTextMessage(callNum, content,msgID);
				// The listener's time is the seconds value times 1000, so the sub-second part is
				// lost: 10 becomes 10,000 ms.
				if (GQTHelper.getInstance().getMessageEngine().getMessageListener() != null) {
					GQTHelper.getInstance().getMessageEngine()
							.getMessageListener().onMessageSendInfo(mE_id,
									getCurrentTime(Long.parseLong(currentTime) * 1000),callNum, content);
				}
				return 0;
			
		} else {
			return 2;
		}
		
	}
	
	public MessageListener getMessageListener(){
		return mMsgListener;
	}

	private String getMsgId(Context context,String mDate) {
		StringBuilder result = new StringBuilder();
		result.append("00000000").append(mDate).append(Tools.getRandomCharNum(14)); 
		return result.toString();
	}
	
	
    /**
    * <p>Description:判断是否有SDCard</p>
    * @return
     */
    private boolean hasSDCard(){
    	String ss = Environment.getExternalStorageState();
    	if(ss.equals(Environment.MEDIA_MOUNTED)){
    		return true;
    	}else{
    		return false;
    	}
    }

	/**
	 * <p>Description:返回一个e_id</p>
	 * @return
	 */
	private String getE_id(){
		// A random UUID with its hyphens removed, which leaves 32 hex characters.
		return UUID.randomUUID().toString().trim().replaceAll("-", "");
	}
	  /**
     * 取得当前时间
     * @param time
     * @return
     */
	private String getCurrentTime(long time){
		try {
			// Formats in the default time zone with a space on each side; any exception returns
			// null.
			return new SimpleDateFormat(" yyyy-MM-dd HH:mm ").format(time);
		} catch (Exception e) {
			return null;
		}

	}
}
