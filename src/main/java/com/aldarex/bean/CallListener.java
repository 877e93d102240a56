package com.aldarex.bean;

/**
 * Call states of the current call; type 1 voice, 2 video, 4 conference, 5 broadcast.
 */
public interface CallListener {

	void onCallInComing(int type, String num);

	void onCallOutGoing(int type, String num);

	void onCallInCall(int type, String num);

	void onCallIdle(int type, String num);
}
