/*
 * Provides a development-only fake store that asks the user to confirm each purchase in an alert
 * dialog and records successful buys in an in-memory list. The static enableIfInConfigAndDebugMode
 * must run first: it finds the "teststore" provider entry and an optional proxy Pugpig
 * authorisation, which addTestStoreToProviders and every instance then share. A credential request
 * for an identifier under the SKU prefix shows a proxy login dialog if the proxy exists and is
 * logged out, then the buy dialog, which asks the proxy for credentials. Success marks the item
 * purchased, calls the handler and posts a KGAuthChangeNotification.
 */
package com.altero.pugpig.net.auth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;

import java.util.ArrayList;

/**
 * Pugpig-specific authorisation testing class that does not need an external API.
 * Only usable in development mode.
 */

public class TestStoreAuthorisation implements Authorisation, StoreSubscriptionAuthorization {
	
	/**
	 * Identifiers must start with this prefix to be sold; buying the prefix itself is what
	 * isSubscribed checks.
	 */
	protected String skuPrefix = "";
	/**
	 * Purchases live only in this instance's list, so hasPurchasedProductIdentifier knows only
	 * items bought through this object.
	 */
	protected ArrayList<String> purchased = new ArrayList<String>();
	
	/**
	 * These statics are shared by all instances; initialised makes the config scan run at most
	 * once.
	 */
	private static boolean initialised;
	private static Dictionary providerConfig;
	private static PPPugpigAuthorisation proxyAuthorisation;
	
	/**
	 * Picks up the TestStore provider config (and its optional proxy auth provider)
	 * when running in development mode.
	 */
	
	public static void enableIfInConfigAndDebugMode() {
		if (initialised) {
			return;
		}
		// Set before the development-mode check, so a call made outside development mode also
		// prevents any later scan.
		initialised = true;
		
		if (!PPConfig.isDevelopmentMode()) {
			return;
		}
		
		// There is no break here: if several providers have Store "teststore", the last one wins.
		for (int i=0; i<PPConfig.sharedConfig().authProviders().size(); i++) {
			Dictionary storeConfig = (Dictionary)PPConfig.sharedConfig().authProviders().get(i);
			String store = (String) storeConfig.objectForKey("Store");
			
			if (store != null && store.equalsIgnoreCase("teststore")) {
				providerConfig = storeConfig;
			}
		}
		
		if (providerConfig == null) {
			return;
		}

		
		KGAnalyticsManager.sharedInstance().trackDeveloperEvent("Warning! The test store is being used. It is for testing only. Do not release this version of the app.");

		if (!PPConfig.isDevelopmentMode()) {
			throw new RuntimeException("Fix the config!");
		}
		
		// The proxy, when found, supplies the real credentials for each test purchase and is the
		// account logIntoProxyThenBuyItem signs into.
		String proxyProviderName = (String) providerConfig.objectForKey("Proxy Auth Provider Name");
		if (proxyProviderName != null && !proxyProviderName.isEmpty()) {
			for (int i=0; i<PPConfig.sharedConfig().authProviders().size(); i++) {
				Dictionary authProvider = (Dictionary)PPConfig.sharedConfig().authProviders().get(i);
				String name = (String) authProvider.objectForKey("Name");
				// The first provider whose Name matches, ignoring case, is used; equalsIgnoreCase
				// returns false for a null Name, so providers without one are skipped.
				if (proxyProviderName.equalsIgnoreCase(name)) {
					proxyAuthorisation = PPPurchasesManager.initPugpigAuthorisation(authProvider);
					break;
				}
			}
			if (proxyAuthorisation == null) {
				PPLog.Log("TestStore: In order to proxy credential requests, the config requires a 'Proxy Auth Provider Name' and an auth provider with this name. It can work without a proxy if the OPDS server doesn't check for credentials.");
			}
		}
	}
	
	/**
	 * Adds the TestStore provider config to the list unless a TestStore provider is already in it.
	 */
	
