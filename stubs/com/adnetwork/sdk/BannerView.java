package com.adnetwork.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad network's banner content (the ad service is not rebuilt): a plain
 * placeholder, white "AD" on dark orange.
 */
public class BannerView extends TextView {

    public BannerView(Context context) {
        super(context);
        setText("AD");
        setTextColor(Color.WHITE);
        setBackgroundColor(0xFFB34700);
        setGravity(Gravity.CENTER);
        setMinimumWidth(320);
        setMinimumHeight(50);
    }
}
