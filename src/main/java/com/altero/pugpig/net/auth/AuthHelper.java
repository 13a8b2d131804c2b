/*
 * Turns an AuthError into a localized alert and a log line. The error code picks the message text,
 * the DocumentManager may veto display through a shouldDisplayError method found by reflection,
 * and every call ends with a log entry whether or not an alert was shown.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AuthHelper {
	
	/**
	 * Codes without a branch here, such as -3, leave the message null, so no alert is shown and
	 * only the log line is written.
	 */
	public static void displayAuthError(AuthError error) {
    String localizedErrorMessage = null;
    if (error.code() == -2) {
      localizedErrorMessage = StringUtils.getLocalizedString("pugpig_autherror_networkfailure", "We were unable to connect to the network.");
    } else if (error.code() == -4) {
      localizedErrorMessage = StringUtils.getLocalizedString("pugpig_autherror_subscriptionexpired", "Your subscription has expired.");
    } else if (error.code() == -5) {
      localizedErrorMessage = StringUtils.getLocalizedString("pugpig_autherror_productunavailable", "This item is not yet available for purchase.");
    } else if (error.code() == -6) {
      localizedErrorMessage = StringUtils.getLocalizedString("pugpig_autherror_productaccessexpired", "You do not have access to this item.");
    } else if (error.code() == -8) {
      localizedErrorMessage = StringUtils.getLocalizedString("pugpig_autherror_purchasingdisabled", "In-App purchasing has been disabled.");
    } else if (error.code() == -9) {
        localizedErrorMessage = StringUtils.getLocalizedString("pugpig_error_no_internet_connection", "Please connect to a Wi-Fi or mobile data network.");
    } else if (error.code() == -1) {
    	// For -1, a custom message wins over the wrapped error's localized message; with neither,
    	// the generic text is used.
    	String localizedErrorInfo = error.customMessage() != null ? error.customMessage() : (error.originalError() != null ? error.originalError().getLocalizedMessage() : null);
    	if (localizedErrorInfo != null) {
    		localizedErrorMessage = String.format(StringUtils.getLocalizedString("pugpig_autherror_unknown_detailed", "There was a problem with the authorisation service: %s"), localizedErrorInfo);
    	} else {
    		localizedErrorMessage = StringUtils.getLocalizedString("pugpig_autherror_unknown", "There was a problem with the authorisation service.");
    	}
    }
    
    String localizedErrorTitle = null;
    if (error.shouldSuppressDisplay() != true && localizedErrorMessage != null) {
      localizedErrorTitle = StringUtils.getLocalizedString("pugpig_title_authorisation_failed", "Authorisation Failed");
      
      boolean shouldDisplay = true;
      try {
      	DocumentManager docManager = DocumentManager.sharedManager();
      	// getDeclaredMethod only finds a method declared on the runtime class itself, not an
      	// inherited one; setAccessible lets a non-public one be called. Any reflection failure or
      	// a null result keeps shouldDisplay true.
      	Method method = docManager.getClass().getDeclaredMethod("shouldDisplayError", Exception.class, String.class, String.class);
      	method.setAccessible(true);
      	Boolean result = (Boolean) method.invoke(docManager, error, localizedErrorTitle, localizedErrorMessage);
      	if (result != null) {
    		  shouldDisplay = result.booleanValue();
      	}
      } catch (NoSuchMethodException e) {
      	// DocumentManager has no shouldDisplayError, so the error is displayed.
      } catch (IllegalAccessException e) {
      } catch (InvocationTargetException e) {
			}
      
      if (shouldDisplay) {
        AlertView alertView = new AlertView(localizedErrorTitle, 
                                                             localizedErrorMessage, 
                                                             null, 
                                                             StringUtils.getLocalizedString("pugpig_button_ok", "OK"));
        alertView.show();
      }
    }
    
    // The comma separator appears only when a title was set, e.g. "[Authorisation Failed, Your
    // subscription has expired.]", while a suppressed -4 logs "[Your subscription has expired.]".
    Helper.Log("Authorisation error: %s, [%s%s%s]", error.getLocalizedMessage(), localizedErrorTitle != null ? localizedErrorTitle : "", localizedErrorTitle != null ? ", " : "", localizedErrorMessage != null ? localizedErrorMessage : "");
	}
}