	public static void addTestStoreToProviders(ArrayList<Dictionary> providers) {
		// Does nothing until enableIfInConfigAndDebugMode has found a TestStore entry in
		// development mode.
		if (providerConfig == null) {
			return;
		}

		boolean foundTestProvider = false;
		for (Dictionary provider : providers) {
			// The Store value is compared ignoring case, so an entry of "TestStore" or "teststore"
			// already in the list prevents a duplicate.
			String store = (String) provider.objectForCaseInsensitiveStringKey("Store");
			if (store != null && store.equalsIgnoreCase("teststore")) {
				foundTestProvider = true;
				break;
			}
		}
		
		if (!foundTestProvider) {
			providers.add(providerConfig);
		}
	}
	
	/**
	 * Initialize the test store with a product prefix. Only product identifiers starting
	 * with this prefix can be bought.
	 */

	public TestStoreAuthorisation(String skuPrefix) {
		// Construction fails outright outside development mode, so instances exist only while it
		// is on.
		if (!PPConfig.isDevelopmentMode()) {
			throw new RuntimeException("TestStore authorisation only works when 'Enable Development Mode' is true.");
		}
		this.skuPrefix = skuPrefix;
	}
	


	/**
	 * Builds the user info for a KGAuthChangeNotification.
	 */
	private Dictionary buildNotificationDictionary(ChangeType changeType, String identifier, Object extra) {
		// The provider key is always "TestStore" and type is the change type; identifier and extra
		// are added only when non-null.
		Dictionary dictionary = new Dictionary();
		dictionary.setObject("TestStore", "provider");
		if (identifier != null) {
			dictionary.setObject(identifier, "identifier");
		}
		dictionary.setObject(changeType, "type");
		if (extra != null) {
			dictionary.setObject(extra, "extra");
		}
		return dictionary;
	}
	
