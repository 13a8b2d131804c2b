/*
 * A horizontal progress bar that takes a 0–1 fraction instead of an integer.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressView extends ProgressBar {

	public ProgressView(Context context) {
		super(context, null, android.R.attr.progressBarStyleHorizontal);
		this.setMax(100);
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		this.setMax(100);
	}

	public void setProgress(float progress) {
		// The fraction is scaled to the 0–100 range and truncated, e.g. 0.456 becomes 45.
		super.setProgress( (int)(progress * 100.0f) );
		invalidate();
	}

}
