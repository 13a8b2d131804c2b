/*
 * Answers toolbar questions for the built-in action names: whether an icon is visible, which
 * drawable and label string it uses, which drawable marks its selected state, and what a click
 * does. Every lookup lowercases the name before matching it, so matching is case-insensitive.
 * Visibility comes from flags in the shared PPConfig and, for the account icon, from the shared
 * purchases manager. Clicks that this class acts on are passed to the AppDelegate returned by
 * Application.delegate(). Names it does not know give 0 or false.
 */
package com.altero.pugpig.ui.toolbar;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;

import java.util.Locale;
import java.util.Map;

public class PPToolbarIcons implements PPToolbarIconsProvider {
	// visible types
	public static final String SHOW_NEVER  = "never";
	/**
	 * SHOW_NEVER and this constant are the visibility words PPToolbarIconsHelper recognises, on
	 * their own in iconAction (giving 0 and 2) and as a trailing ":never" or ":always" suffix in
	 * iconSplitFromAction.
	 */
	public 		 static final String SHOW_ALWAYS = "always";
	// icon types
	public static final String ICON_HOME =  "home";
	public static final String ICON_ARCHIVE =  "archive";
	public static final String ICON_SHARE =  "share";
	public static final String ICON_BACK =  "back";
	public static final String ICON_BACK_TABLE_OF_CONTENTS =  "backtableofcontents";
	public static final String ICON_SEARCH =  "search";
	public static final String ICON_AUDIO_PLAYER =  "audio";
	public static final String ICON_AUDIO_ARTICLE =  "audioarticle";
	public static final String ICON_FILTERS =  "filtermenu";
	public static final String ICON_TABLE_OF_CONTENTS =  "tableofcontents";
	private static final String ICON_SCRAPBOOK =  "scrapbook";
	public static final String ICON_SCRAPBOOK_TOGGLE =  "scrapbooktoggle";
	public static final String ICON_SCRAPBOOK_DIRECT_TOGGLE =  "scrapbookdirecttoggle";
	public static final String ICON_THUMBNAILS =  "thumbnails";
	public static final String ICON_TEXTRESIZE =  "textresize";
	public static final String ICON_NIGHTMODE_TOGGLE =  "nightmodetoggle";
	public static final String ICON_TEXTRESIZE_DYNAMIC =  "textresizedynamic";
	public static final String ICON_DELETE =  "delete";
	public static final String ICON_GLOBALSEARCH =  "globalsearch";
	public static final String ICON_UPDATE =  "update";
	public static final String ICON_REORDER =  "reorder";
	private static final String ICON_EDIT =  "edit";
	private static final String ICON_DONE =  "done";
	private static final String ICON_REFRESH = "refresh";
	private static final String ICON_SETTINGS = "settings";
	private static final String ICON_ACCOUNT = "account";

	/**
	 * Needs no toolbar reference, because all answers come from shared config and the app
	 * delegate.
	 */
	@Override
	public void init(PPToolbar toolbar) {

	}

	/**
	 * Never takes part in context updates; it always reports the update as not handled.
	 */
	@Override
	public boolean updateWithContext(String string, Map dictionary) {
		return false;
	}

	@Override
	public int iconAction(String iconName) {
		return PPToolbarIconsHelper.iconAction(iconName);
	}

	@Override
	public boolean iconVisible(final String string) {
        // Unlike the other lookups, this one has no null check, so a null name throws
        // NullPointerException.
        String lower = string.toLowerCase(Locale.getDefault());
		switch (lower) {
		// The filter menu breaks out of the switch to the final return true, so it is always
		// visible.
		case ICON_FILTERS:
            break;
		case ICON_ARCHIVE:
            // Archive and refresh are exclusive: with a storefront only archive shows, and without
            // one only refresh shows.
            return PPConfig.sharedConfig().hasStorefront();
		case ICON_REFRESH:
		    return !PPConfig.sharedConfig().hasStorefront();
		case ICON_TEXTRESIZE:
		case ICON_TEXTRESIZE_DYNAMIC:
            return PPConfig.sharedConfig().enableTextResize();
		case ICON_SCRAPBOOK_TOGGLE:
		case ICON_SCRAPBOOK_DIRECT_TOGGLE:
		case ICON_SCRAPBOOK:
            return PPConfig.sharedConfig().hasScrapbook();
        case ICON_SEARCH:
            return PPConfig.sharedConfig().enableSearch();
		case ICON_ACCOUNT: {
			// The account icon shows if the purchases manager has providers or can sell a
			// subscription.
			PPPurchasesManager manager = PPPurchasesManager.sharedManager();
			return (manager.hasPugpigProviders() || manager.canBuySubscription());
		}
		case ICON_NIGHTMODE_TOGGLE:
			// Night mode follows the config flag; the cases below on this line onward are always
			// visible.
			return PPConfig.sharedConfig().enableNightMode();		case ICON_HOME:
		case ICON_SHARE:
		case ICON_BACK:
		case ICON_BACK_TABLE_OF_CONTENTS:
		case ICON_TABLE_OF_CONTENTS:
		case ICON_AUDIO_PLAYER:
		case ICON_AUDIO_ARTICLE:
		case ICON_THUMBNAILS:
		case ICON_SETTINGS:
		case ICON_GLOBALSEARCH:
		case ICON_EDIT:
		case ICON_DELETE:
		case ICON_DONE:
		case ICON_UPDATE:
		case ICON_REORDER:
            return true;
		default:
			// Unknown names are hidden.
			return false;
		}
        return true;
	}

