/*
 * Fronts up to three store authorisations, Amazon, Google and a test store, and forwards each
 * query to whichever one findStoreToBuyFrom picks. The store is worked out from a string resource,
 * the installing package and each store's reported availability, then cached in a static field so
 * later calls skip detection. Price, key, message and credential calls go to the chosen store
 * only, while hasPurchasedProductIdentifier asks the registered stores directly. Stores are
 * registered through the add methods before they can be chosen.
 */
package com.altero.pugpig.net.auth;

import android.text.TextUtils;

import com.amazon.device.iap.model.PurchaseResponse;
import com.android.billingclient.api.Purchase;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPPeriodUtils;

import org.threeten.bp.Period;

public class KGMultipleStoreAuthorisation implements Authorisation {

	enum Store {
		UNDEFINED,
		AMAZON_STORE,
		GOOGLE_STORE,
		TEST_STORE,
	}
	
	/**
	 * Static, so the store chosen by one instance is reused by every instance; UNDEFINED is never
	 * cached here, so detection runs again until a store is found.
	 */
	static Store storeToBuyFrom = Store.UNDEFINED;
	
	protected Authorisation amazonAuthorisation, googleAuthorisation, testStoreAuthorisation;
	
	private Store setStoreToBuyFrom(Store store) {
		KGMultipleStoreAuthorisation.storeToBuyFrom = store;
		return store;
	}
	
	/**
	 * A constructor failure is only logged and leaves amazonAuthorisation as it was.
	 */
	public void addAmazon(String storeAndRegisterEndpoint, String amazonSubscriptionSKU) {
    
		try {
			amazonAuthorisation = new AmazonAuthorisation(storeAndRegisterEndpoint, amazonSubscriptionSKU, DeviceIdentity.deviceIdentity());
		} catch (Exception ex) {
			PPLog.Log("KGMultipleStoreAuthorisation: addAmazon: %s", ex.getLocalizedMessage());
		}
	}
	
	public void addGoogle(GoogleAuthorisation authorisation) {
		googleAuthorisation = authorisation;
	}
	
	public void addTestStore(String skuSuffix, String context) {
		testStoreAuthorisation = new TestStoreAuthorisation(context);
	}
	
	/**
	 * Only the chosen store is asked; an unregistered store or no detected store gives false.
	 */
	public boolean canPurchaseProductIdentifier(String identifier) {
		switch (findStoreToBuyFrom()) {
			case AMAZON_STORE:
				return amazonAuthorisation != null && ((AmazonAuthorisation) amazonAuthorisation).canPurchaseProductIdentifier(identifier);
			case GOOGLE_STORE:
				return googleAuthorisation != null && ((GoogleAuthorisation) googleAuthorisation).canPurchaseProductIdentifier(identifier);
			case TEST_STORE:
				return testStoreAuthorisation != null && ((TestStoreAuthorisation) testStoreAuthorisation).canPurchaseProductIdentifier(identifier);
		}
		return false; 
	}
	
