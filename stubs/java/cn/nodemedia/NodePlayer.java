// Stand-in for the NodeMedia player library (cn.nodemedia.NodePlayer): plays an RTMP stream pulled from
// the input url. Here "playing" means a TCP connection to the url's host and port is open and being read.
package cn.nodemedia;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NodePlayer {

    private static final String TAG = "NodePlayer";

    private String inputUrl;
    private volatile Socket socket;
    private volatile boolean released;

    public NodePlayer(Context context) {
    }

    public void setInputUrl(String inputUrl) {
        this.inputUrl = inputUrl;
    }

    public int start() {
        if (released || inputUrl == null) {
            return -1;
        }
        Uri uri = Uri.parse(inputUrl);
        if (uri.getHost() == null) {
            Log.e(TAG, "no host in " + inputUrl);
            return -1;
        }
        int port = uri.getPort() > 0 ? uri.getPort() : 1935;
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(uri.getHost(), port), 3000);
        } catch (IOException e) {
            Log.e(TAG, "cannot open " + inputUrl + ": " + e);
            return -1;
        }
        socket = s;
        Log.i(TAG, "playing " + inputUrl);
        new Thread("NodePlayer-read") {
            @Override
            public void run() {
                byte[] buf = new byte[4096];
                try (InputStream in = s.getInputStream()) {
                    while (in.read(buf) >= 0) {
                        // the pulled stream is consumed; there is no screen to draw it on
                    }
                } catch (IOException e) {
                    // closed by stop() or by the far end
                }
                if (socket == s) {
                    socket = null;
                }
            }
        }.start();
        return 0;
    }

    public boolean isPlaying() {
        Socket s = socket;
        return s != null && !s.isClosed();
    }

    public int stop() {
        Socket s = socket;
        socket = null;
        if (s == null) {
            return -1;
        }
        try {
            s.close();
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

    public void release() {
        stop();
        released = true;
    }
}