	@Override
	public int iconResourceID(String string) {
		// 0 means no drawable for this name.
		if (string == null)
			return 0;

        String lower = string.toLowerCase(Locale.getDefault());
		switch (lower) {
		case ICON_HOME:
			return R.drawable.home;
		case ICON_ARCHIVE:
			return R.drawable.archive;
		case ICON_SHARE:
			return R.drawable.share;
		case ICON_BACK:
			return R.drawable.back;
		// Back-to-contents reuses the plain back drawable; the label lookup below does the same.
		case ICON_BACK_TABLE_OF_CONTENTS:
			return R.drawable.back;
		case ICON_FILTERS:
			return R.drawable.filters;
		case ICON_SEARCH:
			return R.drawable.search;
		case ICON_AUDIO_PLAYER:
			return R.drawable.audio;
		case ICON_AUDIO_ARTICLE: {
				// A theme drawable named "audioarticle" takes priority when the lookup gives a
				// non-zero id; otherwise the generic audio drawable is used.
				int id =PPTheme.getResourceID("audioarticle", "drawable");
				if (id != 0)
					return id;
				return R.drawable.audio;
			}
		case ICON_TABLE_OF_CONTENTS:
			return R.drawable.contents;
		case ICON_SCRAPBOOK:
			return R.drawable.scrapbook;
		case ICON_SCRAPBOOK_TOGGLE:
			// Both scrapbook toggles share the save drawable; their selected state swaps to saved.
			return R.drawable.save;
		case ICON_SCRAPBOOK_DIRECT_TOGGLE:
			return R.drawable.save;
		case ICON_TEXTRESIZE:
			return R.drawable.textresize;
		case ICON_NIGHTMODE_TOGGLE:
			// The unselected state shows the enable drawable, and selectedIconResourceID supplies
			// the disable one.
			return R.drawable.nightmodeenable;
		case ICON_TEXTRESIZE_DYNAMIC:
			return R.drawable.textresize;
		case ICON_DELETE:
			return R.drawable.trash;
		case ICON_UPDATE:
			return R.drawable.download;
		case ICON_THUMBNAILS:
			return R.drawable.thumbs;
		case ICON_SETTINGS:
			return R.drawable.settings;
		case ICON_GLOBALSEARCH:
			return R.drawable.globalsearch;
		case ICON_REFRESH:
			return R.drawable.refresh;
		case ICON_EDIT:
			return R.drawable.edit;
		case ICON_DONE:
			return R.drawable.done;
		case ICON_REORDER:
			return R.drawable.reorder;
		case ICON_ACCOUNT:
			return R.drawable.account;
		default:
			return 0;
		}
	}

