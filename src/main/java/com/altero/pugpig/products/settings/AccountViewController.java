/*
 * Keeps the settings list showing account items: setup clears and refills the shared settingsMenu,
 * and from viewDidLoad until viewDidUnload an observer on "KGAuthChangeNotification" reruns setup
 * and tells the list fragment its data changed.
 */
package com.altero.pugpig.products.settings;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.NotificationCenter;

public class AccountViewController extends SettingsViewController
{
	private void authChangeNotification()
	{
		// The menu is rebuilt before the fragment is told, so it reloads the new items.
		setup();
		((ListFragment)this.getSupportFragmentManager().findFragmentById(R.id.settings_list)).dataChanged();
	}
	
	@Override
	public void init()
	{
		super.init();
	}

	void setup()
	{
		settingsMenu.clear();
		
		addAccountItems(settingsMenu);
	}
	
	@Override
	public void viewDidLoad()
	{
		super.viewDidLoad();
		
		NotificationCenter.addObserver(this, "authChangeNotification", "KGAuthChangeNotification", null);
	}
	
	@Override
	public void viewDidUnload()
	{
		super.viewDidUnload();
		
		NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
	}
	
}
