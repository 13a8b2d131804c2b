/*
 * Turns a bundle's theme JSON into the colours, font styles, sizes, image paths and typefaces that
 * screens use. The constructor reads the required "theme" and "fonts" objects and parses nearly
 * every value once into fields. It throws IllegalArgumentException on the first missing or
 * malformed required entry. Image keys are kept as bundle paths in drawablePaths, and the bundle
 * turns them into Drawables on every getter call. Fonts resolve from a theme key to a "fonts" name
 * to a bundle typeface and are cached in cachedFonts; loadAllFonts resolves and validates them all
 * during construction. Nested Storefront, CollectionParent, HelpScreenTheme and
 * SubscribeFeatureTheme objects reach back into this instance through delegates.
 */
package com.altero.pugpigbolt.domain;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.ui.util.CustomTypefaceSpan;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.ColourUtils;
import com.altero.pugpigbolt.util.JSONUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from config, the lazily built subscribe font maps and the font and path caches, every
 * field is assigned during construction and only read afterwards, so a BoltTheme reflects the
 * theme file as it stood when it was loaded.
 */
public class BoltTheme
{
    /**
     * The constant names are the only values the constructor recognises under
     * "interstitial_ad/type", and only "lottie" is matched explicitly. none is the field default
     * and is also restored when a lottie entry has no readable animation.
     */
    public enum InterstitialAdTypes
    {
        none,
        lottie
    }

    /**
     * The constant names must match the JSON text exactly because the constructor converts
     * "paywall_overlay_blur" with valueOf. Any other spelling makes valueOf throw
     * IllegalArgumentException, which ends construction.
     */
    public enum PaywallBlurType
    {
        none,
        regular
    }

    /**
     * Read during construction by colorSet, fontStyleSet and loadHelpScreenTheme to check
     * subscription keys and help screen names, so it must be assigned, as the constructor does
     * first, before those calls run.
     */
    public BoltConfig config;

    /**
     * The "theme" object of the file, checked for null in the constructor; almost every lookup in
     * this class reads from it or from objects nested inside it.
     */
    private final JSONObject theme;
    /**
     * Second level of font lookup: theme entries hold a font name, and this object maps that name
     * to the typeface name the bundle understands.
     */
    private final JSONObject fonts;

    /**
     * Source of file existence checks, file text, image drawables and typefaces; every path stored
     * in this class is relative to it.
     */
    private final BoltBundle bundle;

    /**
     * Colour fields each hold the int returned by ColourUtils.colourFromString for the theme
     * string of the same key, computed once in the constructor; their getters only return the
     * stored value.
     */
    private final int analytics_consent_background_colour;
    private final int analytics_consent_title_font_colour;
    private final int analytics_consent_body_font_colour;
    private final int analytics_consent_body_linkColour;
    private final int analytics_consent_switch_label_font_colour;
    private final int analytics_consent_close_button_tint_colour;
    private final int analytics_consent_close_button_background_colour;
    private final int analytics_consent_toggle_onTint;
    private final int analytics_consent_toggle_offTint;

    private final int audioplayer_toolbar_backgroundColour;
    private final int audioplayer_toolbar_tintColour;
    private final int audioplayer_backgroundcolor;
    private final int audioplayer_control_backgroundcolor;
    private final int audioplayer_control_nexttrackbutton_tintcolor;
    private final int audioplayer_control_sharebutton_tintcolor;
    private final int audioplayer_control_pausebutton_tintcolor;
    private final int audioplayer_control_playbackrate_outlinecolor;
    private final int audioplayer_control_playbackrate_textcolor;
    private final int audioplayer_control_playbutton_tintcolor;
    private final int audioplayer_control_previoustrack_tintcolor;
    private final int audioplayer_control_downloadbutton_tintcolor;
    private final int audioplayer_control_check_tintcolor;
    private final int audioplayer_control_skipaheadbutton_tintcolor;
    private final int audioplayer_control_skipbehindbutton_tintcolor;
    private final int audioplayer_control_slider_thumbtintcolor;
    private final int audioplayer_control_slider_tintcolor;
    private final int audioplayer_control_timeelapsed_textcolor;
    private final int audioplayer_control_tracklength_textcolor;
    private final int audioplayer_headerview_controls_clearallbutton_textcolor;
    private final int audioplayer_headerview_nowplaying_title_textcolor;
    private final int audioplayer_headerview_nowplaying_track_subtitle_textcolor;
    private final int audioplayer_headerview_nowplaying_track_title_textcolor;
    private final int audioplayer_headerview_nowplaying_track_url_textcolor;
    private final int audioplayer_headerview_separatorbottom_backgroundcolor;
    private final int audioplayer_headerview_separatorcolor;
    private final int audioplayer_tracklist_backgroundcolor;
    private final int audioplayer_tracklist_cell_backgroundcolor;
    private final int audioplayer_tracklist_cell_downloadbutton_tintcolor;
    private final int audioplayer_tracklist_cell_dragbutton_tintcolor;
    private final int audioplayer_tracklist_cell_separatorcolor;
    private final int audioplayer_tracklist_cell_subtitle_textcolor;
    private final int audioplayer_tracklist_cell_title_textcolor;
    private final int audioplayer_tracklist_header_backgroundcolor;
    private final int audioplayer_tracklist_header_title_textcolor;
    private final int audioplayer_tracklist_header_subtitle_textcolor;
    private final int audioplayer_tracklist_header_downloadbutton_tintcolor;
    private final int audioplayer_tracklist_header_downloadbutton_ontintcolor;
    private final int audioplayer_tracklist_notracks_title_textcolor;
    private final int audioplayer_tracklist_notracks_title_linkcolor;
    private final int audioplayer_actions_header_title_textcolor;
    private final int audioplayer_actions_header_subtitle_textcolor;
    private final int audioplayer_actions_header_duration_textcolor;
    private final int audioplayer_actions_backgroundcolor;
    private final int audioplayer_actions_button_backgroundcolor;
    private final int audioplayer_actions_button_textcolor;

    /**
     * fontStyle throws when its object is absent, so these public styles are never null once
     * construction succeeds.
     */
    public final FontStyle audioplayer_headerview_nowplaying_title_fontstyle;
    public final FontStyle audioplayer_tracklist_header_title_fontstyle;

    /**
     * Each size is either NaN, when the theme gives 0 or omits the key, or the given sp value
     * already converted to pixels; the getters replace NaN with a platform text appearance size.
     */
    private final float audioplayer_control_playbackrate_fontsize;
    private final float audioplayer_control_timeelapsed_fontsize;
    private final float audioplayer_control_tracklength_fontsize;
    private final float audioplayer_headerview_controls_clearallbutton_fontsize;
    private final float audioplayer_headerview_nowplaying_track_subtitle_fontsize;
    private final float audioplayer_headerview_nowplaying_track_title_fontsize;
    private final float audioplayer_headerview_nowplaying_track_url_fontsize;
    private final float audioplayer_tracklist_cell_subtitle_fontsize;
    private final float audioplayer_tracklist_cell_title_fontsize;
    private final float audioplayer_tracklist_header_subtitle_fontsize;
    private final float audioplayer_tracklist_notracks_title_fontsize;
    private final float audioplayer_actions_header_title_fontsize;
    private final float audioplayer_actions_header_subtitle_fontsize;
    private final float audioplayer_actions_header_duration_fontsize;

    /**
     * Miniplayer colours are read with the same required colour lookup as the audio player block
     * above them.
     */
    private final int miniplayer_backgroundColor;
    private final int miniplayer_progress_indicator_color;
    private final int miniplayer_progress_indicator_backgroundcolor;
    private final int miniplayer_track_title_textColor;
    private final int miniplayer_iconColor;

    private final int timeline_set_backgroundColour;
    private final int timeline_set_title_font_colour;
    private final int timeline_set_body_font_colour;
    private final int timeline_set_confirm_button_font_colour;
    private final int timeline_set_confirm_button_backgroundColour;
    private final int timeline_set_confirm_button_border_colour;
    private final int timeline_set_option_button_font_colour;
    private final int timeline_set_option_button_backgroundColour;
    private final int timeline_set_option_button_border_colour;
    private final int timeline_set_option_button_selected_font_colour;
    private final int timeline_set_option_button_selected_backgroundColour;
    private final int timeline_set_option_button_selected_border_colour;

    private final int toolbar_background_colour;
    private final int toolbar_icon_colour;

    private final int content_pdf_selection_colour;
    private final int content_backgroundColour;
    public final int content_ad_background_colour;
    private final int content_toolbar_backgroundColour;
    private final int content_toolbar_tintColour;
    /**
     * Not final but written only by the constructor, through loadContentButtonVisibility, so each
     * holds normal or hidden.
     */
    private ContentButtonVisibility content_saveButton_visibility;
    private ContentButtonVisibility content_shareButton_visibility;

    private final int custom_web_toolbar_backgroundColour;
    private final int custom_web_toolbar_tintColour;

    /**
     * Timeline colours; timeline_ad_background_colour is public and read directly rather than
     * through a getter.
     */
    private final int timeline_backgroundColour;
    public final int timeline_ad_background_colour;
    private final int saved_toolbar_backgroundColour;
    private final int saved_toolbar_tintColour;
    private final int timeline_toolbar_backgroundColour;
    private final int timeline_tabbar_backgroundColour;
    private final int timeline_tabbar_selectedTintColour;
    private final int timeline_tabbar_tintColour;
    private final int timeline_toolbar_tintColour;
    private final int timeline_error_intro_text_colour;
    private final int timeline_error_description_text_colour;
    private final int timeline_error_retry_button_background_colour;
    private final int timeline_error_retry_button_tint_colour;

    private final int timelinepicker_backgroundColour;
    private final int timelinepicker_font_colour;
    private final int timelinepicker_selected_font_colour;
    private final int timelinepicker_tintColour;
    /**
     * Stored in dp exactly as the theme gives it; the getter converts to pixels on every call.
     */
    private final int timelinepicker_selected_lineheight;

    public final FontStyle timelinepicker_fontstyle;
    public final FontStyle timelinepicker_selected_fontstyle;
    /**
     * Tab alignment codes from tabAlignment: 1 for "center" or an empty value, 2 for "leading".
     * They also serve as the defaults for every collection parent's own alignments.
     */
    public final int timelinepicker_alignment;
    public final int timelinepicker_collection_alignment;

    private final int timeline_pull_to_refresh_icon_colour;
    private final int timeline_pull_to_refresh_background_colour;

    private final int settings_auto_archive_textColour;
    private final int settings_auto_archive_selected_textColour;
    private final int settings_auto_archive_backgroundColour;
    private final int settings_auto_archive_selected_backgroundColour;

    private final int settings_darkmode_textColour;
    private final int settings_darkmode_selected_textColour;
    private final int settings_darkmode_backgroundColour;
    private final int settings_darkmode_selected_backgroundColour;

    private final int settings_backgroundColour;
    private final int settings_toolbar_tintColour;
    private final int settings_toolbar_backgroundColour;
    private final int settings_list_row_backgroundColour;
    private final int settings_list_row_tint_colour;
    private final int settings_list_row_font_colour;
    private final int settings_list_row_title_font_colour;
    private final int settings_list_sectionHeader_font_colour;
    private final int settings_list_sectionDetail_font_colour;
    private final int settings_list_separator_colour;
    private final int settings_custom_banner_backgroundColour;
    private final int settings_custom_banner_title_font_colour;
    private final int settings_custom_banner_subtitle_font_colour;
    private final int settings_custom_banner_body_font_color;
    private final int settings_custom_banner_action_button_tint_color;
    private final int settings_custom_banner_action_button_background_color;

    private final int settings_textresize_title_font_colour;
    private final int settings_textresize_slider_tint_colour;
    private final int settings_textresize_slider_thumb_colour;
    private final int settings_textresize_image_tint_colour;

    private final int saved_backgroundColour;
    private final int notification_icon_colour;

    private final int sign_in_background_colour;
    private final int sign_in_cancel_button_text_colour;
    private final int sign_in_cancel_button_background_colour;
    private final int sign_in_forgotten_password_button_text_colour;
    private final int sign_in_need_help_heading_text_colour;
    private final int sign_in_need_help_button_text_colour;
    private final int sign_in_field_background_colour;
    private final int sign_in_field_text_colour;
    private final int sign_in_prompt_label_text_colour;
    private final int sign_in_server_message_label_text_colour;
    private final int sign_in_sign_in_button_background_colour;
    private final int sign_in_sign_in_button_text_colour;

    private final int voucher_code_background_colour;
    private final int voucher_code_prompt_label_text_colour;
    private final int voucher_code_subtitle_label_text_colour;
    private final int voucher_code_server_message_label_text_colour;
    private final int voucher_code_submit_button_text_colour;
    private final int voucher_code_submit_button_background_colour;
    private final int voucher_code_cancel_button_text_colour;
    private final int voucher_code_cancel_button_background_colour;
    private final int voucher_code_need_help_heading_text_colour;
    private final int voucher_code_need_help_button_text_colour;
    private final int voucher_code_forgotten_password_button_text_colour;
    private final int voucher_code_field_text_colour;
    private final int voucher_code_field_background_colour;

    /**
     * Paywall block: colours, three required font styles, the blur mode and, further down, a
     * required logo image path.
     */
    private final int paywall_already_subscribed_text_colour;
    private final int paywall_already_subscribed_linkColour;
    private final FontStyle paywall_already_subscribed_fontstyle;
    private final FontStyle paywall_purchase_button_fontstyle;
    private final FontStyle paywall_subscribe_button_fontstyle;
    private final int paywall_background_colour;
    /**
     * Decided once in the constructor from "paywall_overlay_blur", with none when the key is
     * missing.
     */
    public final PaywallBlurType paywall_overlay_blur;
    private final int paywall_cancel_button_tint_colour;
    private final int paywall_purchase_button_background_colour;
    private final int paywall_purchase_button_tint_colour;
    private final int paywall_subscribe_button_background_colour;
    private final int paywall_subscribe_button_tint_colour;
    private final int paywall_text_colour;
    private final int paywall_banner_background_colour;
    private final int paywall_banner_description_text_colour;
    private final int paywall_banner_cta_text_colour;

    private final int subscribe_already_subscribed_colour;
    private final int subscribe_already_subscribed_linkColour;
    private final FontStyle subscribe_already_subscribed_fontstyle;
    private final int subscribe_background_colour;
    private final int subscribe_cancel_button_tint_colour;
    private final int subscribe_cancel_button_background_colour;
    private final int subscribe_cancel_button_border_colour;
    private final int subscribe_label_colour;
    private final int subscribe_label_linkColour;
    public final FontStyle subscribe_label_fontstyle;
    private final int subscribe_levels_features_background_colour;
    private final int subscribe_levels_features_font_colour;
    private final int subscribe_levels_features_not_granted_font_colour;
    private final int subscribe_levels_selected_background_colour;
    private final int subscribe_levels_font_colour;
    private final int subscribe_levels_selected_font_colour;
    private final int subscribe_subtitle_colour;
    public final FontStyle subscribe_subtitle_fontstyle;
    private final int subscribe_title_colour;
    public final FontStyle subscribe_title_fontstyle;
    /**
     * Maps keyed by subscription id. colorSet and fontStyleSet refuse to build them unless every
     * active Google base plan and Amazon child SKU in config has an entry; other ids may also
     * appear.
     */
    private final HashMap<String, Integer> subscribe_subscribe_small_print_colours;
    private final HashMap<String, FontStyle> subscribe_subscribe_small_print_fontstyles;
    private final HashMap<String, Integer> subscribe_subscribe_button_background_colours;
    private final HashMap<String, Integer> subscribe_subscribe_button_tint_colours;
    private final int subscribe_subscribed_font_colour;
    private final int subscribe_subscribed_background_colour;

    /**
     * Resolved eagerly with required set, so construction fails unless the bundle can create this
     * typeface.
     */
    private final Typeface subscribe_reload_products_button_font;
    private final int subscribe_reload_products_button_tint_colour;

    /**
     * Built on first use by the matching getter, then reused; null means not built yet, not empty.
     */
    private HashMap<String, Typeface> subscribe_subscribe_small_print_fonts = null;
    private HashMap<String, Typeface> subscribe_subscribe_button_fonts = null;

    /**
     * One Storefront per key of the "storefront" object, rebuilt by loadStorefront; empty when the
     * theme has no such object.
     */
    public final Map<String, Storefront> storefront = new HashMap<String, Storefront>();
    /**
     * One CollectionParent per key of "collection_parents", filled by loadCollectionParents.
     */
    public final Map<String, CollectionParent> collectionParents = new HashMap<>();

    /**
     * Filled by loadSubscriptionFeatures from "subscribe_levels_feature_theme"; empty when that
     * object is absent.
     */
    public final Map<String, SubscribeFeatureTheme> subscribe_levels_feature_theme = new HashMap<>();

    private final int content_image_backgroundColour;
    private final int content_image_caption_background_colour;
    private final int content_image_caption_font_colour;
    private final int content_image_copyright_background_colour;
    private final int content_image_copyright_font_colour;

    private final int navigator_background_colour;
    private final int navigator_selected_tint_colour;
    private final int navigator_title_text_colour;
    public final FontStyle navigator_title_fontstyle;

    /**
     * Section picker settings are public finals; the boolean defaults to false when the key is
     * missing, and the font is resolved with required set even when fonts are not preloaded.
     */
    public final boolean navigator_sectionpicker_visible;
    public final Typeface navigator_sectionpicker_font;
    public final FontStyle navigator_sectionpicker_fontstyle;
    /**
     * optFloat yields 0 when the key is missing or not a number.
     */
    public final float navigator_sectionpicker_corner_radius;
    public final int navigator_sectionpicker_section_border_colour;
    public final int navigator_sectionpicker_selected_section_border_colour;
    public final int navigator_sectionpicker_section_background_colour;
    public final int navigator_sectionpicker_selected_section_background_colour;
    public final int navigator_sectionpicker_section_text_colour;
    public final int navigator_sectionpicker_selected_section_text_colour;

    private final int zendesk_toolbar_icon_colour;
    private final int zendesk_toolbar_background_colour;

