package com.altero.pugpigbolt.util;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.ColorUtils;

public class ThemeUtils
{
	/**
	 * Row i pairs with index i of each colour array in themeSwitch, so the four colour arrays must
	 * keep this row order.
	 */
	private static final int [][] ENABLED_CHECKED_STATES =
			{
					new int [] {android.R.attr.state_enabled, android.R.attr.state_checked},    //Checked
					new int [] {android.R.attr.state_enabled, -android.R.attr.state_checked},   //Unchecked
					new int [] {-android.R.attr.state_enabled, android.R.attr.state_checked},   //Disabled & Checked
					new int [] {-android.R.attr.state_enabled, -android.R.attr.state_checked}   //Disabled & Unchecked
			};

	/**
	 * Helper method to easily theme Switches at runtime.
	 * @param checked The thumb's color when on; the track uses it at half alpha.
	 * @param unchecked The thumb's color when off; the track uses it at half alpha.
	 */
	public static void themeSwitch(SwitchCompat switchCompat, @Nullable Integer checked, @Nullable Integer unchecked) {
		// A null colour falls back to white, so passing two nulls gives white thumbs in both
		// states.
		int checkedColour = checked != null ? checked : Color.WHITE;
		int uncheckedColour = unchecked != null ? unchecked : Color.WHITE;

		// The disabled rows reuse the enabled colours, so a disabled switch is tinted exactly like
		// an enabled one.
		int[] onOffColors = new int[]{checkedColour, uncheckedColour, checkedColour, uncheckedColour};
		// Alpha 128 of 255 is roughly half opacity; opaque red 0xFFFF0000 becomes 0x80FF0000 for
		// the track.
		int[] colours = new int[]{
				ColorUtils.setAlphaComponent(checkedColour, 128),
				ColorUtils.setAlphaComponent(uncheckedColour, 128),
				ColorUtils.setAlphaComponent(checkedColour, 128),
				ColorUtils.setAlphaComponent(uncheckedColour, 128) };
		switchCompat.setThumbTintList(new ColorStateList(ENABLED_CHECKED_STATES, onOffColors));
		switchCompat.setTrackTintList(new ColorStateList(ENABLED_CHECKED_STATES, colours));
	}

	public static void themeStatusBar(Window window, int color) {
		window.setStatusBarColor(color);

		View decorView = window.getDecorView();
		// Read-modify-write keeps every other visibility flag as it was; only the light status bar
		// bit changes.
		int systemUiVisibilityFlags = decorView.getSystemUiVisibility();

		if (ColourUtils.isLightColor(color)) {
			systemUiVisibilityFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		} else {
			// Clearing the flag matters when switching from a light colour to a dark one,
			// otherwise the dark icons would stay.
			systemUiVisibilityFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		}

		decorView.setSystemUiVisibility(systemUiVisibilityFlags);
	}

}
