/*
 * Callbacks for text and multimedia messages sent and received, and for send results, each tagged
 * with an E_id string.
 */
package com.aldarex.bean;

public interface MessageListener {

	void onMessageSendInfo(String E_id, String time, String callNum, String content);

	void onMultiMessageSendInfo(String E_id, String time, String callNum, String text, String path);

	void onSendMessageResult(String E_id, int result);

	void onReceiveMessage(String E_id, String time, String callNum, String content);
}
