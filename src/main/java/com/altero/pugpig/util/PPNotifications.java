/*
 * Each constant is a fixed string, and the notification name is carried by that string value
 * rather than the field name.
 */
package com.altero.pugpig.util;

/**
 * Holder for the names of the notifications used.
 */
public class PPNotifications
{
	public static final String TextSizeChange = "PPTextSizeChangeNotification";
	public static final String ProgressivePageReloaded = "PPProgressivePageReloaded";
	public static final String NightModeChange = "PPNightModeChangeNotification";
	public static final String DocumentSetChanged = "PPDocumentSetChanged";
	public static final String SearchQueryChanged = "PPSearchQueryChanged";
}