    /**
     * Start as none with no colour or URL; only the lottie branch of the constructor sets the
     * colour and URL, and it may reset the type to none again.
     */
    private InterstitialAdTypes interstitial_ad_type = InterstitialAdTypes.none;
    private int interstitial_ad_background_colour;
    private String interstitial_ad_animation_url;

    private final int help_screen_page_indicator_selected_colour;
    private final int help_screen_page_indicator_tint_colour;

    public final int search_backgroundColour;
    public final int search_toolbar_tintColour;
    public final int search_toolbar_backgroundColour;

    /**
     * Filled by loadImageSetPaths: optional groups whose empty entries are skipped and whose
     * non-empty paths must exist in the bundle.
     */
    public final HashMap<String, String> help_screenImages = new HashMap<String, String>();
    public final HashMap<String, String> help_screenBackgroundImages = new HashMap<String, String>();

    /**
     * One HelpScreenTheme per key of the required "help_screen_theme" object.
     */
    public final HashMap<String, HelpScreenTheme> help_screen_theme = new HashMap<>();

    public final HashMap<String, String> menu_iconImages = new HashMap<String, String>();
    public final HashMap<String, String> selected_menu_iconImages = new HashMap<String, String>();

    /**
     * Filled by loadColourSetPaths; every entry must have non-empty colour text or construction
     * throws.
     */
    public final HashMap<String, Integer> menu_iconColours = new HashMap<String, Integer>();
    public final HashMap<String, Integer> selected_menu_iconColours = new HashMap<String, Integer>();

    public final HashMap<String, Integer> menu_textColours = new HashMap<String, Integer>();
    public final HashMap<String, Integer> selected_menu_textColours = new HashMap<String, Integer>();

    /**
     * Item key to bundle image path, checked for existence like the other image sets.
     */
    public final HashMap<String, String> toolbar_buttonIcons = new HashMap<String, String>();

    /**
     * Keyed by the intermediate font name, the value found in the theme, not by the theme key. Two
     * theme keys naming the same font therefore share one entry, and nested themes share it
     * through their delegates.
     */
    private final HashMap<String, Typeface> cachedFonts = new HashMap<>();
    /**
     * Theme key to bundle path for single images and icons. Optional images that were empty have
     * no entry, so their getters pass a null path to the bundle.
     */
    private final HashMap<String, String> drawablePaths = new HashMap<>();

    // PUBLIC ------------------------------------------------------------------------------------------------------------------------------

    public Drawable getIcon(String imageName)
    {
        return bundle.getImageDrawable(imageName);
    }

    /**
     * The four content icons are loaded with loadIconPath, which requires a non-empty, existing
     * path, so these keys always have entries after construction.
     */
    public Drawable getContent_unsave_iconImage()
    {
        return getIcon(drawablePaths.get("content_unsave_iconImage"));
    }

    /**
     * normal or hidden as parsed from the theme; see loadContentButtonVisibility for the accepted
     * strings.
     */
    public ContentButtonVisibility getContent_saveButton_visibility()
    {
        return content_saveButton_visibility;
    }

    public ContentButtonVisibility getContent_shareButton_visibility()
    {
        return content_shareButton_visibility;
    }

    public Drawable getContent_save_iconImage()
    {
        return getIcon(drawablePaths.get("content_save_iconImage"));
    }

    public Drawable getContent_share_iconImage()
    {
        return getIcon(drawablePaths.get("content_share_iconImage"));
    }

    public Drawable getContent_navigate_iconImage()
    {
        return getIcon(drawablePaths.get("content_navigate_iconImage"));
    }

    /**
     * The placeholder image is loaded as required, so its path was checked for existence during
     * construction.
     */
    public Drawable getNavigator_placeholder_image()
    {
        return bundle.getImageDrawable(drawablePaths.get("navigator_placeholder_image"));
    }

    /**
     * Both toolbar logos are optional; when absent, the map lookup yields null and that null goes
     * to the bundle.
     */
    public Drawable getContent_toolbarImage()
    {
        return bundle.getImageDrawable(drawablePaths.get("content_toolbar_logo"));
    }

    public Drawable getTimeline_toolbarImage()
    {
        return bundle.getImageDrawable(drawablePaths.get("timeline_toolbar_logo"));
    }

    /**
     * Audio player colour getters return values fixed at construction; changing a colour means
     * changing the theme file and building a new BoltTheme.
     */
    public int getAudioplayer_toolbar_backgroundColour()
    {
        return audioplayer_toolbar_backgroundColour;
    }

    public int getAudioplayer_toolbar_tintColour()
    {
        return audioplayer_toolbar_tintColour;
    }

    public int getAudioplayer_backgroundcolor()
    {
        return audioplayer_backgroundcolor;
    }

    public int getAudioplayer_control_backgroundcolor()
    {
        return audioplayer_control_backgroundcolor;
    }

    public int getAudioplayer_control_nexttrackbutton_tintcolor()
    {
        return audioplayer_control_nexttrackbutton_tintcolor;
    }

    public int getAudioplayer_control_sharebutton_tintcolor()
    {
        return audioplayer_control_sharebutton_tintcolor;
    }

    public int getAudioplayer_control_pausebutton_tintcolor()
    {
        return audioplayer_control_pausebutton_tintcolor;
    }

    public int getAudioplayer_control_playbackrate_outlinecolor()
    {
        return audioplayer_control_playbackrate_outlinecolor;
    }

    public int getAudioplayer_control_playbackrate_textcolor()
    {
        return audioplayer_control_playbackrate_textcolor;
    }

    public int getAudioplayer_control_playbutton_tintcolor()
    {
        return audioplayer_control_playbutton_tintcolor;
    }

    public int getAudioplayer_control_downloadbutton_tintcolor()
    {
        return audioplayer_control_downloadbutton_tintcolor;
    }

    public int getAudioplayer_control_check_tintcolor()
    {
        return audioplayer_control_check_tintcolor;
    }

    public int getAudioplayer_control_previoustrack_tintcolor()
    {
        return audioplayer_control_previoustrack_tintcolor;
    }

    public int getAudioplayer_control_skipaheadbutton_tintcolor()
    {
        return audioplayer_control_skipaheadbutton_tintcolor;
    }

    public int getAudioplayer_control_skipbehindbutton_tintcolor()
    {
        return audioplayer_control_skipbehindbutton_tintcolor;
    }

    public int getAudioplayer_control_slider_thumbtintcolor()
    {
        return audioplayer_control_slider_thumbtintcolor;
    }

    public int getAudioplayer_control_slider_tintcolor()
    {
        return audioplayer_control_slider_tintcolor;
    }

    public int getAudioplayer_control_timeelapsed_textcolor()
    {
        return audioplayer_control_timeelapsed_textcolor;
    }

    public int getAudioplayer_control_tracklength_textcolor()
    {
        return audioplayer_control_tracklength_textcolor;
    }

    public int getAudioplayer_headerview_controls_clearallbutton_textcolor()
    {
        return audioplayer_headerview_controls_clearallbutton_textcolor;
    }

    public int getAudioplayer_headerview_nowplaying_title_textcolor()
    {
        return audioplayer_headerview_nowplaying_title_textcolor;
    }

    public int getAudioplayer_headerview_nowplaying_track_subtitle_textcolor()
    {
        return audioplayer_headerview_nowplaying_track_subtitle_textcolor;
    }

    public int getAudioplayer_headerview_nowplaying_track_title_textcolor()
    {
        return audioplayer_headerview_nowplaying_track_title_textcolor;
    }

    public int getAudioplayer_headerview_nowplaying_track_url_textcolor()
    {
        return audioplayer_headerview_nowplaying_track_url_textcolor;
    }

    public int getAudioplayer_headerview_separatorbottom_backgroundcolor()
    {
        return audioplayer_headerview_separatorbottom_backgroundcolor;
    }

    public int getAudioplayer_headerview_separatorcolor()
    {
        return audioplayer_headerview_separatorcolor;
    }

    public int getAudioplayer_tracklist_backgroundcolor()
    {
        return audioplayer_tracklist_backgroundcolor;
    }

    public int getAudioplayer_tracklist_cell_backgroundcolor()
    {
        return audioplayer_tracklist_cell_backgroundcolor;
    }

    public int getAudioplayer_tracklist_cell_downloadbutton_tintcolor()
    {
        return audioplayer_tracklist_cell_downloadbutton_tintcolor;
    }

    public int getAudioplayer_tracklist_cell_dragbutton_tintcolor()
    {
        return audioplayer_tracklist_cell_dragbutton_tintcolor;
    }

    public int getAudioplayer_tracklist_cell_separatorcolor()
    {
        return audioplayer_tracklist_cell_separatorcolor;
    }

    public int getAudioplayer_tracklist_cell_subtitle_textcolor()
    {
        return audioplayer_tracklist_cell_subtitle_textcolor;
    }

    public int getAudioplayer_tracklist_cell_title_textcolor()
    {
        return audioplayer_tracklist_cell_title_textcolor;
    }

    public int getAudioplayer_tracklist_header_backgroundcolor()
    {
        return audioplayer_tracklist_header_backgroundcolor;
    }

    public int getAudioplayer_tracklist_header_title_textcolor()
    {
        return audioplayer_tracklist_header_title_textcolor;
    }

    public int getAudioplayer_tracklist_header_subtitle_textcolor()
    {
        return audioplayer_tracklist_header_subtitle_textcolor;
    }

    public int getAudioplayer_tracklist_header_downloadbutton_tintcolor()
    {
        return audioplayer_tracklist_header_downloadbutton_tintcolor;
    }

    public int getAudioplayer_tracklist_header_downloadbutton_ontintcolor()
    {
        return audioplayer_tracklist_header_downloadbutton_ontintcolor;
    }

    public int getAudioplayer_tracklist_notracks_title_textcolor()
    {
        return audioplayer_tracklist_notracks_title_textcolor;
    }

    public int getAudioplayer_tracklist_notracks_title_linkcolor()
    {
        return audioplayer_tracklist_notracks_title_linkcolor;
    }

    public int getAudioplayer_actions_header_title_textcolor()
    {
        return audioplayer_actions_header_title_textcolor;
    }

    public int getAudioplayer_actions_header_subtitle_textcolor()
    {
        return audioplayer_actions_header_subtitle_textcolor;
    }

    public int getAudioplayer_actions_header_duration_textcolor()
    {
        return audioplayer_actions_header_duration_textcolor;
    }

    public int getAudioplayer_actions_backgroundcolor()
    {
        return audioplayer_actions_backgroundcolor;
    }

    public int getAudioplayer_actions_button_backgroundcolor()
    {
        return audioplayer_actions_button_backgroundcolor;
    }

    public int getAudioplayer_actions_button_textcolor()
    {
        return audioplayer_actions_button_textcolor;
    }

    /**
     * A theme value of 14 was stored as Display.spToPixels(14) and is returned as is. A missing
     * key or 0 was stored as NaN, so the pixel text size of TextAppearance_Small is read from the
     * platform on each call.
     */
    public float getAudioplayer_control_playbackrate_fontsize()
    {
        return !Float.isNaN(audioplayer_control_playbackrate_fontsize) ? audioplayer_control_playbackrate_fontsize : textAppearanceSize(android.R.style.TextAppearance_Small);
    }

    public float getAudioplayer_control_timeelapsed_fontsize()
    {
        return !Float.isNaN(audioplayer_control_timeelapsed_fontsize) ? audioplayer_control_timeelapsed_fontsize : textAppearanceSize(android.R.style.TextAppearance_Small);
    }

    public float getAudioplayer_control_tracklength_fontsize()
    {
        return !Float.isNaN(audioplayer_control_tracklength_fontsize) ? audioplayer_control_tracklength_fontsize : textAppearanceSize(android.R.style.TextAppearance_Small);
    }

    /**
     * Sizes that fall back use Small, Medium or Large per element; here an unset size falls back
     * to TextAppearance_Medium.
     */
    public float getAudioplayer_headerview_controls_clearallbutton_fontsize()
    {
        return !Float.isNaN(audioplayer_headerview_controls_clearallbutton_fontsize) ? audioplayer_headerview_controls_clearallbutton_fontsize : textAppearanceSize(android.R.style.TextAppearance_Medium);
    }

    public float getAudioplayer_headerview_nowplaying_track_subtitle_fontsize()
    {
        return !Float.isNaN(audioplayer_headerview_nowplaying_track_subtitle_fontsize) ? audioplayer_headerview_nowplaying_track_subtitle_fontsize : textAppearanceSize(android.R.style.TextAppearance_Medium);
    }

    /**
     * The now-playing track title is the only size that falls back to TextAppearance_Large.
     */
    public float getAudioplayer_headerview_nowplaying_track_title_fontsize()
    {
        return !Float.isNaN(audioplayer_headerview_nowplaying_track_title_fontsize) ? audioplayer_headerview_nowplaying_track_title_fontsize : textAppearanceSize(android.R.style.TextAppearance_Large);
    }

    public float getAudioplayer_headerview_nowplaying_track_url_fontsize()
    {
        return !Float.isNaN(audioplayer_headerview_nowplaying_track_url_fontsize) ? audioplayer_headerview_nowplaying_track_url_fontsize : textAppearanceSize(android.R.style.TextAppearance_Medium);
    }

    public float getAudioplayer_tracklist_cell_subtitle_fontsize()
    {
        return !Float.isNaN(audioplayer_tracklist_cell_subtitle_fontsize) ? audioplayer_tracklist_cell_subtitle_fontsize : textAppearanceSize(android.R.style.TextAppearance_Small);
    }

    public float getAudioplayer_tracklist_cell_title_fontsize()
    {
        return !Float.isNaN(audioplayer_tracklist_cell_title_fontsize) ? audioplayer_tracklist_cell_title_fontsize : textAppearanceSize(android.R.style.TextAppearance_Small);
    }

    public float getAudioplayer_tracklist_header_subtitle_fontsize()
    {
        return !Float.isNaN(audioplayer_tracklist_header_subtitle_fontsize) ? audioplayer_tracklist_header_subtitle_fontsize : textAppearanceSize(android.R.style.TextAppearance_Medium);
    }

    public float getAudioplayer_tracklist_notracks_title_fontsize()
    {
        return !Float.isNaN(audioplayer_tracklist_notracks_title_fontsize) ? audioplayer_tracklist_notracks_title_fontsize : textAppearanceSize(android.R.style.TextAppearance_Medium);
    }

    public float getAudioplayer_actions_header_title_fontsize()
    {
        return !Float.isNaN(audioplayer_actions_header_title_fontsize) ? audioplayer_actions_header_title_fontsize : textAppearanceSize(android.R.style.TextAppearance_Medium);
    }

    public float getAudioplayer_actions_header_subtitle_fontsize()
    {
        return !Float.isNaN(audioplayer_actions_header_subtitle_fontsize) ? audioplayer_actions_header_subtitle_fontsize : textAppearanceSize(android.R.style.TextAppearance_Small);
    }

    public float getAudioplayer_actions_header_duration_fontsize()
    {
        return !Float.isNaN(audioplayer_actions_header_duration_fontsize) ? audioplayer_actions_header_duration_fontsize : textAppearanceSize(android.R.style.TextAppearance_Small);
    }

    /**
     * Audio player images are optional and never checked for existence, so the path given to the
     * bundle may be null or point at a missing file.
     */
    public Drawable getAudioplayer_control_nexttrackbutton_image()
    {
        return getIcon(drawablePaths.get("audioplayer_control_nexttrackbutton_image"));
    }

    public Drawable getAudioplayer_control_pausebutton_image()
    {
        return getIcon(drawablePaths.get("audioplayer_control_pausebutton_image"));
    }

    public Drawable getAudioplayer_control_playbutton_image()
    {
        return getIcon(drawablePaths.get("audioplayer_control_playbutton_image"));
    }

    public Drawable getAudioplayer_control_previoustrack_image()
    {
        return getIcon(drawablePaths.get("audioplayer_control_previoustrack_image"));
    }

    public Drawable getAudioplayer_control_skipaheadbutton_image()
    {
        return getIcon(drawablePaths.get("audioplayer_control_skipaheadbutton_image"));
    }

    public Drawable getAudioplayer_control_downloadbutton_image()
    {
        return getIcon(drawablePaths.get("audioplayer_control_downloadbutton_image"));
    }

    public Drawable getAudioplayer_control_check_image()
    {
        return getIcon(drawablePaths.get("audioplayer_control_check_image"));
    }

    public Drawable getAudioplayer_control_skipbehindbutton_image()
    {
        return getIcon(drawablePaths.get("audioplayer_control_skipbehindbutton_image"));
    }

    public Drawable getAudioplayer_control_sharebutton_image()
    {
        return getIcon(drawablePaths.get("audioplayer_control_sharebutton_image"));
    }

    /**
     * Default artwork for the now-playing header; like the other optional images, it resolves
     * through the bundle on every call.
     */
    public Drawable getAudioplayer_headerview_nowplaying_default_image()
    {
        return getIcon(drawablePaths.get("audioplayer_headerview_nowplaying_default_image"));
    }

    public Drawable getAudioplayer_tracklist_header_downloadbutton_image()
    {
        return getIcon(drawablePaths.get("audioplayer_tracklist_header_downloadbutton_image"));
    }

    public Drawable getAudioplayer_tracklist_header_downloadbutton_onimage()
    {
        return getIcon(drawablePaths.get("audioplayer_tracklist_header_downloadbutton_onimage"));
    }

    public Drawable getAudioplayer_tracklist_cell_default_image()
    {
        return getIcon(drawablePaths.get("audioplayer_tracklist_cell_default_image"));
    }

    public Drawable getAudioplayer_tracklist_cell_downloadbutton_image()
    {
        return getIcon(drawablePaths.get("audioplayer_tracklist_cell_downloadbutton_image"));
    }

    public Drawable getAudioplayer_tracklist_cell_dragbutton_image()
    {
        return getIcon(drawablePaths.get("audioplayer_tracklist_cell_dragbutton_image"));
    }

    public Drawable getAudioplayer_actions_header_icon()
    {
        return getIcon(drawablePaths.get("audioplayer_actions_header_icon"));
    }

