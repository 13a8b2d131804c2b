/*
 * Share-target contract; the shown implementations need canShare called before getIntents, which
 * reads the list it fills.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;

import java.util.List;

public interface DocumentSharingDelegate
{
	public boolean canShare();

	public List<Intent> getIntents();
}
