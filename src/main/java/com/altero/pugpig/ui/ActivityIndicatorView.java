/*
 * Centred spinner layout that swaps in a new large ProgressBar whenever a colour is set, with each
 * constructor applying a black default through init.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class ActivityIndicatorView extends RelativeLayout
{
	public ActivityIndicatorView(Context context)
	{
		super(context);
		init();
	}

	public ActivityIndicatorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ActivityIndicatorView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		this.setGravity(Gravity.CENTER);
		this.setStyleForColor(Color.BLACK);
	}

	public void setStyleForColor(int color)
	{
		float hsv[] = new float[3];
		Color.colorToHSV(color, hsv);
		float density = ViewUtils.screenDensity();
		// The size is 40 density-independent units, so at density 2.0 the spinner is 80 pixels
		// square.
		int size = (int)(density * 40.0f);
		// Colours with an HSV value below 1.0 get the large style and fully bright ones get the
		// inverse style, e.g. black (value 0) maps to large and white (value 1.0) to inverse.
		int style = (hsv[2] < 1.0) ? android.R.attr.progressBarStyleLarge : android.R.attr.progressBarStyleLargeInverse;

		// Removing the previous bar keeps a single spinner child across repeated calls.
		if (this.progressView != null)
			this.removeViewInLayout(this.progressView);

		this.progressView = new ProgressBar(this.getContext(), null, style);
		this.addView(this.progressView, new RelativeLayout.LayoutParams(size, size));
	}

	private ProgressBar progressView;
}
