/*
 * Stand-in for com.google.android.gms.ads.AdView of the Google Mobile Ads SDK, which can't be had
 * here. It does nothing: a plain empty View; loadAd shows no ad and sends nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The real AdView is a ViewGroup, not a View.
 */
public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
