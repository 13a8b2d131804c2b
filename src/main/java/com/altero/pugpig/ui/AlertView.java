/*
 * Builds a cancelable alert dialog on the top activity with one negative button, and shows it on
 * request.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.altero.pugpig.app.Application;

public class AlertView implements DialogInterface.OnClickListener
{
	public AlertView(String title, String message, Object delegate, String cancelTitle, String ...extras)
	{
		Activity activity = Application.topActivity();
		// With no top activity no dialog is built, so show does nothing.
		if (activity != null)
		{
			dialog = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setCancelable(true)
				.setMessage(message)
				.setNegativeButton(cancelTitle, this)
				.create();
		}
	}

	/**
	 * Any button press simply cancels the dialog.
	 */
	public void onClick(DialogInterface i, int which)
	{
		i.cancel();
	}
	
	public void show()
	{
		if ( dialog != null)
			dialog.show();
	}
	
	private AlertDialog dialog;
}
