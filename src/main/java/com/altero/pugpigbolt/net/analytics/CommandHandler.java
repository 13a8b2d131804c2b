/*
 * Contract for executing a command string in the context of an activity, returning a boolean
 * result.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;

public interface CommandHandler {
	boolean executeCommand(Activity activity, String command);
}