	@Override
	public int textResourceID(String string) {
		// A null name has no label and returns 0.
		if (string == null)
			return 0;

        String lower = string.toLowerCase(Locale.getDefault());
		switch (lower) {
		case ICON_HOME:
			return R.string.pugpig_toolbar_icon_home;
		case ICON_ARCHIVE:
			return R.string.pugpig_toolbar_icon_archive;
		case ICON_SHARE:
			return R.string.pugpig_toolbar_icon_share;
		case ICON_BACK:
			return R.string.pugpig_toolbar_icon_back;
		case ICON_BACK_TABLE_OF_CONTENTS:
			return R.string.pugpig_toolbar_icon_back;
		case ICON_FILTERS:
			return R.string.pugpig_toolbar_icon_filtermenu;
		case ICON_SEARCH:
			return R.string.pugpig_toolbar_icon_search;
		case ICON_AUDIO_PLAYER:
			return R.string.pugpig_toolbar_icon_audio;
		case ICON_AUDIO_ARTICLE:
			return R.string.pugpig_toolbar_icon_audio_article;
		case ICON_TABLE_OF_CONTENTS:
			return R.string.pugpig_toolbar_icon_tableofcontents;
		case ICON_SCRAPBOOK:
			return R.string.pugpig_toolbar_icon_scrapbook;
		case ICON_SCRAPBOOK_TOGGLE:
			return R.string.pugpig_toolbar_icon_scrapbook_item;
		case ICON_SCRAPBOOK_DIRECT_TOGGLE:
			return R.string.pugpig_toolbar_icon_scrapbook_item;
		case ICON_TEXTRESIZE:
			return R.string.pugpig_toolbar_icon_textresize;
		case ICON_NIGHTMODE_TOGGLE:
			return R.string.pugpig_toolbar_icon_nightmode;
		case ICON_TEXTRESIZE_DYNAMIC:
			return R.string.pugpig_toolbar_icon_textresize_dynamic;
		case ICON_DELETE:
			return R.string.pugpig_toolbar_icon_delete;
		case ICON_UPDATE:
			return R.string.pugpig_toolbar_icon_update;
		case ICON_THUMBNAILS:
			return R.string.pugpig_toolbar_icon_thumbnails;
		case ICON_SETTINGS:
			return R.string.pugpig_toolbar_icon_settings;
		case ICON_GLOBALSEARCH:
			return R.string.pugpig_toolbar_icon_globalsearch;
		case ICON_REFRESH:
			return R.string.pugpig_toolbar_icon_refresh;
		case ICON_EDIT:
			return R.string.pugpig_toolbar_icon_edit;
		case ICON_DONE:
			return R.string.pugpig_toolbar_icon_done;
		case ICON_REORDER:
			return R.string.pugpig_toolbar_icon_reorder;
		case ICON_ACCOUNT:
			return R.string.pugpig_toolbar_icon_account;
		default:
			return 0;
		}
	}


	@Override
	public int selectedIconResourceID(String string) {
		if (string == null)
			return 0;

        String lower = string.toLowerCase(Locale.getDefault());
		switch (lower) {
		case ICON_SCRAPBOOK_TOGGLE:
			return R.drawable.saved;
		case ICON_SCRAPBOOK_DIRECT_TOGGLE:
			return R.drawable.saved;
		case ICON_NIGHTMODE_TOGGLE:
			return R.drawable.nightmodedisable;
		case ICON_EDIT:
			return R.drawable.done;
		case ICON_REORDER:
			return R.drawable.done;
		default:
			return 0;
		}

	}

	@Override
	public boolean handleClick(String string) {
		// False means this provider did not handle the click.
		if (string == null)
			return false;

        String lower = string.toLowerCase(Locale.getDefault());
		switch (lower) {
		case ICON_HOME:
			// Reports whatever returnToDocumentPicker returns.
			return ((AppDelegate) Application.delegate()).returnToDocumentPicker();
		case ICON_ARCHIVE:
			// Icons returning false here take no action in this class.
			return false;
		case ICON_SHARE:
			return false;
		case ICON_BACK:
			return false;
		case ICON_FILTERS:
			return false;
		case ICON_SEARCH:
			return false;
		case ICON_AUDIO_PLAYER:
			return ((AppDelegate) Application.delegate()).openAudioPlayer();
		case ICON_AUDIO_ARTICLE:
			return false;
		case ICON_SCRAPBOOK:
			return ((AppDelegate) Application.delegate()).openScrapbook();
		case ICON_SCRAPBOOK_TOGGLE:
			return false;
		case ICON_SCRAPBOOK_DIRECT_TOGGLE:
			return false;
		case ICON_TEXTRESIZE:
			return false;
		case ICON_NIGHTMODE_TOGGLE:
			return false;
		case ICON_TEXTRESIZE_DYNAMIC:
			return false;
		case ICON_DELETE:
			return false;
		case ICON_UPDATE:
			return false;
		case ICON_THUMBNAILS:
			return false;
		case ICON_SETTINGS:
		case ICON_ACCOUNT:
			// Settings and account both open the settings screen.
			return ((AppDelegate) Application.delegate()).showSettings();
		case ICON_GLOBALSEARCH:
			((AppDelegate) Application.delegate()).openGlobalSearch();
			return true;
		case ICON_REFRESH:
			// Refresh reports whether the delegate updated the current document.
			return ((AppDelegate) Application.delegate()).updateCurrentDocument();
		case ICON_EDIT:
			return false;
		case ICON_DONE:
			return false;
		case ICON_REORDER:
			return false;
		case ICON_TABLE_OF_CONTENTS:
		case ICON_BACK_TABLE_OF_CONTENTS:
			return false;
		default:
			return false;
		}
	}
}