    public Drawable getAudioplayer_actions_playnow_icon()
    {
        return getIcon(drawablePaths.get("audioplayer_actions_playnow_icon"));
    }

    public Drawable getAudioplayer_actions_playnext_icon()
    {
        return getIcon(drawablePaths.get("audioplayer_actions_playnext_icon"));
    }

    public Drawable getAudioplayer_actions_addtoqueue_icon()
    {
        return getIcon(drawablePaths.get("audioplayer_actions_addtoqueue_icon"));
    }

    public Drawable getAudioplayer_actions_gotoparent_icon()
    {
        return getIcon(drawablePaths.get("audioplayer_actions_gotoparent_icon"));
    }

    public Drawable getAudioplayer_actions_shareurl_icon()
    {
        return getIcon(drawablePaths.get("audioplayer_actions_shareurl_icon"));
    }

    public Drawable getAudioplayer_actions_gotoqueue_icon()
    {
        return getIcon(drawablePaths.get("audioplayer_actions_gotoqueue_icon"));
    }

    /**
     * Miniplayer colours come from required colour keys and are returned unchanged.
     */
    public int getMiniplayer_backgroundColor()
    {
        return miniplayer_backgroundColor;
    }

    public int getMiniplayer_progress_indicator_color()
    {
        return miniplayer_progress_indicator_color;
    }

    public int getMiniplayer_progress_indicator_backgroundcolor()
    {
        return miniplayer_progress_indicator_backgroundcolor;
    }

    public int getMiniplayer_track_title_textColor()
    {
        return miniplayer_track_title_textColor;
    }

    public int getMiniplayer_iconColor()
    {
        return miniplayer_iconColor;
    }

    public int getTimeline_set_backgroundColour()
    {
        return timeline_set_backgroundColour;
    }

    public int getTimeline_set_title_font_colour()
    {
        return timeline_set_title_font_colour;
    }

    public int getTimeline_set_body_font_colour()
    {
        return timeline_set_body_font_colour;
    }

    public int getTimeline_set_confirm_button_font_colour()
    {
        return timeline_set_confirm_button_font_colour;
    }

    public int getTimeline_set_confirm_button_backgroundColour()
    {
        return timeline_set_confirm_button_backgroundColour;
    }

    public int getTimeline_set_confirm_button_border_colour()
    {
        return timeline_set_confirm_button_border_colour;
    }

    public int getTimeline_set_option_button_font_colour()
    {
        return timeline_set_option_button_font_colour;
    }

    public int getTimeline_set_option_button_backgroundColour()
    {
        return timeline_set_option_button_backgroundColour;
    }

    public int getTimeline_set_option_button_border_colour()
    {
        return timeline_set_option_button_border_colour;
    }

    public int getTimeline_set_option_button_selected_font_colour()
    {
        return timeline_set_option_button_selected_font_colour;
    }

    public int getTimeline_set_option_button_selected_backgroundColour()
    {
        return timeline_set_option_button_selected_backgroundColour;
    }

    public int getTimeline_set_option_button_selected_border_colour()
    {
        return timeline_set_option_button_selected_border_colour;
    }

    /**
     * General toolbar colours, separate from the per-screen toolbar colours further down.
     */
    public int getToolbar_background_colour()
    {
        return toolbar_background_colour;
    }

    public int getToolbar_icon_colour()
    {
        return toolbar_icon_colour;
    }

    /**
     * Optional image: no entry exists in drawablePaths when the theme value was empty.
     */
    public Drawable getMiniplayer_default_image()
    {
        return bundle.getImageDrawable(drawablePaths.get("miniplayer_default_image"));
    }

    public Drawable getMiniplayer_skipbehind_icon()
    {
        return getIcon(drawablePaths.get("miniplayer_skipbehind_icon"));
    }

    public Drawable getMiniplayer_play_icon()
    {
        return getIcon(drawablePaths.get("miniplayer_play_icon"));
    }

    public Drawable getMiniplayer_pause_icon()
    {
        return getIcon(drawablePaths.get("miniplayer_pause_icon"));
    }

    public int getAnalytics_consent_background_colour()
    {
        return analytics_consent_background_colour;
    }

    public int getAnalytics_consent_title_font_colour()
    {
        return analytics_consent_title_font_colour;
    }

    public int getAnalytics_consent_body_font_colour()
    {
        return analytics_consent_body_font_colour;
    }

    public int getAnalytics_consent_body_linkColour()
    {
        return analytics_consent_body_linkColour;
    }

    public int getAnalytics_consent_switch_label_font_colour()
    {
        return analytics_consent_switch_label_font_colour;
    }

    public int getAnalytics_consent_close_button_tint_colour()
    {
        return analytics_consent_close_button_tint_colour;
    }

    public int getAnalytics_consent_close_button_background_colour()
    {
        return analytics_consent_close_button_background_colour;
    }

    public int getAnalytics_consent_toggle_onTint()
    {
        return analytics_consent_toggle_onTint;
    }

    public int getAnalytics_consent_toggle_offTint()
    {
        return analytics_consent_toggle_offTint;
    }

    /**
     * Optional header image, resolved through the bundle directly rather than through getIcon.
     */
    public Drawable getAnalytics_consent_header_image()
    {
        return bundle.getImageDrawable(drawablePaths.get("analytics_consent_header_image"));
    }

    public int getTimeline_backgroundColour()
    {
        return timeline_backgroundColour;
    }

    public int getSaved_backgroundColour()
    {
        return saved_backgroundColour;
    }

    public int getTimelinepicker_backgroundColour()
    {
        return timelinepicker_backgroundColour;
    }

    public int getTimelinepicker_font_colour()
    {
        return timelinepicker_font_colour;
    }

    public int getTimelinepicker_selected_font_colour()
    {
        return timelinepicker_selected_font_colour;
    }

    public int getTimelinepicker_tintColour()
    {
        return timelinepicker_tintColour;
    }

    /**
     * Converts the stored dp value to pixels on each call; a theme value of 2 returns
     * Display.dpToPixels(2).
     */
    public int getTimelinepicker_selected_lineheight()
    {
        return Display.dpToPixels(timelinepicker_selected_lineheight);
    }

    public int getTimeline_error_intro_text_colour()
    {
        return timeline_error_intro_text_colour;
    }

    public int getTimeline_error_description_text_colour()
    {
        return timeline_error_description_text_colour;
    }

    public int getTimeline_error_retry_button_background_colour()
    {
        return timeline_error_retry_button_background_colour;
    }

    public int getTimeline_error_retry_button_tint_colour()
    {
        return timeline_error_retry_button_tint_colour;
    }

    public int getTimeline_pull_to_refresh_icon_colour()
    {
        return timeline_pull_to_refresh_icon_colour;
    }

    public int getTimeline_pull_to_refresh_background_colour()
    {
        return timeline_pull_to_refresh_background_colour;
    }

    public int getContent_pdf_selection_colour()
    {
        return content_pdf_selection_colour;
    }

    public int getContent_backgroundColour()
    {
        return content_backgroundColour;
    }

    public int getSaved_toolbar_backgroundColour()
    {
        return saved_toolbar_backgroundColour;
    }

    public int getSaved_toolbar_tintColour()
    {
        return saved_toolbar_tintColour;
    }

    public int getTimeline_toolbar_backgroundColour()
    {
        return timeline_toolbar_backgroundColour;
    }

    public int getTimeline_toolbar_tintColour()
    {
        return timeline_toolbar_tintColour;
    }

    public int getContent_toolbar_backgroundColour()
    {
        return content_toolbar_backgroundColour;
    }

    public int getContent_toolbar_tintColour()
    {
        return content_toolbar_tintColour;
    }

    public int getCustom_web_toolbar_backgroundColour()
    {
        return custom_web_toolbar_backgroundColour;
    }

    public int getCustom_web_toolbar_tintColour()
    {
        return custom_web_toolbar_tintColour;
    }

    public int getTimeline_tabbar_backgroundColour()
    {
        return timeline_tabbar_backgroundColour;
    }

    public int getTimeline_tabbar_selectedTintColour()
    {
        return timeline_tabbar_selectedTintColour;
    }

    public int getTimeline_tabbar_tintColour()
    {
        return timeline_tabbar_tintColour;
    }

    public int getSettings_auto_archive_textColour()
    {
        return settings_auto_archive_textColour;
    }

    public int getSettings_auto_archive_selected_textColour()
    {
        return settings_auto_archive_selected_textColour;
    }

    public int getSettings_auto_archive_backgroundColour()
    {
        return settings_auto_archive_backgroundColour;
    }

    public int getSettings_auto_archive_selected_backgroundColour()
    {
        return settings_auto_archive_selected_backgroundColour;
    }

    public int getSettings_darkmode_textColour()
    {
        return settings_darkmode_textColour;
    }

    public int getSettings_darkmode_selected_textColour()
    {
        return settings_darkmode_selected_textColour;
    }

    public int getSettings_darkmode_backgroundColour()
    {
        return settings_darkmode_backgroundColour;
    }

    public int getSettings_darkmode_selected_backgroundColour()
    {
        return settings_darkmode_selected_backgroundColour;
    }

    public int getSettings_backgroundColour()
    {
        return settings_backgroundColour;
    }

    public int getSettings_toolbar_backgroundColour()
    {
        return settings_toolbar_backgroundColour;
    }

    public int getSettings_toolbar_tintColour()
    {
        return settings_toolbar_tintColour;
    }

    public int getSettings_list_row_backgroundColour()
    {
        return settings_list_row_backgroundColour;
    }

    public int getSettings_list_row_tint_colour()
    {
        return settings_list_row_tint_colour;
    }

    public int getSettings_list_row_font_colour()
    {
        return settings_list_row_font_colour;
    }

    public int getSettings_list_row_title_font_colour()
    {
        return settings_list_row_title_font_colour;
    }

    public int getSettings_list_sectionHeader_font_colour()
    {
        return settings_list_sectionHeader_font_colour;
    }

    public int getSettings_list_sectionDetail_font_colour()
    {
        return settings_list_sectionDetail_font_colour;
    }

    public int getSettings_list_separator_colour()
    {
        return settings_list_separator_colour;
    }

    public int getSettings_custom_banner_backgroundColour()
    {
        return settings_custom_banner_backgroundColour;
    }

    public int getSettings_custom_banner_title_font_colour()
    {
        return settings_custom_banner_title_font_colour;
    }

    public int getSettings_custom_banner_subtitle_font_colour()
    {
        return settings_custom_banner_subtitle_font_colour;
    }

    public int getSettings_custom_banner_body_font_color()
    {
        return settings_custom_banner_body_font_color;
    }

    public int getSettings_custom_banner_action_button_tint_color()
    {
        return settings_custom_banner_action_button_tint_color;
    }

    public int getSettings_custom_banner_action_button_background_color()
    {
        return settings_custom_banner_action_button_background_color;
    }

    public int getSettings_textresize_title_font_colour()
    {
        return settings_textresize_title_font_colour;
    }

    public int getSettings_textresize_slider_tint_colour()
    {
        return settings_textresize_slider_tint_colour;
    }

    public int getSettings_textresize_slider_thumb_colour()
    {
        return settings_textresize_slider_thumb_colour;
    }

    public int getSettings_textresize_image_tint_colour()
    {
        return settings_textresize_image_tint_colour;
    }

    /**
     * Both text-resize images go through loadIconPath, so their paths exist in the bundle.
     */
    public Drawable getSettings_textresize_smaller_image()
    {
        return getIcon(drawablePaths.get("settings_textresize_smaller_image"));
    }

    public Drawable getSettings_textresize_larger_image()
    {
        return getIcon(drawablePaths.get("settings_textresize_larger_image"));
    }

    public int getNotification_icon_colour()
    {
        return notification_icon_colour;
    }

    /**
     * Sign-in and voucher logos are required images, so their paths were confirmed to exist in the
     * bundle during construction.
     */
    public Drawable getSign_in_logo()
    {
        return bundle.getImageDrawable(drawablePaths.get("sign_in_logo"));
    }

    public int getSign_in_background_colour()
    {
        return sign_in_background_colour;
    }

    public int getSign_in_cancel_button_text_colour()
    {
        return sign_in_cancel_button_text_colour;
    }

    public int getSign_in_cancel_button_background_colour()
    {
        return sign_in_cancel_button_background_colour;
    }

    public int getSign_in_forgotten_password_button_text_colour()
    {
        return sign_in_forgotten_password_button_text_colour;
    }

    public int getSign_in_need_help_heading_text_colour()
    {
        return sign_in_need_help_heading_text_colour;
    }

    public int getSign_in_need_help_button_text_colour()
    {
        return sign_in_need_help_button_text_colour;
    }

    public int getSign_in_prompt_label_text_colour()
    {
        return sign_in_prompt_label_text_colour;
    }

    public int getSign_in_server_message_label_text_colour()
    {
        return sign_in_server_message_label_text_colour;
    }

    public int getSign_in_sign_in_button_background_colour()
    {
        return sign_in_sign_in_button_background_colour;
    }

    public int getSign_in_sign_in_button_text_colour()
    {
        return sign_in_sign_in_button_text_colour;
    }

    public int getSign_in_field_text_colour()
    {
        return sign_in_field_text_colour;
    }

    public int getSign_in_field_background_colour()
    {
        return sign_in_field_background_colour;
    }

    public Drawable getVoucher_code_logo()
    {
        return bundle.getImageDrawable(drawablePaths.get("voucher_code_logo"));
    }

    public int getVoucher_code_background_colour()
    {
        return voucher_code_background_colour;
    }

    public int getVoucher_code_prompt_label_text_colour()
    {
        return voucher_code_prompt_label_text_colour;
    }

    public int getVoucher_code_subtitle_label_text_colour()
    {
        return voucher_code_subtitle_label_text_colour;
    }

    public int getVoucher_code_server_message_label_text_colour()
    {
        return voucher_code_server_message_label_text_colour;
    }

    public int getVoucher_code_submit_button_text_colour()
    {
        return voucher_code_submit_button_text_colour;
    }

    public int getVoucher_code_submit_button_background_colour()
    {
        return voucher_code_submit_button_background_colour;
    }

    public int getVoucher_code_cancel_button_text_colour()
    {
        return voucher_code_cancel_button_text_colour;
    }

    public int getVoucher_code_cancel_button_background_colour()
    {
        return voucher_code_cancel_button_background_colour;
    }

    public int getVoucher_code_need_help_heading_text_colour()
    {
        return voucher_code_need_help_heading_text_colour;
    }

    public int getVoucher_code_need_help_button_text_colour()
    {
        return voucher_code_need_help_button_text_colour;
    }

    public int getVoucher_code_forgotten_password_button_text_colour()
    {
        return voucher_code_forgotten_password_button_text_colour;
    }

    public int getVoucher_code_field_text_colour()
    {
        return voucher_code_field_text_colour;
    }

    public int getVoucher_code_field_background_colour()
    {
        return voucher_code_field_background_colour;
    }

    /**
     * Paywall getters, including the font styles, return values built once; the styles are shared
     * objects and are not copied.
     */
    public int getPaywall_already_subscribed_text_colour()
    {
        return paywall_already_subscribed_text_colour;
    }

    public int getPaywall_already_subscribed_linkColour()
    {
        return paywall_already_subscribed_linkColour;
    }

    public FontStyle getPaywall_already_subscribed_fontstyle()
    {
        return paywall_already_subscribed_fontstyle;
    }

    public FontStyle getPaywall_purchase_button_fontstyle()
    {
        return paywall_purchase_button_fontstyle;
    }

    public FontStyle getPaywall_subscribe_button_fontstyle()
    {
        return paywall_subscribe_button_fontstyle;
    }

    public int getPaywall_background_colour()
    {
        return paywall_background_colour;
    }

    public int getPaywall_cancel_button_tint_colour()
    {
        return paywall_cancel_button_tint_colour;
    }

    public int getPaywall_subscribe_button_background_colour()
    {
        return paywall_subscribe_button_background_colour;
    }

    public int getPaywall_subscribe_button_tint_colour()
    {
        return paywall_subscribe_button_tint_colour;
    }


    public int getPaywall_purchase_button_tint_colour()
    {
        return paywall_purchase_button_tint_colour;
    }

    public int getPaywall_purchase_button_background_colour()
    {
        return paywall_purchase_button_background_colour;
    }

    public int getPaywall_text_colour()
    {
        return paywall_text_colour;
    }

    public int getPaywall_banner_background_colour()
    {
        return paywall_banner_background_colour;
    }

    public int getPaywall_banner_description_text_colour()
    {
        return paywall_banner_description_text_colour;
    }

    public int getPaywall_banner_cta_text_colour()
    {
        return paywall_banner_cta_text_colour;
    }

    /**
     * Required image, checked for existence at load time.
     */
    public Drawable getPaywall_logo()
    {
        return bundle.getImageDrawable(drawablePaths.get("paywall_logo"));
    }

    public int getSubscribe_already_subscribed_colour()
    {
        return subscribe_already_subscribed_colour;
    }

    public int getSubscribe_already_subscribed_linkColour()
    {
        return subscribe_already_subscribed_linkColour;
    }

    public FontStyle getSubscribe_already_subscribed_fontstyle()
    {
        return subscribe_already_subscribed_fontstyle;
    }

    public int getSubscribe_background_colour()
    {
        return subscribe_background_colour;
    }

    public int getSubscribe_cancel_button_background_colour()
    {
        return subscribe_cancel_button_background_colour;
    }

    public int getSubscribe_cancel_button_border_colour()
    {
        return subscribe_cancel_button_border_colour;
    }

    public int getSubscribe_cancel_button_tint_colour()
    {
        return subscribe_cancel_button_tint_colour;
    }

    public int getSubscribe_label_colour()
    {
        return subscribe_label_colour;
    }

    public int getSubscribe_label_linkColour()
    {
        return subscribe_label_linkColour;
    }

    public int getSubscribe_levels_features_background_colour()
    {
        return subscribe_levels_features_background_colour;
    }

    public int getSubscribe_levels_features_font_colour()
    {
        return subscribe_levels_features_font_colour;
    }

