/*
 * Holds one encryption listener and one decryption listener. Each is set by its register method,
 * cleared to null by its unregister method and read by its getter, and registering null throws
 * IllegalArgumentException.
 */
package com.aldarex.helper;

import android.util.Log;

import com.aldarex.bean.DecryptListener;
import com.aldarex.bean.EncryptListener;

public class EncryptionEngine {

	/**
	 * The two slots start null and are independent, so clearing one leaves the other set.
	 */
	private EncryptListener EnListener=null;
	private DecryptListener DeListener=null;
	
	protected EncryptionEngine() {}
	
	public void registerEncryptListener(EncryptListener Enlistener){
		Log.e("encryption", Thread.currentThread().getStackTrace()[2].getMethodName());
		if(Enlistener == null){
			throw new IllegalArgumentException();
		}
		this.EnListener = Enlistener;
	}
	public void unRegisterEncryptListener(){
		Log.e("encryption", Thread.currentThread().getStackTrace()[2].getMethodName());
		EnListener = null;
	}
	
	public EncryptListener getEncryptListener(){
	    return EnListener;
	}
	
	public void registerDecryptListener(DecryptListener Delistener){
		Log.e("encryption", Thread.currentThread().getStackTrace()[2].getMethodName());
		if(Delistener == null){
			throw new IllegalArgumentException();
		}
		this.DeListener = Delistener;
	}
	
	public void unRegisterDecryptListener(){
		Log.e("encryption", Thread.currentThread().getStackTrace()[2].getMethodName());
		DeListener = null;
	}
	
	public DecryptListener getDecryptListener(){
	    return DeListener;
	}
	
}