	/**
	 * Checks in order: the cached choice; the app_store resource ("amazon" or "googleplay", taken
	 * even if that store was not added); the test store in development mode; the installer
	 * package, when the matching store is added; Amazon reporting available; Google reporting
	 * available; Amazon reporting unavailable (sandbox); Google in development mode. The first
	 * match is cached.
	 */
	Store findStoreToBuyFrom() {
		
		if (storeToBuyFrom != Store.UNDEFINED) {
			return storeToBuyFrom;
		}
		
		String store = Application.context().getResources().getString(R.string.app_store);
	    if (store.equals("amazon")) {
	        return setStoreToBuyFrom(Store.AMAZON_STORE);
	    }
	    else if (store.equals("googleplay")) {
	    	return setStoreToBuyFrom(Store.GOOGLE_STORE);
	    }
	    else if (testStoreAuthorisation != null && PPConfig.isDevelopmentMode()) {
	    	PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : TestStoreAuthorisation active");
	    	return setStoreToBuyFrom(Store.TEST_STORE);
	    } else {
			PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : checking for package installer reference");
			try {
				// Installer lookup failures are ignored, and detection falls through to the
				// availability checks.
				String packageInstaller = Application.context().getPackageManager().getInstallerPackageName(Application.context().getPackageName());
				if ("com.android.vending".equals(packageInstaller) && googleAuthorisation != null) {
					PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : GoogleAuthorisation store is available (via package)");
					return setStoreToBuyFrom(Store.GOOGLE_STORE);
				}
				else if ("com.amazon.venezia".equals(packageInstaller) && amazonAuthorisation != null) {
					PPLog.Log("KGMultipleStoreAuthorisation : AmazonAuthorisation store is available (via package)");
					return setStoreToBuyFrom(Store.AMAZON_STORE);
				}
			}
			catch (Exception ex) {
			}
		}
		
		// Stays null when the Amazon object is neither known type or the check throws, which
		// differs from FALSE: only FALSE selects the Amazon sandbox fallback below.
		Boolean amazonAuthorisationReturn = null;
		
		if (amazonAuthorisation != null) {
			try {
                if (amazonAuthorisation instanceof AmazonAuthorisation) {
                    amazonAuthorisationReturn = ((AmazonAuthorisation) amazonAuthorisation).storeIsAvailable();
                }
                if (amazonAuthorisation instanceof AmazonSubscriptionAuthorisation) {
                	amazonAuthorisationReturn = ((AmazonSubscriptionAuthorisation) amazonAuthorisation).storeIsAvailable();
                }

                if (Boolean.TRUE.equals(amazonAuthorisationReturn)) {
					PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : AmazonAuthorisation store is available");
					return setStoreToBuyFrom(Store.AMAZON_STORE);
				}
			}
			catch (Exception ex) {
			}
		}
		
		if (googleAuthorisation != null && Boolean.TRUE.equals(((GoogleAuthorisation) googleAuthorisation).storeIsAvailable())) {
			PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : GoogleAuthorisation store is available");
			return setStoreToBuyFrom(Store.GOOGLE_STORE);
		}
		
		// Example: Amazon is added but its storeIsAvailable() returns FALSE, and Google is absent
		// or unavailable; Amazon is still chosen and logged as sandbox mode.
		if (amazonAuthorisation != null && Boolean.FALSE.equals(amazonAuthorisationReturn)) {
			PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : AmazonAuthorisation (sandbox mode)");
			return setStoreToBuyFrom(Store.AMAZON_STORE);
		}
		
		// If amazon isn't available let's return google auth if it is there, just for debugging
		if (googleAuthorisation != null && PPConfig.isDevelopmentMode()) {
			PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : GoogleAuthorisation (sandbox mode)");
			return setStoreToBuyFrom(Store.GOOGLE_STORE);
		}
		
		PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : no store found");
		return Store.UNDEFINED;
	}
	
	/**
	 * Amazon gets an empty currency string, while an unregistered or undetected store gets null.
	 */
	public String getPriceCurrency(String identifier) {
		switch (findStoreToBuyFrom()) {
			case AMAZON_STORE:
				return "";
			case GOOGLE_STORE:
				return googleAuthorisation != null ? ((GoogleAuthorisation) googleAuthorisation).priceCurrency(identifier) : null;
			case TEST_STORE:
				return testStoreAuthorisation != null ? ((TestStoreAuthorisation) testStoreAuthorisation).priceCurrency(identifier) : null;
			default:
				return null;
		}
	}
	
	/**
	 * Amazon and any missing or undetected store give 0.0.
	 */
	public double getPriceValue(String identifier) {
		switch (findStoreToBuyFrom()) {
			case AMAZON_STORE:
				return 0.0;
			case GOOGLE_STORE:
				return googleAuthorisation != null ? ((GoogleAuthorisation) googleAuthorisation).priceValue(identifier) : 0.0;
			case TEST_STORE:
				return testStoreAuthorisation != null ? ((TestStoreAuthorisation) testStoreAuthorisation).priceValue(identifier) : 0.0;
			default:
				return 0.0;
		}
	}
	
	/**
	 * Reads the Amazon receipt id or the Google Play order id depending on the transaction's type;
	 * any other object gives null.
	 */
	public String getTransactionId(Object transaction) {
		if (transaction instanceof PurchaseResponse) {
			return ((PurchaseResponse) transaction).getReceipt().getReceiptId();
		}
		else if (transaction instanceof Purchase) {
			return ((Purchase) transaction).getOrderId();
		}
		return null;
	}
	
  /**
   * Independent of the chosen store. An Amazon true wins and Amazon exceptions are swallowed;
   * after that a registered Google store's answer is final even when false, so the test store is
   * asked only when Google is absent.
   */
  public boolean hasPurchasedProductIdentifier(String identifier) {
	  try {
		  if (amazonAuthorisation != null && amazonAuthorisation.hasPurchasedProductIdentifier(identifier)) {
			  return true;
		  }
	  } catch (Exception ex) {
	  }
	  
	  if (googleAuthorisation != null) {
		  return googleAuthorisation.hasPurchasedProductIdentifier(identifier);
	  }
	  if (testStoreAuthorisation != null) {
		  return testStoreAuthorisation.hasPurchasedProductIdentifier(identifier);
	  }
	  
	  return false;
  }