    public int getSubscribe_levels_features_not_granted_font_colour()
    {
        return subscribe_levels_features_not_granted_font_colour;
    }

    public int getSubscribe_levels_selected_background_colour()
    {
        return subscribe_levels_selected_background_colour;
    }

    public int getSubscribe_levels_font_colour()
    {
        return subscribe_levels_font_colour;
    }

    public int getSubscribe_levels_selected_font_colour()
    {
        return subscribe_levels_selected_font_colour;
    }

    public int getSubscribe_subscribed_font_colour()
    {
        return subscribe_subscribed_font_colour;
    }

    public int getSubscribe_subscribed_background_colour()
    {
        return subscribe_subscribed_background_colour;
    }

    /**
     * Required image, checked for existence at load time.
     */
    public Drawable getSubscribe_subscribed_image()
    {
        return bundle.getImageDrawable(drawablePaths.get("subscribe_subscribed_image"));
    }

    public int getSubscribe_subtitle_colour()
    {
        return subscribe_subtitle_colour;
    }

    public int getSubscribe_title_colour()
    {
        return subscribe_title_colour;
    }

    /**
     * Falls back when the id has no entry or its stored colour equals 65793. For example, an id
     * missing from the set returns 16777215. Active subscription ids are guaranteed entries by
     * colorSet.
     */
    public int getSubscribe_subscribe_small_print_colour(String key)
    {
        Integer cl = subscribe_subscribe_small_print_colours.get(key);
        return cl != null && cl != 65793 ? cl : 16777215;
    }

    /**
     * The whole map is built on the first call with required false. Entries whose typeface cannot
     * be created hold Typeface.DEFAULT, and ids with no entry also return Typeface.DEFAULT.
     */
    public Typeface getSubscribe_subscribe_small_print_font(String key)
    {
        if (subscribe_subscribe_small_print_fonts == null)
        {
            subscribe_subscribe_small_print_fonts = fontSet("subscribe_subscribe_small_print_fonts", false);
        }

        Typeface font = subscribe_subscribe_small_print_fonts.get(key);

        return font != null ? font : Typeface.DEFAULT;
    }

    /**
     * No fallback here: an id that is not in the set returns null, so callers must handle null for
     * ids outside the active subscriptions.
     */
    public FontStyle getSubscribe_subcribe_small_print_fontstyle(String key)
    {
        return subscribe_subscribe_small_print_fontstyles.get(key);
    }

    /**
     * Same fallback rule as the small print colour, but the default returned for a missing id or a
     * stored 65793 is 21196.
     */
    public int getSubscribe_subscribe_button_background_colour(String key)
    {
        Integer cl = subscribe_subscribe_button_background_colours.get(key);
        return cl != null && cl != 65793 ? cl : 21196;
    }

    /**
     * Missing id or stored 65793 returns 16777215.
     */
    public int getSubscribe_subscribe_button_tint_colour(String key)
    {
        Integer cl = subscribe_subscribe_button_tint_colours.get(key);
        return cl != null && cl != 65793 ? cl : 16777215;
    }

    /**
     * Built once with required false; the map entries bypass cachedFonts because fontSet resolves
     * with useCache false.
     */
    public Typeface getSubscribe_subscribe_button_font(String key)
    {
        if (subscribe_subscribe_button_fonts == null)
        {
            subscribe_subscribe_button_fonts = fontSet("subscribe_subscribe_button_fonts", false);
        }

        Typeface font = subscribe_subscribe_button_fonts.get(key);

        return font != null ? font : Typeface.DEFAULT;
    }

    /**
     * Already resolved and validated during construction; never Typeface.DEFAULT from a failed
     * lookup, because that would have thrown.
     */
    public Typeface getSubscribe_reload_products_button_font()
    {
        return subscribe_reload_products_button_font;
    }

    public int getSubscribe_reload_products_button_tint_colour()
    {
        return subscribe_reload_products_button_tint_colour;
    }

    public int getContent_image_backgroundColour()
    {
        return content_image_backgroundColour;
    }

    public int getContent_image_caption_background_colour()
    {
        return content_image_caption_background_colour;
    }

    public int getContent_image_caption_font_colour()
    {
        return content_image_caption_font_colour;
    }

    public int getContent_image_copyright_background_colour()
    {
        return content_image_copyright_background_colour;
    }

    public int getContent_image_copyright_font_colour()
    {
        return content_image_copyright_font_colour;
    }

    /**
     * Navigator colours and title style were parsed in the constructor; the section picker fields
     * that follow are also readable as public fields.
     */
    public int getNavigator_background_colour()
    {
        return navigator_background_colour;
    }

    public int getNavigator_selected_tint_colour()
    {
        return navigator_selected_tint_colour;
    }

    public int getNavigator_title_text_colour()
    {
        return navigator_title_text_colour;
    }

    public FontStyle getNavigator_title_fontstyle()
    {
        return navigator_title_fontstyle;
    }

    public boolean isNavigator_sectionpicker_visible()
    {
        return navigator_sectionpicker_visible;
    }

    public Typeface getNavigator_sectionpicker_font()
    {
        return navigator_sectionpicker_font;
    }

    public FontStyle getNavigator_sectionpicker_fontstyle()
    {
        return navigator_sectionpicker_fontstyle;
    }

    public float getNavigator_sectionpicker_corner_radius()
    {
        return navigator_sectionpicker_corner_radius;
    }

    public int getNavigator_sectionpicker_section_border_colour()
    {
        return navigator_sectionpicker_section_border_colour;
    }

    public int getNavigator_sectionpicker_selected_section_border_colour()
    {
        return navigator_sectionpicker_selected_section_border_colour;
    }

    public int getNavigator_sectionpicker_section_background_colour()
    {
        return navigator_sectionpicker_section_background_colour;
    }

    public int getNavigator_sectionpicker_selected_section_background_colour()
    {
        return navigator_sectionpicker_selected_section_background_colour;
    }

    public int getNavigator_sectionpicker_section_text_colour()
    {
        return navigator_sectionpicker_section_text_colour;
    }

    public int getNavigator_sectionpicker_selected_section_text_colour()
    {
        return navigator_sectionpicker_selected_section_text_colour;
    }

    public int getZendesk_toolbar_icon_colour()
    {
        return zendesk_toolbar_icon_colour;
    }

    public int getZendesk_toolbar_background_colour()
    {
        return zendesk_toolbar_background_colour;
    }

    /**
     * Reports none unless the theme asked for lottie and the animation file text was non-empty.
     */
    public InterstitialAdTypes get_interstitial_ad_type()
    {
        return interstitial_ad_type;
    }

    public int getInterstitial_ad_background_colour()
    {
        return interstitial_ad_background_colour;
    }

    /**
     * Null unless the type was lottie; it may still be set when the type was reset to none because
     * the file was empty.
     */
    public String getInterstitial_ad_animation_url()
    {
        return interstitial_ad_animation_url;
    }

    public int getHelp_screen_page_indicator_selected_colour()
    {
        return help_screen_page_indicator_selected_colour;
    }

    public int getHelp_screen_page_indicator_tint_colour()
    {
        return help_screen_page_indicator_tint_colour;
    }

    /**
     * Font getters resolve the theme key on each call. The first call fills cachedFonts, and later
     * calls hit the cache. With required false, a typeface the bundle cannot create becomes
     * Typeface.DEFAULT instead of throwing.
     */
    public Typeface getAnalytics_consent_body_font()
    {
        return font("analytics_consent_body_font", false);
    }

    public Typeface getAnalytics_consent_close_button_font()
    {
        return font("analytics_consent_close_button_font", false);
    }

    public Typeface getAnalytics_consent_switch_label_font()
    {
        return font("analytics_consent_switch_label_font", false);
    }

    public Typeface getAnalytics_consent_title_font()
    {
        return font("analytics_consent_title_font", false);
    }

    public Typeface getAudioplayer_actions_button_font()
    {
        return font("audioplayer_actions_button_font", false);
    }

    public Typeface getAudioplayer_actions_header_duration_font()
    {
        return font("audioplayer_actions_header_duration_font", false);
    }

    public Typeface getAudioplayer_actions_header_subtitle_font()
    {
        return font("audioplayer_actions_header_subtitle_font", false);
    }

    public Typeface getAudioplayer_actions_header_title_font()
    {
        return font("audioplayer_actions_header_title_font", false);
    }

    public Typeface getAudioplayer_control_playbackrate_font()
    {
        return font("audioplayer_control_playbackrate_font", false);
    }

    public Typeface getAudioplayer_control_timeelapsed_font()
    {
        return font("audioplayer_control_timeelapsed_font", false);
    }

    public Typeface getAudioplayer_control_tracklength_font()
    {
        return font("audioplayer_control_tracklength_font", false);
    }

    public Typeface getAudioplayer_headerview_controls_clearallbutton_font()
    {
        return font("audioplayer_headerview_controls_clearallbutton_font", false);
    }

    public Typeface getAudioplayer_headerview_nowplaying_title_font()
    {
        return font("audioplayer_headerview_nowplaying_title_font", false);
    }

    public Typeface getAudioplayer_headerview_nowplaying_track_subtitle_font()
    {
        return font("audioplayer_headerview_nowplaying_track_subtitle_font", false);
    }

    public Typeface getAudioplayer_headerview_nowplaying_track_title_font()
    {
        return font("audioplayer_headerview_nowplaying_track_title_font", false);
    }

    public Typeface getAudioplayer_headerview_nowplaying_track_url_font()
    {
        return font("audioplayer_headerview_nowplaying_track_url_font", false);
    }

    /**
     * Toolbar title fonts follow the same lazy, cached, non-throwing lookup as the other font
     * getters.
     */
    public Typeface getAudioplayer_toolbar_titleFont()
    {
        return font("audioplayer_toolbar_titleFont", false);
    }

    public Typeface getAudioplayer_tracklist_cell_subtitle_font()
    {
        return font("audioplayer_tracklist_cell_subtitle_font", false);
    }

    public Typeface getAudioplayer_tracklist_cell_title_font()
    {
        return font("audioplayer_tracklist_cell_title_font", false);
    }

    public Typeface getAudioplayer_tracklist_header_subtitle_font()
    {
        return font("audioplayer_tracklist_header_subtitle_font", false);
    }

    public Typeface getAudioplayer_tracklist_header_title_font()
    {
        return font("audioplayer_tracklist_header_title_font", false);
    }

    public Typeface getAudioplayer_tracklist_notracks_title_font()
    {
        return font("audioplayer_tracklist_notracks_title_font", false);
    }

    public Typeface getContent_image_copyright_font()
    {
        return font("content_image_copyright_font", false);
    }

    public Typeface getContent_toolbar_titleFont()
    {
        return font("content_toolbar_titleFont", false);
    }

    public Typeface getCustom_web_toolbar_titleFont()
    {
        return font("custom_web_toolbar_titleFont", false);
    }

    public Typeface getMiniplayer_track_title_font()
    {
        return font("miniplayer_track_title_font", false);
    }

    public Typeface getNavigator_title_font()
    {
        return font("navigator_title_font", false);
    }

    public Typeface getPaywall_already_subscribed_font()
    {
        return font("paywall_already_subscribed_font", false);
    }

    public Typeface getPaywall_banner_cta_font()
    {
        return font("paywall_banner_cta_font", false);
    }

    public Typeface getPaywall_banner_description_font()
    {
        return font("paywall_banner_description_font", false);
    }

    public Typeface getPaywall_cancel_button_font()
    {
        return font("paywall_cancel_button_font", false);
    }

    public Typeface getPaywall_purchase_button_font()
    {
        return font("paywall_purchase_button_font", false);
    }

    public Typeface getPaywall_subscribe_button_font()
    {
        return font("paywall_subscribe_button_font", false);
    }

    public Typeface getPaywall_text_font()
    {
        return font("paywall_text_font", false);
    }

    public Typeface getSaved_toolbar_titleFont()
    {
        return font("saved_toolbar_titleFont", false);
    }

    public Typeface getSettings_auto_archive_font()
    {
        return font("settings_auto_archive_font", false);
    }

    public Typeface getSettings_custom_banner_action_button_font()
    {
        return font("settings_custom_banner_action_button_font", false);
    }

    public Typeface getSettings_custom_banner_body_font()
    {
        return font("settings_custom_banner_body_font", false);
    }

    public Typeface getSettings_custom_banner_subtitle_font()
    {
        return font("settings_custom_banner_subtitle_font", false);
    }

    public Typeface getSettings_custom_banner_title_font()
    {
        return font("settings_custom_banner_title_font", false);
    }

    public Typeface getSettings_list_row_font()
    {
        return font("settings_list_row_font", false);
    }

    public Typeface getSettings_list_row_title_font()
    {
        return font("settings_list_row_title_font", false);
    }

    public Typeface getSettings_list_sectionHeader_font()
    {
        return font("settings_list_sectionHeader_font", false);
    }

    public Typeface getSettings_textresize_title_font()
    {
        return font("settings_textresize_title_font", false);
    }

    public Typeface getSettings_toolbar_titleFont()
    {
        return font("settings_toolbar_titleFont", false);
    }

    public Typeface getSign_in_cancel_button_font()
    {
        return font("sign_in_cancel_button_font", false);
    }

    public Typeface getSign_in_field_font()
    {
        return font("sign_in_field_font", false);
    }

    public Typeface getSign_in_forgotten_password_button_font()
    {
        return font("sign_in_forgotten_password_button_font", false);
    }

    public Typeface getSign_in_need_help_heading_font()
    {
        return font("sign_in_need_help_heading_font", false);
    }

    public Typeface getSign_in_prompt_label_font()
    {
        return font("sign_in_prompt_label_font", false);
    }

    public Typeface getSign_in_server_message_label_font()
    {
        return font("sign_in_server_message_label_font", false);
    }

    public Typeface getSign_in_sign_in_button_font()
    {
        return font("sign_in_sign_in_button_font", false);
    }

    public Typeface getSubscribe_already_subscribed_font()
    {
        return font("subscribe_already_subscribed_font", false);
    }

    public Typeface getSubscribe_cancel_button_font()
    {
        return font("subscribe_cancel_button_font", false);
    }

    public Typeface getSubscribe_levels_features_font()
    {
        return font("subscribe_levels_features_font", false);
    }

    public Typeface getSubscribe_levels_font()
    {
        return font("subscribe_levels_font", false);
    }

    public Typeface getSubscribe_levels_selected_font()
    {
        return font("subscribe_levels_selected_font", false);
    }

    public Typeface getSubscribe_label_font()
    {
        return font("subscribe_label_font", false);
    }

    public Typeface getSubscribe_subtitle_font()
    {
        return font("subscribe_subtitle_font", false);
    }

    public Typeface getSubscribe_subscribed_font()
    {
        return font("subscribe_subscribed_font", false);
    }

    public Typeface getSubscribe_title_font()
    {
        return font("subscribe_title_font", false);
    }

    public Typeface getTimeline_error_description_font()
    {
        return font("timeline_error_description_font", false);
    }

    public Typeface getTimeline_error_intro_font()
    {
        return font("timeline_error_intro_font", false);
    }

    public Typeface getTimeline_error_retry_button_font()
    {
        return font("timeline_error_retry_button_font", false);
    }

    public Typeface getTimeline_set_body_font()
    {
        return font("timeline_set_body_font", false);
    }

    public Typeface getTimeline_set_confirm_button_font()
    {
        return font("timeline_set_confirm_button_font", false);
    }

    public Typeface getTimeline_set_option_button_font()
    {
        return font("timeline_set_option_button_font", false);
    }

    public Typeface getTimeline_set_title_font()
    {
        return font("timeline_set_title_font", false);
    }

    public Typeface getTimelinepicker_font()
    {
        return font("timelinepicker_font", false);
    }

    public Typeface getTimelinepicker_selected_font()
    {
        return font("timelinepicker_selected_font", false);
    }

    public Typeface getVoucher_code_cancel_button_font()
    {
        return font("voucher_code_cancel_button_font", false);
    }

    public Typeface getVoucher_code_field_font()
    {
        return font("voucher_code_field_font", false);
    }

    public Typeface getVoucher_code_forgotten_password_button_font()
    {
        return font("voucher_code_forgotten_password_button_font", false);
    }

    public Typeface getVoucher_code_need_help_button_font()
    {
        return font("voucher_code_need_help_button_font", false);
    }

    public Typeface getVoucher_code_need_help_heading_font()
    {
        return font("voucher_code_need_help_heading_font", false);
    }

    public Typeface getVoucher_code_prompt_label_font()
    {
        return font("voucher_code_prompt_label_font", false);
    }

    public Typeface getVoucher_code_server_message_label_font()
    {
        return font("voucher_code_server_message_label_font", false);
    }

    public Typeface getVoucher_code_submit_button_font()
    {
        return font("voucher_code_submit_button_font", false);
    }

    public Typeface getVoucher_code_subtitle_label_font()
    {
        return font("voucher_code_subtitle_label_font", false);
    }

    // CONSTRUCTOR --------------------------------------------------------------------------------------------------------------------------

    public BoltTheme(BoltBundle bundle, BoltConfig config, String path) throws IllegalArgumentException
    {
        this(bundle, config, path, false);
    }

