/*
 * Names the current connection for analytics. It returns "None" when the network is unreachable or
 * there is no active network, "Wifi" or "Cellular" from the ConnectivityManager type, and
 * "Unknown" for any other type. The reachability check runs first, so the system service is
 * queried only when a network is reachable.
 */
package com.altero.pugpig.net.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.NetworkReachability;

public class KGAnalyticsUtils {
	
	public static String nameForConnection() 
	{
		if (!NetworkReachability.isNetworkReachable()) 
		{
			return "None";
		}
		
		ConnectivityManager cm = (ConnectivityManager) Application.context().getSystemService(
		        Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if ( activeNetwork == null ) 
		{
			return "None";
		}
		
		if ( activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ) 
		{
	        return "Wifi";
		}
    
	    if ( activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE ) 
	    {
	        return "Cellular";
	    }
	    
	    return "Unknown";

	}
}
