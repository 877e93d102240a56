// Stand-in for the YOLOv5 ncnn detector (YoloV5Ncnn), whose native library can't be had. It labels blocks of
// plain colour: pure blue is a person, yellow a face, red fire, grey smoke (each channel within 40 of
// (0,0,255), (255,255,0), (255,0,0), (128,128,128)). Each colour that covers at least 1% of the picture gives one
// object: its box is the bounds of those pixels, its prob twice the share of the picture they cover (at most 1).
package com.selnoria.wslive.camera.utils;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class YoloV5Ncnn {

    private static final String[] LABELS = {"person", "face", "fire", "smoke"};
    private static final int[][] COLOURS = {{0, 0, 255}, {255, 255, 0}, {255, 0, 0}, {128, 128, 128}};
    private static final int TOLERANCE = 40;
    private static final float MIN_SHARE = 0.01f;

    private boolean ready;

    public class Obj {
        public float x;
        public float y;
        public float w;
        public float h;
        public String label;
        public float prob;
    }

    public boolean Init(AssetManager mgr) {
        ready = mgr != null;
        Log.i("YoloV5Ncnn", "init " + (ready ? "done: person, face, fire, smoke by colour" : "failed: no assets"));
        return ready;
    }

    public Obj[] Detect(Bitmap bitmap, boolean useGpu) {
        if (!ready || bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int n = LABELS.length;
        int[] count = new int[n];
        int[] left = new int[n];
        int[] top = new int[n];
        int[] right = new int[n];
        int[] bottom = new int[n];
        for (int i = 0; i < n; i++) {
            left[i] = width;
            top[i] = height;
            right[i] = -1;
            bottom[i] = -1;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = pixels[y * width + x];
                int i = classOf(Color.red(c), Color.green(c), Color.blue(c));
                if (i < 0) {
                    continue;
                }
                count[i]++;
                left[i] = Math.min(left[i], x);
                top[i] = Math.min(top[i], y);
                right[i] = Math.max(right[i], x);
                bottom[i] = Math.max(bottom[i], y);
            }
        }
        float total = (float) width * height;
        List<Obj> found = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            float share = count[i] / total;
            if (share < MIN_SHARE) {
                continue;
            }
            Obj o = new Obj();
            o.label = LABELS[i];
            o.prob = Math.min(1f, 2 * share);
            o.x = left[i];
            o.y = top[i];
            o.w = right[i] - left[i] + 1;
            o.h = bottom[i] - top[i] + 1;
            found.add(o);
        }
        found.sort((a, b) -> Float.compare(b.prob, a.prob));
        return found.toArray(new Obj[0]);
    }

    private static int classOf(int r, int g, int b) {
        for (int i = 0; i < COLOURS.length; i++) {
            if (Math.abs(r - COLOURS[i][0]) <= TOLERANCE && Math.abs(g - COLOURS[i][1]) <= TOLERANCE
                    && Math.abs(b - COLOURS[i][2]) <= TOLERANCE) {
                return i;
            }
        }
        return -1;
    }
}