    /**
     * Builds the whole theme in one pass; any IllegalArgumentException thrown from a helper aborts
     * construction with a message naming the offending key.
     */
    public BoltTheme(BoltBundle bundle, BoltConfig config, String path, boolean loadAllFonts) throws IllegalArgumentException
    {
        this.bundle = bundle;
        this.config = config;

        // Checked before reading so a wrong path gives a clear message rather than a parsing
        // failure.
        if (!bundle.fileExists(path))
        {
            throw new IllegalArgumentException(String.format("No theme file found at %s", path));
        }

        JSONObject root = JSONUtils.parse(bundle.getFileAsString(path));
        // Both top-level objects are mandatory; everything below reads from theme or fonts.
        theme = root.optJSONObject("theme");
        if (theme == null) throw new IllegalArgumentException("Theme malformed - no 'theme' key");

        fonts = root.optJSONObject("fonts");
        if (fonts == null) throw new IllegalArgumentException("Theme malformed - no 'fonts' key");

        // Each colour call reads the string under the key and parses it with
        // ColourUtils.colourFromString; the key is passed too so it can appear in messages.
        analytics_consent_background_colour = colour("analytics_consent_background_colour");
        analytics_consent_title_font_colour = colour("analytics_consent_title_font_colour");
        analytics_consent_body_font_colour = colour("analytics_consent_body_font_colour");
        analytics_consent_body_linkColour = colour("analytics_consent_body_linkColour");
        analytics_consent_switch_label_font_colour = colour("analytics_consent_switch_label_font_colour");
        analytics_consent_close_button_tint_colour = colour("analytics_consent_close_button_tint_colour");
        analytics_consent_close_button_background_colour = colour("analytics_consent_close_button_background_colour");
        analytics_consent_toggle_onTint = colour("analytics_consent_toggle_onTint");
        analytics_consent_toggle_offTint = colour("analytics_consent_toggle_offTint");

        audioplayer_toolbar_backgroundColour = colour("audioplayer_toolbar_backgroundColour");
        audioplayer_toolbar_tintColour = colour("audioplayer_toolbar_tintColour");
        audioplayer_backgroundcolor = colour("audioplayer_backgroundcolor");
        audioplayer_control_backgroundcolor = colour("audioplayer_control_backgroundcolor");
        audioplayer_control_nexttrackbutton_tintcolor = colour("audioplayer_control_nexttrackbutton_tintcolor");
        audioplayer_control_sharebutton_tintcolor = colour("audioplayer_control_sharebutton_tintcolor");
        audioplayer_control_pausebutton_tintcolor = colour("audioplayer_control_pausebutton_tintcolor");
        audioplayer_control_playbackrate_outlinecolor = colour("audioplayer_control_playbackrate_outlinecolor");
        audioplayer_control_playbackrate_textcolor = colour("audioplayer_control_playbackrate_textcolor");
        audioplayer_control_playbutton_tintcolor = colour("audioplayer_control_playbutton_tintcolor");
        audioplayer_control_previoustrack_tintcolor = colour("audioplayer_control_previoustrack_tintcolor");
        audioplayer_control_downloadbutton_tintcolor = colour("audioplayer_control_downloadbutton_tintcolor");
        audioplayer_control_check_tintcolor = colour("audioplayer_control_check_tintcolor");
        audioplayer_control_skipaheadbutton_tintcolor = colour("audioplayer_control_skipaheadbutton_tintcolor");
        audioplayer_control_skipbehindbutton_tintcolor = colour("audioplayer_control_skipbehindbutton_tintcolor");
        audioplayer_control_slider_thumbtintcolor = colour("audioplayer_control_slider_thumbtintcolor");
        audioplayer_control_slider_tintcolor = colour("audioplayer_control_slider_tintcolor");
        audioplayer_control_timeelapsed_textcolor = colour("audioplayer_control_timeelapsed_textcolor");
        audioplayer_control_tracklength_textcolor = colour("audioplayer_control_tracklength_textcolor");
        audioplayer_headerview_controls_clearallbutton_textcolor = colour("audioplayer_headerview_controls_clearallbutton_textcolor");
        audioplayer_headerview_nowplaying_title_textcolor = colour("audioplayer_headerview_nowplaying_title_textcolor");
        audioplayer_headerview_nowplaying_track_subtitle_textcolor = colour("audioplayer_headerview_nowplaying_track_subtitle_textcolor");
        audioplayer_headerview_nowplaying_track_title_textcolor = colour("audioplayer_headerview_nowplaying_track_title_textcolor");
        audioplayer_headerview_nowplaying_track_url_textcolor = colour("audioplayer_headerview_nowplaying_track_url_textcolor");
        audioplayer_headerview_separatorbottom_backgroundcolor = colour("audioplayer_headerview_separatorbottom_backgroundcolor");
        audioplayer_headerview_separatorcolor = colour("audioplayer_headerview_separatorcolor");
        audioplayer_tracklist_backgroundcolor = colour("audioplayer_tracklist_backgroundcolor");
        audioplayer_tracklist_cell_backgroundcolor = colour("audioplayer_tracklist_cell_backgroundcolor");
        audioplayer_tracklist_cell_downloadbutton_tintcolor = colour("audioplayer_tracklist_cell_downloadbutton_tintcolor");
        audioplayer_tracklist_cell_dragbutton_tintcolor = colour("audioplayer_tracklist_cell_dragbutton_tintcolor");
        audioplayer_tracklist_cell_separatorcolor = colour("audioplayer_tracklist_cell_separatorcolor");
        audioplayer_tracklist_cell_subtitle_textcolor = colour("audioplayer_tracklist_cell_subtitle_textcolor");
        audioplayer_tracklist_cell_title_textcolor = colour("audioplayer_tracklist_cell_title_textcolor");
        audioplayer_tracklist_header_backgroundcolor = colour("audioplayer_tracklist_header_backgroundcolor");
        audioplayer_tracklist_header_title_textcolor = colour("audioplayer_tracklist_header_title_textcolor");
        audioplayer_tracklist_header_subtitle_textcolor = colour("audioplayer_tracklist_header_subtitle_textcolor");
        audioplayer_tracklist_header_downloadbutton_tintcolor = colour("audioplayer_tracklist_header_downloadbutton_tintcolor");
        audioplayer_tracklist_header_downloadbutton_ontintcolor = colour("audioplayer_tracklist_header_downloadbutton_ontintcolor");
        audioplayer_tracklist_notracks_title_textcolor = colour("audioplayer_tracklist_notracks_title_textcolor");
        audioplayer_tracklist_notracks_title_linkcolor = colour("audioplayer_tracklist_notracks_title_linkcolor");
        audioplayer_actions_header_title_textcolor = colour("audioplayer_actions_header_title_textcolor");
        audioplayer_actions_header_subtitle_textcolor = colour("audioplayer_actions_header_subtitle_textcolor");
        audioplayer_actions_header_duration_textcolor = colour("audioplayer_actions_header_duration_textcolor");
        audioplayer_actions_backgroundcolor = colour("audioplayer_actions_backgroundcolor");
        audioplayer_actions_button_backgroundcolor = colour("audioplayer_actions_button_backgroundcolor");
        audioplayer_actions_button_textcolor = colour("audioplayer_actions_button_textcolor");
        // fontStyle throws if the style object is missing, so a theme must define both audio
        // player font styles even when it keeps all the defaults.
        audioplayer_headerview_nowplaying_title_fontstyle = fontStyle(theme, "audioplayer_headerview_nowplaying_title_fontstyle");
        audioplayer_tracklist_header_title_fontstyle = fontStyle(theme, "audioplayer_tracklist_header_title_fontstyle");
        // fontSize turns a missing or 0 entry into NaN and any other integer into sp-based pixels;
        // the getters supply defaults for NaN.
        audioplayer_control_playbackrate_fontsize = fontSize("audioplayer_control_playbackrate_fontsize");
        audioplayer_control_timeelapsed_fontsize = fontSize("audioplayer_control_timeelapsed_fontsize");
        audioplayer_control_tracklength_fontsize = fontSize("audioplayer_control_tracklength_fontsize");
        audioplayer_headerview_controls_clearallbutton_fontsize = fontSize("audioplayer_headerview_controls_clearallbutton_fontsize");
        audioplayer_headerview_nowplaying_track_subtitle_fontsize = fontSize("audioplayer_headerview_nowplaying_track_subtitle_fontsize");
        audioplayer_headerview_nowplaying_track_title_fontsize = fontSize("audioplayer_headerview_nowplaying_track_title_fontsize");
        audioplayer_headerview_nowplaying_track_url_fontsize = fontSize("audioplayer_headerview_nowplaying_track_url_fontsize");
        audioplayer_tracklist_cell_subtitle_fontsize = fontSize("audioplayer_tracklist_cell_subtitle_fontsize");
        audioplayer_tracklist_cell_title_fontsize = fontSize("audioplayer_tracklist_cell_title_fontsize");
        audioplayer_tracklist_header_subtitle_fontsize = fontSize("audioplayer_tracklist_header_subtitle_fontsize");
        audioplayer_tracklist_notracks_title_fontsize = fontSize("audioplayer_tracklist_notracks_title_fontsize");
        audioplayer_actions_header_title_fontsize = fontSize("audioplayer_actions_header_title_fontsize");
        audioplayer_actions_header_subtitle_fontsize = fontSize("audioplayer_actions_header_subtitle_fontsize");
        audioplayer_actions_header_duration_fontsize = fontSize("audioplayer_actions_header_duration_fontsize");
        miniplayer_backgroundColor = colour("miniplayer_backgroundColor");
        miniplayer_progress_indicator_color = colour("miniplayer_progress_indicator_color");
        miniplayer_progress_indicator_backgroundcolor = colour("miniplayer_progress_indicator_backgroundcolor");
        miniplayer_track_title_textColor = colour("miniplayer_track_title_textColor");
        miniplayer_iconColor = colour("miniplayer_iconColor");

        timeline_set_backgroundColour = colour("timeline_set_backgroundColour");
        timeline_set_title_font_colour = colour("timeline_set_title_font_colour");
        timeline_set_body_font_colour = colour("timeline_set_body_font_colour");
        timeline_set_confirm_button_font_colour = colour("timeline_set_confirm_button_font_colour");
        timeline_set_confirm_button_backgroundColour = colour("timeline_set_confirm_button_backgroundColour");
        timeline_set_confirm_button_border_colour = colour("timeline_set_confirm_button_border_colour");
        timeline_set_option_button_font_colour = colour("timeline_set_option_button_font_colour");
        timeline_set_option_button_backgroundColour = colour("timeline_set_option_button_backgroundColour");
        timeline_set_option_button_border_colour = colour("timeline_set_option_button_border_colour");
        timeline_set_option_button_selected_font_colour = colour("timeline_set_option_button_selected_font_colour");
        timeline_set_option_button_selected_backgroundColour = colour("timeline_set_option_button_selected_backgroundColour");
        timeline_set_option_button_selected_border_colour = colour("timeline_set_option_button_selected_border_colour");
        toolbar_background_colour = colour("toolbar_background_colour");
        toolbar_icon_colour = colour("toolbar_icon_colour");

        // optional=true: empty values are skipped and non-empty paths are stored without an
        // existence check.
        loadImagePath("audioplayer_control_nexttrackbutton_image", true);
        loadImagePath("audioplayer_control_pausebutton_image", true);
        loadImagePath("audioplayer_control_playbutton_image", true);
        loadImagePath("audioplayer_control_previoustrack_image", true);
        loadImagePath("audioplayer_control_skipaheadbutton_image", true);
        loadImagePath("audioplayer_control_skipbehindbutton_image", true);
        loadImagePath("audioplayer_control_downloadbutton_image", true);
        loadImagePath("audioplayer_control_check_image", true);
        loadImagePath("audioplayer_control_sharebutton_image", true);
        loadImagePath("audioplayer_headerview_nowplaying_default_image", true);
        loadImagePath("audioplayer_tracklist_header_downloadbutton_image", true);
        loadImagePath("audioplayer_tracklist_header_downloadbutton_onimage", true);
        loadImagePath("audioplayer_tracklist_cell_default_image", true);
        loadImagePath("audioplayer_tracklist_cell_downloadbutton_image", true);
        loadImagePath("audioplayer_tracklist_cell_dragbutton_image", true);
        loadImagePath("audioplayer_actions_header_icon", true);
        loadImagePath("audioplayer_actions_playnow_icon", true);
        loadImagePath("audioplayer_actions_playnext_icon", true);
        loadImagePath("audioplayer_actions_addtoqueue_icon", true);
        loadImagePath("audioplayer_actions_gotoparent_icon", true);
        loadImagePath("audioplayer_actions_shareurl_icon", true);
        loadImagePath("audioplayer_actions_gotoqueue_icon", true);
        loadImagePath("analytics_consent_header_image", true);
        loadImagePath("miniplayer_default_image", true);
        loadImagePath("miniplayer_skipbehind_icon", true);
        loadImagePath("miniplayer_play_icon", true);
        loadImagePath("miniplayer_pause_icon", true);

        content_pdf_selection_colour = colour("content_pdf_selection_colour");
        content_backgroundColour = colour("content_backgroundColour");
        content_ad_background_colour = colour("content_ad_background_colour");
        content_toolbar_backgroundColour = colour("content_toolbar_backgroundColour");
        content_toolbar_tintColour = colour("content_toolbar_tintColour");
        // Only the exact strings "hidden" and "normal" are accepted; anything else throws.
        content_saveButton_visibility = loadContentButtonVisibility("content_saveButton_visibility");
        content_shareButton_visibility = loadContentButtonVisibility("content_shareButton_visibility");

        custom_web_toolbar_backgroundColour = colour("custom_web_toolbar_backgroundColour");
        custom_web_toolbar_tintColour = colour("custom_web_toolbar_tintColour");

        timeline_backgroundColour = colour("timeline_backgroundColour");
        timeline_ad_background_colour = colour("timeline_ad_background_colour");
        saved_toolbar_backgroundColour = colour("saved_toolbar_backgroundColour");
        saved_toolbar_tintColour = colour("saved_toolbar_tintColour");
        timeline_toolbar_backgroundColour = colour("timeline_toolbar_backgroundColour");
        timeline_tabbar_backgroundColour = colour("timeline_tabbar_backgroundColour");
        timeline_tabbar_selectedTintColour = colour("timeline_tabbar_selectedTintColour");
        timeline_tabbar_tintColour = colour("timeline_tabbar_tintColour");
        timeline_toolbar_tintColour = colour("timeline_toolbar_tintColour");
        timeline_error_intro_text_colour = colour("timeline_error_intro_text_colour");
        timeline_error_description_text_colour = colour("timeline_error_description_text_colour");
        timeline_error_retry_button_background_colour = colour("timeline_error_retry_button_background_colour");
        timeline_error_retry_button_tint_colour = colour("timeline_error_retry_button_tint_colour");

        timelinepicker_backgroundColour = colour("timelinepicker_backgroundColour");
        timelinepicker_font_colour = colour("timelinepicker_font_colour");
        timelinepicker_selected_font_colour = colour("timelinepicker_selected_font_colour");
        timelinepicker_tintColour = colour("timelinepicker_tintColour");
        // integer throws when the key is missing or its value cannot be read as an int.
        timelinepicker_selected_lineheight = integer("timelinepicker_selected_lineheight");

        timelinepicker_fontstyle = fontStyle(theme, "timelinepicker_fontstyle");
        timelinepicker_selected_fontstyle = fontStyle(theme, "timelinepicker_selected_fontstyle");
        // Both default to 1 when the key is empty. They must be assigned before
        // loadCollectionParents runs near the end of the constructor, because each parent uses
        // them as its own defaults.
        timelinepicker_alignment = tabAlignment(theme, "timelinepicker_alignment", 1);
        timelinepicker_collection_alignment = tabAlignment(theme, "timelinepicker_collection_alignment", 1);

        timeline_pull_to_refresh_icon_colour = colour("timeline_pull_to_refresh_icon_colour");
        timeline_pull_to_refresh_background_colour = colour("timeline_pull_to_refresh_background_colour");

        settings_auto_archive_textColour = colour("settings_auto_archive_textColour");
        settings_auto_archive_selected_textColour = colour("settings_auto_archive_selected_textColour");
        settings_auto_archive_backgroundColour = colour("settings_auto_archive_backgroundColour");
        settings_auto_archive_selected_backgroundColour = colour("settings_auto_archive_selected_backgroundColour");

        settings_darkmode_textColour = colour("settings_darkmode_textColour");
        settings_darkmode_selected_textColour = colour("settings_darkmode_selected_textColour");
        settings_darkmode_backgroundColour = colour("settings_darkmode_backgroundColour");
        settings_darkmode_selected_backgroundColour = colour("settings_darkmode_selected_backgroundColour");

        settings_backgroundColour = colour("settings_backgroundColour");
        settings_toolbar_tintColour = colour("settings_toolbar_tintColour");
        settings_toolbar_backgroundColour = colour("settings_toolbar_backgroundColour");
        settings_list_row_backgroundColour = colour("settings_list_row_backgroundColour");
        settings_list_row_tint_colour = colour("settings_list_row_tint_colour");
        settings_list_row_font_colour = colour("settings_list_row_font_colour");
        settings_list_row_title_font_colour = colour("settings_list_row_title_font_colour");
        settings_list_sectionHeader_font_colour = colour("settings_list_sectionHeader_font_colour");
        settings_list_sectionDetail_font_colour = colour("settings_list_sectionDetail_font_colour");
        settings_list_separator_colour = colour("settings_list_separator_colour");
        settings_custom_banner_backgroundColour = colour("settings_custom_banner_backgroundColour");
        settings_custom_banner_title_font_colour = colour("settings_custom_banner_title_font_colour");
        settings_custom_banner_subtitle_font_colour = colour("settings_custom_banner_subtitle_font_colour");
        settings_custom_banner_body_font_color = colour("settings_custom_banner_body_font_color");
        settings_custom_banner_action_button_tint_color = colour("settings_custom_banner_action_button_tint_color");
        settings_custom_banner_action_button_background_color = colour("settings_custom_banner_action_button_background_color");
        settings_textresize_title_font_colour = colour("settings_textresize_title_font_colour");
        settings_textresize_slider_tint_colour = colour("settings_textresize_slider_tint_colour");
        settings_textresize_slider_thumb_colour = colour("settings_textresize_slider_thumb_colour");
        settings_textresize_image_tint_colour = colour("settings_textresize_image_tint_colour");

        // Required icons: the path must be non-empty and exist in the bundle.
        loadIconPath(theme, "settings_textresize_smaller_image");
        loadIconPath(theme, "settings_textresize_larger_image");

        saved_backgroundColour = colour("saved_backgroundColour");
        notification_icon_colour = colour("notification_icon_colour");

        sign_in_background_colour = colour("sign_in_background_colour");
        sign_in_cancel_button_text_colour = colour("sign_in_cancel_button_text_colour");
        sign_in_cancel_button_background_colour = colour("sign_in_cancel_button_background_colour");
        sign_in_forgotten_password_button_text_colour = colour("sign_in_forgotten_password_button_text_colour");
        sign_in_need_help_heading_text_colour = colour("sign_in_need_help_heading_text_colour");
        sign_in_need_help_button_text_colour = colour("sign_in_need_help_button_text_colour");
        sign_in_field_background_colour = colour("sign_in_field_background_colour");
        sign_in_field_text_colour = colour("sign_in_field_text_colour");
        sign_in_prompt_label_text_colour = colour("sign_in_prompt_label_text_colour");
        sign_in_server_message_label_text_colour = colour("sign_in_server_message_label_text_colour");
        sign_in_sign_in_button_background_colour = colour("sign_in_sign_in_button_background_colour");
        sign_in_sign_in_button_text_colour = colour("sign_in_sign_in_button_text_colour");

        voucher_code_background_colour = colour("voucher_code_background_colour");
        voucher_code_prompt_label_text_colour = colour("voucher_code_prompt_label_text_colour");
        voucher_code_subtitle_label_text_colour = colour("voucher_code_subtitle_label_text_colour");
        voucher_code_server_message_label_text_colour = colour("voucher_code_server_message_label_text_colour");
        voucher_code_submit_button_text_colour = colour("voucher_code_submit_button_text_colour");
        voucher_code_submit_button_background_colour = colour("voucher_code_submit_button_background_colour");
        voucher_code_cancel_button_text_colour = colour("voucher_code_cancel_button_text_colour");
        voucher_code_cancel_button_background_colour = colour("voucher_code_cancel_button_background_colour");
        voucher_code_need_help_heading_text_colour = colour("voucher_code_need_help_heading_text_colour");
        voucher_code_need_help_button_text_colour = colour("voucher_code_need_help_button_text_colour");
        voucher_code_forgotten_password_button_text_colour = colour("voucher_code_forgotten_password_button_text_colour");
        voucher_code_field_text_colour = colour("voucher_code_field_text_colour");
        voucher_code_field_background_colour = colour("voucher_code_field_background_colour");

        // optional=false: an empty value or a path missing from the bundle throws here.
        loadImagePath("voucher_code_logo", false);
        loadImagePath("sign_in_logo", false);

        paywall_already_subscribed_text_colour = colour("paywall_already_subscribed_text_colour");
        paywall_already_subscribed_linkColour = colour("paywall_already_subscribed_linkColour");
        paywall_already_subscribed_fontstyle = fontStyle(theme, "paywall_already_subscribed_fontstyle");
        paywall_purchase_button_fontstyle = fontStyle(theme, "paywall_purchase_button_fontstyle");
        paywall_subscribe_button_fontstyle = fontStyle(theme, "paywall_subscribe_button_fontstyle");
        paywall_background_colour = colour("paywall_background_colour");
        // optString supplies "none" only when the key is absent; a present value must be exactly a
        // PaywallBlurType name.
        paywall_overlay_blur = PaywallBlurType.valueOf(theme.optString("paywall_overlay_blur", "none"));
        paywall_cancel_button_tint_colour = colour("paywall_cancel_button_tint_colour");
        paywall_purchase_button_background_colour = colour("paywall_purchase_button_background_colour");
        paywall_purchase_button_tint_colour = colour("paywall_purchase_button_tint_colour");
        paywall_subscribe_button_background_colour = colour("paywall_subscribe_button_background_colour");
        paywall_subscribe_button_tint_colour = colour("paywall_subscribe_button_tint_colour");
        paywall_text_colour = colour("paywall_text_colour");
        paywall_banner_background_colour = colour("paywall_banner_background_colour");
        paywall_banner_description_text_colour = colour("paywall_banner_description_text_colour");
        paywall_banner_cta_text_colour = colour("paywall_banner_cta_text_colour");

        loadImagePath("paywall_logo", false);

        subscribe_already_subscribed_colour = colour("subscribe_already_subscribed_colour");
        subscribe_already_subscribed_linkColour = colour("subscribe_already_subscribed_linkColour");
        subscribe_already_subscribed_fontstyle = fontStyle(theme, "subscribe_already_subscribed_fontstyle");
        subscribe_background_colour = colour("subscribe_background_colour");
        subscribe_cancel_button_tint_colour = colour("subscribe_cancel_button_tint_colour");
        subscribe_cancel_button_background_colour = colour("subscribe_cancel_button_background_colour");
        subscribe_cancel_button_border_colour = colour("subscribe_cancel_button_border_colour");
        subscribe_label_colour = colour("subscribe_label_colour");
        subscribe_label_linkColour = colour("subscribe_label_linkColour");
        subscribe_label_fontstyle = fontStyle(theme, "subscribe_label_fontstyle");
        subscribe_levels_features_background_colour = colour("subscribe_levels_features_background_colour");
        subscribe_levels_features_font_colour = colour("subscribe_levels_features_font_colour");
        subscribe_levels_features_not_granted_font_colour = colour("subscribe_levels_features_not_granted_font_colour");
        subscribe_levels_selected_background_colour = colour("subscribe_levels_selected_background_colour");
        subscribe_levels_font_colour = colour("subscribe_levels_font_colour");
        subscribe_levels_selected_font_colour = colour("subscribe_levels_selected_font_colour");
        subscribe_subtitle_colour = colour("subscribe_subtitle_colour");
        subscribe_subtitle_fontstyle = fontStyle(theme, "subscribe_subtitle_fontstyle");
        subscribe_title_colour = colour("subscribe_title_colour");
        subscribe_title_fontstyle = fontStyle(theme, "subscribe_title_fontstyle");

        // colorSet and fontStyleSet read config to enforce one entry per active subscription, and
        // throw naming the first id left without an entry.
        subscribe_subscribe_small_print_colours = colorSet("subscribe_subscribe_small_print_colours");
        subscribe_subscribe_small_print_fontstyles = fontStyleSet("subscribe_subscribe_small_print_fontstyles");
        subscribe_subscribe_button_background_colours = colorSet("subscribe_subscribe_button_background_colours");
        subscribe_subscribe_button_tint_colours = colorSet("subscribe_subscribe_button_tint_colours");
        subscribe_subscribed_font_colour = colour("subscribe_subscribed_font_colour");
        subscribe_subscribed_background_colour = colour("subscribe_subscribed_background_colour");

        // Loaded eagerly with required true, unlike most fonts, so its validity is checked on
        // every load.
        subscribe_reload_products_button_font = font("subscribe_reload_products_button_font", true);
        subscribe_reload_products_button_tint_colour = colour("subscribe_reload_products_button_tint_colour");

        loadImagePath("subscribe_subscribed_image", false);

        content_image_backgroundColour = colour("content_image_backgroundColour");
        content_image_caption_background_colour = colour("content_image_caption_background_colour");
        content_image_caption_font_colour = colour("content_image_caption_font_colour");
        content_image_copyright_background_colour = colour("content_image_copyright_background_colour");
        content_image_copyright_font_colour = colour("content_image_copyright_font_colour");

        navigator_background_colour = colour("navigator_background_colour");
        navigator_selected_tint_colour = colour("navigator_selected_tint_colour");
        navigator_title_text_colour = colour("navigator_title_text_colour");
        navigator_title_fontstyle = fontStyle(theme, "navigator_title_fontstyle");

        // optBoolean yields false when the key is absent.
        navigator_sectionpicker_visible = theme.optBoolean("navigator_sectionpicker_visible");
        // Required even when loadAllFonts is false, so a bad section picker font always fails
        // construction.
        navigator_sectionpicker_font = font("navigator_sectionpicker_font", true);
        navigator_sectionpicker_fontstyle = fontStyle(theme, "navigator_sectionpicker_fontstyle");
        navigator_sectionpicker_corner_radius = optFloat("navigator_sectionpicker_corner_radius");
        navigator_sectionpicker_section_border_colour = colour("navigator_sectionpicker_section_border_colour");
        navigator_sectionpicker_selected_section_border_colour = colour("navigator_sectionpicker_selected_section_border_colour");
        navigator_sectionpicker_section_background_colour = colour("navigator_sectionpicker_section_background_colour");
        navigator_sectionpicker_selected_section_background_colour = colour("navigator_sectionpicker_selected_section_background_colour");
        navigator_sectionpicker_section_text_colour = colour("navigator_sectionpicker_section_text_colour");
        navigator_sectionpicker_selected_section_text_colour = colour("navigator_sectionpicker_selected_section_text_colour");

        zendesk_toolbar_icon_colour = colour("zendesk_toolbar_icon_colour");
        zendesk_toolbar_background_colour = colour("zendesk_toolbar_background_colour");

        // The navigator placeholder is required; both toolbar logos are optional.
        loadImagePath("navigator_placeholder_image", false);
        loadImagePath("content_toolbar_logo", true);
        loadImagePath("timeline_toolbar_logo", true);

        // loadIconPath requires each of these content icons to be non-empty and present in the
        // bundle.
        loadIconPath(theme, "content_unsave_iconImage");
        loadIconPath(theme, "content_save_iconImage");
        loadIconPath(theme, "content_share_iconImage");
        loadIconPath(theme, "content_navigate_iconImage");

        // Validates the required "menu_iconImages" group: it must exist, and each entry must be a
        // non-empty existing path. Each item key is also recorded in drawablePaths.
        loadIconSetPaths("menu_iconImages");

        // Optional object. Only type "lottie" changes the type; any other value leaves the type
        // none and ignores the colour and URL.
        final JSONObject interstitial_ad = theme.optJSONObject("interstitial_ad");
        if (interstitial_ad != null)
        {
            final String type = interstitial_ad.optString("type","");
            if (type.equals("lottie"))
            {
                interstitial_ad_type = InterstitialAdTypes.lottie;
                // The backgroundColour inside interstitial_ad is parsed with a slash-joined label
                // so messages point at the nested key.
                interstitial_ad_background_colour = ColourUtils.colourFromString("interstitial_ad/backgroundColour", JSONUtils.string(interstitial_ad, "backgroundColour"));
                interstitial_ad_animation_url = JSONUtils.string(interstitial_ad, "animation_url");
                // Falls back to none when the URL is empty or the bundle returns empty text for
                // that file. A caller that sees lottie therefore has a non-empty animation file to
                // load.
                if (TextUtils.isEmpty(interstitial_ad_animation_url) || TextUtils.isEmpty(bundle.getFileAsString(interstitial_ad_animation_url)))
                {
                    interstitial_ad_type = InterstitialAdTypes.none;
                }
            }
        }

        help_screen_page_indicator_selected_colour = colour("help_screen_page_indicator_selected_colour");
        help_screen_page_indicator_tint_colour = colour("help_screen_page_indicator_tint_colour");

        search_backgroundColour = colour("search_backgroundColour");
        search_toolbar_tintColour = colour("search_toolbar_tintColour");
        search_toolbar_backgroundColour = colour("search_toolbar_backgroundColour");

        // Optional groups: a missing group adds nothing, empty entries are skipped, and a
        // non-empty path that the bundle lacks throws.
        loadImageSetPaths("help_screenImages", help_screenImages);
        loadImageSetPaths("help_screenBackgroundImages", help_screenBackgroundImages);
        loadImageSetPaths("menu_iconImages", menu_iconImages);
        loadImageSetPaths("selected_menu_iconImages", selected_menu_iconImages);
        // Colour groups are optional, but an entry with empty text throws rather than being
        // skipped.
        loadColourSetPaths("menu_iconColours", menu_iconColours);
        loadColourSetPaths("selected_menu_iconColours", selected_menu_iconColours);
        loadColourSetPaths("menu_textColours", menu_textColours);
        loadColourSetPaths("selected_menu_textColours", selected_menu_textColours);
        loadImageSetPaths("toolbar_buttonIcons", toolbar_buttonIcons);

        // Nested themes come last. Collection parents need the timelinepicker alignments set
        // above, help screens need config, and loadAllFonts decides whether their fonts are
        // validated now.
        loadSubscriptionFeatures();
        loadStorefront(loadAllFonts);
        loadCollectionParents(loadAllFonts);
        loadHelpScreenTheme(loadAllFonts);

        // We can preload all the fonts, but they must be valid or loading the theme fails
        if (loadAllFonts)
        {
            // With required true, a typeface the bundle cannot create throws. Valid ones land in
            // cachedFonts, so the later getter calls for these keys hit the cache.
            font("analytics_consent_body_font", true);
            font("analytics_consent_close_button_font", true);
            font("analytics_consent_switch_label_font", true);
            font("analytics_consent_title_font", true);
            font("audioplayer_actions_button_font", true);
            font("audioplayer_actions_header_duration_font", true);
            font("audioplayer_actions_header_subtitle_font", true);
            font("audioplayer_actions_header_title_font", true);
            font("audioplayer_control_playbackrate_font", true);
            font("audioplayer_control_timeelapsed_font", true);
            font("audioplayer_control_tracklength_font", true);
            font("audioplayer_headerview_controls_clearallbutton_font", true);
            font("audioplayer_headerview_nowplaying_title_font", true);
            font("audioplayer_headerview_nowplaying_track_subtitle_font", true);
            font("audioplayer_headerview_nowplaying_track_title_font", true);
            font("audioplayer_headerview_nowplaying_track_url_font", true);
            font("audioplayer_section_font", true);
            font("audioplayer_toolbar_titleFont", true);
            font("audioplayer_track_title_font", true);
            font("audioplayer_tracklist_cell_subtitle_font", true);
            font("audioplayer_tracklist_cell_title_font", true);
            font("audioplayer_tracklist_header_subtitle_font", true);
            font("audioplayer_tracklist_header_title_font", true);
            font("audioplayer_tracklist_notracks_title_font", true);
            font("content_image_caption_font", true);
            font("content_image_copyright_font", true);
            font("content_toolbar_titleFont", true);
            font("custom_web_toolbar_titleFont", true);
            font("miniplayer_track_title_font", true);
            font("navigator_title_font", true);
            font("notification_font", true);
            font("paywall_already_subscribed_font", true);
            font("paywall_banner_cta_font", true);
            font("paywall_banner_description_font", true);
            font("paywall_cancel_button_font", true);
            font("paywall_purchase_button_font", true);
            font("paywall_subscribe_button_font", true);
            font("paywall_text_font", true);
            font("saved_toolbar_titleFont", true);
            font("settings_auto_archive_font", true);
            font("settings_custom_banner_action_button_font", true);
            font("settings_custom_banner_body_font", true);
            font("settings_custom_banner_subtitle_font", true);
            font("settings_custom_banner_title_font", true);
            font("settings_list_row_font", true);
            font("settings_list_sectionHeader_font", true);
            font("settings_textresize_title_font", true);
            font("settings_toolbar_titleFont", true);
            font("sign_in_cancel_button_font", true);
            font("sign_in_field_font", true);
            font("sign_in_forgotten_password_button_font", true);
            font("sign_in_need_help_heading_font", true);
            font("sign_in_prompt_label_font", true);
            font("sign_in_server_message_label_font", true);
            font("sign_in_sign_in_button_font", true);
            font("subscribe_already_subscribed_font", true);
            font("subscribe_cancel_button_font", true);
            font("subscribe_levels_features_font", true);
            font("subscribe_levels_font", true);
            font("subscribe_levels_selected_font", true);
            font("subscribe_label_font", true);
            font("subscribe_subtitle_font", true);
            font("subscribe_subscribed_font", true);
            font("subscribe_title_font", true);
            font("timeline_error_description_font", true);
            font("timeline_error_intro_font", true);
            font("timeline_error_retry_button_font", true);
            font("timeline_set_body_font", true);
            font("timeline_set_confirm_button_font", true);
            font("timeline_set_option_button_font", true);
            font("timeline_set_title_font", true);
            font("timelinepicker_font", true);
            font("timelinepicker_selected_font", true);
            font("voucher_code_cancel_button_font", true);
            font("voucher_code_field_font", true);
            font("voucher_code_forgotten_password_button_font", true);
            font("voucher_code_need_help_button_font", true);
            font("voucher_code_need_help_heading_font", true);
            font("voucher_code_prompt_label_font", true);
            font("voucher_code_server_message_label_font", true);
            font("voucher_code_submit_button_font", true);
            font("voucher_code_subtitle_label_font", true);
            font("search_toolbar_titleFont", true);

            // Validates every entry of both font sets with required true. The getters later build
            // their own maps lazily, since fontSet resolves without the cache.
            fontSet("subscribe_subscribe_small_print_fonts", true);
            fontSet("subscribe_subscribe_button_fonts", true);
        }
    }

