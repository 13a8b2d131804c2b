/*
 * Passes one received broadcast on to the other receivers that this app's own package has for the
 * same action. It asks the package manager for matching receivers, skips its own class, creates
 * each of the others by reflection and calls onReceive on it with the original context and intent.
 * A failure for one receiver is logged and the loop moves on to the next.
 */
package com.altero.pugpig.net.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.altero.pugpig.util.PPLog;

import java.util.List;

public class KGMultipleBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		PPLog.Log("KGMultipleBroadcastReceiver: intent action called " + intent.getAction());
		
		Intent intentToQuery = new Intent(intent.getAction());
		// Limiting the query to this package keeps other apps' receivers out of the list.
		intentToQuery.setPackage(context.getPackageName());
		PackageManager pm = context.getPackageManager();
		
		List<ResolveInfo> ris = pm.queryBroadcastReceivers(intentToQuery, 0);
		for (ResolveInfo ri : ris) {
			PPLog.Log("KGMultipleBroadcastReceiver: query result class " + ri.activityInfo.name);
			
			if (ri.activityInfo.name.equals(this.getClass().getName())) {
				// Don't process self - avoid infinite loops
				continue;
			}
			
			try {
				// Each target needs an accessible no-arg constructor. It runs synchronously inside
				// this onReceive, one after another in query order.
				BroadcastReceiver bc = (BroadcastReceiver) Class.forName(ri.activityInfo.name).newInstance();
				bc.onReceive(context, intent);
			}
			catch (ClassNotFoundException cnfe) {
				PPLog.Log("KGMultipleBroadcastReceiver: " + ri.activityInfo.name + " class not found");
				cnfe.printStackTrace();
			}
			catch (InstantiationException ie) {
				PPLog.Log("KGMultipleBroadcastReceiver: Failed to instantiate " + ri.activityInfo.name);
				ie.printStackTrace();
			}
			catch (ClassCastException cce) {
				PPLog.Log("KGMultipleBroadcastReceiver: Failed to cast " + ri.activityInfo.name + " to BroadcastReceiver");
				cce.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