	private void buyItem(final String identifier, final AuthCompletionHandler completion) {
		new AlertDialog.Builder(Application.topViewController().getContext())
		.setTitle("Test Store")
		.setMessage("Do you want to buy " + identifier)
		.setCancelable(true)
		.setPositiveButton("Buy", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// This path relies on proxyAuthorisation having been set by
				// enableIfInConfigAndDebugMode.
				proxyAuthorisation.requestCredentialsForProductIdentifier(identifier, new AuthCompletionHandler() {
					@Override
					public void run(String identifier, String s1, String s2,
							Dictionary dictionary, AuthError error) {
						// On a proxy error nothing is recorded and no notification is posted; the
						// handler gets the error with null credentials.
						if (error != null) {
							completion.run(identifier, null, null, null, error);
							return;
						}
						// Recorded before the handler runs so that hasPurchasedProductIdentifier
						// already returns true inside it; the notification follows the handler.
						purchased.add(identifier);
						completion.run(identifier, s1, s2, dictionary, null);
						NotificationCenter.postNotification("KGAuthChangeNotification", TestStoreAuthorisation.this, buildNotificationDictionary(ChangeType.purchase, identifier, 100));
					}
					
				});
			}			
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel reports AuthError(-3) to the handler and the purchase is never requested.
				completion.run(identifier, null, null, null, new AuthError(-3));			
			}
			
		}).create().show();
	}
	
	private void logIntoProxyThenBuyItem(final String identifier, final AuthCompletionHandler completion) {
		// The userID and password fields are read from this inflated view when Log In is pressed.
		final ViewGroup containerView = (ViewGroup) Application.topActivity().getLayoutInflater().inflate(R.layout.teststore_login, null);
		
		new AlertDialog.Builder(Application.topViewController().getContext())
		.setTitle("Test Store: Proxy Login")
		.setMessage("Authenticate with the proxy auth provider (playing the role of 'credit card company')")
		.setCancelable(true)
		.setView(containerView)
		.setPositiveButton("Log In", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String userID = ((TextView)containerView.findViewById(R.id.userID)).getText().toString();
				String password = ((TextView)containerView.findViewById(R.id.password)).getText().toString();
				
				Dictionary details = new Dictionary();
				// Only parameters the proxy names are sent; a proxy without a password parameter
				// receives just the user ID.
				if (proxyAuthorisation.userIDParameter != null) {
					details.setObject(userID, proxyAuthorisation.userIDParameter);
				}
				if (proxyAuthorisation.passwordParameter != null) {
					details.setObject(password, proxyAuthorisation.passwordParameter);
				}
				proxyAuthorisation.loginWithSubscriberData(details, new PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler() {

					@Override
					public void run(AuthError error) {
						if (error != null) {
							completion.run(identifier, null, null, null, error);
						}
						else if (!proxyAuthorisation.hasLoggedIn()) {
							completion.run(identifier, null, null, null, new AuthError(-7));
						}
						else {
							// Login succeeded, so the purchase continues with the confirmation
							// dialog; the user sees two dialogs in a row.
							buyItem(identifier, completion);
						}
					}
					
				});
				
			}
			
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				completion.run(identifier, null, null, null, new AuthError(-3));			
			}
			
		}).create().show();	
	}

	/**
	 * Any identifier is reported as purchasable in development mode, regardless of skuPrefix;
	 * requestCredentialsForProductIdentifier is where the prefix is enforced.
	 */
	public boolean canPurchaseProductIdentifier(String identifier) {
		return PPConfig.isDevelopmentMode();
	}

	public String encodedReceiptData() {
		return "";
	}

	public String freeTrialPeriod(String identifier) {
		return null;
	}

	public boolean hasPreviouslyOwned(String identifer) {
		return false;
	}

	public boolean hasPurchasedProductIdentifier(String identifier) {
		return purchased.contains(identifier);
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
		return hasPurchasedProductIdentifier(skuPrefix);
	}
	
	public String key() {
		return "http://schema.pugpig.com/productid/teststore";
	}
	
	/**
	 * Fixed test prices: every identifier costs the same 1.23 in GBP across price, priceCurrency
	 * and priceValue.
	 */
	public String price(String identifier) {
		return "£1.23";
	}
	
	public String priceCurrency(String identifier) {
		return "GBP";
	}
	
	public double priceValue(String identifier) {
		return 1.23;
	}

	public void requestCredentialsForProductIdentifier(final String identifier,
			final AuthCompletionHandler handler) {
		// Example: with prefix "com.app.", "com.app.issue1" goes on to a dialog, while
		// "other.issue1" gets AuthError(-1) at once without any dialog.
		if (identifier.startsWith(skuPrefix)) {
			// Login is asked for only when a proxy exists and is logged out; without a proxy the
			// buy dialog is shown directly.
			if (proxyAuthorisation != null && !proxyAuthorisation.hasLoggedIn()) {
				logIntoProxyThenBuyItem(identifier, handler);
			}
			else {
				buyItem(identifier, handler);
			}
		}
		else {
			handler.run(identifier, null, null, null, new AuthError(-1));
		}
	}

	public void subscribe(final String identifier) {
		// Buys the prefix itself, so a successful run makes isSubscribed return true.
		requestCredentialsForProductIdentifier(skuPrefix, new AuthCompletionHandler() {
			public void run(String requestedIdentifier, String s1, String s2,
					Dictionary dictionary, AuthError error) {
				// A subscribe notification is posted whether or not the request failed, after any
				// error has been displayed.
				if (error != null) {
					AuthHelper.displayAuthError(error);
				}
				NotificationCenter.postNotification("KGAuthChangeNotification", TestStoreAuthorisation.this, buildNotificationDictionary(ChangeType.subscribe, requestedIdentifier, 101));
			}			
		});
	}

	public String subscriptionPeriod(String identifier) {
		return null;
	}
}
