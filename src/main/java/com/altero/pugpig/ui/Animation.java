/*
 * Shows or hides a view with optional fade and slide effects combined in one AnimationSet, chosen
 * by bit flags that can be ORed together. While animating, the view is kept VISIBLE, and the end
 * callback sets the final GONE or VISIBLE state.
 */
package com.altero.pugpig.ui;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

public class Animation
{
	/**
	 * Flags are powers of two so they combine with OR, e.g. SlideLeft | Fade is 17.
	 */
	public static class Style
	{
		public final static int None = 0;
		public final static int SlideLeft = 1;
		public final static int SlideRight = 2;
		public final static int SlideUp = 4;
		public final static int SlideDown = 8;
		public final static int Fade = 16;
	}
	
	public static void setHidden(final View view, final boolean hidden, int style, float duration)
	{
		// Returns early when the view is already in the requested state: hidden matches GONE, and
		// showing matches any other visibility.
		if ((view.getVisibility() == View.GONE) == hidden)
			return;
		
		android.view.animation.Animation.AnimationListener listener = new android.view.animation.Animation.AnimationListener() {
			public void onAnimationEnd(android.view.animation.Animation animation)
			{
				view.setVisibility(hidden ? View.GONE : View.VISIBLE);
				if (!hidden)
					view.invalidate();
			}

			public void onAnimationRepeat(android.view.animation.Animation animation)
			{
			}

			public void onAnimationStart(android.view.animation.Animation animation)
			{
				view.setVisibility(View.VISIBLE);
				view.requestLayout();
				view.invalidate();
			}
		
		};
		
		AnimationSet set = new AnimationSet(true);
		android.view.animation.Animation animation = null;
		// Fade runs opacity from 1 to 0 when hiding and from 0 to 1 when showing, and duration is
		// in seconds, so 0.25 becomes 250 ms.
		if ((style & Style.Fade) != 0)
		{
			animation = new AlphaAnimation(hidden ? 1.0f : 0.0f, hidden ? 0.0f : 1.0f);
			animation.setDuration((int)(duration*1000));
			set.addAnimation(animation);
		}
		
		if ((style & (Style.SlideLeft | Style.SlideRight | Style.SlideUp | Style.SlideDown)) != 0)
		{
			// Right wins over Left and Down over Up when both are set, and offsets are fractions
			// of the view's own size, so hiding with SlideRight moves it from 0 to one full width
			// right.
			float hOff = ((style & Style.SlideRight) != 0) ? 1.0f : ((style & Style.SlideLeft) != 0) ? -1.0f : 0.0f;
			float vOff = ((style & Style.SlideDown) != 0) ? 1.0f : ((style & Style.SlideUp) != 0) ? -1.0f : 0.0f;
			animation = new TranslateAnimation(
				android.view.animation.Animation.RELATIVE_TO_SELF, hidden ? 0.0f : hOff, android.view.animation.Animation.RELATIVE_TO_SELF, hidden ? hOff : 0.0f, 
				android.view.animation.Animation.RELATIVE_TO_SELF, hidden ? 0.0f : vOff, android.view.animation.Animation.RELATIVE_TO_SELF, hidden ? vOff : 0.0f
			);
			animation.setDuration((int)(duration*1000));
			set.addAnimation(animation);
		}
		
		// animation is non-null only if at least one effect was added, so with None the visibility
		// switches at once.
		if (animation != null)
		{
			set.setAnimationListener(listener);
			// The view is made visible before starting so a view that was GONE can be seen during
			// the show animation.
			view.setVisibility(View.VISIBLE);
			view.startAnimation(set);
		}
		else
		{
			view.setVisibility(hidden ? View.GONE : View.VISIBLE);
			if (!hidden)
				view.invalidate();
		}
	}
}
