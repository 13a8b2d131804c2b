/*
 * A list row view whose label and top and bottom divider children are found by id. Theme code uses
 * it to set the label's font, colour and vertical padding, and each divider's colour and
 * visibility.
 */
package com.altero.pugpig.products.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;

public class SettingsListItem extends FrameLayout {

		public SettingsListItem(Context context) {
				super(context);
		}

		public SettingsListItem(Context context, AttributeSet attrs) {
				super(context, attrs);
		}

		public SettingsListItem(Context context, AttributeSet attrs, int defStyleAttr) {
				super(context, attrs, defStyleAttr);
		}

		/**
		 * Looked up on each call rather than cached, unlike the label.
		 */
		private View topDivider() {
				return findViewById(R.id.top_divider);
		}
		
		private View bottomDivider() {
				return findViewById(R.id.bottom_divider);
		}

		private TextView label;
		private int basePaddingTop;
		private int basePaddingBottom;

		/**
		 * Caches the label on first call and records its original top and bottom padding. Every
		 * label setter goes through here, so that baseline is captured before any padding change.
		 */
		public TextView textLabel() {
				if (label == null)
				{
						label = findViewById(R.id.settings_text_label);
						basePaddingTop = label.getPaddingTop();
						basePaddingBottom = label.getPaddingBottom();
				}
				return label;
		}

    public void setBottomDividerColor(int color) {
        bottomDivider().setBackgroundColor(color);
    }

    public void setLabelFont(Font font) {
        TextView textView = textLabel();
        textView.setTypeface(font.typeface);
        // The font size is applied as raw pixels, not scaled sp.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }

    public void setLabelTextColor(int color) {
        textLabel().setTextColor(color);
    }

    public void setTopDividerColor(int color) {
        topDivider().setBackgroundColor(color);
    }

    /**
     * Adds spacing to the recorded base padding rather than the current padding, so repeated calls
     * don't stack: with a base of 8 and spacing of 4, top padding is 12 after every call.
     */
    public void setVerticalSpacing(int spacing) {
        TextView textView = textLabel();
        textView.setPadding(textView.getPaddingLeft(), basePaddingTop + spacing, textView.getPaddingRight(), basePaddingBottom + spacing);
    }

    public void showBottomDivider(boolean yesOrNo) {
        bottomDivider().setVisibility(yesOrNo ? View.VISIBLE : View.GONE);
    }
    
    public void showTopDivider(boolean yesOrNo) {
        topDivider().setVisibility(yesOrNo ? View.VISIBLE : View.GONE);
    }

}
