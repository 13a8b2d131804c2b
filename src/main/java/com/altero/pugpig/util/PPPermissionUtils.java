/*
 * Keeps a static registry of permissions and their callbacks, asks an Activity for any not yet
 * granted under a single request code, and routes the results back to the callbacks. Callers
 * register with addPermission, call checkingPermissions, then pass the Activity's permission
 * results to permissionResult. Before API 23 nothing is registered, so checkingPermissions returns
 * false. Entries stay in the registry after their results arrive.
 */
package com.altero.pugpig.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.HashSet;

public class PPPermissionUtils
{
	/**
	 * Both methods default to doing nothing; subclasses override the ones they need.
	 */
	public static class PermissionCallback
	{
		public void denied(String permission) {}

		public void granted(String permission) { }
	}

	private final static int PP_PERMISSIONS_REQUEST = 10203;
	private final static HashMap<String, PermissionCallback> permissionRequests = new HashMap<>();


	public static void addPermission(String permission, PermissionCallback callback)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// A second registration for the same permission replaces the earlier callback.
			permissionRequests.put(permission, callback);
		}
	}

	public static boolean checkingPermissions(Activity activity)
	{
		HashSet<String> keysToRequest = new HashSet<String>();

		for (String key : permissionRequests.keySet())
		{
			if (ContextCompat.checkSelfPermission(activity, key) != PackageManager.PERMISSION_GRANTED)
			{
				keysToRequest.add(key);
			}
		}

		if (!keysToRequest.isEmpty())
		{
			androidx.core.app.ActivityCompat.requestPermissions(activity, keysToRequest.toArray(new String[0]), PP_PERMISSIONS_REQUEST);
			// True means the system was asked to show a request and the results come back through
			// permissionResult. Permissions that are already granted get no callback.
			return true;
		}

		return false;
	}

	public static boolean permissionResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Other request codes return false so the caller can handle them elsewhere.
		if (requestCode == PP_PERMISSIONS_REQUEST)
		{
			for (int i = 0; i < permissions.length; i++)
			{
				String permission = permissions[i];
				PermissionCallback callback = permissionRequests.get(permission);
				if (callback != null)
				{
					// grantResults matches permissions index for index. An empty result, as on a
					// cancelled request, calls nothing but still returns true.
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
					{
						callback.granted(permission);
					}
					else
					{
						callback.denied(permission);
					}
				}
			}

			return true;
		}

		return false;
	}
}