    // UTIL ---------------------------------------------------------------------------------------------------------------------------------

    public static Drawable getTintedDrawable(
            int resourceId,
            int colour,
            boolean stateful)
    {
        Drawable icon = ResourcesCompat.getDrawable(App.getContext().getResources(), resourceId, null);
        return getTintedDrawable(icon, colour, stateful);
    }

    /**
     * Callers must use the returned Drawable, since DrawableCompat.wrap may return a different
     * object from the one passed in.
     */
    public static Drawable getTintedDrawable(
            Drawable icon,
            int colour,
            boolean stateful)
    {
        // A null icon is returned unchanged, so callers can pass an optional image straight
        // through.
        if (icon != null)
        {
            // DrawableCompat.wrap gives a drawable that accepts tint calls across API levels; all
            // tinting below is applied to the wrapped object.
            icon = DrawableCompat.wrap(icon);

            if (stateful)
            {
                // Keeps the RGB of the colour and forces alpha to 128, discarding the original
                // alpha. For example, 0xFF2196F3 becomes 0x802196F3.
                int disabledColour = Color.argb(128, Color.red(colour), Color.green(colour), Color.blue(colour));
                int[] colours = new int[]{colour, disabledColour};
                // ColorStateList uses the first spec that matches. Enabled is listed first, and
                // the empty spec matches every other state, so a disabled view gets the half-alpha
                // colour. Swapping the order would make the empty spec match every state.
                int[][] states = new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{}};
                ColorStateList l = new ColorStateList(states, colours);

                DrawableCompat.setTintList(icon, l);
            } else
            {
                // Plain tint: the same colour whatever the view state.
                DrawableCompat.setTint(icon, colour);
            }
        }

