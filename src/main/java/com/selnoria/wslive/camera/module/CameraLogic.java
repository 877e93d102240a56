/*
 * Keeps the camera's pan and tilt position as net step counts, saves them to shared preferences
 * and replays them to move the camera back to a stored preset. The four
 * cameraStandard/cameraVertical methods each send one step to Sensordummy and update the static
 * counters, cancelling an opposite step before counting a new one. setY saves the counters and
 * clears them, while set and setLocation read the saved values back and replay them step by step.
 * It also passes light-sensor, IR-cut and reboot requests through to Sensordummy or a broadcast.
 */
package com.selnoria.wslive.camera.module;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.selnoria.wslive.camera.utils.PhoneStateUtils;
import com.selnoria.wslive.camera.utils.Sensordummy;
import com.ralrebex.sipua.SipUAApp;

public class CameraLogic {

	/**
	 * Created on the first getIntance call; the counters below are static, so the one instance and
	 * any caller share them.
	 */
	private static CameraLogic sSingleInstance;
	/**
	 * RighNumber and LeftNumber together hold the net horizontal offset, and at most one of them
	 * is above zero, because a step in one direction first uses up the opposite count.
	 */
	private static int RighNumber = 0;// 左转次数
	private static int LeftNumber = 0;// 右转次数
	private static int topNumber = 0;
	private static int bottomNumber = 0;
	String sharedPrefsFile = "com.ralrebex.sipua_preferences";
	/**
	 * Opened when the singleton is built, so the application context from SipUAApp must be
	 * available by the first getIntance call.
	 */
	SharedPreferences sp = SipUAApp.getAppContext().getSharedPreferences(sharedPrefsFile, Context.MODE_PRIVATE);
	// 标准自检
	public static final String STANDARD_OBEY = "Standard_Obey";// 水平向正数

	public static final String STANDARD_CONTRARY = "Standard_Contrary";// 水平向负数

	// 垂直自检

	public static final String VERTICAL_OBEY = "Vertical_Obey";// 垂直向正数

	public static final String VERTICAL_CONTRARY = "Vertical_Contrary";// 垂直向负数
	
	//姿态恢复
	public static final String DEFAULT_VAELUE = "default_value";

	private CameraLogic() {
	}

	/**
	 * The second null check inside the lock keeps two threads that both saw null from building two
	 * instances.
	 */
	public static CameraLogic getIntance() {
		if (sSingleInstance == null) {
			synchronized (CameraLogic.class) {
				if (sSingleInstance == null) {
					sSingleInstance = new CameraLogic();
				}
			}
		}
		return sSingleInstance;
	}

	/**
	 * 水平X轴正旋转查询返回
	 */
	public int getStandardObeyValue() {
		// Each getter returns 0 when its key has never been saved.
		return sp.getInt(STANDARD_OBEY, 0);
	}

	/**
	 * 水平X轴反方旋转查询返回
	 */
	public int getStandardContraryValue() {
		return sp.getInt(STANDARD_CONTRARY, 0);
	}

	/**
	 * 垂直Y轴正方向旋转查询返回
	 */
	public int getVerticalObeyValue() {
		return sp.getInt(VERTICAL_OBEY, 0);
	}

	/**
	 * 垂直Y轴反向旋转查询返回
	 */
	public int getVerticalContraryValue() {
		return sp.getInt(VERTICAL_CONTRARY, 0);
	}
	
	/**
	 * 默认姿态初始值
	 */
	public int getDefaultValue() {
		return sp.getInt(DEFAULT_VAELUE, 0);
	}

	/**
	 * 设置水平x正方向旋转值
	 */
	public void setStandardObeyValue(int angle) {
		// commit writes to storage before it returns; its boolean result is ignored here.
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(STANDARD_OBEY, angle);
		editor.commit();
	}

