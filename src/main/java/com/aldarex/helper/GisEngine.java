/*
 * Keeps one GIS message listener that other code reads through getGisListener. Registering null
 * throws IllegalArgumentException, and unRegisteGisListener clears it.
 */
package com.aldarex.helper;

import android.util.Log;

import com.aldarex.bean.GisMessageListener;

public class GisEngine {

	private GisMessageListener GisListener=null;
	
	protected GisEngine() {
	}
	
	public void registerGisListener(GisMessageListener Gislistener){
		Log.e("encryption", Thread.currentThread().getStackTrace()[2].getMethodName());
		if(Gislistener == null){
			throw new IllegalArgumentException();
		}
		this.GisListener = Gislistener;
	}
	
	public void unRegisteGisListener(){
		Log.e("encryption", Thread.currentThread().getStackTrace()[2].getMethodName());
		GisListener = null;
	}
	
	public GisMessageListener getGisListener(){
	    return GisListener;
	}
}