        return icon;
    }

    /**
     * Return a drawable with the tint colour applied to it
     */
    public static Drawable getTintedDrawable(
            Drawable icon,
            int tintColour)
    {
        return getTintedDrawable(icon, tintColour, false);
    }

    /**
     * Wraps the whole text in one CustomTypefaceSpan, so the typeface applies wherever the string
     * is shown regardless of the view's own font.
     */
    public static SpannableString styledStringWithFont(String text, Typeface typeface)
    {
        // Null becomes empty text, giving a span over 0..0 instead of a failure inside
        // SpannableString.
        if (text == null) text = "";

        SpannableString s = new SpannableString(text);
        s.setSpan(new CustomTypefaceSpan(typeface), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return s;
    }

    /**
     * Maps a theme alignment word to the code stored in the alignment fields; static so it can
     * read both the main theme and collection parent objects.
     */
    static int tabAlignment(JSONObject theme,
                            String key,
                            int defaultValue)
            throws IllegalArgumentException
    {
        // optString returns empty text for a missing key, which selects the default value below.
        final String alignment = theme.optString(key);

        switch (alignment)
        {
            // Only empty, "leading" and "center" are accepted; "trailing", which fontStyle allows,
            // throws here.
            default:
                throw new IllegalArgumentException("Invalid tab alignment " + alignment + " for " + key);

            case "":
                return defaultValue;

            case "leading":
                // leading maps to 2 and center to 1, so a missing key with the usual default of 1
                // behaves like "center".
                return 2;

            case "center":
                return 1;
        }
    }

    // PRIVATE INTERFACE --------------------------------------------------------------------------------------------------------------------

    private int integer(String k)
            throws IllegalArgumentException
    {
        try
        {
            return theme.getInt(k);
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException("Integer value " + k + " malformed");
        }
    }

    /**
     * Strict path loader: the value must be non-empty and exist in the bundle, and it is stored
     * under the key as given. loadIconSetPaths relies on this, so item keys from a nested group
     * end up in drawablePaths too.
     */
    private void loadIconPath(JSONObject container, String key)
            throws IllegalArgumentException
    {
        final String path = JSONUtils.string(container, key);
        if (TextUtils.isEmpty(path))
        {
            // Reached when the value is null or empty, so the path shown in the message is that
            // empty value.
            throw new IllegalArgumentException("Icon " + path + " from key " + key + " is invalid");
        }
        if (!bundle.fileExists(path))
        {
            throw new IllegalArgumentException(
                    "Icon " + path + " from key " + key + " doesn't exist");
        }

        drawablePaths.put(key, path);
    }

    /**
     * Reads from the top-level theme object.
     */
    private void loadImagePath(String key, boolean optional)
            throws IllegalArgumentException
    {
        loadImagePath(key, theme, optional);
    }

    /**
     * The optional flag controls two things: whether an empty value throws, and whether a
     * non-empty path is checked for existence.
     */
    private void loadImagePath(String key, JSONObject container, boolean optional)
            throws IllegalArgumentException
    {
        final String imagePath = JSONUtils.string(container, key);

        // TextUtils.isEmpty covers both null and empty text. An optional image left empty is
        // simply not recorded, and its getter later passes null to the bundle.
        if (TextUtils.isEmpty(imagePath))
        {
            if (!optional) throw new IllegalArgumentException("Image from key " + key + " is invalid");
            return;
        }

        // Optional images are not checked for existence
        if (!optional && !bundle.fileExists(imagePath))
        {
            throw new IllegalArgumentException("Image " + imagePath + " from key " + key + " doesn't exist");
        }

        // Required images reach this point only when they exist; optional ones reach it with any
        // non-empty path.
        drawablePaths.put(key, imagePath);
    }

    /**
     * Copies one optional name-to-path group into outMap, validating each non-empty path against
     * the bundle.
     */
    private void loadImageSetPaths(String groupKey, HashMap<String, String> outMap)
    {
        final JSONObject groupObj = theme.optJSONObject(groupKey);
        if (groupObj != null)
        {
            Iterator<String> it = groupObj.keys();
            while (it.hasNext())
            {
                final String itemKey = it.next();
                // optString gives empty text for a missing or null entry; such entries are skipped
                // rather than stored.
                final String imagePath = groupObj.optString(itemKey);

                if (!TextUtils.isEmpty(imagePath))
                {
                    if (!bundle.fileExists(imagePath))
                    {
                        // The message names the group key, not the item key, so the failing entry
                        // must be found by its path.
                        throw new IllegalArgumentException("Image " + imagePath + " from key " + groupKey + " doesn't exist");
                    }

                    outMap.put(itemKey, imagePath);
                }
            }
        }
    }

    /**
     * Parses one optional name-to-colour group into outMap. Unlike the image version, an empty
     * entry is an error.
     */
    private void loadColourSetPaths(String groupKey, HashMap<String, Integer> outMap)
    {
        final JSONObject groupObj = theme.optJSONObject(groupKey);
        if (groupObj != null)
        {
            Iterator<String> it = groupObj.keys();
            while (it.hasNext())
            {
                final String itemKey = it.next();
                final String colourString = groupObj.optString(itemKey);

                if (TextUtils.isEmpty(colourString))
                {
                    throw new IllegalArgumentException("Colour from key " + itemKey + " is empty");
                }

                // The item key is passed as the label for ColourUtils.colourFromString.
                outMap.put(itemKey, ColourUtils.colourFromString(itemKey, colourString));
            }
        }
    }

    /**
     * Like loadImageSetPaths but mandatory: the group must exist, and each entry goes through
     * loadIconPath's non-empty and existence checks.
     */
    private void loadIconSetPaths(String groupKey)
            throws IllegalArgumentException
    {
        final JSONObject groupObj = theme.optJSONObject(groupKey);

        if (groupObj == null)
        {
            throw new IllegalArgumentException("Icon set " + groupKey + " is missing");
        }
        else
        {
            Iterator<String> it = groupObj.keys();
            while (it.hasNext())
            {
                loadIconPath(groupObj, it.next());
            }
        }
    }

    // FONTS

    public Typeface fontByName(String key)
    {
        return font(theme, key, true, false);
    }

    /**
     * Used by the getters and the preload list: looks the key up in the top-level theme and always
     * caches.
     */
    private Typeface font(String key, boolean required)
            throws IllegalArgumentException
    {
        return font(theme, key, true, required);
    }

    /**
     * Turns a key in some container into its intermediate font name, letting nested objects such
     * as storefront and help screen sections name their own fonts.
     */
    private Typeface font(JSONObject container, String key, boolean useCache, boolean required)
            throws IllegalArgumentException
    {
        return font(JSONUtils.string(container, key), useCache, required);
    }

    /**
     * The cache check comes first. Once a name is cached, even as Typeface.DEFAULT after a
     * non-required miss, later calls return that value without revalidating, including calls with
     * required true.
     */
    public Typeface font(String themeFontKey, boolean useCache, boolean required)
            throws IllegalArgumentException
    {
        Typeface font = cachedFonts.get(themeFontKey);
        if (font != null) return font;

        // Example: theme "timelinepicker_font": "Body", then fonts "Body": "body-regular", then
        // bundle.createTypeface("body-regular"). If "Body" is missing from fonts, the bundle
        // receives whatever JSONUtils.string yields for it.
        final String bundleFontKey = JSONUtils.string(fonts, themeFontKey);
        font = bundle.createTypeface(bundleFontKey);
        // A null typeface either throws, when required, or becomes Typeface.DEFAULT so callers
        // never receive null.
        if (font == null)
        {
            if (required)
            {
                throw new IllegalArgumentException(
                        "Font " + themeFontKey + " (typeface " + bundleFontKey + ") is invalid");
            }

            font = Typeface.DEFAULT;
        }

        // useCache is false only for fontSet entries, so those typefaces are created afresh each
        // time a set is built.
        if (useCache) cachedFonts.put(themeFontKey, font);

        return font;
    }


    /**
     * Builds a name-to-typeface map from an optional object under key; an absent object gives an
     * empty map rather than an error.
     */
    private HashMap<String, Typeface> fontSet(String key, boolean required)
            throws IllegalArgumentException
    {
        // Load up any fontSet lookup table referenced by 'key', which are objects of the form
        // "name"      : "fontkey", ...

        HashMap<String, Typeface> fonts = new HashMap<>();

        JSONObject json = theme.optJSONObject(key);
        if (json != null)
        {
            Iterator<String> it = json.keys();
            while (it.hasNext())
            {
                final String name = it.next();
                // Each value in the set is an intermediate font name, resolved through the fonts
                // object without touching cachedFonts.
                final Typeface font = font(json, name, false, required);
                fonts.put(name, font);
            }
        }

        return fonts;
    }

    /**
     * optInt yields 0 for a missing or non-numeric key, and 0 is stored as NaN. For example, 16
     * becomes Display.spToPixels(16), in pixels.
     */
    private float fontSize(String k)
    {
        final int size = theme.optInt(k);
        return size == 0 ? Float.NaN : Display.spToPixels(size);
    }

    /** The text size of a platform text appearance: the optional font sizes' default */
    private static float textAppearanceSize(int style)
    {
        // Requests only textSize, so index 0 below refers to it. getDimension returns pixels, or 0
        // when the style does not define a size.
        TypedArray attributes = App.getContext().obtainStyledAttributes(style, new int[] {android.R.attr.textSize});
        try
        {
            return attributes.getDimension(0, 0);
        }
        finally
        {
            // Recycled in finally so the TypedArray is released even if getDimension throws.
            attributes.recycle();
        }
    }

    /**
     * Zero is the default when the key is absent or not a number.
     */
    private float optFloat(String k)
    {
        return optFloat(k, 0);
    }

    private float optFloat(String k, float defaultValue)
    {
        // optDouble yields NaN for missing or unparsable values. Otherwise BigDecimal.valueOf goes
        // through the double's shortest decimal form before narrowing, so 8.5 becomes 8.5f.
        double value = theme.optDouble(k);
        if (!Double.isNaN(value))
        {
            BigDecimal d = BigDecimal.valueOf(value);
            return d.floatValue();
        }

        return defaultValue;
    }

    /**
     * Parses a required style object into a FontStyle, throwing for an absent object, an unknown
     * alignment or a negative size.
     */
    private FontStyle fontStyle(JSONObject container, String key)
            throws IllegalArgumentException
    {
        JSONObject styleJson = container.optJSONObject(key);
        if (styleJson == null)
        {
            throw new IllegalArgumentException("Font style " + key + " unexpectedly missing");
        }

        final String alignment = JSONUtils.string(styleJson, "alignment");
        // An absent size becomes 0, meaning no change in FontStyle.apply. A present but
        // non-numeric size becomes -1 and fails the check below. For example, "size": 1.25 is
        // stored as 1.25.
        final double size = styleJson.has("size") ? styleJson.optDouble("size", -1) : 0;

        FontStyle style = new FontStyle();

        // An empty alignment leaves style.alignment at 0, which apply treats as no gravity change;
        // leading and trailing also centre vertically.
        switch (alignment)
        {
            default:
                throw new IllegalArgumentException(
                        "Font style " + key + " unrecognized alignment " + alignment);
            case "":
                break;


            case "leading":
                style.alignment = Gravity.START | Gravity.CENTER_VERTICAL;
                break;

            case "trailing":
                style.alignment = Gravity.END | Gravity.CENTER_VERTICAL;
                break;

            case "center":
                style.alignment = Gravity.CENTER;
                break;
        }

        if (size < 0)
        {
            throw new IllegalArgumentException("Font style " + key + " invalid size");
        }
        // Stored as a multiplier of the caller's default size, not as an absolute size; see
        // FontStyle.apply.
        style.size = size;

        // The three string arrays replace the empty defaults of FontStyle. The text passed with
        // each becomes the message JSONUtils.toStringArray uses for that array.
        style.features = JSONUtils.toStringArray(styleJson.optJSONArray("features"),
                "Font style " + key + "invalid features");

        style.transforms = JSONUtils.toStringArray(styleJson.optJSONArray("transforms"),
                "Font style " + key + "invalid transforms");

        style.decorations = JSONUtils.toStringArray(styleJson.optJSONArray("decorations"),
                "Font style " + key + "invalid decorations");

        return style;
    }

    /**
     * Like colorSet, but each value is a font style object; the set must exist and must cover
     * every active subscription id.
     */
    private HashMap<String, FontStyle> fontStyleSet(String key)
            throws IllegalArgumentException
    {
        // Load up any fontstyle set lookup table referenced by 'key', which are objects of the form
        // "name"      : "fontstyle", ...

        JSONObject styleSetJson = theme.optJSONObject(key);
        if (styleSetJson == null)
        {
            throw new IllegalArgumentException("Fontstyle set " + key + " unexpectedly missing");
        }

        // Collects every active subscription id, then removes each key seen. For example, plans
        // {"monthly","annual"} with set keys "monthly" and "trial" leave "annual", which throws.
        // The extra key "trial" is accepted.
        java.util.Set<String> subscriptions = new HashSet<>();
        subscriptions.addAll(config.activeGoogleSubscriptionBasePlans);
        subscriptions.addAll(config.activeAmazonChildSubscriptionSkus);

        HashMap<String, FontStyle> fontStyles = new HashMap<>();

        Iterator<String> it = styleSetJson.keys();
        while (it.hasNext())
        {
            final String name = it.next();

            subscriptions.remove(name);

            final FontStyle style = fontStyle(styleSetJson, name);
            fontStyles.put(name, style);
        }

        if (!subscriptions.isEmpty())
        {
            // Only the first leftover id is named, in HashSet order; fixing it may reveal another
            // on the next load.
            throw new IllegalArgumentException("Font style set " + key + " missing subscription " + subscriptions.iterator().next());
        }

        return fontStyles;
    }

    // COLORS

    private static int colour(JSONObject container, String k)
            throws IllegalArgumentException
    {
        // Static so the static nested CollectionParent can call it too; parses a colour from any
        // container object, such as storefront, filter and help screen sections.
        return ColourUtils.colourFromString(k, JSONUtils.string(container, k));
    }

    private int colour(String k)
            throws IllegalArgumentException
    {
        // Same as the static form, fixed to the top-level theme object.
        return ColourUtils.colourFromString(k, JSONUtils.string(theme, k));
    }

    /**
     * Same subscription coverage rule as fontStyleSet, applied to a name-to-colour object; the
     * getters add fallbacks for ids outside the set.
     */
    private HashMap<String, Integer> colorSet(String key)
            throws IllegalArgumentException
    {
        // Load up any colourset lookup table referenced by 'key', which are objects of the form
        // "name"      : "colour", ...

        final JSONObject json = theme.optJSONObject(key);
        if (json == null)
        {
            throw new IllegalArgumentException("Colour set " + key + " unexpectedly missing");
        }

        java.util.Set<String> subscriptions = new HashSet<>();
        subscriptions.addAll(config.activeGoogleSubscriptionBasePlans);
        subscriptions.addAll(config.activeAmazonChildSubscriptionSkus);

        HashMap<String, Integer> colors = new HashMap<>();
        Iterator<String> it = json.keys();
        while (it.hasNext())
        {
            final String name = it.next();

            subscriptions.remove(name);

            // optString gives empty text for a missing value; whether that throws is left to
            // ColourUtils.colourFromString.
            final int color = ColourUtils.colourFromString(name, json.optString(name));
            colors.put(name, color);
        }

        if (!subscriptions.isEmpty())
        {
            throw new IllegalArgumentException("Colour set " + key + " missing subscription " + subscriptions.iterator().next());
        }

        return colors;
    }

    // MISC

    private ContentButtonVisibility loadContentButtonVisibility(String key)
            throws IllegalArgumentException
    {
        // The theme string must be exactly "hidden" or "normal"; any other value, including an
        // empty one, throws with the key in the message.
        final String visibility = JSONUtils.string(theme, key);
        switch (visibility)
        {
            case "hidden":
                return ContentButtonVisibility.hidden;

            case "normal":
                return ContentButtonVisibility.normal;

            default:
                throw new IllegalArgumentException(
                        "Button visibility for '" + key + "' is invalid");
        }
    }

    /**
     * Optional block: the map is cleared first, then each feature keeps its two image paths.
     * Drawables are fetched from the bundle each time a getter on the feature theme is called.
     */
    private void loadSubscriptionFeatures()
    {
        final JSONObject json = theme.optJSONObject("subscribe_levels_feature_theme");
        subscribe_levels_feature_theme.clear();

        if (json == null) return;

        Iterator<String> it = json.keys();
        while (it.hasNext())
        {
            final String name = it.next();
            final JSONObject featureJson = json.optJSONObject(name);

            // optString yields empty text when a feature omits an image, and that empty path is
            // what later reaches the bundle.
            final String granted = featureJson.optString("granted_image");
            final String notGranted = featureJson.optString("not_granted_image");

            subscribe_levels_feature_theme.put(name, new SubscribeFeatureTheme(
                    granted,
                    notGranted,
                    bundle::getImageDrawable));
        }
    }

    /**
     * The parameter is the constructor's loadAllFonts flag, and it only decides whether fonts are
     * resolved now. Colours, font names and both style objects are required for every parent
     * regardless.
     */
    private void loadCollectionParents(boolean required)
            throws IllegalArgumentException
    {
        collectionParents.clear();

        final JSONObject json = theme.optJSONObject("collection_parents");
        if (json != null)
        {
            Iterator<String> itParents = json.keys();
            while (itParents.hasNext())
            {
                final String tab = itParents.next();
                final JSONObject cp_json = json.optJSONObject(tab);
                // Every value under "collection_parents" must be an object; any other value throws
                // naming its tab.
                if (cp_json == null)
                {
                    throw new IllegalArgumentException("Malformed CollectionParent for tab " + tab);
                }

                CollectionParent collectionParent = new CollectionParent();
                collectionParent.applyColours(cp_json, true);
                collectionParent.applyFonts(cp_json, true);
                // A parent without its own alignment inherits the timelinepicker value parsed
                // earlier, so a missing key behaves like the main picker's setting.
                collectionParent.timeline_alignment = tabAlignment(cp_json, "timeline_alignment", timelinepicker_alignment);
                collectionParent.collection_alignment = tabAlignment(cp_json, "collection_alignment", timelinepicker_collection_alignment);
                collectionParent.fontstyle = fontStyle(cp_json, "fontstyle");
                collectionParent.selected_fontstyle = fontStyle(cp_json, "selected_fontstyle");

                if (required)
                {
                    // Passes this instance explicitly because the theme is still being
                    // constructed, whereas the public loadFonts(boolean) uses App.getTheme().
                    collectionParent.loadFonts(this, true);
                }

                collectionParents.put(tab, collectionParent);
            }
        }
    }

    /**
     * The parameter is loadAllFonts; each Storefront validates its two filter picker fonts in its
     * constructor only when it is true.
     */
    private void loadStorefront(boolean required)
            throws IllegalArgumentException
    {
        final JSONObject json = theme.optJSONObject("storefront");
        storefront.clear();

        if (json != null)
        {
            Iterator<String> itSections = json.keys();
            while (itSections.hasNext())
            {
                final String section = itSections.next();
                final JSONObject sectionJson = json.optJSONObject(section);

                // The delegate resolves font keys inside this section's own object while still
                // sharing cachedFonts with the rest of the theme.
                Storefront s = new Storefront(required, (font, requiredInternal) -> font(sectionJson, font, true, requiredInternal));
                s.background_colour = colour(sectionJson, "background_colour");
                s.toolbar_background_colour = colour(sectionJson, "toolbar_background_colour");
                s.toolbar_tint_colour = colour(sectionJson, "toolbar_tint_colour");

                // Optional. When absent, the Storefront field keeps its declared default of 65793,
                // which filter groups then inherit.
                if (sectionJson.has("toolbar_divider_colour"))
                {
                    s.toolbar_divider_colour = colour(sectionJson, "toolbar_divider_colour");
                }

                // optString gives empty text when no logo is set, and filter groups inherit that
                // value too.
                s.toolbar_logo_image = sectionJson.optString("toolbar_logo_image");

                // Filter groups are optional, but each present entry must be an object with its
                // four colours.
                final JSONObject filterGroupsJson = sectionJson.optJSONObject("filtergroups");
                if (filterGroupsJson != null)
                {
                    Iterator<String> itFilters = filterGroupsJson.keys();
                    while (itFilters.hasNext())
                    {
                        final String filter = itFilters.next();
                        final JSONObject filterJson = filterGroupsJson.optJSONObject(filter);

                        if (filterJson == null)
                        {
                            throw new IllegalArgumentException(
                                    "missing storefront theme for " + section + " / filter " +
                                    filter);
                        }

                        Storefront.FilterGroup filterGroup = new Storefront.FilterGroup();
                        filterGroup.background_colour = colour(filterJson, "background_colour");
                        filterGroup.font_colour = colour(filterJson, "font_colour");
                        filterGroup.selected_font_colour = colour(filterJson, "selected_font_colour");
                        filterGroup.tint_colour = colour(filterJson, "tint_colour");
                        // Each toolbar value starts as the section's and is replaced only when the
                        // filter object has its own key. For example, a section toolbar colour
                        // with no filter override is copied as is.
                        filterGroup.toolbar_background_colour = s.toolbar_background_colour;
                        if (filterJson.has("toolbar_background_colour"))
                        {
                            filterGroup.toolbar_background_colour = colour(filterJson, "toolbar_background_colour");
                        }
                        filterGroup.toolbar_tint_colour = s.toolbar_tint_colour;
                        if (filterJson.has("toolbar_tint_colour"))
                        {
                            filterGroup.toolbar_tint_colour = colour(filterJson, "toolbar_tint_colour");
                        }
                        filterGroup.toolbar_divider_colour = s.toolbar_divider_colour;
                        if (filterJson.has("toolbar_divider_colour"))
                        {
                            filterGroup.toolbar_divider_colour = colour(filterJson, "toolbar_divider_colour");
                        }
                        filterGroup.toolbar_logo_image = s.toolbar_logo_image;
                        if (filterJson.has("toolbar_logo_image"))
                        {
                            filterGroup.toolbar_logo_image = filterJson.optString("toolbar_logo_image");
                        }
                        s.filtergroups.put(filter, filterGroup);
                    }
                }

                storefront.put(section, s);
            }
        }
    }

    /**
     * The help screen object is required even when config lists no help screens. Each section
     * needs all of its colours and both font styles.
     */
    private void loadHelpScreenTheme(boolean fullLoad)
            throws IllegalArgumentException
    {
        help_screen_theme.clear();

        final JSONObject json = theme.optJSONObject("help_screen_theme");
        if (json == null)
        {
            throw new IllegalArgumentException("missing 'help_screen_theme' object in theme.json");
        }

        Iterator<String> itSections = json.keys();
        while (itSections.hasNext())
        {
            final String section = itSections.next();
            final JSONObject sectionJson = json.optJSONObject(section);

            // The delegate reads font keys from this section's object; fullLoad makes the
            // HelpScreenTheme constructor validate its fonts immediately.
            HelpScreenTheme h = new HelpScreenTheme(fullLoad, (font, requiredInternal) -> font(sectionJson, font, true, requiredInternal));

            h.help_screen_backgroundColour = colour(sectionJson, "help_screen_backgroundColour");
            h.help_screen_title_font_colour = colour(sectionJson, "help_screen_title_font_colour");
            h.help_screen_title_fontstyle = fontStyle(sectionJson, "help_screen_title_fontstyle");
            h.help_screen_body_font_colour = colour(sectionJson, "help_screen_body_font_colour");
            h.help_screen_body_fontstyle = fontStyle(sectionJson, "help_screen_body_fontstyle");

            h.help_screen_action_button_background_colour = colour(sectionJson, "help_screen_action_button_background_colour");
            h.help_screen_action_button_border_colour = colour(sectionJson, "help_screen_action_button_border_colour");
            h.help_screen_action_button_tint_colour = colour(sectionJson, "help_screen_action_button_tint_colour");
            h.help_screen_next_button_background_colour = colour(sectionJson, "help_screen_next_button_background_colour");
            h.help_screen_next_button_border_colour = colour(sectionJson, "help_screen_next_button_border_colour");
            h.help_screen_next_button_tint_colour = colour(sectionJson, "help_screen_next_button_tint_colour");
            h.help_screen_skip_button_background_colour = colour(sectionJson, "help_screen_skip_button_background_colour");
            h.help_screen_skip_button_tint_colour = colour(sectionJson, "help_screen_skip_button_tint_colour");

            help_screen_theme.put(section, h);
        }

        // ... validation ensures we have a theme section for every config section ...
        ArrayList<BoltConfig.HelpScreen> helpScreens = config.helpScreens;
        // Only config entries of type help_screen must have a matching section; other types are
        // not checked, and extra sections are allowed.
        for (int i = 0; i < helpScreens.size(); i++)
        {
            final BoltConfig.HelpScreen s = helpScreens.get(i);
            if (s.type == BoltConfig.HelpScreen.Type.help_screen)
            {
                if (help_screen_theme.get(s.name) == null)
                {
                    throw new IllegalArgumentException("missing help screen name key '" + s.name + "' in 'help_screen_theme' object");
                }
            }
        }
    }

    // TYPES --------------------------------------------------------------------------------------------------------------------------------

    public enum ContentButtonVisibility
    {
        /**
         * The JSON strings accepted by loadContentButtonVisibility match these names exactly.
         */
        normal,
        hidden
    }

    /**
     * Holds two image paths and defers loading to the delegate, bundle::getImageDrawable in this
     * class, so each getter call asks the bundle again.
     */
    public static class SubscribeFeatureTheme
    {
        /**
         * Package-private so the method reference built in loadSubscriptionFeatures fits it.
         */
        interface Delegate
        {
            Drawable getImage(String drawablePath);
        }

        private final Delegate delegate;
        private final String grantedImagePath;
        private final String notGrantedImagePath;

        public SubscribeFeatureTheme(String grantedImagePath, String notGrantedImagePath, SubscribeFeatureTheme.Delegate delegate)
        {
            this.delegate = delegate;
            this.grantedImagePath = grantedImagePath;
            this.notGrantedImagePath = notGrantedImagePath;
        }

        /**
         * The path may be empty when the theme omitted granted_image; the delegate receives it
         * unchanged.
         */
        public Drawable getGranted_image()
        {
            return delegate.getImage(grantedImagePath);
        }

        public Drawable getNot_Granted_image()
        {
            return delegate.getImage(notGrantedImagePath);
        }
    }

    /**
     * alignment 0 means unset, size 0 means no change, and the arrays default to empty so apply
     * and transform can loop over them without null checks.
     */
    public static class FontStyle
    {
        public int alignment;
        public double size;
        public String[] features = new String[0];
        public String[] transforms = new String[0];
        public String[] decorations = new String[0];

        /**
         * defaultSize is a base size in sp that size multiplies; a zero or negative defaultSize
         * leaves the view's text size alone.
         */
        public void apply(TextView tv, int defaultSize)
        {
            // Gravity is changed only when the theme gave an alignment, so a view keeps its layout
            // gravity otherwise.
            if (alignment != 0) tv.setGravity(alignment);

            // Only "smallcaps" maps to an OpenType tag, smcp; other feature names add nothing, and
            // the settings are set only when something was added.
            StringBuilder features = new StringBuilder();
            for (String f : this.features)
            {
                if (features.length() > 0) features.append(", ");
                switch (f)
                {
                    case "smallcaps":
                        features.append("smcp");
                        break;
                }
            }
            if (features.length() > 0)
            {
                tv.setFontFeatureSettings(features.toString());
            }

            // Underline is ORed into the existing paint flags, so flags already on the view, such
            // as anti-aliasing, are kept.
            for (String dec : this.decorations)
            {
                switch (dec)
                {
                    case "underline":
                        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        break;
                }
            }

            // For example, defaultSize 15 and size 1.1 give 16.5, which Math.round makes 17 sp.
            if (defaultSize > 0 && size > 0)
            {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.round(defaultSize * size));
            }
        }

        /**
         * Turns off the view's own all-caps first so it cannot override a lowercase transform,
         * then rewrites the view's current text.
         */
        public void transform(TextView tv)
        {
            if (transforms.length > 0 && tv.getText() != null)
            {
                tv.setAllCaps(false);
                tv.setText(transform(tv.getText().toString()));
            }
        }

        /**
         * Transforms run in array order, so ["uppercase","lowercase"] ends lowercase; unknown
         * names are ignored and null text is returned as null.
         */
        public String transform(String text)
        {
            if (text != null)
            {
                for (String t : this.transforms)
                {
                    switch (t)
                    {
                        case "uppercase":
                            // toUpperCase and toLowerCase use the default locale, so results can
                            // differ by device language.
                            text = text.toUpperCase();
                            break;

                        case "lowercase":
                            text = text.toLowerCase();
                            break;
                    }
                }
            }

            return text;
        }
    }

    /**
     * Colours and font styles are set by loadHelpScreenTheme after construction; fonts are looked
     * up through the delegate against this section's JSON.
     */
    public static class HelpScreenTheme
    {
        interface Delegate
        {
            Typeface font(String themeFontName, boolean required);
        }

        private final Delegate delegate;

        public int help_screen_backgroundColour;
        public int help_screen_title_font_colour;
        public int help_screen_body_font_colour;

        public int help_screen_action_button_background_colour;
        public int help_screen_action_button_border_colour;
        public int help_screen_action_button_tint_colour;
        public int help_screen_next_button_background_colour;
        public int help_screen_next_button_border_colour;
        public int help_screen_next_button_tint_colour;
        public int help_screen_skip_button_background_colour;
        public int help_screen_skip_button_tint_colour;

        public FontStyle help_screen_title_fontstyle;
        public FontStyle help_screen_body_fontstyle;

        /**
         * With loadAllFonts, the listed fonts are resolved with required true here, so a broken
         * font aborts the theme load.
         */
        public HelpScreenTheme(boolean loadAllFonts, Delegate delegate)
        {
            this.delegate = delegate;

            // Fonts are only preloaded and validated when requested
            if (loadAllFonts)
            {
                delegate.font("help_screen_skip_button_font", true);
                delegate.font("help_screen_next_button_font", true);
                delegate.font("help_screen_title_font", true);
                delegate.font("help_screen_title_font", true);
                delegate.font("help_screen_body_font", true);
            }
        }

        /**
         * Getters pass required false, so an unresolvable font comes back as Typeface.DEFAULT;
         * results share the theme's font cache.
         */
        public Typeface getHelp_screen_skip_button_font()
        {
            return delegate.font("help_screen_skip_button_font", false);
        }

        public Typeface getHelp_screen_next_button_font()
        {
            return delegate.font("help_screen_next_button_font", false);
        }

        /**
         * The action button font is not among those resolved in the constructor, so it is first
         * resolved here.
         */
        public Typeface getHelp_screen_action_button_font()
        {
            return delegate.font("help_screen_action_button_font", false);
        }

        public Typeface getHelp_screen_title_font()
        {
            return delegate.font("help_screen_title_font", false);
        }

        public Typeface getHelp_screen_body_font()
        {
            return delegate.font("help_screen_body_font", false);
        }
    }

    /**
     * Tab styling for one collection parent. Font names are stored first and typefaces filled in
     * by loadFonts, so font and selected_font stay null until then.
     */
    public static class CollectionParent
    {
        public Typeface font;
        public Typeface selected_font;
        public int background_colour;
        public int font_colour;
        public int selected_font_colour;
        public int tint_colour;

        public int timeline_alignment;
        public int collection_alignment;

        public FontStyle fontstyle;
        public FontStyle selected_fontstyle;

        public String fontName;
        public String selectedFontName;

        public CollectionParent()
        {
        }

        /**
         * Resolves against the app's current theme from App.getTheme(), not necessarily the
         * instance that parsed this parent.
         */
        public void loadFonts(boolean required)
        {
            loadFonts(App.getTheme(), required);
        }

        /**
         * Skips empty names, so the matching typeface stays as it was; lookups use the shared
         * cache of the given theme.
         */
        private void loadFonts(BoltTheme theme, boolean required)
        {
            if (!TextUtils.isEmpty(fontName))
            {
                font = theme.font(fontName, true, required);
            }
            if (!TextUtils.isEmpty(selectedFontName))
            {
                selected_font = theme.font(selectedFontName, true, required);
            }
        }

        /**
         * Throws when the selected font name is empty, and also when the plain font name is empty
         * and required is true.
         */
        public void applyFonts(JSONObject json, boolean required)
        {
            this.fontName = JSONUtils.string(json, "font");
            this.selectedFontName = JSONUtils.string(json, "selected_font");

            if ((required && TextUtils.isEmpty(this.fontName)) || (TextUtils.isEmpty(this.selectedFontName)))
            {
                throw new IllegalArgumentException("Collection parent missing fonts");
            }
        }

        /**
         * When required is false, a failing colour stops the sequence silently: colours parsed
         * before it are kept and later ones keep their previous values.
         */
        public void applyColours(JSONObject json, boolean required)
        {
            try
            {
                this.background_colour = colour(json, "background_colour");
                this.font_colour = colour(json, "font_colour");
                this.selected_font_colour = colour(json, "selected_font_colour");
                this.tint_colour = colour(json, "tint_colour");
            }
            catch (IllegalArgumentException e)
            {
                if (required)
                {
                    throw e;
                }
            }
        }

        /**
         * Shallow copy: the Typeface and FontStyle objects are shared with the original, so
         * changing a FontStyle's fields affects both.
         */
        public CollectionParent duplicate()
        {
            CollectionParent duplicate = new CollectionParent();
            duplicate.collection_alignment = collection_alignment;
            duplicate.timeline_alignment = timeline_alignment;
            duplicate.background_colour = background_colour;
            duplicate.font_colour = font_colour;
            duplicate.selected_font_colour = selected_font_colour;
            duplicate.tint_colour = tint_colour;
            duplicate.font = font;
            duplicate.fontName = fontName;
            duplicate.fontstyle = fontstyle;
            duplicate.selected_font = selected_font;
            duplicate.selectedFontName = selectedFontName;
            duplicate.selected_fontstyle = selected_fontstyle;

            return duplicate;
        }
    }

    /**
     * Styling for one storefront section; loadStorefront fills the colours and filter groups after
     * construction, and fonts come through the delegate.
     */
    public static class Storefront
    {
        interface Delegate
        {
            Typeface font(String themeFontName, boolean required);
        }

        public int background_colour;
        public int toolbar_background_colour;
        public int toolbar_tint_colour;
        /**
         * The declared default is kept when the section JSON has no divider colour, and filter
         * groups copy it in the same way.
         */
        public int toolbar_divider_colour = 65793;

        public String toolbar_logo_image;

        public final Map<String, FilterGroup> filtergroups = new HashMap<String, FilterGroup>();

        private final Delegate delegate;

        /**
         * Preloading validates both filter picker fonts with required true; otherwise they are
         * resolved lazily and fall back to Typeface.DEFAULT.
         */
        public Storefront(boolean loadAllFonts, Delegate delegate)
        {
            this.delegate = delegate;

            // Fonts are only preloaded and validated when requested
            if (loadAllFonts)
            {
                this.delegate.font("filterpicker_font", true);
                this.delegate.font("filterpicker_selected_font", true);
            }
        }

        /**
         * Resolved through the section's JSON each call, but the result is cached in the owning
         * theme after the first lookup.
         */
        public Typeface getFilterpicker_font()
        {
            return delegate.font("filterpicker_font", false);
        }

        public Typeface getFilterpicker_selected_font()
        {
            return delegate.font("filterpicker_selected_font", false);
        }

        /**
         * Filled by loadStorefront: four required colours plus toolbar values inherited from the
         * section unless the filter JSON overrides them.
         */
        public static class FilterGroup
        {
            public int background_colour;
            public int font_colour;
            public int selected_font_colour;
            public int tint_colour;
            public int toolbar_background_colour;
            public int toolbar_tint_colour;
            public int toolbar_divider_colour;
            public String toolbar_logo_image;
        }
    }

}
