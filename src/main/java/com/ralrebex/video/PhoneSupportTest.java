/*
 * Scans the device's regular codec list for an encoder that supports video/avc and reports whether
 * one exists.
 */
package com.ralrebex.video;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.ralrebex.utils.LogUtil;

public class PhoneSupportTest {

	/**
	 * @return whether the device has an H.264 encoder
	 */
	public boolean startTest() {
		MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
		for (MediaCodecInfo info : infos) {
			if (!info.isEncoder()) {
				continue;
			}
			for (String type : info.getSupportedTypes()) {
				// The MIME type is compared ignoring case, and the first match logs its codec name
				// and returns true at once.
				if ("video/avc".equalsIgnoreCase(type)) {
					LogUtil.makeLog("PhoneSupportTest", "H.264 encoder " + info.getName());
					return true;
				}
			}
		}
		LogUtil.makeLog("PhoneSupportTest", "no H.264 encoder");
		return false;
	}
}
