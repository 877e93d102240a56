/*
 * Vertical LinearLayout built in code, holding four white 14-sized text lines in the order name,
 * number, address and time. setInfoText fills all four in that order.
 */
package com.selnoria.wslive.camera.utils;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 照片水印：设备名、号码、地址、时间
 */
public class WaterMaskView extends LinearLayout {

    private final TextView tvName;
    private final TextView tvNumber;
    private final TextView tvAddress;
    private final TextView tvTime;

    public WaterMaskView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        tvName = addLine(context);
        tvNumber = addLine(context);
        tvAddress = addLine(context);
        tvTime = addLine(context);
    }

    private TextView addLine(Context context) {
        TextView tv = new TextView(context);
        tv.setTextColor(Color.WHITE);
        // A bare number passed to setTextSize is read as scaled pixels (sp).
        tv.setTextSize(14);
        addView(tv);
        return tv;
    }

    public void setInfoText(String name, String number, String address, String time) {
        tvName.setText(name);
        tvNumber.setText(number);
        tvAddress.setText(address);
        tvTime.setText(time);
    }
}