	/**
	 * 设置水平x反方向旋转值
	 */
	public void setStandardContraryValue(int angle) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(STANDARD_CONTRARY, angle);
		editor.commit();
	}

	/**
	 * 设置垂直y正方向旋转值
	 */
	public void setVerticalObeyValue(int angle) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(VERTICAL_OBEY, angle);
		editor.commit();
	}

	/**
	 * 设置垂直y反方向旋转值
	 */
	public void setVerticalContraryValue(int angle) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(VERTICAL_CONTRARY, angle);
		editor.commit();
	}
	
	/**
	 * 默认姿态恢复
	 */
	public void setdefault(int angle) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(DEFAULT_VAELUE, angle);
		editor.commit();
	}

	/**
	 * 摄像设备自检之左转
	 */
	public void cameraStandardObey() {
		// The guard allows RighNumber to reach 18 at most; further calls do nothing and send no
		// step.
		if (RighNumber <= 17) {
			Sensordummy.getIntance().setHorizontalStepValue(-15);
			// Example: with LeftNumber 2, one call sends -15 and leaves LeftNumber 1 and
			// RighNumber 0, so the net offset shrinks rather than growing.
			if (LeftNumber > 0) {
				LeftNumber--;
			} else {
				RighNumber++;
			}
			PhoneStateUtils.makeLog("Horizonta", "左1次数" + LeftNumber);
			PhoneStateUtils.makeLog("Horizonta", "右1次数" + RighNumber);

		}

	}

	/**
	 * 摄像设备自检之右转
	 */
	public void cameraStandardContrary() {
		// Mirror of cameraStandardObey, sending +15 and capping LeftNumber at 18.
		if (LeftNumber <= 17) {
			Sensordummy.getIntance().setHorizontalStepValue(15);
			if (RighNumber > 0) {
				RighNumber--;
			} else {
				LeftNumber++;
			}
			PhoneStateUtils.makeLog("Horizonta", "左2次数" + LeftNumber);
			PhoneStateUtils.makeLog("Horizonta", "右2次数" + RighNumber);
		}
	}

	/**
	 * 摄像设备自检之上转
	 */
	public void cameraVerticalObey() {
		// Vertical steps are 5 units, and the guard caps topNumber at 16.
		if (topNumber <= 15) {
			Sensordummy.getIntance().setVerticalStepValue(5);
			if (bottomNumber > 0) {
				bottomNumber--;
			} else {
				topNumber++;
			}
			PhoneStateUtils.makeLog("Horizonta", "上2次数" + topNumber);
			PhoneStateUtils.makeLog("Horizonta", "下2次数" + bottomNumber);
		}

	}

	/**
	 * 摄像设备自检之下转
	 */
	public void cameraVerticalContrary() {
		// bottomNumber is capped at 16, and steps replayed for the default value count toward the
		// same limit.
		if (bottomNumber <= 15) {
			Sensordummy.getIntance().setVerticalStepValue(-5);
			if (topNumber > 0) {
				topNumber--;
			} else {
				bottomNumber++;
			}
			PhoneStateUtils.makeLog("Horizonta", "上2次数" + topNumber);
			PhoneStateUtils.makeLog("Horizonta", "下2次数" + bottomNumber);
		}
	}

	/**
	 * Stores the current net counts as the preset, then zeroes them so the current position
	 * becomes the reference for later steps.
	 */
	public void setY() {
		setStandardObeyValue(RighNumber);
		setStandardContraryValue(LeftNumber);
		setVerticalObeyValue(topNumber);
		setVerticalContraryValue(bottomNumber);
		RighNumber = 0;
		LeftNumber = 0;
		topNumber = 0;
		bottomNumber = 0;
		PhoneStateUtils.makeLog("Horizonta", "RighNumber" + RighNumber + "LeftNumber" + LeftNumber + "topNumber"
				+ topNumber + "bottomNumber" + bottomNumber);
	}
	
	/**
	 * Same as setY, but also stores default_value, which set and setLocation replay as that many
	 * downward steps.
	 */
	public void setY(int default_value) {
		setStandardObeyValue(RighNumber);
		setStandardContraryValue(LeftNumber);
		setVerticalObeyValue(topNumber);
		setVerticalContraryValue(bottomNumber);
		setdefault(default_value);
		RighNumber = 0;
		LeftNumber = 0;
		topNumber = 0;
		bottomNumber = 0;
		PhoneStateUtils.makeLog("Horizonta", "RighNumber" + RighNumber + "LeftNumber" + LeftNumber + "topNumber"
				+ topNumber + "bottomNumber" + bottomNumber);
	}

	/**
	 * Replays the saved preset from the current counters without resetting the motors first.
	 */
	public void set() {
		int ContraryValue = getStandardContraryValue();
		int ObeyValue = getStandardObeyValue();
		int vObeyValue = getVerticalObeyValue();
		int vContraryValue = getVerticalContraryValue();
		int default_value = getDefaultValue();
		PhoneStateUtils.makeLog("Horizonta", "vContraryValue" + vContraryValue + "vObeyValue" + vObeyValue
				+ "ObeyValue" + ObeyValue + "ContraryValue" + ContraryValue);
		// Default steps go through cameraVerticalContrary, so they change bottomNumber or
		// topNumber before the vertical preset is replayed.
		if(default_value != 0){
			for (int i = 0; i < default_value; i++) {
				cameraVerticalContrary();
			}
		}
		
		// Only one horizontal direction is replayed. Example: obey 3 and contrary 0 give three -15
		// steps, and RighNumber ends at 3.
		if (ContraryValue == 0 && ObeyValue != 0) {
			for (int i = 0; i < ObeyValue; i++) {
				cameraStandardObey();
			}
		} else if (ObeyValue == 0 && ContraryValue != 0) {
			for (int i = 0; i < ContraryValue; i++) {
				cameraStandardContrary();
			}
		}
		PhoneStateUtils.makeLog("Horizonta", "RighNumber11" + RighNumber + "LeftNumber11" + LeftNumber);

		// Vertical replay runs only when a horizontal counter matches its saved value. It is
		// skipped, for example, when a step was refused by the 18-step cap.
		if (RighNumber == ObeyValue || LeftNumber == ContraryValue) {
			if (vObeyValue == 0 && vContraryValue != 0) {
				for (int i = 0; i < vContraryValue; i++) {
					cameraVerticalContrary();
				}
			} else if (vContraryValue == 0 && vObeyValue != 0) {
				for (int i = 0; i < vObeyValue; i++) {
					cameraVerticalObey();
				}
			}
		}
		// The counters are cleared after the replay, so the replayed preset becomes the new zero
		// point.
		RighNumber = 0;
		LeftNumber = 0;
		topNumber = 0;
		bottomNumber = 0;
		
	}

	/**
	 * When the self-check flag is set and no step has been counted since the last reset, the
	 * motors are neither reset nor moved.
	 */
	public void setLocation(boolean isMonitorSelfCheckStatus) {
		// 自检状态下位置未变动则无需复位
		if (isMonitorSelfCheckStatus && RighNumber == 0 && LeftNumber == 0 && topNumber == 0 && bottomNumber == 0) {
			return;
		}
		PhoneStateUtils.makeLog("Horizonta", "开始自检");
		// The saved counts are relative steps, so they are replayed from the position left by
		// resetAllMotor, with the counters cleared to match it.
		Sensordummy.getIntance().resetAllMotor();
		RighNumber = 0;
		LeftNumber = 0;
		topNumber = 0;
		bottomNumber = 0;
		PhoneStateUtils.makeLog("Horizonta", "开始设置预置位");
		
		int contraryValue = getStandardContraryValue();
		int obeyValue = getStandardObeyValue();
		int vObeyValue = getVerticalObeyValue();
		int vContraryValue = getVerticalContraryValue();
		int default_value = getDefaultValue();
		// Runs before the horizontal replay, in the same order as in set.
		if(default_value != 0){
			for (int i = 0; i < default_value; i++) {
				cameraVerticalContrary();
			}
		}
		PhoneStateUtils.makeLog("Horizonta", "vContraryValues" + vContraryValue + "vObeyValues" + vObeyValue
				+ "ObeyValues" + obeyValue + "ContraryValues" + contraryValue);
		
		if (contraryValue == 0 && obeyValue != 0) {
			for (int i = 0; i < obeyValue; i++) {
				cameraStandardObey();
			}
		} else if (obeyValue == 0 && contraryValue != 0) {
			for (int i = 0; i < contraryValue; i++) {
				cameraStandardContrary();
			}
		}
		PhoneStateUtils.makeLog("Horizonta", "RighNumbers" + RighNumber + "LeftNumbers" + LeftNumber);

		// Here the counters start from zero after the reset, so a saved horizontal value of 0
		// makes this check true.
		if (RighNumber == obeyValue || LeftNumber == contraryValue) {
			if (vObeyValue == 0 && vContraryValue != 0) {
				for (int i = 0; i < vContraryValue; i++) {
					cameraVerticalContrary();
				}
			} else if (vContraryValue == 0 && vObeyValue != 0) {
				for (int i = 0; i < vObeyValue; i++) {
					cameraVerticalObey();
				}
			}
		}
		// Clearing the counters again makes later manual steps relative to the restored preset.
		RighNumber = 0;
		LeftNumber = 0;
		topNumber = 0;
		bottomNumber = 0;

	}

	public int cameraResistancey() {
		// Passes the light-sensor reading straight through with no scaling.
		return Sensordummy.getIntance().getLightSensorValue();
	}

	public void settingPattern(boolean colorMode) {
		// A false colorMode selects black-and-white IR-cut mode; true selects color mode.
		if (!colorMode) {// 黑白
			Sensordummy.getIntance().setIrcutBlackAndWhiteMode();
		} else {
			Sensordummy.getIntance().setIrcutColorMode();
		}

	}

	/**
	 * open or close
	 * 
	 * @param isOpen
	 */
	public void motorSwitch(boolean isOpen) {
		// Switches the IR-cut power, not the pan or tilt motors, despite the method name.
		if (isOpen) {
			Sensordummy.getIntance().setIrcutPowerOn();
		} else {
			Sensordummy.getIntance().setIrcutPowerOff();
		}
	}

	public void cameraRboot(Context context) {
		// Only sends a broadcast for the reboot action and does not check whether any receiver
		// handled it.
		Intent in = new Intent("unipro.power.reboot");
		context.sendBroadcast(in);
	}

}
