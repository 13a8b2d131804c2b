/*
 * Contract for a consent component: init takes settings and a change callback, and requestConsent
 * reports the user's decision through a Boolean callback.
 */
package com.altero.pugpig.consent;

import android.content.Context;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.RunnableWith;

import java.util.ArrayList;

public interface PPConsentManager {

	interface ContentChangedCallback
	{
		void onConsentChanged();
	}

	void init(Dictionary dictionary, ContentChangedCallback contentChangedCallback);

	void requestConsent(Context context, RunnableWith<Boolean> allowed);
	ArrayList<String> consentingProviders();
}
