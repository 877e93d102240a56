/*
 * Each method builds one broadcast Intent with the action "unipro.led.set", puts an integer
 * "color" and a boolean "flicker" extra, sometimes adds "delay_on" and "delay_off", and sends it
 * through the given Context. The receiver is not part of this code, so the numbers only matter as
 * an agreement with it.
 */
package com.selnoria.wslive.camera.utils;

import android.content.Context;
import android.content.Intent;

public class CameraControl {


	/**
	 * 控制指示灯
	 */
	public static void sendLEDbroadcast(Context context,boolean status) {
		// status picks color 5 or color 3, and flicker is always false here.
		Intent itt = new Intent("unipro.led.set");
		if(status) {
			itt.putExtra("color", 5);
			itt.putExtra("flicker", false);
		}
		else {
			itt.putExtra("color", 3);
			itt.putExtra("flicker", false);
		}
		context.sendBroadcast(itt);
	}

	public static void sendPIRbroadcast(Context context,boolean status) {
		Intent itt = new Intent("unipro.led.set");
		if(status) {
			itt.putExtra("color", 6);
			itt.putExtra("flicker", false);
		}
		else {
			itt.putExtra("color", 4);
			itt.putExtra("flicker", false);
		}
		context.sendBroadcast(itt);
	}

	public static void sendRedbroadcast(Context context,boolean status, boolean flicker) {
		Intent itt = new Intent("unipro.led.set");
		if(status) {
			itt.putExtra("color", 1);
			itt.putExtra("flicker", flicker);
			// The red variant attaches the 1000/500 delay pair on both branches, whatever flicker
			// is.
			itt.putExtra("delay_on", 1000);
			itt.putExtra("delay_off", 500);
		}
		else {
			itt.putExtra("color", 0);
			itt.putExtra("flicker", flicker);
			itt.putExtra("delay_on", 1000);
			itt.putExtra("delay_off", 500);
		}
		context.sendBroadcast(itt);
	}

	public static void sendGreenbroadcast(Context context,boolean status, boolean flicker) {
		Intent itt = new Intent("unipro.led.set");
		if(status) {
			itt.putExtra("color", 2);
			// Delays are sent only when the light is on and flickering; sendGreenbroadcasts has
			// the same shape but uses 2000 and 1000.
			if(flicker) {
				itt.putExtra("flicker", flicker);
				itt.putExtra("delay_on", 500);
				itt.putExtra("delay_off", 500);
			}
			else {
				itt.putExtra("flicker", flicker);
			}
		}
		else {
			// Red and both green variants send color 0 when status is false, with the caller's
			// flicker flag passed through.
			itt.putExtra("color", 0);
			itt.putExtra("flicker", flicker);
		}
		context.sendBroadcast(itt);
	}

	/**
	 * 控制指示灯
	 */
	public static void sendGreenbroadcasts(Context context,boolean status, boolean flicker) {
		Intent itt = new Intent("unipro.led.set");
		if(status) {
			itt.putExtra("color", 2);
			if(flicker) {
				itt.putExtra("flicker", flicker);
				itt.putExtra("delay_on", 2000);
				itt.putExtra("delay_off", 1000);
			}
			else {
				itt.putExtra("flicker", flicker);
			}

		}
		else {
			itt.putExtra("color", 0);
			itt.putExtra("flicker", flicker);
		}
		context.sendBroadcast(itt);
	}






}
