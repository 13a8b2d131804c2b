/*
 * Caches one named subscription's active flag, message, user info and allowed issue list, loading
 * them from UserDefaults in the constructor. Each value lives under its own key, a fixed prefix
 * followed by the name, e.g. "KGPPSubscriptionActivemonthly" for the name "monthly". Setters write
 * through and synchronize only when the value changed, keeping the cache and the stored copy
 * aligned.
 */
package com.altero.pugpig.net.auth.google;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;

import java.util.ArrayList;

/**
 * Keeps a record of a subscription, persisted in the user defaults
 */

public class Subscription {
	private boolean subscriptionActive;
	private String subscriptionMessage;
	private String name;
	private ArrayList<String> issues;
	private Dictionary userInfo;

	static final String Active = "active";
	static final String Inactive = "inactive";
	static final String Suspended = "suspended";
	static final String Stale = "stale";
	static final String Unknown = "unknown";
	
	Subscription(String name) {
		this.name = name;	
		UserDefaults userDefaults = new UserDefaults();
		subscriptionActive = userDefaults.boolForKey(String.format("KGPPSubscriptionActive%s", name));
		subscriptionMessage = userDefaults.stringForKey(String.format("KGPPSubscriptionMessage%s", name));
		userInfo = userDefaults.dictionaryForKey(String.format("KGPPUserInfo%s", name));
		issues = userDefaults.stringsForKey(String.format("KGPPAllowedIssues%s", name));
	}

	boolean grantsAccessToIdentifier(String productIdentifier) {
		// An issue list, when present, overrides the active flag: with issues null and active true
		// every identifier is granted; with issues ["a"] only "a" is granted, even if inactive.
		return ((issues == null && subscriptionActive) || (issues != null && issues.contains(productIdentifier)));
	}
	
	String message() {
		return subscriptionMessage;
	}
	
	void setIssues(ArrayList<String> issues) {
		// Compared by reference, so an equal but separate list is still written and synchronized.
		if (this.issues == issues) {
			return;
		}
		
		this.issues = issues;
		UserDefaults userDefaults = new UserDefaults();
		userDefaults.setObject(issues, String.format("KGPPAllowedIssues%s", name));
		userDefaults.synchronize();
	}

	void setSubscriptionActive(boolean subscriptionActive) {
		if (this.subscriptionActive == subscriptionActive) {
			return;
		}
		
		this.subscriptionActive = subscriptionActive;
		UserDefaults userDefaults = new UserDefaults();
		userDefaults.setBool(subscriptionActive, String.format("KGPPSubscriptionActive%s", name));
		userDefaults.synchronize();
	}

	void setSubscriptionMessage(String subscriptionMessage) {
		// Compared with equals, but a null current message always triggers a write, even when the
		// new one is also null.
		if (this.subscriptionMessage != null && this.subscriptionMessage.equals(subscriptionMessage)) {
			return;
		}
		
		this.subscriptionMessage = subscriptionMessage;
		UserDefaults userDefaults = new UserDefaults();
		userDefaults.setObject(subscriptionMessage, String.format("KGPPSubscriptionMessage%s", name));
		userDefaults.synchronize();
	}

	void setUserInfo(Dictionary userInfo) {
		// Compared by reference, as in setIssues, so an equal but separate dictionary is still
		// stored.
		if (this.userInfo == userInfo) {
			return;
		}
		
		this.userInfo = userInfo;
		UserDefaults userDefaults = new UserDefaults();
		userDefaults.setObject(userInfo, String.format("KGPPUserInfo%s", name));
		userDefaults.synchronize();
	}

	boolean subscriptionActive() {
		return subscriptionActive;
	}

	Dictionary userInfo() {
		return userInfo;
	}	
}
