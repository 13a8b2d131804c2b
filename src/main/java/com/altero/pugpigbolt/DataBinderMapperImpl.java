/*
 * Maps layout resource ids and root-view tags to the matching binding classes for Android data
 * binding. A static SparseIntArray turns each R.layout id into a local code from 1 to 32.
 * getDataBinder switches on that code, then checks the root view's tag text to pick the binding
 * implementation; activity_subscribe chooses among three variants by the folder prefix in its tag.
 * getLayoutId goes the other way, from tag to R.layout id, and convertBrIdToString turns BR ids
 * into names. collectDependencies adds the library's base adapters mapper.
 */
package com.altero.pugpigbolt;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.databinding.ActivityAnalyticsConsentBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityAudioPlayerBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityAuthBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityContentBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityCustomSettingsBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityExternalTabBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityImageGalleryBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityLogBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityOnboardingBindingImpl;
import com.altero.pugpigbolt.databinding.ActivitySavedTimelineBindingImpl;
import com.altero.pugpigbolt.databinding.ActivitySubSettingBindingImpl;
import com.altero.pugpigbolt.databinding.ActivitySubscribeBindingImpl;
import com.altero.pugpigbolt.databinding.ActivitySubscribeBindingLandImpl;
import com.altero.pugpigbolt.databinding.ActivitySubscribeBindingSw600dpImpl;
import com.altero.pugpigbolt.databinding.ActivityTabcontainerBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityWebContentBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentAudioActionsBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentAudioPlayerBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentContentBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentGalleryImageBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentMeteredPaywallBannerBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentMiniAudioPlayerBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentOnboardingBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentPaywallBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentStorefrontgroupBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentTimelinegroupBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentWebviewBindingImpl;
import com.altero.pugpigbolt.databinding.ViewAudioControlsBindingImpl;
import com.altero.pugpigbolt.databinding.ViewAudioEmptyQueueBindingImpl;
import com.altero.pugpigbolt.databinding.ViewAudioHeaderHistoryBindingImpl;
import com.altero.pugpigbolt.databinding.ViewAudioHeaderQueueBindingImpl;
import com.altero.pugpigbolt.databinding.ViewAudioItemBindingImpl;
import com.altero.pugpigbolt.databinding.ViewAudioNowPlayingBindingImpl;
import com.altero.pugpigbolt.databinding.ViewSettingsBannerBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Subclass of the data-binding library's DataBinderMapper. It holds no instance state, and every
 * table it reads is static and filled once, so one instance can serve any number of lookups.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local layout codes run from 1 to 32 with no gaps. 0 is left free because SparseIntArray.get
   * returns 0 for a key it lacks, and getDataBinder reads 0 as a layout this mapper does not
   * handle. A new layout needs a new unique code here, a put in the static block, a case in the
   * switch and a tag entry in InnerLayoutIdLookup.
   */
  private static final int LAYOUT_ACTIVITYANALYTICSCONSENT = 1;

  private static final int LAYOUT_ACTIVITYAUDIOPLAYER = 2;

  private static final int LAYOUT_ACTIVITYAUTH = 3;

  private static final int LAYOUT_ACTIVITYCONTENT = 4;

  private static final int LAYOUT_ACTIVITYCUSTOMSETTINGS = 5;

  private static final int LAYOUT_ACTIVITYEXTERNALTAB = 6;

  private static final int LAYOUT_ACTIVITYIMAGEGALLERY = 7;

  private static final int LAYOUT_ACTIVITYLOG = 8;

  private static final int LAYOUT_ACTIVITYONBOARDING = 9;

  private static final int LAYOUT_ACTIVITYSAVEDTIMELINE = 10;

  private static final int LAYOUT_ACTIVITYSUBSETTING = 11;

  private static final int LAYOUT_ACTIVITYSUBSCRIBE = 12;

  private static final int LAYOUT_ACTIVITYTABCONTAINER = 13;

  private static final int LAYOUT_ACTIVITYWEBCONTENT = 14;

  private static final int LAYOUT_FRAGMENTAUDIOACTIONS = 15;

  private static final int LAYOUT_FRAGMENTAUDIOPLAYER = 16;

  private static final int LAYOUT_FRAGMENTCONTENT = 17;

  private static final int LAYOUT_FRAGMENTGALLERYIMAGE = 18;

  private static final int LAYOUT_FRAGMENTMETEREDPAYWALLBANNER = 19;

  private static final int LAYOUT_FRAGMENTMINIAUDIOPLAYER = 20;

  private static final int LAYOUT_FRAGMENTONBOARDING = 21;

  private static final int LAYOUT_FRAGMENTPAYWALL = 22;

  private static final int LAYOUT_FRAGMENTSTOREFRONTGROUP = 23;

  private static final int LAYOUT_FRAGMENTTIMELINEGROUP = 24;

  private static final int LAYOUT_FRAGMENTWEBVIEW = 25;

  private static final int LAYOUT_VIEWAUDIOCONTROLS = 26;

  private static final int LAYOUT_VIEWAUDIOEMPTYQUEUE = 27;

  private static final int LAYOUT_VIEWAUDIOHEADERHISTORY = 28;

  private static final int LAYOUT_VIEWAUDIOHEADERQUEUE = 29;

  private static final int LAYOUT_VIEWAUDIOITEM = 30;

  private static final int LAYOUT_VIEWAUDIONOWPLAYING = 31;

  private static final int LAYOUT_VIEWSETTINGSBANNER = 32;

  /**
   * Keys are R.layout resource ids and values are the local codes above; the initial capacity of
   * 32 equals the number of entries put in the static block.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(32);

  static {
    // Each put ties one layout resource to its code. If a layout is missing here, getDataBinder
    // returns null for it even when a case exists in the switch. Two layouts given the same code
    // would reach the same case and fail its tag check.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_analytics_consent, LAYOUT_ACTIVITYANALYTICSCONSENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_audio_player, LAYOUT_ACTIVITYAUDIOPLAYER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_auth, LAYOUT_ACTIVITYAUTH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_content, LAYOUT_ACTIVITYCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_custom_settings, LAYOUT_ACTIVITYCUSTOMSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_external_tab, LAYOUT_ACTIVITYEXTERNALTAB);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_image_gallery, LAYOUT_ACTIVITYIMAGEGALLERY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_log, LAYOUT_ACTIVITYLOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_onboarding, LAYOUT_ACTIVITYONBOARDING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_saved_timeline, LAYOUT_ACTIVITYSAVEDTIMELINE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_sub_setting, LAYOUT_ACTIVITYSUBSETTING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_subscribe, LAYOUT_ACTIVITYSUBSCRIBE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_tabcontainer, LAYOUT_ACTIVITYTABCONTAINER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_web_content, LAYOUT_ACTIVITYWEBCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_audio_actions, LAYOUT_FRAGMENTAUDIOACTIONS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_audio_player, LAYOUT_FRAGMENTAUDIOPLAYER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_content, LAYOUT_FRAGMENTCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_gallery_image, LAYOUT_FRAGMENTGALLERYIMAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_metered_paywall_banner, LAYOUT_FRAGMENTMETEREDPAYWALLBANNER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_mini_audio_player, LAYOUT_FRAGMENTMINIAUDIOPLAYER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_onboarding, LAYOUT_FRAGMENTONBOARDING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_paywall, LAYOUT_FRAGMENTPAYWALL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_storefrontgroup, LAYOUT_FRAGMENTSTOREFRONTGROUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_timelinegroup, LAYOUT_FRAGMENTTIMELINEGROUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_webview, LAYOUT_FRAGMENTWEBVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_audio_controls, LAYOUT_VIEWAUDIOCONTROLS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_audio_empty_queue, LAYOUT_VIEWAUDIOEMPTYQUEUE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_audio_header_history, LAYOUT_VIEWAUDIOHEADERHISTORY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_audio_header_queue, LAYOUT_VIEWAUDIOHEADERQUEUE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_audio_item, LAYOUT_VIEWAUDIOITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_audio_now_playing, LAYOUT_VIEWAUDIONOWPLAYING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_settings_banner, LAYOUT_VIEWSETTINGSBANNER);
  }

  /**
   * Resolves the binding for a single root view: the resource id becomes a local code, the root's
   * tag is required, and the case for that code checks the tag text before building the binding.
   * For example, R.layout.activity_log yields code 8, and a root tagged "layout/activity_log_0"
   * gets an ActivityLogBindingImpl; the same layout with any other tag throws
   * IllegalArgumentException.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // A result of 0 means the id is not in the table, so the tag is never read and the method
    // falls through to return null.
    if (localizedLayoutId > 0) {
      // The tag is read only after the layout is known to this mapper. A null tag throws
      // RuntimeException for any known layout, so each layout listed here needs a tagged root
      // view.
      final Object tag = view.getTag();
      if (tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // The switch has no default branch. Every code from 1 to 32 put in the table has a case, and
      // each case either returns a new binding or throws, so a known layout never reaches the
      // final return.
      switch (localizedLayoutId) {
        case  LAYOUT_ACTIVITYANALYTICSCONSENT: {
          // equals is called on the string literal, so a tag that is not a String, or a String
          // with different text, fails the match and leads to the IllegalArgumentException below
          // instead of a ClassCastException.
          if ("layout/activity_analytics_consent_0".equals(tag)) {
            return new ActivityAnalyticsConsentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_analytics_consent is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYAUDIOPLAYER: {
          if ("layout/activity_audio_player_0".equals(tag)) {
            return new ActivityAudioPlayerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_audio_player is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYAUTH: {
          if ("layout/activity_auth_0".equals(tag)) {
            return new ActivityAuthBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_auth is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCONTENT: {
          if ("layout/activity_content_0".equals(tag)) {
            return new ActivityContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_content is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCUSTOMSETTINGS: {
          if ("layout/activity_custom_settings_0".equals(tag)) {
            return new ActivityCustomSettingsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_custom_settings is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYEXTERNALTAB: {
          if ("layout/activity_external_tab_0".equals(tag)) {
            return new ActivityExternalTabBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_external_tab is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYIMAGEGALLERY: {
          if ("layout/activity_image_gallery_0".equals(tag)) {
            return new ActivityImageGalleryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_image_gallery is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYLOG: {
          if ("layout/activity_log_0".equals(tag)) {
            return new ActivityLogBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_log is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYONBOARDING: {
          if ("layout/activity_onboarding_0".equals(tag)) {
            return new ActivityOnboardingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_onboarding is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSAVEDTIMELINE: {
          if ("layout/activity_saved_timeline_0".equals(tag)) {
            return new ActivitySavedTimelineBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_saved_timeline is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSUBSETTING: {
          if ("layout/activity_sub_setting_0".equals(tag)) {
            return new ActivitySubSettingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_sub_setting is invalid. Received: " + tag);
        }
        // This layout comes in three resource folders, and the folder name in the tag picks the
        // class: "layout-land" gives the Land variant, plain "layout" gives the default and
        // "layout-sw600dp" gives the Sw600dp variant. The three tags differ, so the order of these
        // checks does not change which binding is returned.
        case  LAYOUT_ACTIVITYSUBSCRIBE: {
          if ("layout-land/activity_subscribe_0".equals(tag)) {
            return new ActivitySubscribeBindingLandImpl(component, view);
          }
          if ("layout/activity_subscribe_0".equals(tag)) {
            return new ActivitySubscribeBindingImpl(component, view);
          }
          if ("layout-sw600dp/activity_subscribe_0".equals(tag)) {
            return new ActivitySubscribeBindingSw600dpImpl(component, view);
          }
          // Reached when the tag names none of the three folders, for example
          // "layout-sw720dp/activity_subscribe_0".
          throw new IllegalArgumentException("The tag for activity_subscribe is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYTABCONTAINER: {
          if ("layout/activity_tabcontainer_0".equals(tag)) {
            return new ActivityTabcontainerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_tabcontainer is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYWEBCONTENT: {
          if ("layout/activity_web_content_0".equals(tag)) {
            return new ActivityWebContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_web_content is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTAUDIOACTIONS: {
          if ("layout/fragment_audio_actions_0".equals(tag)) {
            return new FragmentAudioActionsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_audio_actions is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTAUDIOPLAYER: {
          if ("layout/fragment_audio_player_0".equals(tag)) {
            return new FragmentAudioPlayerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_audio_player is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCONTENT: {
          if ("layout/fragment_content_0".equals(tag)) {
            return new FragmentContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_content is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTGALLERYIMAGE: {
          if ("layout/fragment_gallery_image_0".equals(tag)) {
            return new FragmentGalleryImageBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_gallery_image is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMETEREDPAYWALLBANNER: {
          if ("layout/fragment_metered_paywall_banner_0".equals(tag)) {
            return new FragmentMeteredPaywallBannerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_metered_paywall_banner is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMINIAUDIOPLAYER: {
          if ("layout/fragment_mini_audio_player_0".equals(tag)) {
            return new FragmentMiniAudioPlayerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_mini_audio_player is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTONBOARDING: {
          if ("layout/fragment_onboarding_0".equals(tag)) {
            return new FragmentOnboardingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_onboarding is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTPAYWALL: {
          if ("layout/fragment_paywall_0".equals(tag)) {
            return new FragmentPaywallBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_paywall is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSTOREFRONTGROUP: {
          if ("layout/fragment_storefrontgroup_0".equals(tag)) {
            return new FragmentStorefrontgroupBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_storefrontgroup is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTTIMELINEGROUP: {
          if ("layout/fragment_timelinegroup_0".equals(tag)) {
            return new FragmentTimelinegroupBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_timelinegroup is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTWEBVIEW: {
          if ("layout/fragment_webview_0".equals(tag)) {
            return new FragmentWebviewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_webview is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWAUDIOCONTROLS: {
          if ("layout/view_audio_controls_0".equals(tag)) {
            return new ViewAudioControlsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_audio_controls is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWAUDIOEMPTYQUEUE: {
          if ("layout/view_audio_empty_queue_0".equals(tag)) {
            return new ViewAudioEmptyQueueBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_audio_empty_queue is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWAUDIOHEADERHISTORY: {
          if ("layout/view_audio_header_history_0".equals(tag)) {
            return new ViewAudioHeaderHistoryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_audio_header_history is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWAUDIOHEADERQUEUE: {
          if ("layout/view_audio_header_queue_0".equals(tag)) {
            return new ViewAudioHeaderQueueBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_audio_header_queue is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWAUDIOITEM: {
          if ("layout/view_audio_item_0".equals(tag)) {
            return new ViewAudioItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_audio_item is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWAUDIONOWPLAYING: {
          if ("layout/view_audio_now_playing_0".equals(tag)) {
            return new ViewAudioNowPlayingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_audio_now_playing is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWSETTINGSBANNER: {
          if ("layout/view_settings_banner_0".equals(tag)) {
            return new ViewSettingsBannerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_settings_banner is invalid. Received: " + tag);
        }
      }
    }
    // Only layouts absent from INTERNAL_LAYOUT_ID_LOOKUP get here, so null signals that this
    // mapper has no binding for the id.
    return null;
  }

  /**
   * Handles a layout given as several root views. A null or empty array yields null at once. For a
   * known layout only the first view's tag is checked, and a null tag throws RuntimeException. No
   * branch builds a binding from a view array, so every call that does not throw returns null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    // Same lookup as the single-view method; a result of 0 skips the tag check.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if (localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if (tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Maps a tag string back to its R.layout id through InnerLayoutIdLookup; a null tag or a tag not
   * in the map yields 0. All three activity_subscribe tags, such as
   * "layout-land/activity_subscribe_0", give the same R.layout.activity_subscribe id, so the
   * folder variant is not kept here, while getDataBinder tells the variants apart by the view's
   * tag.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // The null check keeps the unboxing of a missing entry from throwing NullPointerException.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Returns the name for a BR id from InnerBrLookup: 0 gives "_all" and 1 gives "theme".
   * SparseArray.get returns null for any other id, and that null is passed on to the caller.
   */
  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Lists other mappers to consult alongside this one. The list holds a single base adapters
   * mapper from the data-binding library, and a new instance is created on each call.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Holder class whose table is filled when the class is first used, which is the first call to
   * convertBrIdToString. Its ids and names must match the constants in BR, or names come back null
   * or wrong.
   */
  private static class InnerBrLookup {
    /**
     * Initial capacity 2 matches the two entries put below.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "theme");
    }
  }

  /**
   * Holder class for the tag-to-layout table, filled on the first call to getLayoutId with a
   * non-null tag. It has 34 keys: one tag for each of the 32 layouts, plus two extra tags for the
   * folder variants of activity_subscribe.
   */
  private static class InnerLayoutIdLookup {
    /**
     * The constructor argument is an initial capacity, not a limit; entries beyond it only make
     * the HashMap grow.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(34);

    static {
      // Each key has the form folder/layout-name_0, the same text getDataBinder compares against
      // the view tag. A key spelled differently would make getLayoutId return 0 for a tag that
      // getDataBinder accepts.
      sKeys.put("layout/activity_analytics_consent_0", R.layout.activity_analytics_consent);
      sKeys.put("layout/activity_audio_player_0", R.layout.activity_audio_player);
      sKeys.put("layout/activity_auth_0", R.layout.activity_auth);
      sKeys.put("layout/activity_content_0", R.layout.activity_content);
      sKeys.put("layout/activity_custom_settings_0", R.layout.activity_custom_settings);
      sKeys.put("layout/activity_external_tab_0", R.layout.activity_external_tab);
      sKeys.put("layout/activity_image_gallery_0", R.layout.activity_image_gallery);
      sKeys.put("layout/activity_log_0", R.layout.activity_log);
      sKeys.put("layout/activity_onboarding_0", R.layout.activity_onboarding);
      sKeys.put("layout/activity_saved_timeline_0", R.layout.activity_saved_timeline);
      sKeys.put("layout/activity_sub_setting_0", R.layout.activity_sub_setting);
      // These three keys share one value, so the map is many-to-one and cannot be inverted to
      // recover a unique tag from a layout id.
      sKeys.put("layout-land/activity_subscribe_0", R.layout.activity_subscribe);
      sKeys.put("layout/activity_subscribe_0", R.layout.activity_subscribe);
      sKeys.put("layout-sw600dp/activity_subscribe_0", R.layout.activity_subscribe);
      sKeys.put("layout/activity_tabcontainer_0", R.layout.activity_tabcontainer);
      sKeys.put("layout/activity_web_content_0", R.layout.activity_web_content);
      sKeys.put("layout/fragment_audio_actions_0", R.layout.fragment_audio_actions);
      sKeys.put("layout/fragment_audio_player_0", R.layout.fragment_audio_player);
      sKeys.put("layout/fragment_content_0", R.layout.fragment_content);
      sKeys.put("layout/fragment_gallery_image_0", R.layout.fragment_gallery_image);
      sKeys.put("layout/fragment_metered_paywall_banner_0", R.layout.fragment_metered_paywall_banner);
      sKeys.put("layout/fragment_mini_audio_player_0", R.layout.fragment_mini_audio_player);
      sKeys.put("layout/fragment_onboarding_0", R.layout.fragment_onboarding);
      sKeys.put("layout/fragment_paywall_0", R.layout.fragment_paywall);
      sKeys.put("layout/fragment_storefrontgroup_0", R.layout.fragment_storefrontgroup);
      sKeys.put("layout/fragment_timelinegroup_0", R.layout.fragment_timelinegroup);
      sKeys.put("layout/fragment_webview_0", R.layout.fragment_webview);
      sKeys.put("layout/view_audio_controls_0", R.layout.view_audio_controls);
      sKeys.put("layout/view_audio_empty_queue_0", R.layout.view_audio_empty_queue);
      sKeys.put("layout/view_audio_header_history_0", R.layout.view_audio_header_history);
      sKeys.put("layout/view_audio_header_queue_0", R.layout.view_audio_header_queue);
      sKeys.put("layout/view_audio_item_0", R.layout.view_audio_item);
      sKeys.put("layout/view_audio_now_playing_0", R.layout.view_audio_now_playing);
      sKeys.put("layout/view_settings_banner_0", R.layout.view_settings_banner);
    }
  }
}
