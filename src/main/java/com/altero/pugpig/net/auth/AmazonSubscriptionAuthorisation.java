/*
 * Validates an Amazon subscription against a remote credentials endpoint and hands a user,
 * password or headers back to waiting callers. requestCredentialsForProductIdentifier queues each
 * request as an identifier-handler pair and starts processing when idle.
 * processPendingCredentialRequests takes the head identifier, and validateAccess fetches and
 * parses the XML reply, completes or fails the matching pairs, then calls
 * processPendingCredentialRequests again, so fetches run one at a time. Purchase state, tokens,
 * prices and the user id come from the AmazonManager returned by registerInstance.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

public class AmazonSubscriptionAuthorisation implements Authorisation, StoreSubscriptionAuthorization {
	private String endPoint;
	private String parentSubscriptionSku;
	/**
	 * Flat list of alternating entries: an identifier String at each even index, followed by its
	 * AuthCompletionHandler, e.g. [A, h1, B, h2, A, h3]. Entries are always added and removed in
	 * pairs.
	 */
	private ArrayList pendingCredentialsRequests = new ArrayList();
	AmazonManager manager = AmazonManager.registerInstance();
	/**
	 * True from the moment a head request starts until a call finds the queue empty; while it is
	 * true, new requests are only queued.
	 */
	private boolean processingRequests;
	
	private void processPendingCredentialRequests() {
		if (pendingCredentialsRequests.size() > 0) {
			processingRequests = true;
			
			String identifier = (String) pendingCredentialsRequests.get(0);
			
			// The subscription is re-checked before each network round trip; if it has lapsed,
			// every queued pair fails with -4 at once, since sendFailedNotifications ignores
			// identifiers for that code.
			if (manager.hasPurchased(parentSubscriptionSku)) {
				validateAccess(identifier);
			} else {
				sendFailedNotifications(-4, null, true);
				NotificationCenter.postNotification("KGAuthChangeNotification",
						(Object) this, AmazonManager.buildNotificationDictionary(Authorisation.ChangeType.error, 
								identifier, null));
			}
		} else {
			processingRequests = false;
		}
	}
	
	private void sendSuccessfulNotifications(final String user, final String password, final Dictionary headers) {
		if (pendingCredentialsRequests.size() > 0) {
			String defaultIdentifier = (String) pendingCredentialsRequests.get(0);
			// Every pair whose identifier equals the head's is completed, so one fetch serves
			// duplicates: [A, h1, B, h2, A, h3] runs h1 and h3 and leaves [B, h2]. i only advances
			// on a non-match because the two removals at i shift the next pair into place.
			for (int i = 0; i < pendingCredentialsRequests.size(); ) {
				String identifier = (String) pendingCredentialsRequests.get(i);
				if (identifier.equals(defaultIdentifier)) {
					AuthCompletionHandler handler = (AuthCompletionHandler) pendingCredentialsRequests.get(i + 1);
					handler.run(identifier, user, password, headers, null);
					pendingCredentialsRequests.remove(i);
					pendingCredentialsRequests.remove(i);
				} else {
					i += 2;
				}
			}
		}
	}
	
	/**
	 * Expects a non-empty queue because it reads the head identifier. Code -4 fails all pairs; any
	 * other code fails only those matching the head.
	 */
	private void sendFailedNotifications(int code, String message, boolean suppressDisplay) {
		AuthError error = new AuthError(code, message, null, suppressDisplay);
		String defaultIdentifier = (String) pendingCredentialsRequests.get(0);
		for (int i = 0; i < pendingCredentialsRequests.size(); ) {
			String identifier = (String) pendingCredentialsRequests.get(i);
			if (code == -4 || identifier.equals(defaultIdentifier)) {
				AuthCompletionHandler handler = (AuthCompletionHandler) pendingCredentialsRequests.get(i + 1);
				handler.run(identifier, null, null, null, error);
				pendingCredentialsRequests.remove(i);
				pendingCredentialsRequests.remove(i);
			} else {
				i += 2;
			}
		}
	}
	
	private void validateAccess(final String identifier) {
		String auth = manager.tokenForSku(parentSubscriptionSku);
		
		// endPoint holds four %s slots, filled in order with the encoded user id, product
		// identifier, parent subscription SKU and purchase token.
		URL url = URLUtils.URLWithString(String.format(endPoint,
					DeprecatedUtils.urlEncode(manager.activeUserId()),
					DeprecatedUtils.urlEncode(identifier),
					DeprecatedUtils.urlEncode(parentSubscriptionSku),
					DeprecatedUtils.urlEncode(auth)));
	
		new AsynchronousDownloader(new URLRequest(url), new AsynchronousDownloadCompletionHandler() {
			public void run(URLResponse response, byte[] data,
					Exception error) {					
				int code;
				String message = null;
				boolean success = false;
				
				if (data != null && error == null) {
					// A reply with no recognised status stays -1; PurchaseCancelled gives -3 and
					// SubscriptionExpired -4, compared ignoring case. The top-level /error status
					// takes precedence over the one under /credentials, while the message is read
					// only from /credentials/error/@message.
					code = -1;
					XMLDOMParser parser = new XMLDOMParser(data);
					
					String status = parser.stringFromQuery("/error/@status");
					if (status == null) {
						status = parser.stringFromQuery("/credentials/error/@status");
					}
					
					message = parser.stringFromQuery("/credentials/error/@message");
					
					if (status != null && status.length() > 0) {
						if (status.equalsIgnoreCase("PurchaseCancelled")) {
							code = -3;
						} else if (status.equalsIgnoreCase("SubscriptionExpired")) {
							code = -4;
						}
					}

					String user = parser.stringFromQuery("/credentials/userid");
					String password = parser.stringFromQuery("/credentials/password");
					Dictionary headers = parser.dictionaryFromQuery("/credentials/header", "@name");
						
					// Success needs both user and password non-empty, or at least one header;
					// otherwise the parsed code goes to sendFailedNotifications.
					if (!(user == null || password == null || user.length() == 0 || password.length() == 0) ||
						(headers != null && headers.count() > 0)) {
						sendSuccessfulNotifications(user, password, headers);
						success = true;
					}
				} else {
					// Missing data or a download error is reported as -2.
					code = -2;
				}
					
				if (!success) {
					sendFailedNotifications(code, message, false);
					NotificationCenter.postNotification("KGAuthChangeNotification",
							(Object) AmazonSubscriptionAuthorisation.this, AmazonManager.buildNotificationDictionary(
									Authorisation.ChangeType.error, identifier, null));
				}
				
				// Runs after success and after failure, so the next queued identifier, if any, is
				// fetched.
				processPendingCredentialRequests();
			}
		});
	}	

	//
	// AmazonSubscriptionAuthorisation Implementation
	//
	
	public AmazonSubscriptionAuthorisation(String url, String skuSubscription, String accountHash, HashSet<String> additionalSkus) {
		// Template for validateAccess; the optional account hash is appended here once, already
		// URL-encoded, rather than through a format slot.
		endPoint = url + "?user_id=%s&product_sku=%s&subs_sku=%s&token=%s";
		if (accountHash != null && accountHash.length() != 0) {
			endPoint += "&uuid=" + DeprecatedUtils.urlEncode(accountHash);
		}
		
		parentSubscriptionSku = skuSubscription;
		
		manager.updateProducts(additionalSkus);
	}

	
	//
	// Authorisation
	//
	
	public String encodedReceiptData() {
		return "";
	}
	
	public boolean hasPreviouslyOwned(String product) {
    return manager.hasPurchased(product);
	}
	
	public boolean hasPurchasedProductIdentifier(String product) {
		// Ignores the product: any product counts as purchased while the parent subscription is.
		return isSubscribed();
	}
	
	public String introductoryPrice(String identifier) {
		return null;
	}

	public int introductoryPriceCycles(String identifier) {
		return 0;
	}
	
	public String introductoryPricePeriod(String identifier) {
		return null;
	}
	
  public boolean isSubscribed() {
  	return manager.hasPurchased(parentSubscriptionSku);
  }
  
  public String key() {
  	return null;
  }
  
  public String price(String identifier) {
  	return manager.price(identifier);
  }
  
  public String priceCurrency(String identifier) {
  	return "";
  }

  public double priceValue(String identifier) {
  	return 0.0;
  }
  
  public String freeTrialPeriod(String identifier) {
	  return null;
  }  
  
	public void requestCredentialsForProductIdentifier(final String identifier, AuthCompletionHandler handler) {
		AuthError error = null;
		// Errors are reported synchronously: -1 when no Amazon user is logged in, -4 when the
		// parent subscription is not purchased. Only subscribed requests are queued, and
		// processing starts only if no fetch is in flight.
		if (!manager.isLoggedIn()) {
			error = new AuthError(-1);
		} else if (isSubscribed()) {
			pendingCredentialsRequests.add(identifier);
			pendingCredentialsRequests.add(handler);
			if (!processingRequests) {
				processPendingCredentialRequests();
			}
			return;
		} else {
			error = new AuthError(-4);
		}
		
		handler.run(identifier, null, null, null, error);
	}
	
	public Boolean storeIsAvailable() {
		return AmazonManager.storeIsAvailableFlag;
	}

  public void subscribe(String identifier) {
  	manager.subscribe(identifier, parentSubscriptionSku);
  }

  public String subscriptionPeriod(String identifier) {
		return null;
	}
}
