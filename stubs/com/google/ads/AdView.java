/*
 * Stand-in for the AdMob banner, an ad service that is not rebuilt here: a placeholder view in
 * one solid colour, inflated from the layout. loadAd loads nothing.
 */
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(224, 224, 224));
	}

	public void loadAd(AdRequest request) {
	}
}
