/*
 * Builds a bottom tab bar from the configured tab list and theme, and routes tab taps to the app
 * delegate. configureNavigationBar fills the menu along with lookups keyed by item id (names, tab
 * configs, edition ids, plus single ids for storefront, scrapbook, settings and search).
 * onNavigationItemSelected and setSelectedTab then read those lookups. setSelectedTab raises
 * internalNavigation around programmatic selection so the listener does not open content again.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class BottomNavigationView extends com.google.android.material.bottomnavigation.BottomNavigationView implements com.google.android.material.bottomnavigation.BottomNavigationView.OnNavigationItemSelectedListener 
{
    public BottomNavigationView(Context context) 
	{
        super(context);
		this.configureNavigationBar();
    }

    public BottomNavigationView(Context context, AttributeSet attrs) 
	{
        super(context, attrs);
		this.configureNavigationBar();
    }

    public BottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr) 
	{
        super(context, attrs, defStyleAttr);
		this.configureNavigationBar();
    }
	
	private void addTab(Menu menu, int id, String title, Drawable icon)
	{
        MenuItem item = menu.add(Menu.NONE, id, Menu.NONE, title);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// The icon is optional, and a missing drawable leaves the item without one.
		if (icon != null)
			item.setIcon(icon);
		
	}
	
	protected void configureNavigationBar()
	{
		this.setOnNavigationItemSelectedListener(this);

		PPTheme theme = PPTheme.currentTheme();

		this.setBackgroundColor(theme.colorForKey("Tab.BackgroundColor"));

		// Tints are applied only when neither colour is the 0x010101 value
		int selected = theme.colorForKey("Tab.SelectedTintColor");
		int unselected = theme.colorForKey("Tab.TintColor");
		if (unselected != 65793 && selected != 65793)
		{
			// The selected colour applies to checked items, and the unselected colour is the
			// fallback for every other state, for both text and icons.
			this.setItemTextColor(new ColorStateList(
				new int[][] { new int[]{ android.R.attr.state_checked }, new int[]{} },
				new int[] { selected, unselected }
			));
			this.setItemIconTintList(new ColorStateList(
				new int[][] { new int[]{ android.R.attr.state_checked }, new int[]{} },
				new int[] { selected, unselected }
			));
		}

        Menu menu = this.getMenu();
		// Clearing first removes any items already present in the menu.
		menu.clear();

		ArrayList<Dictionary> tabs = PPConfig.sharedConfig().tabs();
		// At most getMaxItemCount config entries are examined, even if some of them are later
		// skipped.
		int count = Math.min(this.getMaxItemCount(), tabs.size());
		// i walks config entries while j is the next menu id, and a skipped entry decrements j so
		// ids stay consecutive, e.g. entries web with an unresolvable URL, then settings, give
		// settings id 0.
		for (int i = 0, j = 0; i < count; ++i, ++j)
		{
			Dictionary tab = tabs.get(i);
			int id = j;
			// Title and icon both come from resources named tab_ plus the tab's Name.
			String name = StringUtils.getLocalizedString("tab_" + tab.stringForKey("Name"), "");
			tabIdxNames.put(id, name);
			Drawable icon = PPTheme.drawableForResourceID("tab_" + tab.stringForKey("Name"));
			switch (tab.stringForKey("Type"))
			{
				case "web":
				{
					// A web tab is added only when its URL resolves against the config URL.
					if (URLUtils.URLWithString(tab.stringForKey("URL"), PPConfig.sharedConfig().configURL) != null)
					{
						this.addTab(menu, id, name, icon);
						tabIdxConfig.put(id, tab);
					}
					else
						--j;
					break;
				}
				case "storefront":
				{
					this.addTab(menu, id, name, icon);
            		tabIdxConfig.put(id, tab);
					tabIdxStorefront = id;
					break;
				}
				case "document":
				{
					// A document tab needs a non-empty Edition ID to be shown.
					String editionId = tab.stringForKey("Edition ID");
					if (!TextUtils.isEmpty(editionId))
					{
						tabIdxConfig.put(id, tab);
						tabIdxEditions.put(id, editionId);
						this.addTab(menu, id, name, icon);
					}
					else
						--j;
					break;
				}
				case "settings":
				{
            		this.addTab(menu, id, name, icon);
            		tabIdxConfig.put(id, tab);
					tabIdxSettings = id;
					break;
				}
				case "scrapbook":
				{
            		this.addTab(menu, id, name, icon);
            		tabIdxConfig.put(id, tab);
					tabIdxScrapbook = id;
					break;
				}
				case "search":
				{
            		this.addTab(menu, id, name, icon);
					// Search tabs are not stored in tabIdxConfig, so only this id identifies them.
					tabIdxSearch = id;
					break;
				}
				default:
					// Unknown types are dropped without using up an id.
					--j;
					break;
			}
		}
	}
	
    @Override
    public boolean onNavigationItemSelected(MenuItem item) 
	{
		// Selections made through setSelectedTab are accepted without opening anything.
		if (internalNavigation)
			return true;
        
		AppDelegate delegate = (AppDelegate)(Application.delegate());		
		int id = item.getItemId();
        // Every tap is tracked, including a tap on the already selected tab, which then returns
        // false.
        KGAnalyticsManager.sharedInstance().trackTabTapped(tabIdxNames.get(id));
		if (id == this.getSelectedItemId())
			return false;
		else if (id == tabIdxStorefront)
			delegate.returnToDocumentPicker();
		else if (id == tabIdxScrapbook)
			delegate.openScrapbook();
		else if (id == tabIdxSettings)
			delegate.showSettings();
		else if (id == tabIdxSearch)
			delegate.openGlobalSearch();
		else 
		{
			// Web and document tabs are resolved from the stored config, and returning false keeps
			// the previous item selected, e.g. when the edition's document is not found.
			Dictionary tab = tabIdxConfig.get(id);
			switch (tab.stringForKey("Type"))
			{
				case "web":
				{
					delegate.openWebViewTab(tab);
					break;
				}
				case "document":
				{
					String editionId = tabIdxEditions.get(id);
					Document document = DocumentManager.sharedManager().documentWithUuid(editionId);
					if (document != null)
						((AppDelegate)(Application.delegate())).openDocument(document);
					else
						return false;
						
					break;
				}
				default:
					return false;
			}
		}
			
		return true;
	}
	
	public void setSelectedTab(String type, String name)
	{
		// setSelectedItemId invokes the item-selected listener, so the flag stops that call from
		// reaching the delegate.
		internalNavigation = true;
		switch (type)
		{
			case "web":
				// The first config entry whose Name matches is selected, and tabIdxConfig also
				// holds storefront, settings, scrapbook and document entries, so any of these can
				// match.
				for (int id: tabIdxConfig.keySet())
				{
					if (tabIdxConfig.get(id).stringForKey("Name").equals(name))
					{
						this.setSelectedItemId(id);
						break;
					}
				}
				break;
				
			case "storefront":
				// -1 means no tab of this type was configured, so nothing is selected.
				if (tabIdxStorefront != -1)
					this.setSelectedItemId(tabIdxStorefront);
				break;
				
			case "scrapbook":
				if (tabIdxScrapbook != -1)
					this.setSelectedItemId(tabIdxScrapbook);
				break;
				
			case "settings":
			if (tabIdxSettings != -1)
				this.setSelectedItemId(tabIdxSettings);
			break;
			
			case "search":
			if (tabIdxSearch != -1)
				this.setSelectedItemId(tabIdxSearch);
			break;
			
			case "document":
				// Document tabs match on Edition ID, and TextUtils.equals tolerates a null name.
				for (int id: tabIdxEditions.keySet())
				{
					if (TextUtils.equals(tabIdxEditions.get(id), name))
					{
						this.setSelectedItemId(id);
						break;
					}
				}
				break;
		}
		
		internalNavigation = false;
	}
	
	/**
	 * With no name, the document type finds no match, since every stored edition id is non-empty.
	 */
	public void setSelectedTab(String type)
	{
		this.setSelectedTab(type, null);
	}
	
	/**
	 * -1 marks a tab type absent from the configuration, since menu ids start at 0.
	 */
	private int tabIdxStorefront = -1;
	private int tabIdxScrapbook = -1;
	private int tabIdxSettings = -1;
	private int tabIdxSearch = -1;
	
	/**
	 * Tab titles by item id, used as the analytics label when a tab is tapped.
	 */
	private HashMap<Integer, String> tabIdxNames = new HashMap<Integer, String>();
	private HashMap<Integer, String> tabIdxEditions = new HashMap<Integer, String>();
	private HashMap<Integer, Dictionary> tabIdxConfig = new HashMap<Integer, Dictionary>();
	
	/**
	 * True only while setSelectedTab is running.
	 */
	private boolean internalNavigation;
}
