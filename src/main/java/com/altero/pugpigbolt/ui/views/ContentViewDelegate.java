/*
 * Lets a content view reach its host activity and fragment, toggle the app bar and report
 * readiness.
 */
package com.altero.pugpigbolt.ui.views;

import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.fragment.ContentFragment;

public interface ContentViewDelegate
{
	ContentActivity contentActivity();
	ContentFragment contentFragment();
	void showAppbar(boolean show);
	void onContentReady();
}
