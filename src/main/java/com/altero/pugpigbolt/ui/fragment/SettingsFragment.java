/*
 * Builds a settings screen from the JSON "menu" array of one configured tab, where each entry's
 * "type" picks a factory that builds a row and consecutive entries with the same groupname share
 * one category. Row clicks pass through a wrapper that records analytics and then usually launch
 * an activity from intentForField, which is also public so deep links can build the same intents.
 * Callbacks registered in onCreateView, keyed by this fragment's hashCode, refresh the account
 * rows, the banners and the custom icon row when auth state changes, and onDestroy removes them.
 * The list's scroll state is saved on pause into a static field and restored when the list is
 * recreated. Row styling comes from the app theme through SettingsPreference and its subclasses.
 */
package com.altero.pugpigbolt.ui.fragment;

import static com.altero.pugpigbolt.App.getAnalytics;
import static com.altero.pugpigbolt.ui.util.Display.dpToPixels;
import static com.altero.pugpigbolt.util.StringUtils.autoArchiveStringFromTemporalAmount;
import static com.altero.pugpigbolt.util.StringUtils.getEnglishFormattedLocalisableString;
import static com.altero.pugpigbolt.util.StringUtils.getLocalisableString;
import static com.altero.pugpigbolt.util.StringUtils.getNamedLocalisableString;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.slider.Slider;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.CommandHandler;
import com.altero.pugpigbolt.ui.CustomIconsActivity;
import com.altero.pugpigbolt.ui.CustomSettingsActivity;
import com.altero.pugpigbolt.ui.EditTimelinesActivity;
import com.altero.pugpigbolt.ui.LogActivity;
import com.altero.pugpigbolt.ui.SavedTimelineActivity;
import com.altero.pugpigbolt.ui.SubscribeActivity;
import com.altero.pugpigbolt.ui.WebContentActivity;
import com.altero.pugpigbolt.ui.util.LogOutForm;
import com.altero.pugpigbolt.util.BitmapUtils;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.net.URL;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragmentCompat {
	/**
	 * Prefix joined with a menu item's groupname to form category keys; an item with no groupname
	 * gets the bare prefix as its key, so every ungrouped item compares equal.
	 */
	private static final String PREFERENCE_CATEGORY = "PREFERENCE_CATEGORY";
	/**
	 * Key for the tab name in the fragment arguments and on every intent built by intentForField.
	 */
	public static final String TAB_NAME = "TAB_NAME";

	/**
	 * Intent extra carrying the menu item name (null for the version row) on intents from
	 * intentForField.
	 */
	public static final String SETTINGS_KEY = "SETTINGS_KEY";

	/**
	 * Static, so one scroll state is shared by every instance of this fragment whatever its tab;
	 * written in onPause and read back in onCreateRecyclerView.
	 */
	private static Parcelable layoutState;

	/**
	 * Theme and config are read once, when the fragment object is constructed.
	 */
	private final BoltTheme theme = App.getTheme();
	private final BoltConfig config = App.getConfig();

	/**
	 * Banners built in onCreatePreferences are kept here so updateAuthenticationPreferences can
	 * redraw each one, because their text and image can come from user info that changes with
	 * sign-in.
	 */
	private final List<CustomBannerPreference> customBannerPreferences = new ArrayList<>();

	/**
	 * Set only through create and not kept in the arguments, so a fragment the system recreates
	 * without create has no listener.
	 */
	private Runnable onCreateViewListener;
	private String settingsName;
	/**
	 * Key of the category holding the account rows; it stays null until an account item is built,
	 * and while null updateAuthenticationPreferences skips the account refresh.
	 */
	private String accountCategoryKey;

	/**
	 * Constant names must match the menu JSON "type" strings exactly because valueOf is used, and
	 * they double as preference keys for findPreference. voucher, link_subscription, store and
	 * store_subscriptions are only keys for rows built inside populateAccountPreferences; as menu
	 * types they reach the default case and add nothing.
	 */
	private enum PreferenceType {
		account,
		custom_banner,
		custom_icon,
		darkmode,
		edition_auto_archive,
		edition_downloader,
		edittimelines,
		link_subscription,
		store,
		store_subscriptions,
		saved_timeline,
		textresize,
		url,
		version,
		voucher,
		web,
		zendesk_helpdesk,
		zendesk_tickets
	}

	/**
	 * The tab name goes into the arguments Bundle so it survives recreation, while the listener is
	 * only held in a field.
	 */
	public static SettingsFragment create(String tabName, Runnable onCreateViewListener) {
		SettingsFragment fragment = new SettingsFragment();

		final Bundle extras = new Bundle();
		extras.putString(TAB_NAME, tabName);
		fragment.setArguments(extras);

		fragment.setOnCreateViewListener(onCreateViewListener);
		return fragment;
	}

	private void setOnCreateViewListener(Runnable listener) {
		onCreateViewListener = listener;
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// A fresh screen is built on every call and always installed, even when the config gives
		// no menu.
		final Context context = getPreferenceManager().getContext();
		final PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(context);

		// With no saved state, the arguments written by create supply TAB_NAME instead.
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}

		// getString can still return null when the bundle lacks the key, which is why onStart
		// treats both null and empty as unknown.
		settingsName = (savedInstanceState == null) ? "" : savedInstanceState.getString(TAB_NAME);

		final BoltConfig.CustomTab tabConfig = App.getConfig().tab(settingsName);
		// A missing tab or tab without parameters gives an empty screen instead of an error; the
		// same happens below when "menu" is absent.
		if (tabConfig == null || tabConfig.parameters == null) {
			setPreferenceScreen(preferenceScreen);
			return;
		}

		final JSONArray menuItems = tabConfig.parameters.optJSONArray("menu");
		if (menuItems == null) {
			setPreferenceScreen(preferenceScreen);
			return;
		}

		PreferenceCategory category = null;

		// Items are walked in order, and a new category starts whenever the groupname differs from
		// the previous item's. For groups A, A, B, A this gives three categories A, B, A, with the
		// two A categories sharing one key.
		for (int index = 0; index < menuItems.length(); index++) {
			final JSONObject menuItem = menuItems.optJSONObject(index);

			final String type = menuItem.optString("type");
			final PreferenceType preferenceType;

			// Unknown types are skipped before any category is made, so they never open an empty
			// section.
			try {
				preferenceType = PreferenceType.valueOf(type);
			} catch (IllegalArgumentException exception) {
				continue;
			}

			final String group = menuItem.optString("groupname", "");
			final String name = menuItem.optString("name", "");
			final String groupKey = PREFERENCE_CATEGORY + group;

			// When leaving a category that ended up empty, for example because dark mode was
			// unavailable and its factory returned null, the category is dropped from the screen.
			if (category == null || !groupKey.equals(category.getKey())) {
				if (category != null && category.getPreferenceCount() == 0) {
					preferenceScreen.removePreference(category);
				}

				// The section title is looked up under "settings_section_<group>"; a blank result
				// collapses the header in createPreferenceCategory.
				category = createPreferenceCategory(context, getNamedLocalisableString(String.format("settings_section_%s", group)));
				category.setKey(groupKey);
				preferenceScreen.addPreference(category);
			}

			// Each case returns one row to add, or null. The account case adds its own rows
			// straight to the category, with fixed keys, and yields null.
			final Preference preference =
				switch (preferenceType) {
					case account -> {
						accountCategoryKey = groupKey;
						populateAccountPreferences(category, name);
						yield null;
					}
					case web -> createWebPreferences(name);
					case version -> createVersionPreference();
					case custom_banner -> createCustomBannerPreference(name, menuItem.optJSONObject("parameters"));
					case textresize -> createTextResizePreference(context, name);
					case darkmode -> populateDarkModePreferences(name);
					case edittimelines -> createTimelinePreference(name);
					case saved_timeline -> createSavedTimelinePreference(name);
					// Both helpdesk types go to the same analytics provider, and the enum
					// constant's name is the command it runs.
					case zendesk_helpdesk, zendesk_tickets -> createCustomProviderPreference(name, preferenceType.name(), "AnalyticsZendesk");
					case custom_icon -> createCustomIconPreference(name);
					case url -> createUrlPreference(name);
					case edition_auto_archive -> createEditionAutoArchivePreferences(name);
					case edition_downloader -> createEditionDownloaderPreference(name);
					default -> null;
				};

			// The raw type string becomes the key, which is what findPreference uses later for the
			// edittimelines and custom_icon rows.
			if (preference != null) {
				preference.setKey(type);
				category.addPreference(preference);
			}
		}

		setPreferenceScreen(preferenceScreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Runs before the view is inflated, on every view creation.
		if (onCreateViewListener != null)
			onCreateViewListener.run();

		final Auth auth = App.getAuth();
		// hashCode is the registration id, so onDestroy can remove exactly these entries; auth
		// changes refresh the account rows and banners, and icon changes toggle the custom icon
		// row.
		auth.addOnAuthChanged(hashCode(), user -> updateAuthenticationPreferences());
		auth.addOnCustomIconsChanged(hashCode(), this::updateCustomIconPreferences);

		// The base class inflates the list; the background colour is then set on the returned root
		// view.
		final View view = super.onCreateView(inflater, container, savedInstanceState);
		view.setBackgroundColor(theme.getSettings_backgroundColour());

		final Context context = getContext();
		if (context != null) {
			// The divider drawable is recoloured with the theme separator colour; SRC_ATOP keeps
			// its shape and alpha but replaces its colour.
			final Drawable divider = ResourcesCompat.getDrawable(context.getResources(), R.drawable.preference_list_divider, context.getTheme());
			if (divider != null) {
				divider.setColorFilter(App.getTheme().getSettings_list_separator_colour(), PorterDuff.Mode.SRC_ATOP);
				setDivider(divider);
			}
		}

		// The edit-timelines row is shown only when at least one timeline tab has more than one
		// authorised feed for its group, and a failed result counts as false. For example,
		// timeline tabs with one and three feeds make it visible. Observation follows the view
		// lifecycle, so it stops when the view is destroyed.
		final Preference preference = findPreference(PreferenceType.edittimelines.name());
		if (preference != null) {
			App.getCatalogFeed().getState().observe(
				getViewLifecycleOwner(),
				result -> preference.setVisible(App.getConfig().tabs.stream().anyMatch(tab ->
					tab.type == BoltConfig.TabType.timeline &&
						result.filteredByAuthorisedFeedsForGroup(tab.name)
							.fold(feeds -> feeds.size() > 1, failure -> false))));
		}

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The screen name is "/t/<tab>", or "/t/UNKNOWN" when the tab name is null or empty.
		final String screenNamePart = settingsName == null || settingsName.isEmpty() ? "UNKNOWN" : settingsName;
		getAnalytics().setScreen(getActivity(), String.format(Locale.US, "/t/%s", screenNamePart), null, null);
	}

	@Override
	public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		// Restores the state saved at the last pause of any instance; before any pause the saved
		// state is still null.
		RecyclerView recyclerView = super.onCreateRecyclerView(inflater, parent, savedInstanceState);
		if (recyclerView.getLayoutManager() != null) {
			recyclerView.getLayoutManager().onRestoreInstanceState(layoutState);
		}
		return recyclerView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// getListView can be null when no view exists, so nothing is saved then.
		final RecyclerView.LayoutManager layoutManager = getListView() != null ? getListView().getLayoutManager() : null;
		if (layoutManager != null) {
			layoutState = layoutManager.onSaveInstanceState();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Removes the two callbacks onCreateView registered, using the same hashCode id.
		final Auth auth = App.getAuth();
		auth.removeOnAuthChanged(hashCode());
		auth.removeOnCustomIconsChanged(hashCode());
	}

	private PreferenceCategory createPreferenceCategory(Context context, String title) {
		// The anonymous subclass reads the header font and colours once, when the category is
		// created, not on each bind.
		final PreferenceCategory category = new PreferenceCategory(context) {
			final Typeface font = theme.getSettings_list_sectionHeader_font();
			final int headerColour = theme.getSettings_list_sectionHeader_font_colour();
			final int detailColour = theme.getSettings_list_sectionDetail_font_colour();

			@Override
			public void onBindViewHolder(PreferenceViewHolder holder) {
				super.onBindViewHolder(holder);

				// A category with neither title nor summary is collapsed to zero height. Otherwise
				// it is styled and its height reset to WRAP_CONTENT, because a recycled holder may
				// still carry the zero height from a collapsed category.
				if (TextUtils.isEmpty(getTitle()) && TextUtils.isEmpty(getSummary())) {
					holder.itemView.getLayoutParams().height = 0;
					holder.itemView.setMinimumHeight(0);
				} else {
					final TextView textTitle = (TextView) holder.findViewById(android.R.id.title);
					textTitle.setTextColor(headerColour);
					textTitle.setTypeface(font);

					final TextView textSummary = (TextView) holder.findViewById(android.R.id.summary);
					// The summary may wrap, so account messages set as category summaries show in
					// full.
					textSummary.setSingleLine(false);
					textSummary.setTextColor(detailColour);
					textSummary.setTypeface(font);

					holder.itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
			}
		};

		category.setTitle(title);
		category.setIconSpaceReserved(false);

		return category;
	}

	/**
	 * Overload for rows that need no extra binding.
	 */
	private Preference createPreference(Context context, String title, String summary, Preference.OnPreferenceClickListener listener) {
		return createPreference(context, title, summary, listener, null);
	}

	/**
	 * The callback runs after SettingsPreference has applied the theme, so it can override that
	 * styling, as the version row does with its background.
	 */
	private Preference createPreference(Context context, String title, String summary,
                                        Preference.OnPreferenceClickListener listener,
                                        IRunnableWith<PreferenceViewHolder> viewHolderCallback) {
		final Preference preference = new SettingsPreference(context) {
			@Override
			public void onBindViewHolder(PreferenceViewHolder holder) {
				super.onBindViewHolder(holder);

				if (viewHolderCallback != null) {
					viewHolderCallback.run(holder);
				}
			}};

		preference.setTitle(title);
		preference.setSummary(summary);
		preference.setOnPreferenceClickListener(listener);
		preference.setIconSpaceReserved(false);
		return preference;
	}

	private Preference createVersionPreference() {
		// A non-empty build number is appended to the version code: code 123 with build "45" gives
		// "123 build 45", while an empty build leaves "123".
		final String appBuild = getResources().getString(R.string.bitrise_build_number);
		String stringVersionCode = Integer.toString(getResources().getInteger(R.integer.app_version_code));
		if (!appBuild.isEmpty()) {
			stringVersionCode = stringVersionCode + " build " + appBuild;
		}

		// The first line holds the version name and code string; the second holds the remaining
		// version values from App and the config.
		final String message  = String.format("%s\n%s",
				getEnglishFormattedLocalisableString(R.string.version_info_title, App.getContext().getString(R.string.app_version_name), stringVersionCode),
				getEnglishFormattedLocalisableString(R.string.version_info_message, "3.23.2", "8b0d6b99", App.getBoltTimelineOrStorefrontVersion(), App.getConfig().version));

		// Long press opens the log screen; returning true consumes the long press so no click is
		// also delivered.
		final View.OnLongClickListener longClickListener = v -> {
			launchActivity(new Intent(v.getContext(), LogActivity.class));
			return true;
		};

		// Opens the internal settings after enough taps within three seconds
		final Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {
			// Worked example: taps at 0, 0.5, 1, 1.5 and 2 seconds. The first tap sets the start
			// time and every tap inside 3000 ms adds one, so the fifth opens the screen and resets
			// both fields. If the count is 3 and the next tap comes at 3.2 seconds, both fields
			// reset, that tap does not count, and the following tap starts a new window.
			final int CLICKS_NEEDED = 5;
			int internalSettingsTriggerCount = 0;
			long internalSettingsTriggerStartTime = 0;

			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (internalSettingsTriggerStartTime == 0) {
					internalSettingsTriggerStartTime = new Date().getTime();
				}

				if (internalSettingsTriggerCount < CLICKS_NEEDED) {
					if ((new Date().getTime() - internalSettingsTriggerStartTime) < 3000) {
						internalSettingsTriggerCount++;
					} else {
						internalSettingsTriggerStartTime = 0;
						internalSettingsTriggerCount = 0;
					}
				}

				if (internalSettingsTriggerCount >= CLICKS_NEEDED) {
					internalSettingsTriggerStartTime = 0;
					internalSettingsTriggerCount = 0;
					// The version type maps to CustomSettingsActivity; the name is null, so
					// SETTINGS_KEY is null on the intent.
					launchActivity(intentForField(null, settingsName, PreferenceType.version, getActivity()));
				}

				// Returning false leaves the click unconsumed, so the preference's default click
				// handling still runs.
				return false;
			}
		};

		// No title; the two-line message is the summary, and the transparent background overrides
		// the row colour set by SettingsPreference.
		return createPreference(getContext(), null, message, clickListener, viewHolder -> {
			viewHolder.itemView.setOnLongClickListener(longClickListener);
			viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
		});
	}

	private Preference createWebPreferences(String name) {
		// Title comes from "settings_menu_<name>"; a click opens the web page whose URL
		// intentForField looks up from the item name.
		final String title = getSettingsItemTitle(name);

		final Preference.OnPreferenceClickListener clickListener = createSettingsItemClickListener(name, settingsName, preference ->
		{
			if (getActivity() != null) {
				launchActivity(intentForField(name, settingsName, PreferenceType.web, getActivity()));
			}

			return true;
		});

		return createPreference(getContext(), title, null, clickListener);
	}

	private CustomBannerPreference createCustomBannerPreference(String name, JSONObject parameters) {
		// populate only stores the name and parameters here, because no view holder exists yet;
		// the drawing happens when the row is bound.
		final CustomBannerPreference bannerPreference = new CustomBannerPreference(getContext());
		bannerPreference.populate(name, parameters);
		customBannerPreferences.add(bannerPreference);

		return bannerPreference;
	}

	/**
	 * Adds up to five rows directly to the category, each with a fixed key: account, voucher if a
	 * voucher intent exists, link subscription, store, and store subscriptions if the store is
	 * available. updateAccountPreferences then sets their titles, summaries and visibility, and
	 * later refreshes find the same rows by those keys.
	 */
	private void populateAccountPreferences(PreferenceCategory category, String name) {
		final Context context = getContext();
		final Auth auth = App.getAuth();

		final Preference.OnPreferenceClickListener clickAccountListener = createSettingsItemClickListener(name, settingsName, preference ->
		{
			// Returns true even when detached from an activity, so the click is still consumed.
			if (getActivity() == null) {
				return true;
			}

			// Sign-in or sign-out is chosen from the current third-party auth state, the same test
			// that sets the row's title in updateAccountPreferences.
			if (!auth.isAuthorisedByThirdParty()) {
				final String source = "Settings";
				App.getAnalytics().trackLoginSelected(null, source);
				auth.launchLoginActivity(getActivity());
			} else {
				LogOutForm.show(getActivity(), null);
			}

			return true;
		});

		final Preference accountPreference = createPreference(context, null, null, clickAccountListener);
		accountPreference.setKey(PreferenceType.account.name());
		category.addPreference(accountPreference);

		final Preference voucherPreference;
		// The voucher intent is fetched once while the screen is built and reused for every click.
		final Intent voucherIntent = auth.getVoucherCodeIntent(context);
		if (voucherIntent != null) {
			final Preference.OnPreferenceClickListener clickVoucherListener = createSettingsItemClickListener(name, settingsName, preference -> {
				launchActivity(voucherIntent);
				return true;
			});

			voucherPreference = createPreference(context, getLocalisableString(R.string.settings_voucher_code), null, clickVoucherListener);
			voucherPreference.setKey(PreferenceType.voucher.name());
			category.addPreference(voucherPreference);
		} else {
			voucherPreference = null;
		}

		final Preference.OnPreferenceClickListener clickLinkListener = createSettingsItemClickListener(name, settingsName, preference -> {
			// The link intent is fetched at click time; a null intent means the click does nothing
			// beyond analytics.
			final Intent intent = auth.getLinkSubscriptionIntent(getActivity());
			if (intent != null) {
				launchActivity(intent);
			}

			return true;
		});

		final Preference linkPreference = createPreference(context,
			getLocalisableString(R.string.settings_link_subscription),
			getLocalisableString(R.string.settings_link_subscription_subtitle),
			clickLinkListener);
		linkPreference.setKey(PreferenceType.link_subscription.name());
		category.addPreference(linkPreference);

		final Preference.OnPreferenceClickListener clickStoreSubscriptionListener = createSettingsItemClickListener(name, settingsName, preference ->
		{
			// Eligibility is checked again at click time, because auth state may have changed
			// since visibility was last set.
			if (auth.isEligibleForStoreSubscriptionPurchase()) {
				App.getAnalytics().trackSubscriptionClicked();
				launchActivity(new Intent(getActivity(), SubscribeActivity.class));
			}

			return true;
		});

		// Title and summary start empty; updateAccountPreferences fills them.
		final Preference storeSubscriptionPreference = createPreference(context, null, null, clickStoreSubscriptionListener);
		storeSubscriptionPreference.setKey(PreferenceType.store.name());
		category.addPreference(storeSubscriptionPreference);

		Preference storeSubscriptionsPreference = null;
		if (auth.isGoogleStoreAvailable()) {
			final Preference.OnPreferenceClickListener clickStoreSubscriptionsListener = createSettingsItemClickListener(name, settingsName,
				preference -> auth.launchGooglePlayStoreSubscriptions(context));

			storeSubscriptionsPreference = createPreference(context, null, null, clickStoreSubscriptionsListener);
			storeSubscriptionsPreference.setTitle(getLocalisableString(R.string.settings_store_subscriptions));
			storeSubscriptionsPreference.setKey(PreferenceType.store_subscriptions.name());
			category.addPreference(storeSubscriptionsPreference);
		}

		// The first refresh uses the direct references; voucherPreference and
		// storeSubscriptionsPreference may be null here and are skipped.
		updateAccountPreferences(category,
			accountPreference,
			voucherPreference,
			linkPreference,
			storeSubscriptionPreference,
			storeSubscriptionsPreference);
	}

	private Preference createCustomProviderPreference(String name, String commandName, String providerName) {
		final String title = getSettingsItemTitle(name);

		final Preference.OnPreferenceClickListener clickListener = createSettingsItemClickListener(name, settingsName, preference -> {
			if (getActivity() != null) {
				// The provider is looked up by a fully qualified class name in the analytics
				// package; the command runs only if that provider implements CommandHandler,
				// otherwise the click only records analytics.
				final Analytics analyticsProvider = App.getAnalytics().getProviderByName(String.format("com.altero.pugpigbolt.net.analytics.%s", providerName));
				if (analyticsProvider instanceof CommandHandler handler) {
					handler.executeCommand(getActivity(), commandName);
				}
			}

			return true;
		});

		return createPreference(getContext(), title, null, clickListener);
	}

	private Preference createSavedTimelinePreference(String name) {
		// Title comes from "settings_menu_<name>"; a click opens SavedTimelineActivity through
		// intentForField.
		final String title = getSettingsItemTitle(name);

		final Preference.OnPreferenceClickListener clickListener = createSettingsItemClickListener(name, settingsName, preference ->
		{
			if (getActivity() != null) {
				launchActivity(intentForField(name, settingsName, PreferenceType.saved_timeline, getActivity()));
			}

			return true;
		});

		return createPreference(getContext(), title, null, clickListener, null);
	}

	private Preference createTimelinePreference(String name) {
		// Title and summary come from fixed strings, not from the item name; onCreateView may
		// later hide this row.
		final String title = getLocalisableString(R.string.settings_edit_timelines);
		final String description = getLocalisableString(R.string.settings_edit_timelines_summary);

		final Preference.OnPreferenceClickListener clickListener = createSettingsItemClickListener(name, settingsName, preference ->
		{
			if (getActivity() != null) {
				launchActivity(intentForField(name, settingsName, PreferenceType.edittimelines, getActivity()));
			}

			return true;
		});

		return createPreference(getContext(), title, description, clickListener);
	}

	/**
	 * All setup happens in onBindViewHolder, so it is redone on each bind. The slider runs from 0
	 * to fontSizes.size() - 1, held at 0 when the list is empty. For sizes [14, 16, 18] the range
	 * is 0 to 2, and index 1 selects 16.
	 */
	private Preference createTextResizePreference(Context context, String name) {
		final SettingsPreference preference = new SettingsPreference(context) {
			@Override
			public void onBindViewHolder(PreferenceViewHolder holder) {
				super.onBindViewHolder(holder);

				final TextView headingText = (TextView) holder.findViewById(android.R.id.title);
				headingText.setTypeface(theme.getSettings_textresize_title_font());
				headingText.setTextColor(theme.getSettings_textresize_title_font_colour());
				headingText.setText(getSettingsItemTitle(name));

				final int innerImageTintColour = theme.getSettings_textresize_image_tint_colour();
				final ImageView smallerView = (ImageView) holder.findViewById(R.id.settings_textresize_icon_smaller);
				smallerView.setImageDrawable(BoltTheme.getTintedDrawable(theme.getSettings_textresize_smaller_image(), innerImageTintColour));
				final ImageView largerView = (ImageView) holder.findViewById(R.id.settings_textresize_icon_larger);
				largerView.setImageDrawable(BoltTheme.getTintedDrawable(theme.getSettings_textresize_larger_image(), innerImageTintColour));

				final Slider selector = (Slider) holder.findViewById(R.id.settings_textresize_selector);
				selector.setTrackTintList(ColorStateList.valueOf(theme.getSettings_textresize_slider_tint_colour()));
				selector.setTickTintList(ColorStateList.valueOf(App.getTheme().getSettings_list_row_backgroundColour()));
				selector.setThumbTintList(ColorStateList.valueOf(theme.getSettings_textresize_slider_thumb_colour()));
				selector.setValueFrom(0);
				selector.setValueTo(Math.max(config.fontSizes.size() - 1, 0));

				// The slider position is the config's index for the active font size, not the size
				// itself.
				final int currentFontIndex = config.fontSizeIndexForSize(App.activeFontSize());
				selector.setValue(currentFontIndex);
				selector.setContentDescription(getLocalisableString(R.string.settings_textsize_accessibility, App.activeFontSize()));

				// Slider values are whole indices; the bounds check stops an out-of-range index,
				// and the chosen size is stored as a double before the accessibility text is
				// updated.
				selector.addOnChangeListener((slider, value, fromUser) -> {
					final int index = (int)value;
					if (index < config.fontSizes.size()) {
						App.setActiveFontSize(config.fontSizes.get(index).doubleValue());
						selector.setContentDescription(getLocalisableString(R.string.settings_textsize_accessibility, App.activeFontSize()));
					}});

				// The label shows the font size stored at that index, or an empty string past the
				// end of the list.
				selector.setLabelFormatter(index -> {
					if ((int)index < config.fontSizes.size()) {
						return index < config.fontSizes.size() ? String.valueOf(config.fontSizes.get((int)index)) : "";
					} else {
						return "";
					}
				});
			}
		};

		// The widget layout supplies the two icons and the slider looked up by id above.
		preference.setWidgetLayoutResource(R.layout.view_settings_textresize);
		preference.setIconSpaceReserved(false);

		return preference;
	}

	private Preference createCustomIconPreference(String name) {
		// Title comes from "settings_menu_<name>"; whether the row shows depends on
		// updateCustomIconPreferences, which needs more than one available icon.
		final String title = getSettingsItemTitle(name);

		final Preference.OnPreferenceClickListener clickListener = createSettingsItemClickListener(name, settingsName, preference ->
		{
			if (getActivity() != null) {
				launchActivity(intentForField(name, settingsName, PreferenceType.custom_icon, getActivity()));
			}

			return true;
		});

		updateCustomIconPreferences();

		return createPreference(getContext(), title, null, clickListener);
	}

	private Preference createUrlPreference(String name) {
		// The target URL is resolved at click time from "settings_menu_<name>_url" and handled as
		// a deep link; an empty string makes the click do nothing beyond analytics.
		final String title = getSettingsItemTitle(name);

		final Preference.OnPreferenceClickListener clickListener = createSettingsItemClickListener(name, settingsName, preference ->
		{
			final String url = getNamedLocalisableString(String.format("settings_menu_%s_url", name));
			if (!TextUtils.isEmpty(url)) {
				App.handleDeepLink(getContext(), Uri.parse(url), false);
			}

			return true;
		});

		return createPreference(getContext(), title, null, clickListener);
	}

	private Preference populateDarkModePreferences(String name) {
		final Context context = getContext();
		// Returns null when there is no context or dark mode is not available; no row is added,
		// and the category may then be dropped as empty.
		if (context == null || !config.darkModeIsAvailable()) {
			return null;
		}

		// List order fixes each button's id (0 system, 1 light, 2 dark), and the checked listener
		// maps the id back to its mode through this list.
		final List<Pair<String, Integer>> darkmodeButtons = new ArrayList<>();
		darkmodeButtons.add(new Pair<>(getLocalisableString(R.string.settings_darkmode_opt_system_mode), AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM));
		darkmodeButtons.add(new Pair<>(getLocalisableString(R.string.settings_darkmode_opt_light_mode), AppCompatDelegate.MODE_NIGHT_NO));
		darkmodeButtons.add(new Pair<>(getLocalisableString(R.string.settings_darkmode_opt_dark_mode), AppCompatDelegate.MODE_NIGHT_YES));

		final int currentUserSetting = App.userDarkmodeSetting();
		// The checked id is the index of the pair whose mode equals the user's saved setting.
		final int currentCheckedId = darkmodeButtons.stream().filter(item -> item.second == currentUserSetting).findFirst().map(darkmodeButtons::indexOf).orElse(AppCompatDelegate.MODE_NIGHT_NO);
		// State lists put the unchecked state, written as the negated attribute, first and the
		// checked state second; the colour arrays follow the same order.
		final int[][] uncheckedCheckedStates = new int[][]{new int[]{-android.R.attr.state_checked}, new int[]{android.R.attr.state_checked}};
		final int[] backgroundColorStates = new int[]{
			App.getTheme().getSettings_darkmode_backgroundColour(),
			App.getTheme().getSettings_darkmode_selected_backgroundColour()};

		final int[] textColorStates = new int[]{
			App.getTheme().getSettings_darkmode_textColour(),
			App.getTheme().getSettings_darkmode_selected_textColour()};

		final List<MaterialButton> viewModels = darkmodeButtons.stream().map(item -> {
			final MaterialButton button = new MaterialButton(context, null, R.attr.boltOutlineButton);
			button.setText(item.first);
			button.setId(darkmodeButtons.indexOf(item));
			button.setAllCaps(false);
			button.setMaxWidth(Integer.MAX_VALUE);
			button.setTypeface(App.getTheme().getSettings_list_row_font());
			button.setTextColor(new ColorStateList(uncheckedCheckedStates, textColorStates));
			button.setBackgroundTintList(new ColorStateList(uncheckedCheckedStates, backgroundColorStates));

			final int defaultBorderColour = theme.getSettings_darkmode_selected_backgroundColour();
			// Keeps the style's unchecked stroke colour when one exists, and uses the selected
			// background colour for the checked border.
			final int currentBorderColour = button.getStrokeColor() != null ? button.getStrokeColor().getColorForState(new int[]{-android.R.attr.state_checked}, theme.getSettings_darkmode_selected_backgroundColour()) : defaultBorderColour;
			final int[] borderColorStates = new int[]{currentBorderColour, theme.getSettings_darkmode_selected_backgroundColour()};
			button.setStrokeColor(new ColorStateList(uncheckedCheckedStates, borderColorStates));
			return button;
		}).collect(Collectors.toList());

		return createButtonToggleGroupPreference(
			context,
			getSettingsItemTitle(name),
			getSettingsItemSubtitle(name),
			viewModels,
			currentCheckedId,
			(group, checkedId, isChecked) -> {
				// The toggle group also reports buttons being unchecked, so only the newly checked
				// one applies. The mode is saved first, then applied app-wide, which can recreate
				// running activities.
				if (isChecked) {
					final int newMode = darkmodeButtons.get(checkedId).second;
					App.setUserDarkmodeSetting(newMode);
					AppCompatDelegate.setDefaultNightMode(newMode);
					App.getAnalytics().trackDarkModeToggle();
				}
			}
		);
	}

	private Preference createEditionAutoArchivePreferences(String name) {
		final Context context = getContext();
		if (context == null) {
			return null;
		}

		// Auto-archive options come from the config, while the current period comes from the
		// edition library.
		final ArrayList<TemporalAmount> autoArchiveOptions = App.getConfig().autoArchive.options;
		final TemporalAmount defaultOption = App.getConfig().autoArchive.defaultOption;
		final TemporalAmount userAutoArchiveSetting = App.getEditionLibrary().getAutoArchivePeriod();
		// The saved period is checked if it is one of the options; otherwise the default is
		// checked. Options [7 days, 30 days] with a saved 14 days and default 30 days give index
		// 1. If the default is absent too, indexOf returns -1.
		final int currentCheckedId = autoArchiveOptions.indexOf(autoArchiveOptions.contains(userAutoArchiveSetting) ? userAutoArchiveSetting : defaultOption);
		final int[][] uncheckedCheckedStates = new int[][]{new int[]{-android.R.attr.state_checked}, new int[]{android.R.attr.state_checked}};
		final int[] backgroundColorStates = new int[]{
				App.getTheme().getSettings_auto_archive_backgroundColour(),
				App.getTheme().getSettings_auto_archive_selected_backgroundColour()};

		final int[] textColorStates = new int[]{
				App.getTheme().getSettings_auto_archive_textColour(),
				App.getTheme().getSettings_auto_archive_selected_textColour()};

		// Button ids are option indices from indexOf, so duplicate options would share the id of
		// the first match.
		final List<MaterialButton> viewModels = autoArchiveOptions.stream().map(item -> {
			final MaterialButton button = new MaterialButton(context, null, R.attr.boltOutlineButton);
			button.setText(autoArchiveStringFromTemporalAmount(item));
			button.setId(autoArchiveOptions.indexOf(item));
			button.setAllCaps(false);
			button.setMaxWidth(Integer.MAX_VALUE);
			button.setTypeface(App.getTheme().getSettings_auto_archive_font());
			button.setTextColor(new ColorStateList(uncheckedCheckedStates, textColorStates));
			button.setBackgroundTintList(new ColorStateList(uncheckedCheckedStates, backgroundColorStates));

			final int defaultBorderColour = theme.getSettings_auto_archive_selected_backgroundColour();
			final int currentBorderColour = button.getStrokeColor() != null ? button.getStrokeColor().getColorForState(new int[]{-android.R.attr.state_checked}, theme.getSettings_auto_archive_selected_backgroundColour()) : defaultBorderColour;
			final int[] borderColorStates = new int[]{currentBorderColour, theme.getSettings_auto_archive_selected_backgroundColour()};
			button.setStrokeColor(new ColorStateList(uncheckedCheckedStates, borderColorStates));
			return button;
		}).collect(Collectors.toList());

		return createButtonToggleGroupPreference(
				context,
				getSettingsItemTitle(name),
				getSettingsItemSubtitle(name),
				viewModels,
				currentCheckedId,
				(group, checkedId, isChecked) -> {
					// The index reported by the group is mapped back to its period and stored in
					// the edition library.
					if (isChecked) {
						App.getEditionLibrary().setAutoArchivePeriod(autoArchiveOptions.get(checkedId));
					}
				}
		);
	}

	private Preference createButtonToggleGroupPreference(Context context, String title, String subtitle, List<MaterialButton> buttons, int currentCheckedId, MaterialButtonToggleGroup.OnButtonCheckedListener listener) {
		// Title and summary come from the menu item's localised strings, and the toggle buttons
		// sit in the row's widget area.
		final Preference preference = new ButtonToggleGroupPreference(context, buttons, currentCheckedId, listener);
		preference.setTitle(title);
		preference.setSummary(subtitle);
		return preference;
	}

	private Preference createEditionDownloaderPreference(String name) {
		// The row is always titled with the delete-all string, whatever the item name.
		final String title = getLocalisableString(R.string.settings_edition_downloader_delete_all);

		final Preference.OnPreferenceClickListener clickListener = createSettingsItemClickListener(name, settingsName, preference ->
		{
			final Context context = getContext();
			if (context != null) {
				// The dialog's positive button carries the cancel label and does nothing; the
				// negative button, labelled delete, removes every download.
				new AlertDialog.Builder(context, R.style.ThemeOverlay_AppCompat_Dialog_Alert)
						.setTitle(getLocalisableString(R.string.settings_edition_downloader_alert_title))
						.setMessage(getLocalisableString(R.string.settings_edition_downloader_alert_message))
						.setPositiveButton(getLocalisableString(R.string.settings_edition_downloader_alert_cancel), null)
						.setNegativeButton(getLocalisableString(R.string.settings_edition_downloader_alert_delete), (dialog1, which) -> App.getEditionLibrary().undownloadAll())
						.setCancelable(true)
						.show();
			}

			return true;
		});

		return createPreference(getContext(), title, null, clickListener, null);
	}

	/**
	 * Every row click records analytics, with path "/t/<tab>/<name>" and the item title, before
	 * the wrapped listener runs and decides the result.
	 */
	private static Preference.OnPreferenceClickListener createSettingsItemClickListener(String name, String tabName, Preference.OnPreferenceClickListener listener) {
		return preference -> {
			getAnalytics().trackSettingsItemSelected(getSettingsItemDeepLinkPath(name, tabName), getSettingsItemTitle(name));
			return listener.onPreferenceClick(preference);
		};
	}

	/**
	 * Public entry that takes the type as a string, such as from a deep link. Unknown type names
	 * return null, as do known types that intentForField does not map, so callers must handle
	 * null.
	 */
	public static Intent intentForField(String name, String tabName, String fieldType, Context context, Uri deepLinkData) {
		try {
			final PreferenceType preferenceType = PreferenceType.valueOf(fieldType);
			return intentForField(name, tabName, preferenceType, context, deepLinkData);
		} catch (IllegalArgumentException exception) {
			return null;
		}
	}

	private static Intent intentForField(String name, String tabName, PreferenceType preferenceType, Context context) {
		return intentForField(name, tabName, preferenceType, context, null);
	}

	/**
	 * Only edittimelines, saved_timeline, custom_icon, version and web produce an intent. For web,
	 * a deep link's encoded query replaces the base URL's query: a base with x=1 and a deep link
	 * with a=b leads to a URL with only a=b.
	 */
	private static Intent intentForField(String name, String tabName, PreferenceType preferenceType, Context context, Uri deepLinkData) {
		final Intent intent = switch (preferenceType) {
			case edittimelines -> new Intent(context, EditTimelinesActivity.class);
			case saved_timeline -> new Intent(context, SavedTimelineActivity.class);
			case custom_icon -> new Intent(context, CustomIconsActivity.class);
			case version -> new Intent(context, CustomSettingsActivity.class);
			case web -> {
				final Intent innerIntent = new Intent(context, WebContentActivity.class);
				final Uri baseUrl = Uri.parse(BoltBundle.activeBundle.getNamedLocalisableUrl(String.format("settings_page_%s_url", name)));
				innerIntent.setData(deepLinkData != null ? baseUrl.buildUpon().encodedQuery(deepLinkData.getEncodedQuery()).build() : baseUrl);

				innerIntent.putExtra("THEME_BACKGROUND", App.getTheme().getSettings_backgroundColour());
				innerIntent.putExtra("THEME_TOOLBARTINT", App.getTheme().getSettings_toolbar_tintColour());
				innerIntent.putExtra("THEME_TOOLBARBACKGROUND", App.getTheme().getSettings_toolbar_backgroundColour());
				// The toolbar font is passed as a theme key string for the receiving activity, not
				// as a Typeface.
				innerIntent.putExtra("THEME_TOOLBARFONT", "settings_toolbar_titleFont");

				innerIntent.putExtra("SOURCE", "Settings");
				// Screen name "/t/<tab>/<name>", with UNKNOWN standing in for an empty tab or
				// name.
				innerIntent.putExtra("SCREENNAME", String.format(Locale.US, "/t/%s/%s", TextUtils.isEmpty(tabName) ? "UNKNOWN" : tabName, !TextUtils.isEmpty(name) ? name : "UNKNOWN"));

				yield innerIntent;
			}
			default -> null;
		};

		// Tab name and item name are added to every intent this method produces.
		if (intent != null) {
			intent.putExtra(TAB_NAME, tabName);
			intent.putExtra(SETTINGS_KEY, name);
		}

		return intent;
	}

	private void launchActivity(Intent intent) {
		// Does nothing once the fragment is detached and has no context.
		final Context context = getContext();
		if (context != null) {
			context.startActivity(intent);
		}
	}

	private static String getSettingsItemTitle(String name) {
		// Title key format "settings_menu_<name>"; the other per-item keys in this class extend
		// the same prefix.
		return getNamedLocalisableString("settings_menu_" + name);
	}

	private static String getSettingsItemSubtitle(String name) {
		// Subtitle key format "settings_menu_<name>_subtitle".
		return getNamedLocalisableString("settings_menu_" + name + "_subtitle");
	}

	private static String getSettingsItemDeepLinkPath(String name, String tabName) {
		// For example, tab "more" and an empty name give "/t/more/UNKNOWN".
		final String tabNamePart = tabName == null || tabName.isEmpty() ? "UNKNOWN" : tabName;
		final String namePart = name == null || name.isEmpty() ? "UNKNOWN" : name;

		return String.format(Locale.US, "/t/%s/%s", tabNamePart, namePart);
	}

	/**
	 * Called from the auth callback. Rows are found again by their fixed keys instead of kept
	 * references; a row that was never added comes back null and is skipped. Banners are redrawn
	 * afterwards so user-info fields refresh.
	 */
	private void updateAuthenticationPreferences() {
		if (accountCategoryKey != null) {
			updateAccountPreferences((PreferenceCategory) findPreference(accountCategoryKey),
				findPreference(PreferenceType.account.name()),
				findPreference(PreferenceType.voucher.name()),
				findPreference(PreferenceType.link_subscription.name()),
				findPreference(PreferenceType.store.name()),
				findPreference(PreferenceType.store_subscriptions.name()));
		}

		for (final CustomBannerPreference preference : customBannerPreferences) {
			preference.update();
		}
	}

	private void updateAccountPreferences(PreferenceCategory category, Preference accountPreference, Preference voucherPreference, Preference linkPreference, Preference storeSubscriptionPreference, Preference storeSubscriptionsPreference) {
		final Auth auth = App.getAuth();

		if (category != null) {
			// Category summary priority: the third-party subscription message, else the store
			// message, else no summary.
			final String categoryMessage = auth.isAuthorisedByThirdParty() ? auth.subscriptionMessage() : auth.isAuthorisedByGoogleStore() ? auth.storeMessage() : null;
			category.setSummary(categoryMessage);
		}

		if (accountPreference != null) {
			// The sign-in row is hidden entirely when third-party auth is disabled, and its title
			// is set only while it is visible.
			final boolean shouldShowAuthentication = auth.isThirdPartyAuthEnabled();
			accountPreference.setVisible(shouldShowAuthentication);
			if (shouldShowAuthentication) {
				accountPreference.setTitle(getLocalisableString(auth.isAuthorisedByThirdParty() ? R.string.settings_sign_out : R.string.settings_sign_in));
			}
		}

		if (voucherPreference != null) {
			// The voucher row's summary shows the voucher message only while access comes from a
			// voucher.
			voucherPreference.setSummary(auth.isAuthorisedByVoucher() ? auth.voucherMessage() : null);
		}

		if (linkPreference != null) {
			linkPreference.setVisible(auth.canLinkSubscription());
		}

		if (storeSubscriptionPreference != null) {
			final boolean shouldShowStoreSubscription = auth.isEligibleForStoreSubscriptionPurchase();
			storeSubscriptionPreference.setVisible(shouldShowStoreSubscription);
			if (shouldShowStoreSubscription) {
				storeSubscriptionPreference.setTitle(getLocalisableString(auth.isSubscriptionUpgradeAvailable() ? R.string.settings_upgrade : R.string.settings_subscribe));

				// The subtitle is applied only when non-empty, so an empty string leaves the
				// previous summary in place.
				final String summaryText = getLocalisableString(R.string.settings_subscribe_subtitle);
				if (!TextUtils.isEmpty(summaryText)) {
					storeSubscriptionPreference.setSummary(summaryText);
				}
			}
		}

		if (storeSubscriptionsPreference != null) {
			// Store subscriptions are shown only to users whose access comes from the store.
			storeSubscriptionsPreference.setVisible(auth.isAuthorisedByGoogleStore());
		}
	}

	/**
	 * Runs at build time and on icon changes; the row shows only when more than one icon is
	 * available.
	 */
	private void updateCustomIconPreferences() {
		final Preference preference = findPreference(PreferenceType.custom_icon.name());
		if (preference != null) {
			preference.setVisible(App.getAuth().getAvailableIcons().size() > 1);
		}
	}

	/**
	 * Holds one set of buttons for the row's whole life and moves them into whichever holder
	 * binds. currentChecked follows the user's choice so a rebind restores the selection.
	 */
	private static class ButtonToggleGroupPreference extends SettingsPreference {
		final List<MaterialButton> buttons;
		int currentChecked;
		final MaterialButtonToggleGroup.OnButtonCheckedListener onButtonCheckedListener;

		public ButtonToggleGroupPreference(Context context, List<MaterialButton> buttons, int currentChecked, MaterialButtonToggleGroup.OnButtonCheckedListener onButtonCheckedListener) {
			super(context);
			this.setWidgetLayoutResource(R.layout.view_settings_button_toggle_group);
			this.buttons = buttons;
			this.currentChecked = currentChecked;
			this.onButtonCheckedListener = onButtonCheckedListener;
		}

		@Override
		public void onBindViewHolder(PreferenceViewHolder holder) {
			super.onBindViewHolder(holder);

			MaterialButtonToggleGroup buttonToggleGroup = holder.itemView.findViewById(R.id.button_toggle_group);

			final TextView titleTextView = holder.itemView.findViewById(android.R.id.title);
			final TextView summaryTextView = holder.itemView.findViewById(android.R.id.summary);

			// Clearing views and listeners first stops a recycled holder from collecting duplicate
			// buttons and listeners from earlier binds.
			buttonToggleGroup.removeAllViews();
			buttonToggleGroup.clearOnButtonCheckedListeners();

			for (final Button button : buttons) {
				buttonToggleGroup.addView(button);
			}

			// The saved choice is checked before any listener is attached, so restoring it on bind
			// does not fire the caller's listener.
			buttonToggleGroup.check(currentChecked);
			buttonToggleGroup.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
				if (isChecked) {
					this.currentChecked = checkedId;
				}
			});

			buttonToggleGroup.addOnButtonCheckedListener(onButtonCheckedListener);

			// The 6dp top padding applies only when the title or summary has text; otherwise the
			// buttons sit flush at the top.
			buttonToggleGroup.setPadding(0, (!TextUtils.isEmpty(summaryTextView.getText()) || !TextUtils.isEmpty(titleTextView.getText())) ? dpToPixels(6) : 0, 0,0);
		}
	}

	/**
	 * Keeps the latest bound holder so update can redraw outside a bind; populate stores the
	 * inputs and draws only when a holder exists.
	 */
	private static class CustomBannerPreference extends SettingsPreference {
		private final BoltTheme theme = App.getTheme();
		private PreferenceViewHolder viewHolder = null;
		private String name = null;
		private JSONObject parameters = null;

		public CustomBannerPreference(Context context) {
			super(context);
			this.setWidgetLayoutResource(R.layout.view_settings_banner);
		}

		@Override
		public void onBindViewHolder(PreferenceViewHolder holder) {
			super.onBindViewHolder(holder);
			// The holder is stored before update so populate can draw into it.
			viewHolder = holder;
			update();
		}

		@Override
		protected void onPrepareForRemoval() {
			super.onPrepareForRemoval();
			// The holder is dropped on removal, so later populate calls only store values.
			viewHolder = null;
		}

		private void populate(String name, JSONObject parameters) {
			this.name = name;
			this.parameters = parameters;

			// Before any bind nothing can be drawn, but name and parameters are already stored for
			// the bind to use.
			if (viewHolder == null) {
				return;
			}

			viewHolder.itemView.setForeground(null);
			viewHolder.itemView.setBackgroundColor(theme.getSettings_custom_banner_backgroundColour());

			String title = getSettingsItemTitle(name);
			String subtitle = getNamedLocalisableString("settings_menu_" + name + "_subtitle");
			String body = getNamedLocalisableString("settings_menu_" + name + "_body");
			String action = null;
			String actionTitle = getNamedLocalisableString("settings_menu_" + name + "_action_title");

			// The localised action URL is used only when "has_action_fallback" is true; otherwise
			// the action can come only from user info.
			final boolean hasActionFallback = parameters != null && parameters.optBoolean("has_action_fallback", false);
			if (hasActionFallback) {
				action = getNamedLocalisableString("settings_menu_" + name + "_action");
			}

			// An image source set is preferred, with a single image URL as the fallback.
			String image = BoltBundle.activeBundle.getNamedLocalisableSrcSet("settings_menu_" + name + "_image_srcset");
			if (TextUtils.isEmpty(image)) {
				image = BoltBundle.activeBundle.getNamedLocalisableUrl("settings_menu_" + name + "_image_url");
			}

			// Parameter values name user-info keys, and a non-null user-info value replaces the
			// localised default. For example "title": "k" shows userInfo.get("k") when present,
			// otherwise the "settings_menu_<name>" text.
			if (parameters != null) {
				final String titleKey = parameters.optString("title");
				final String subtitleKey = parameters.optString("subtitle");
				final String bodyKey = parameters.optString("body");
				final String actionKey = parameters.optString("action");
				final String actionTitleKey = parameters.optString("action_title");
				final String imageKey = parameters.optString("image");

				final Map<String, String> userInfo = App.getAuth().userInfo();
				if (!TextUtils.isEmpty(titleKey)) {
					final String newTitle = userInfo.get(titleKey);
					if (newTitle != null) title = newTitle;
				}

				if (!TextUtils.isEmpty(subtitleKey)) {
					final String newSubtitle = userInfo.get(subtitleKey);
					if (newSubtitle != null) subtitle = newSubtitle;
				}

				if (!TextUtils.isEmpty(bodyKey)) {
					final String newBody = userInfo.get(bodyKey);
					if (newBody != null) body = newBody;
				}

				if (!TextUtils.isEmpty(actionKey)) {
					final String newAction = userInfo.get(actionKey);
					if (newAction != null) action = newAction;
				}

				if (!TextUtils.isEmpty(actionTitleKey)) {
					final String newActionTitle = userInfo.get(actionTitleKey);
					if (newActionTitle != null) actionTitle = newActionTitle;
				}

				if (!TextUtils.isEmpty(imageKey)) {
					final String newImage = userInfo.get(imageKey);
					if (newImage != null) image = newImage;
				}
			}

			final TextView titleView = (TextView) viewHolder.findViewById(R.id.settings_bannercell_title);
			titleView.setTextColor(theme.getSettings_custom_banner_title_font_colour());
			titleView.setTypeface(theme.getSettings_custom_banner_title_font());
			// Each text view is hidden when its text is empty, so only filled fields take space.
			titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
			titleView.setText(title);

			final TextView subtitleView = (TextView) viewHolder.findViewById(R.id.settings_bannercell_subtitle);
			subtitleView.setTextColor(theme.getSettings_custom_banner_subtitle_font_colour());
			subtitleView.setTypeface(theme.getSettings_custom_banner_subtitle_font());
			subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
			subtitleView.setText(subtitle);

			final TextView bodyView = (TextView) viewHolder.findViewById(R.id.settings_bannercell_body);
			bodyView.setTextColor(theme.getSettings_custom_banner_body_font_color());
			bodyView.setTypeface(theme.getSettings_custom_banner_body_font());
			bodyView.setVisibility(TextUtils.isEmpty(body) ? View.GONE : View.VISIBLE);
			bodyView.setText(body);

			final Button button = (Button) viewHolder.findViewById(R.id.settings_bannercell_actionbutton);
			button.setText(actionTitle);
			button.setTextColor(theme.getSettings_custom_banner_action_button_tint_color());
			button.setTypeface(theme.getSettings_custom_banner_action_button_font());
			button.setBackgroundTintList(ColorStateList.valueOf(theme.getSettings_custom_banner_action_button_background_color()));

			// The button shows only when the action parses as a URL; otherwise its listener is
			// cleared so a redraw cannot keep an old action.
			final URL url = URLUtils.URLWithString(action);
			button.setVisibility(url != null ? View.VISIBLE : View.GONE);
			if (url != null) {
				button.setOnClickListener(view -> App.handleDeepLink(getContext(), Uri.parse(url.toExternalForm()), false));
			} else {
				button.setOnClickListener(null);
			}

			// This factor limits image width rather than setting alpha: 1.0 when title and
			// subtitle are both empty, otherwise 0.8, capping the image at 80% of the usable
			// width.
			final float arbitraryOpacity = TextUtils.isEmpty(title) && TextUtils.isEmpty(subtitle) ? 1.f : 0.8f;
			final ImageView imageView = (ImageView) viewHolder.findViewById(R.id.settings_bannercell_image);
			// The image loads asynchronously and the callback sizes the view; a null drawable sets
			// the view to 0 by 0.
			if (image != null) {
				final BitmapUtils.SourceImage sourceImage = BitmapUtils.sourceImageFromSourceSet(image);
				BoltBundle.activeBundle.getBitmapDrawable(sourceImage.url, drawable -> {
					imageView.setImageDrawable(drawable);
					if (drawable != null) {
						setCustomBannerImageSize(imageView, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), sourceImage.density, arbitraryOpacity);
					} else {
						setCustomBannerImageSize(imageView, 0, 0, sourceImage.density, arbitraryOpacity);
					}});
			}
		}

		/**
		 * Example: a 300x150 image at density 2 on a density-3 screen 1080 pixels wide becomes
		 * 450x225, under the cap (1080 - 96) * 0.8 = 787. A 1200x600 image at density 1 becomes
		 * 3600x1800 and is capped to 787 wide by 393 high.
		 */
		private void setCustomBannerImageSize(ImageView view, int width, int height, float density, float opacity) {
			final float deviceDensity = App.getDevice().density();

			// Scale the image's pixel dimensions to the device's pixel density
			int newWidth = (int)(width * deviceDensity / density);
			int newHeight = (int)(height * deviceDensity / density);

			// Define an arbitrary maximum width so don't keep growing larger
			final int maxWidth = (int)((view.getResources().getDisplayMetrics().widthPixels - (int)(32*deviceDensity)) * opacity);
			if (newWidth > maxWidth) {
				// Height is scaled before width is replaced, keeping the aspect ratio; integer
				// division truncates.
				newHeight = newHeight * maxWidth / newWidth;
				newWidth = maxWidth;
			}

			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.width = newWidth;
			params.height = newHeight;

			view.setLayoutParams(params);
		}

		private void update() {
			// Redraws with the stored name and parameters; called on each bind and on auth
			// changes.
			populate(this.name, this.parameters);
		}
	}

	/**
	 * Base row for this screen: a custom layout plus theme colours and fonts applied on every
	 * bind. Subclasses call super first and then adjust.
	 */
	private static class SettingsPreference extends Preference {
		public SettingsPreference(Context context) {
			super(context);
			this.setLayoutResource(R.layout.settings_preference);
		}

		@Override
		public void onBindViewHolder(PreferenceViewHolder holder) {
			super.onBindViewHolder(holder);

			final BoltTheme theme = App.getTheme();
			holder.itemView.setBackgroundColor(theme.getSettings_list_row_backgroundColour());

			final TextView textTitle = (TextView) holder.findViewById(android.R.id.title);
			textTitle.setTextColor(theme.getSettings_list_row_title_font_colour());
			textTitle.setTypeface(theme.getSettings_list_row_title_font());

			final TextView textSummary = (TextView) holder.findViewById(android.R.id.summary);
			// The summary's scroll bar is turned off and its colour and font come from the theme's
			// row settings.
			textSummary.setVerticalScrollBarEnabled(false);
			textSummary.setTextColor(theme.getSettings_list_row_font_colour());
			textSummary.setTypeface(theme.getSettings_list_row_font());
		}
	}
}