  public String key() {
	  switch (findStoreToBuyFrom()) {
		case AMAZON_STORE:
			return amazonAuthorisation != null ? amazonAuthorisation.key() : null;
		case GOOGLE_STORE:
			return googleAuthorisation != null ? googleAuthorisation.key() : null;
		case TEST_STORE:
			return testStoreAuthorisation != null ? testStoreAuthorisation.key() : null;
		default:
			return null;
	}
  }
  
  /**
   * Only the Google store supplies a message; every other choice gives null.
   */
  public String message() {
    switch (findStoreToBuyFrom()) {
	    case GOOGLE_STORE:
	    	return ((GoogleAuthorisation) googleAuthorisation).message();
		default:
			return null;
    }
  }

  public String price(String identifier) {
	  
	  switch (findStoreToBuyFrom()) {
		case AMAZON_STORE:
			return amazonAuthorisation != null ? ((AmazonAuthorisation) amazonAuthorisation).price(identifier) : null;
		case GOOGLE_STORE:
			if (googleAuthorisation != null) {
				String result = ((GoogleAuthorisation) googleAuthorisation).price(identifier);

				GoogleAuthorisation googleAuth = (GoogleAuthorisation) googleAuthorisation;

				// Return the introductory price if there is one
				if (!googleAuth.hasPreviouslyOwned(identifier)) {
					// For a product never owned, the introductory price replaces the normal one
					// when there is no positive free trial and either the intro period times its
					// cycle count is positive or an intro price string exists. Example: a
					// one-month intro period with 3 cycles gives three months, which is positive,
					// so the intro price is returned; a one-week free trial keeps the normal
					// price.
					String trialPeriod = googleAuth.freeTrialPeriod(identifier);
					boolean hasFreeTrial = PPPeriodUtils.isPositive(PPPeriodUtils.periodFromString(trialPeriod, Period.ZERO));

					String introPeriod = googleAuth.introductoryPricePeriod(identifier);
					Period introPeriod_p = PPPeriodUtils.periodFromString(introPeriod, Period.ZERO);
					int introCount = googleAuth.introductoryPriceCycles(identifier);
					Period introductoryPeriodMultiplied = introPeriod_p.multipliedBy(introCount);

					if (!hasFreeTrial && (PPPeriodUtils.isPositive(introductoryPeriodMultiplied) || !TextUtils.isEmpty(googleAuth.introductoryPrice(identifier)))) {
						// No free trial, but an introductory period or price: return the introductory price.
						result = googleAuth.introductoryPrice(identifier);
					}
				}

				return result;
			}
			return null;
		case TEST_STORE:
			return testStoreAuthorisation != null ? ((TestStoreAuthorisation) testStoreAuthorisation).price(identifier) : null;
		default:
			return null;
	}
  }

  /**
   * Credentials come from the chosen store's own implementation; with no store detected, the
   * handler is called at once with error -1.
   */
  public void requestCredentialsForProductIdentifier(final String identifier, AuthCompletionHandler handler) {
	  
		AuthError error = null;
		
		Authorisation target = null;
		
		switch (findStoreToBuyFrom()) {
			case AMAZON_STORE:
				PPLog.Log("KGMultipleStoreAuthorisation Amazon item requestCredentialsForProductIdentifier %s (store: %s)", identifier, KGMultipleStoreAuthorisation.storeToBuyFrom);
				target = amazonAuthorisation;
				break;
			case GOOGLE_STORE:
				PPLog.Log("KGMultipleStoreAuthorisation Google item requestCredentialsForProductIdentifier %s (store: %s)", identifier, KGMultipleStoreAuthorisation.storeToBuyFrom);
				target = googleAuthorisation;
				break;
			case TEST_STORE:
				PPLog.Log("KGMultipleStoreAuthorisation TestStore item requestCredentialsForProductIdentifier %s (store: %s)", identifier, KGMultipleStoreAuthorisation.storeToBuyFrom);
				target = testStoreAuthorisation;
				break;
			default:
				// Invalid store configuration, return an error.
				error = new AuthError(-1);
				
				handler.run(identifier, null, null, null, error);
				return;
		}
		
		target.requestCredentialsForProductIdentifier(identifier, handler);
	}
}
