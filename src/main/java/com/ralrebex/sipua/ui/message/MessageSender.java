/*
 * Uploads one local file by HTTP POST to port 8090 on Constant.server, with the message id and
 * name in the query string. Only after a 200 reply does it send the picture message through the
 * current user agent. The constructor only stores the parts, and sendMultiMessage does the upload
 * and the send in one blocking call.
 */
package com.ralrebex.sipua.ui.message;

import android.content.Context;
import android.net.Uri;

import com.aldarex.helper.Constant;
import com.ralrebex.sipua.ui.Receiver;

import org.zoolu.tools.MyLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A picture message: the picture is uploaded to the PTT server's host, then the text goes out
 * with the picture's name.
 */
public class MessageSender {

	private static final String TAG = "MessageSender";

	private final String mCallNum;
	private final String mText;
	private final Uri mUri;
	private final String mMime;
	private final String mName;
	private final String mE_id;

	public MessageSender(Context context, String callNum, String text, Uri uri, String mime, String name, String E_id) {
		mCallNum = callNum;
		mText = text;
		mUri = uri;
		mMime = mime;
		mName = name;
		mE_id = E_id;
	}

	/**
	 * Runs on the caller's thread: it does network I/O.
	 */
	public void sendMultiMessage() {
		HttpURLConnection c = null;
		try {
			// Both query values are URL-encoded as UTF-8, so a name with spaces or & stays one
			// parameter.
			URL url = new URL("http://" + Constant.server + ":8090/upload?eid=" + URLEncoder.encode(mE_id, "UTF-8") + "&name="
					+ URLEncoder.encode(mName, "UTF-8"));
			c = (HttpURLConnection) url.openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(20000);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", mMime);
			// The Uri's path is opened as a local file, and the request body is streamed from it
			// in 8 KB chunks.
			try (InputStream in = new FileInputStream(mUri.getPath()); OutputStream out = c.getOutputStream()) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
				}
			}
			// Any status other than 200, and any IOException, is logged and ends the method
			// without sending the message.
			int code = c.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				MyLog.e(TAG, "upload of " + mName + " answered " + code);
				return;
			}
		} catch (IOException e) {
			MyLog.e(TAG, "upload of " + mName + ": " + e);
			return;
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
		// Reached only after a 200 reply, once the finally block has closed the connection.
		Receiver.GetCurUA().SendPictureMessage(mCallNum, mText, mE_id, mName);
	}
}
