// Stand-in for librestreaming's camera view (me.lake.librestreaming.ws.StreamLiveCameraView) as the camera board's
// build of it offers: the camera preview, RTMP push, recording to the SD card, screenshots, mirror and IR-cut mode.
// The preview opens android.hardware.Camera; its picture is the frame that the launcher sets (setFrame), else a
// plain frame made here. Pushing opens a TCP connection to the rtmp url's host and port and writes the frames to it;
// recording writes them into an MP4 box file under <external storage>/WSLive/Video/<yyyy-MM-dd>/.
package me.lake.librestreaming.ws;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import me.lake.librestreaming.core.listener.RESConnectionListener;
import me.lake.librestreaming.core.listener.RESScreenShotListener;
import me.lake.librestreaming.ws.filter.StartPreviewListener;

/**
 * The camera is opened only so that the preview listener can be told whether that worked. No
 * preview surface is set and startPreview is never called, so unlike the library's view, which
 * draws the live camera picture, this view shows nothing. Screenshots, the stream and the
 * recording all carry currentFrame() instead.
 */
public class StreamLiveCameraView extends FrameLayout {

    private static final String TAG = "StreamLiveCameraView";
    private static final int FRAME_WIDTH = 1280;
    private static final int FRAME_HEIGHT = 720;
    private static final long FRAME_INTERVAL_MS = 1000;
    private static final byte[] FTYP = box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), new byte[]{0, 0, 2, 0},
            "isomiso2mp41".getBytes(StandardCharsets.US_ASCII));

    private static volatile Bitmap sFrame;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<RESConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private StartPreviewListener previewListener;
    private Camera camera;
    private Boolean previewOk;
    private boolean mirror;
    private boolean streamMirror;
    private volatile boolean blackAndWhite;

    private volatile boolean streaming;
    private volatile Socket pushSocket;
    private Thread pushThread;

    private volatile boolean recording;
    private Thread recordThread;
    private File recordFile;
    private long recordStartSec;

    public StreamLiveCameraView(Context context) {
        super(context);
    }

    public StreamLiveCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The camera's current picture, as the launcher or a test gives it; null for the plain frame. */
    public static void setFrame(Bitmap frame) {
        sFrame = frame;
    }

    public void setListener(StartPreviewListener listener) {
        previewListener = listener;
        if (previewOk != null) {
            reportPreview(previewOk);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (camera == null) {
            startPreview();
        }
    }

    public void restartPreview() {
        releaseCamera();
        startPreview();
    }

    private void startPreview() {
        try {
            camera = Camera.open();
            previewOk = camera != null;
        } catch (RuntimeException e) {
            Log.e(TAG, "camera open failed: " + e);
            camera = null;
            previewOk = false;
        }
        reportPreview(previewOk);
    }

    private void reportPreview(final boolean ok) {
        final StartPreviewListener l = previewListener;
        if (l != null) {
            mainHandler.post(() -> l.mStateListener(ok));
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
        previewOk = null;
    }

    public void setMirror(boolean isEnableMirror, boolean isEnablePreviewMirror, boolean isEnableStreamMirror) {
        mirror = isEnableMirror && isEnablePreviewMirror;
        streamMirror = isEnableMirror && isEnableStreamMirror;
        setScaleX(mirror ? -1f : 1f);
    }

    public void setIrcutBlackAndWhiteMode() {
        blackAndWhite = true;
        Log.i(TAG, "IR-cut black and white");
    }

    public void setIrcutColorMode() {
        blackAndWhite = false;
        Log.i(TAG, "IR-cut colour");
    }

    /** The frame as the stream and the recording carry it: the given picture, else a plain one, mirrored if set. */
    private Bitmap currentFrame() {
        Bitmap given = sFrame;
        Bitmap frame;
        if (given != null) {
            frame = given.copy(Bitmap.Config.ARGB_8888, false);
        } else {
            frame = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
            frame.eraseColor(blackAndWhite ? Color.rgb(24, 24, 24) : Color.rgb(40, 72, 40));
        }
        if (streamMirror) {
            int w = frame.getWidth();
            int h = frame.getHeight();
            int[] pixels = new int[w * h];
            frame.getPixels(pixels, 0, w, 0, 0, w, h);
            int[] mirrored = new int[w * h];
            for (int i = 0; i < pixels.length; i++) {
                mirrored[i] = pixels[i - i % w + w - 1 - i % w];
            }
            frame = Bitmap.createBitmap(mirrored, w, h, Bitmap.Config.ARGB_8888);
        }
        return frame;
    }

    private byte[] encodedFrame() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        currentFrame().compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    public void takeScreenShot(final RESScreenShotListener listener) {
        final Bitmap frame = previewOk == Boolean.TRUE ? currentFrame() : null;
        mainHandler.post(() -> listener.onScreenShotResult(frame));
    }

    public void addStreamStateListener(RESConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void startStreaming(final String url) {
        if (streaming) {
            return;
        }
        streaming = true;
        pushThread = new Thread("StreamLive-push") {
            @Override
            public void run() {
                push(url);
            }
        };
        pushThread.start();
    }

    private void push(String url) {
        Uri uri = url == null ? null : Uri.parse(url);
        Socket s = new Socket();
        try {
            if (uri == null || uri.getHost() == null) {
                throw new IOException("no host in " + url);
            }
            s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 1935), 3000);
        } catch (IOException e) {
            Log.e(TAG, "push open failed: " + e);
            streaming = false;
            closeQuietly(s);
            for (RESConnectionListener l : connectionListeners) {
                mainHandler.post(() -> l.onOpenConnectionResult(-1));
            }
            return;
        }
        if (!streaming) {
            closeQuietly(s);
            return;
        }
        pushSocket = s;
        Log.i(TAG, "pushing to " + url);
        for (RESConnectionListener l : connectionListeners) {
            mainHandler.post(() -> l.onOpenConnectionResult(0));
        }
        int errors = 0;
        // Unlike a real RTMP push, there is no RTMP handshake, no FLV tags and no encoded video.
        // Each second the loop writes one frame as a 4-byte big-endian length followed by a JPEG
        // at quality 80, so an RTMP server will not take this as a stream.
        while (streaming) {
            try {
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                byte[] frame = encodedFrame();
                out.writeInt(frame.length);
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                if (!streaming) {
                    break;
                }
                final int errno = ++errors;
                Log.e(TAG, "push write failed: " + e);
                for (RESConnectionListener l : connectionListeners) {
                    mainHandler.post(() -> l.onWriteError(errno));
                }
            }
            try {
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    public void stopStreaming() {
        if (!streaming) {
            return;
        }
        streaming = false;
        Socket s = pushSocket;
        pushSocket = null;
        if (pushThread != null) {
            pushThread.interrupt();
            pushThread = null;
        }
        final int result = s != null && closeQuietly(s) ? 0 : -1;
        for (RESConnectionListener l : connectionListeners) {
            mainHandler.post(() -> l.onCloseConnectionResult(result));
        }
    }

    private static boolean closeQuietly(Socket s) {
        try {
            s.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isRecord() {
        return recording;
    }

    /** Records from startMillis on into <external storage>/WSLive/Video/<yyyy-MM-dd>/<startEpochSec>.mp4. */
    public boolean startRecord(long startMillis) {
        if (recording) {
            return true;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.e(TAG, "no external storage");
            return false;
        }
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(startMillis));
        File dir = new File(Environment.getExternalStorageDirectory(), "WSLive" + File.separator + "Video"
                + File.separator + day);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "cannot make " + dir);
            return false;
        }
        recordStartSec = startMillis / 1000;
        final File file = new File(dir, recordStartSec + ".mp4");
        final OutputStream out;
        try {
            out = new FileOutputStream(file);
            // ISO base media file: an ftyp box, then one mdat box holding the frames; its size is set on stop
            out.write(FTYP);
            // The mdat box that follows holds JPEG frames back to back, and no moov box is ever
            // written. Unlike a real MP4 recording, the file therefore has no track a player can
            // read as video.
            out.write(new byte[]{0, 0, 0, 0});
            out.write("mdat".getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            Log.e(TAG, "cannot record to " + file + ": " + e);
            return false;
        }
        recordFile = file;
        recording = true;
        recordThread = new Thread("StreamLive-record") {
            @Override
            public void run() {
                try {
                    while (recording) {
                        out.write(encodedFrame());
                        Thread.sleep(FRAME_INTERVAL_MS);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "record write failed: " + e);
                } catch (InterruptedException e) {
                    // stopped
                }
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "record close failed: " + e);
                }
            }
        };
        recordThread.start();
        Log.i(TAG, "recording to " + file);
        return true;
    }

    /** Ends the recording; the file becomes <startEpochSec>-<endEpochSec>.mp4. */
    public void stopRecord() {
        if (!recording) {
            return;
        }
        recording = false;
        recordThread.interrupt();
        try {
            recordThread.join(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recordThread = null;
        File file = recordFile;
        recordFile = null;
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(FTYP.length);
            raf.writeInt((int) (raf.length() - FTYP.length));
        } catch (IOException e) {
            Log.e(TAG, "cannot finish " + file + ": " + e);
        }
        File done = new File(file.getParentFile(), recordStartSec + "-" + System.currentTimeMillis() / 1000 + ".mp4");
        if (!file.renameTo(done)) {
            Log.e(TAG, "cannot rename " + file + " to " + done);
        } else {
            Log.i(TAG, "recorded " + done);
        }
    }

    private static byte[] box(String type, byte[]... parts) {
        int size = 8;
        for (byte[] p : parts) {
            size += p.length;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(size);
        out.write(size >>> 24);
        out.write(size >>> 16);
        out.write(size >>> 8);
        out.write(size);
        out.write(type.getBytes(StandardCharsets.US_ASCII), 0, 4);
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    public void destroy() {
        stopStreaming();
        stopRecord();
        releaseCamera();
    }
}
