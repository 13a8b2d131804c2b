/*
 * Pairs one product identifier with the handler that receives its outcome, so callers finish a
 * request with a single call. Every failure variant passes null receipt data and an AuthError;
 * runFailureWithoutDisplay marks that error silent.
 */
package com.altero.pugpig.net.auth.google;

import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.util.Dictionary;

/**
 * Represents a single request for Google Play, with an identifier
 * and a completion handler
 */

public class CredentialsRequest {
	String identifier;
	private AuthCompletionHandler completionHandler;

	CredentialsRequest(String identifier, AuthCompletionHandler completionHandler) {
		super();
		this.identifier = identifier;
		this.completionHandler = completionHandler;
	}

	/**
	 * All failure variants funnel here; the silent flag is the only thing runFailureWithoutDisplay
	 * changes.
	 */
	private void runFailure(int errorCode, String localisedReason, boolean silent) {
		completionHandler.run(identifier, null, null, null, new AuthError(errorCode, localisedReason, null, silent));
	}
	
	void runFailure(int errorCode) {
		runFailure(errorCode, null, false);
	}
	
	void runFailure(int errorCode, String localizedRefreshableFailureReason) {
		runFailure(errorCode, localizedRefreshableFailureReason, false);
	}
	
	void runFailureWithoutDisplay(int errorCode) {
		runFailure(errorCode, null, true);
	}
	
	/**
	 * Success is signalled by a null error, matching how the handlers in TestStoreAuthorisation
	 * check for failure.
	 */
	void runSuccess(String encodedReceiptData, String receiptFileURL, Dictionary reportingInfo) {
		completionHandler.run(identifier, encodedReceiptData, receiptFileURL, reportingInfo, null);
	}
}
