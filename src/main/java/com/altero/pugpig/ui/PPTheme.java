/*
 * Resolves colors, fonts, sizes, flags, images and orientation from a property-list theme, and
 * applies them to Android views and to HTML. A single lazily created instance loads the theme
 * plist from the dynamic bundle path, or from the bundled assets when that fails. It answers each
 * lookup in a set order: an optional pushed namespace first, then a device-specific key, then the
 * raw key, then the ordered fallback keys in the static keysMap table. Resolved colors and fonts
 * are memoised in caches, and these caches are replaced whenever a different theme file is loaded.
 * Sizes are multiplied by the theme's FontScale, the display density and a phone/tablet factor
 * before they reach views. The style helpers use the sentinel Color.TRANSPARENT + 0x010101 to mean
 * "not set" and then substitute contrasting or caller-supplied colors.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.net.PPFileURLCache;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.SettingsListItem;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPTheme {
    /**
     * Together with startBodyPattern, this marks where styleHtmlString inserts its style block.
     * Both patterns ignore case, so "</HEAD>" and "<Body" match as well as lower case.
     */
    private static final Pattern endHeadPattern = Pattern.compile("</head>", Pattern.CASE_INSENSITIVE);
    private static final Pattern startBodyPattern = Pattern.compile("<body", Pattern.CASE_INSENSITIVE);
    /**
     * This single instance is created by the first currentTheme() call and is reused afterwards.
     * reloadTheme re-runs init on this same object rather than replacing it, so references that
     * callers already hold stay valid.
     */
    private static PPTheme sharedInstance;
    /**
     * This is an unscaled size. It is always passed through fontSizeForKey, which multiplies it by
     * fontScale, the display density and displayScale, so it never reaches a view as a raw pixel
     * count.
     */
    private static final float DEFAULT_FONT_SIZE = 16F;

    /**
     * This holds the parsed theme plist, or the built-in four-color dictionary when parsing
     * returns null. Every lookup reads it, so it must be set before any color, font or float
     * lookup runs.
     */
    private Dictionary themeDict;
    /**
     * Maps a plain or namespaced key to its resolved Integer color. The plain-key path also stores
     * the sentinel for misses, so a key with no value is looked up only once per loaded theme.
     */
    private Dictionary colorCache;
    /**
     * Keys in this cache have the form "key:size", built with %f. One key can therefore hold
     * several Font objects, one for each distinct scaled size that was requested.
     */
    private Dictionary fontCache;
    /**
     * This value is read from the theme's "FontScale" entry in setThemeDict and defaults to 1.
     * fontSizeForKey multiplies every font size by it, and styleHtmlString divides by it again
     * when it converts sizes back to CSS pixels.
     */
    private float fontScale = 1f;
    /**
     * This is the URL of the theme that is currently loaded. setThemeDict compares against it and
     * returns early, so reloading the same URL keeps the existing dictionary and caches.
     */
    private URL themeURL;
    /**
     * Computed lazily by displayScale(): 1.0 on tablets and 0.75 on phones. It is never reset
     * after that, including when the theme is reloaded.
     */
    private Float displayScale;
    /**
     * Computed lazily from the display metrics. The value is cached only once a Context is
     * available; until then displayDensity() returns 1 without storing it.
     */
    private Float displayDensity;
    /**
     * This is the namespace prefix set by pushThemeNamespace. While it is non-null, lookups first
     * try "namespace.key" for any dotted key whose first segment differs from the namespace.
     */
    private String themeNamespace;
    /**
     * Counts how many pushes are outstanding. The namespace is cleared only when this count drops
     * back to zero.
     */
    private int themeNamespaceDepth;
    /**
     * Maps each theme key to an ordered list of keys to try when the key itself has no value.
     * entryForKey walks the list recursively, so chains can be long:
     * "Picker.ActionButton.BackgroundColor" falls back to "PrimaryButton.BackgroundColor", then
     * "ButtonColor", then "PrimaryColor". An empty array means the key has no fallback. The
     * recursion does not track which keys it has visited, so any cycle added here would recurse
     * forever.
     */
    private static final Dictionary keysMap =
            DictionaryFromKeysAndObjects (
                    "FontScale", new String[]{},

                    "PrimaryButton.BackgroundColor", new String[]{"ButtonColor", "PrimaryColor"},
                    "PrimaryButton.Font", new String[]{"BoldFontName"},
                    "PrimaryButton.OutlineColor", new String[]{"ButtonColor", "PrimaryColor"},
                    "PrimaryButton.AllCaps", new String[]{},

                    "SecondaryButton.OutlineColor", new String[]{"ButtonColor", "PrimaryColor"},
                    "SecondaryButton.Font", new String[]{"BoldFontName"},

                    "SecondaryButton.AllCaps", new String[]{"PrimaryButton.AllCaps"},

                    "LockOrientation", new String[]{},
                    "Toolbar.NavigationIcon", new String[]{},
                    "Toolbar.Icons", new String[]{},

                    "Toolbar.BackgroundColor", new String[]{"ToolbarColor"},
                    "Toolbar.TintColor", new String[]{"SecondaryColor"},
                    "Toolbar.TextColor", new String[]{},
                    "Toolbar.Font", new String[]{"BoldFontName"},
                    "Toolbar.ActionSheet.TintColor", new String[]{"Toolbar.TintColor"},

                    "Tab.BackgroundColor", new String[]{"Toolbar.BackgroundColor"},
                    "Tab.SelectedTintColor", new String[]{"SelectionTextColor"},
                    "Tab.TintColor", new String[]{"Toolbar.TintColor"},

                    "ScrapbookOverlay.TextColor", new String[]{},
                    "ScrapbookOverlay.Font", new String[]{"FontName"},
                    "ScrapbookOverlay.FontSize", new String[]{},

                    "Feeds.BackgroundImage.Landscape", new String[]{"Feeds.BackgroundImage", "BackgroundImage"},
                    "Feeds.BackgroundImage.Portrait", new String[]{"Feeds.BackgroundImage", "BackgroundImage"},
                    "Feeds.BackgroundColor", new String[]{"PrimaryBackgroundColor"},
                    "Feeds.Title.TextColor", new String[]{"Feeds.TextColor"},
                    "Feeds.Title.Font", new String[]{"FontName"},
                    "Feeds.Title.FontSize", new String[]{},

                    "Feeds.List.TextColor", new String[]{"SecondaryColor"},
                    "Feeds.List.BackgroundColor", new String[]{},
                    "Feeds.List.SelectionTextColor", new String[]{"PrimaryColor"},
                    "Feeds.List.SelectionBackgroundColor", new String[]{},
                    "Feeds.List.Font", new String[]{"BoldFontName"},
                    "Feeds.List.FontSize", new String[]{},
                    "Feeds.List.NumberOfLines", new String[]{},

                    "Splash.LockOrientation", new String[]{"LockOrientation"},
                    "Loading.LockOrientation", new String[]{"Splash.LockOrientation"},
                    "Feeds.LockOrientation", new String[]{"Splash.LockOrientation"},
                    "Slideshow.LockOrientation", new String[]{"Splash.LockOrientation"},
                    "Loading.ProgressMessage.TextColor", new String[]{"PrimaryColor"},
                    "Loading.ProgressMessage.Font", new String[]{"FontName"},
                    "Loading.ProgressMessage.FontSize", new String[]{},
                    "Loading.ProgressBarColor", new String[]{"PrimaryButton.BackgroundColor"},

                    "Splash.ProgressMessage.TextColor", new String[]{"Loading.ProgressMessage.TextColor"},
                    "Splash.ProgressMessage.Font", new String[]{"Loading.ProgressMessage.Font"},
                    "Splash.ProgressMessage.FontSize", new String[]{"Loading.ProgressMessage.FontSize"},
                    "Splash.ProgressBarColor", new String[]{"Loading.ProgressBarColor"},

                    "Picker.LockOrientation", new String[]{"LockOrientation"},
                    "Picker.VerticalLayout", new String[]{},
                    "Picker.BackgroundImage", new String[]{"BackgroundImage"},
                    "Picker.BackgroundColor", new String[]{"PrimaryBackgroundColor"},
                    "Picker.IconColor", new String[]{"SecondaryColor"},

                    "Picker.Description.TextColor", new String[]{"Picker.TextColor"},
                    "Picker.Description.Font", new String[]{"FontName"},
                    "Picker.Description.FontSize", new String[]{},

                    "Picker.EditionLabel.TextColor", new String[]{"Picker.TextColor"},
                    "Picker.EditionLabel.Font", new String[]{"FontName"},
                    "Picker.EditionLabel.FontSize", new String[]{},

                    "Picker.HeroStatusLabel.BackgroundColor", new String[]{"Picker.EditionStatusLabel.BackgroundColor"},
                    "Picker.HeroStatusLabel.TextColor", new String[]{"Picker.EditionStatusLabel.TextColor"},
                    "Picker.EditionStatusLabel.BackgroundColor", new String[]{"PrimaryColor"},
                    "Picker.EditionStatusLabel.TextColor", new String[]{},
                    "Picker.EditionStatusLabel.Font", new String[]{"BoldFontName"},
                    "Picker.EditionStatusLabel.FontSize", new String[]{},

                    "Picker.ActionButton.BackgroundColor", new String[]{"PrimaryButton.BackgroundColor"},
                    "Picker.ActionButton.OutlineColor", new String[]{"PrimaryButton.OutlineColor"},
                    "Picker.ActionButton.TextColor", new String[]{"PrimaryButton.TextColor"},
                    "Picker.ActionButton.Font", new String[]{"PrimaryButton.Font"},

                    "Picker.SubscribeButton.BackgroundColor", new String[]{"SecondaryButton.BackgroundColor"},
                    "Picker.SubscribeButton.OutlineColor", new String[]{"SecondaryButton.OutlineColor"},
                    "Picker.SubscribeButton.TextColor", new String[]{"SecondaryButton.TextColor"},
                    "Picker.SubscribeButton.Font", new String[]{"SecondaryButton.Font"},

                    "Picker.GlobalSearch.LockOrientation", new String[]{"LockOrientation"},
                    "Picker.GlobalSearch.BackgroundColor", new String[]{"Picker.BackgroundColor"},
                    "Picker.GlobalSearch.TextColor", new String[]{"Picker.TextColor"},
                    "Picker.GlobalSearch.Font", new String[]{"FontName"},
                    "Picker.GlobalSearch.FontSize", new String[]{},

                    "Picker.NoDocumentsLabel.Font", new String[]{"FontName"},
                    "Picker.NoDocumentsLabel.FontSize", new String[]{},

                    "Picker.Toolbar.NavigationIcon", new String[]{},
                    "Picker.Toolbar.Icons", new String[]{},
                    "Picker.Toolbar.BackgroundColor", new String[]{"Toolbar.BackgroundColor"},
                    "Picker.Toolbar.TintColor", new String[]{"Toolbar.TintColor"},
                    "Picker.Toolbar.TextColor", new String[]{"Toolbar.IconColor"},
                    "Picker.Toolbar.Font", new String[]{"Toolbar.Font"},
                    "Picker.Toolbar.FontSize", new String[]{"Toolbar.FontSize"},
                    "Picker.Toolbar.ActionSheet.TintColor", new String[]{"Toolbar.ActionSheet.TintColor"},

                    "Picker.Filters.Toolbar.NavigationIcon", new String[]{},
                    "Picker.Filters.Toolbar.Icons", new String[]{},
                    "Picker.Filters.Toolbar.BackgroundColor", new String[]{"Settings.Toolbar.BackgroundColor"},
                    "Picker.Filters.Toolbar.TintColor", new String[]{"Settings.Toolbar.TintColor"},
                    "Picker.Filters.Toolbar.TextColor", new String[]{"Settings.Toolbar.TextColor"},
                    "Picker.Filters.Toolbar.Font", new String[]{"Settings.Toolbar.Font"},
                    "Picker.Filters.Toolbar.FontSize", new String[]{"Settings.Toolbar.FontSize"},
                    "Picker.Filters.Toolbar.ActionSheet.TintColor", new String[]{"Toolbar.ActionSheet.TintColor"},

                    "Picker.Filters.TextColor", new String[]{"Settings.Menu.TextColor"},
                    "Picker.Filters.BackgroundColor", new String[]{"Settings.BackgroundColor"},
                    "Picker.Filters.SelectionTextColor", new String[]{"Settings.SelectionTextColor"},
                    "Picker.Filters.SelectionBackgroundColor", new String[]{"Settings.SelectionBackgroundColor"},
                    "Picker.Filters.Font", new String[]{"BoldFontName"},
                    "Picker.Filters.FontSize", new String[]{},

                    "Document.LockOrientation", new String[]{"LockOrientation"},
                    "Document.BackgroundImage", new String[]{"BackgroundImage"},
                    "Document.BackgroundColor", new String[]{"PrimaryBackgroundColor"},
                    "Document.TextColor", new String[]{},
                    "Document.Page.BackgroundColor", new String[]{},
                    "Document.Page.DarkBackgroundColor", new String[]{},
                    "Document.Toolbar.NavigationIcon", new String[]{},
                    "Document.Toolbar.Icons", new String[]{},
                    "Document.Toolbar.BackgroundColor", new String[]{"Toolbar.BackgroundColor"},
                    "Document.Toolbar.TintColor", new String[]{"Toolbar.TintColor"},
                    "Document.Toolbar.TextColor", new String[]{"Toolbar.TextColor"},
                    "Document.Toolbar.Font", new String[]{"Toolbar.Font"},
                    "Document.Toolbar.FontSize", new String[]{"Toolbar.FontSize"},
                    "Document.Toolbar.FontSize", new String[]{"Toolbar.FontSize"},
                    "Document.Toolbar.ActionSheet.TintColor", new String[]{"Toolbar.ActionSheet.TintColor"},
                    "Document.TitleLabel.TextColor", new String[]{"Document.TextColor"},
                    "Document.TitleLabel.Font", new String[]{"BoldFontName"},
                    "Document.TitleLabel.FontSize", new String[]{},
                    "Document.DateLabel.TextColor", new String[]{"Document.TextColor"},
                    "Document.DateLabel.Font", new String[]{"BoldFontName"},
                    "Document.DateLabel.FontSize", new String[]{},
                    "Document.PageTitleLabel.TextColor", new String[]{"Document.TextColor"},
                    "Document.PageTitleLabel.Font", new String[]{"BoldFontName"},
                    "Document.PageTitleLabel.FontSize", new String[]{},
                    "Document.DescriptionLabel.TextColor", new String[]{"Document.TextColor"},
                    "Document.DescriptionLabel.Font", new String[]{"FontName"},
                    "Document.DescriptionLabel.FontSize", new String[]{},
                    "Document.DownloadSizeLabel.TextColor", new String[]{"Document.TextColor","PrimaryColor"},
                    "Document.DownloadSizeLabel.Font", new String[]{"FontName"},
                    "Document.DownloadSizeLabel.FontSize", new String[]{},
                    "Document.ScrapbookOverlay.TextColor", new String[]{"ScrapbookOverlay.TextColor"},
                    "Document.ScrapbookOverlay.Font", new String[]{"ScrapbookOverlay.Font"},
                    "Document.ScrapbookOverlay.FontSize", new String[]{"ScrapbookOverlay.FontSize"},
                    "Document.IconColor", new String[]{"SecondaryColor"},
                    "Document.SearchControl.BackgroundColor", new String[]{"Document.Popovers.BackgroundColor", "PrimaryBackgroundColor"},
                    "Document.SearchControl.SelectionBackgroundColor", new String[]{"Document.Popovers.SelectionBackgroundColor", "SelectionBackgroundColor"},
                    "Document.SearchControl.ShowTitle", new String[]{"SearchControl.ShowTitle"},
                    "Document.SearchControl.Title.NumberOfLines", new String[]{"SearchControl.Title.NumberOfLines"},
                    "Document.SearchControl.Title.TextColor", new String[]{"Document.SearchControl.TextColor"},
                    "Document.SearchControl.Title.SelectionTextColor", new String[]{"Document.SearchControl.SelectionTextColor"},
                    "Document.SearchControl.NumberOfLines", new String[]{"SearchControl.NumberOfLines"},
                    "Document.SearchControl.TextColor", new String[]{"Document.Popovers.TextColor"},
                    "Document.SearchControl.SelectionTextColor", new String[]{"Document.Popovers.SelectionTextColor"},
                    "Document.TextResize.BackgroundColor", new String[]{"Document.Popovers.BackgroundColor", "PrimaryBackgroundColor"},
                    "Document.TextResize.TextColor", new String[]{"Document.Popovers.TextColor", "PrimaryColor"},
                    "Document.TextResize.SegmentedControl.NormalColor", new String[]{"Document.Popovers.TextColor", "PrimaryColor"},
                    "Document.TextResize.SegmentedControl.SelectionColor", new String[]{"Document.Popovers.SelectionBackgroundColor", "SelectionBackgroundColor"},
                    "Document.TextResize.Slider.TintColor", new String[]{"Document.Popovers.TextColor", "PrimaryColor"},
                    "Document.TextResize.Slider.ThumbTintColor", new String[]{"Document.Popovers.TextColor", "PrimaryColor"},
                    "Document.TextResize.Slider.ImageTintColor", new String[]{"Document.Popovers.TextColor", "PrimaryColor"},
                    "Document.ActionButton.BackgroundColor", new String[]{"PrimaryButton.BackgroundColor"},
                    "Document.ActionButton.OutlineColor", new String[]{"PrimaryButton.OutlineColor"},
                    "Document.ActionButton.TextColor", new String[]{"PrimaryButton.TextColor"},
                    "Document.ActionButton.Font", new String[]{"PrimaryButton.Font"},
                    "Document.ActionButton.FontSize", new String[]{"PrimaryButton.FontSize"},
                    "Document.ActionButton.AllCaps", new String[]{"PrimaryButton.AllCaps"},
                    "Document.PreviewButton.BackgroundColor", new String[]{"SecondaryButton.BackgroundColor"},
                    "Document.PreviewButton.OutlineColor", new String[]{"SecondaryButton.OutlineColor"},
                    "Document.PreviewButton.TextColor", new String[]{"SecondaryButton.TextColor"},
                    "Document.PreviewButton.Font", new String[]{"SecondaryButton.Font"},
                    "Document.PreviewButton.FontSize", new String[]{"SecondaryButton.FontSize"},
                    "Document.PreviewButton.AllCaps", new String[]{"SecondaryButton.AllCaps"},
                    "Document.SubscribeButton.BackgroundColor", new String[]{"SecondaryButton.BackgroundColor"},
                    "Document.SubscribeButton.OutlineColor", new String[]{"SecondaryButton.OutlineColor"},
                    "Document.SubscribeButton.TextColor", new String[]{"SecondaryButton.TextColor"},
                    "Document.SubscribeButton.Font", new String[]{"SecondaryButton.Font"},
                    "Document.SubscribeButton.FontSize", new String[]{"SecondaryButton.FontSize"},
                    "Document.SubscribeButton.AllCaps", new String[]{"SecondaryButton.AllCaps"},
                    "Document.ArchiveButton.BackgroundColor", new String[]{"SecondaryButton.BackgroundColor"},
                    "Document.ArchiveButton.OutlineColor", new String[]{"SecondaryButton.OutlineColor"},
                    "Document.ArchiveButton.TextColor", new String[]{"SecondaryButton.TextColor"},
                    "Document.ArchiveButton.Font", new String[]{"SecondaryButton.Font"},
                    "Document.ArchiveButton.FontSize", new String[]{"SecondaryButton.FontSize"},
                    "Document.ArchiveButton.AllCaps", new String[]{"SecondaryButton.AllCaps"},
                    "Document.CancelButton.BackgroundColor", new String[]{"SecondaryButton.BackgroundColor"},
                    "Document.CancelButton.OutlineColor", new String[]{"SecondaryButton.OutlineColor"},
                    "Document.CancelButton.TextColor", new String[]{"SecondaryButton.TextColor"},
                    "Document.CancelButton.Font", new String[]{"SecondaryButton.Font"},
                    "Document.CancelButton.FontSize", new String[]{"SecondaryButton.FontSize"},
                    "Document.CancelButton.AllCaps", new String[]{"SecondaryButton.AllCaps"},
                    "Document.LoginButton.BackgroundColor", new String[]{"SecondaryButton.BackgroundColor"},
                    "Document.LoginButton.OutlineColor", new String[]{"SecondaryButton.OutlineColor"},
                    "Document.LoginButton.TextColor", new String[]{"SecondaryButton.TextColor"},
                    "Document.LoginButton.Font", new String[]{"SecondaryButton.Font"},
                    "Document.LoginButton.FontSize", new String[]{"SecondaryButton.FontSize"},
                    "Document.LoginButton.AllCaps", new String[]{"SecondaryButton.AllCaps"},
                    "Settings.RegisterButton.BackgroundColor", new String[]{"SecondaryButton.BackgroundColor"},
                    "Settings.RegisterButton.OutlineColor", new String[]{"SecondaryButton.OutlineColor"},
                    "Settings.RegisterButton.TextColor", new String[]{"SecondaryButton.TextColor"},
                    "Settings.RegisterButton.Font", new String[]{"SecondaryButton.Font"},
                    "Settings.RegisterButton.FontSize", new String[]{"SecondaryButton.FontSize"},
                    "Scrapbook.LockOrientation", new String[]{"LockOrientation"},
                    "Scrapbook.BackgroundImage", new String[]{"Document.BackgroundImage"},
                    "Scrapbook.BackgroundColor", new String[]{"Document.BackgroundColor"},
                    "Scrapbook.Page.BackgroundColor", new String[]{"Document.Page.BackgroundColor"},
                    "Scrapbook.Page.DarkBackgroundColor", new String[]{"Document.Page.DarkBackgroundColor"},
                    "Scrapbook.TextColor", new String[]{},
                    "Scrapbook.Toolbar.NavigationIcon", new String[]{"Document.Toolbar.NavigationIcon"},
                    "Scrapbook.Toolbar.Icons", new String[]{"Document.Toolbar.Icons"},
                    "Scrapbook.Toolbar.BackgroundColor", new String[]{"Toolbar.BackgroundColor"},
                    "Scrapbook.Toolbar.TintColor", new String[]{"Toolbar.TintColor"},
                    "Scrapbook.Toolbar.TextColor", new String[]{"Toolbar.TextColor"},
                    "Scrapbook.Toolbar.Font", new String[]{"Toolbar.Font"},
                    "Scrapbook.Toolbar.FontSize", new String[]{"Toolbar.FontSize"},
                    "Scrapbook.Toolbar.ActionSheet.TintColor", new String[]{"Toolbar.ActionSheet.TintColor"},
                    "Scrapbook.TitleLabel.TextColor", new String[]{"Scrapbook.TextColor", "Document.TitleLabel.TextColor"},
                    "Scrapbook.TitleLabel.Font", new String[]{"BoldFontName"},
                    "Scrapbook.TitleLabel.FontSize", new String[]{},
                    "Scrapbook.DateLabel.TextColor", new String[]{"Scrapbook.TextColor", "Document.DateLabel.TextColor"},
                    "Scrapbook.DateLabel.Font", new String[]{"Document.DateLabel.Font"},
                    "Scrapbook.DateLabel.FontSize", new String[]{"Document.DateLabel.FontSize"},
                    "Scrapbook.PageTitleLabel.TextColor", new String[]{"Scrapbook.TextColor", "Document.PageTitleLabel.TextColor"},
                    "Scrapbook.PageTitleLabel.Font", new String[]{"Document.PageTitleLabel.Font"},
                    "Scrapbook.PageTitleLabel.FontSize", new String[]{"Document.PageTitleLabel.FontSize"},
                    "Scrapbook.DescriptionLabel.TextColor", new String[]{"Scrapbook.TextColor", "Document.DescriptionLabel.TextColor"},
                    "Scrapbook.DescriptionLabel.Font", new String[]{"Document.DescriptionLabel.Font"},
                    "Scrapbook.DescriptionLabel.FontSize", new String[]{"Document.DescriptionLabel.FontSize"},
                    "Scrapbook.IconColor", new String[]{"Document.IconColor"},
                    "Scrapbook.TextResize.BackgroundColor", new String[]{"Document.Popovers.BackgroundColor", "PrimaryBackgroundColor"},
                    "Scrapbook.TextResize.TextColor", new String[]{"Document.Popovers.TextColor", "PrimaryColor"},
                    "Scrapbook.TextResize.SegmentedControl.NormalColor", new String[]{"Document.Popovers.TextColor", "PrimaryColor"},
                    "Scrapbook.TextResize.SegmentedControl.SelectionColor", new String[]{"Document.Popovers.SelectionBackgroundColor", "SelectionBackgroundColor"},
                    "Scrapbook.TextResize.Slider.TintColor", new String[]{"Document.Popovers.TextColor", "PrimaryColor"},
                    "Scrapbook.TextResize.Slider.ThumbTintColor", new String[]{"Document.Popovers.TextColor", "PrimaryColor"},
                    "Scrapbook.TextResize.Slider.ImageTintColor", new String[]{"Document.Popovers.TextColor", "PrimaryColor"},
                    "Scrapbook.SearchControl.BackgroundColor", new String[]{"Scrapbook.Popovers.BackgroundColor", "Document.Popovers.BackgroundColor", "PrimaryBackgroundColor"},
                    "Scrapbook.SearchControl.SelectionBackgroundColor", new String[]{"Scrapbook.Popovers.SelectionBackgroundColor", "Document.Popovers.SelectionBackgroundColor", "SelectionBackgroundColor"},
                    "Scrapbook.SearchControl.ShowTitle", new String[]{"SearchControl.ShowTitle"},
                    "Scrapbook.SearchControl.Title.NumberOfLines", new String[]{"SearchControl.Title.NumberOfLines"},
                    "Scrapbook.SearchControl.Title.TextColor", new String[]{"Scrapbook.SearchControl.TextColor"},
                    "Scrapbook.SearchControl.Title.SelectionTextColor", new String[]{"Scrapbook.SearchControl.SelectionTextColor"},
                    "Scrapbook.SearchControl.NumberOfLines", new String[]{"SearchControl.NumberOfLines"},
                    "Scrapbook.SearchControl.TextColor", new String[]{"Scrapbook.Popovers.TextColor", "Document.Popovers.TextColor"},
                    "Scrapbook.SearchControl.SelectionTextColor", new String[]{"Scrapbook.Popovers.SelectionTextColor", "Document.Popovers.SelectionTextColor"},
                    "Scrapbook.SearchControl.ShowTitle", new String[]{},
                    "TableOfContents.BackgroundColor", new String[]{"SecondaryBackgroundColor"},
                    "TableOfContents.BorderColor", new String[]{"SecondaryBackgroundColor"},
                    "TableOfContents.BorderWidth", new String[]{},
                    "TableOfContents.ShowSectionHeaders", new String[]{},
                    "TableOfContents.ShowHero", new String[]{},
                    "TableOfContents.Article.BackgroundColor", new String[]{"TableOfContents.BackgroundColor", "SecondaryBackgroundColor"},
                    "TableOfContents.Section.BackgroundColor", new String[]{"TableOfContents.BackgroundColor", "SecondaryBackgroundColor"},
                    "TableOfContents.Banner.Text.BackgroundColor", new String[]{"TableOfContents.Banner.BackgroundColor", "TableOfContents.BackgroundColor", "SecondaryBackgroundColor"},
                    "TableOfContents.Banner.Text.TextColor", new String[]{"TableOfContents.Banner.TextColor", "TableOfContents.Section.TextColor"},
                    "TableOfContents.Banner.Text.Font", new String[]{"TableOfContents.Banner.Font", "TableOfContents.Section.Font"},
                    "TableOfContents.Banner.Text.FontSize", new String[]{"TableOfContents.Banner.FontSize", "TableOfContents.Section.FontSize"},
                    "TableOfContents.Article.TextColor", new String[]{"TableOfContents.TextColor"},
                    "TableOfContents.Section.TextColor", new String[]{"TableOfContents.TextColor"},
                    "TableOfContents.ArticleRow.BackgroundColor", new String[]{"TableOfContents.BackgroundColor"},
                    "TableOfContents.Article.Font", new String[]{"FontName"},
                    "TableOfContents.Article.FontSize", new String[]{},
                    "TableOfContents.Article.NumberOfLines", new String[]{},
                    "TableOfContents.Article.DisplayProperty.TextColor", new String[]{"TableOfContents.Article.TextColor"},
                    "TableOfContents.Article.DisplayProperty.Font", new String[]{"TableOfContents.Article.Font"},
                    "TableOfContents.Article.DisplayProperty.FontSize", new String[]{"TableOfContents.Article.FontSize"},
                    "TableOfContents.Section.Font", new String[]{"BoldFontName"},
                    "TableOfContents.Section.FontSize", new String[]{},
                    "TableOfContents.SelectionBackgroundColor", new String[]{"SelectionBackgroundColor"},
                    "TableOfContents.SelectionTextColor", new String[]{"SelectionTextColor"},
                    "TableOfContents.Header.BackgroundColor", new String[]{"TableOfContents.BackgroundColor", "SecondaryBackgroundColor"},
                    "TableOfContents.Header.TextColor", new String[]{"TableOfContents.TextColor"},
                    "TableOfContents.Header.Font", new String[]{"BoldFontName"},
                    "TableOfContents.Header.FontSize", new String[]{},
                    "TableOfContents.Timeline.ShowHero", new String[]{"TableOfContents.ShowHero"},
                    "TableOfContents.Timeline.ShowSectionHeaders", new String[]{"TableOfContents.ShowSectionHeaders"},
                    "TableOfContents.Timeline.BackgroundColor", new String[]{"TableOfContents.BackgroundColor"},
                    "TableOfContents.Timeline.BorderWidth", new String[]{"TableOfContents.BorderWidth"},
                    "TableOfContents.Timeline.BorderColor", new String[]{"TableOfContents.BorderColor"},
                    "TableOfContents.Timeline.Spacing", new String[]{"TableOfContents.Spacing"},
                    "TableOfContents.Timeline.Section.Font", new String[]{"TableOfContents.Section.Font"},
                    "TableOfContents.Timeline.Section.FontSize", new String[]{"TableOfContents.Section.FontSize"},
                    "TableOfContents.Timeline.Section.TextColor", new String[]{"TableOfContents.Section.TextColor"},
                    "TableOfContents.Timeline.Section.BackgroundColor", new String[]{"TableOfContents.Section.BackgroundColor"},
                    "TableOfContents.Timeline.Article.Font", new String[]{"TableOfContents.Article.Font"},
                    "TableOfContents.Timeline.Article.FontSize", new String[]{"TableOfContents.Article.FontSize"},
                    "TableOfContents.Timeline.Article.TextColor", new String[]{"TableOfContents.Article.TextColor"},
                    "TableOfContents.Timeline.Article.BackgroundColor", new String[]{"TableOfContents.Article.BackgroundColor"},
                    "TableOfContents.Timeline.Timestamp.Font", new String[]{"TableOfContents.Section.Font"},
                    "TableOfContents.Timeline.Timestamp.FontSize", new String[]{"TableOfContents.Section.FontSize"},
                    "TableOfContents.Timeline.Timestamp.TextColor", new String[]{"TableOfContents.Section.TextColor"},
                    "TableOfContents.Timeline.Timestamp.BackgroundColor", new String[]{"TableOfContents.Section.BackgroundColor"},
                    "TableOfContents.Timeline.Selection.BackgroundColor", new String[]{"TableOfContents.Selection.BackgroundColor"},
                    "TableOfContents.Timeline.Selection.TextColor", new String[]{"TableOfContents.Selection.TextColor"},
                    "TableOfContents.Timeline.Selection.BorderColor", new String[]{"TableOfContents.Selection.BorderColor"},
                    "TableOfContents.PullToRefresh.Label.TextColor", new String[]{"PrimaryBackgroundColor"},
                    "TableOfContents.PullToRefresh.Label.Font", new String[]{"TableOfContents.Header.Font"},
                    "TableOfContents.PullToRefresh.BackgroundColor", new String[]{"PrimaryColor"},
                    "TableOfContents.PullToRefresh.Arrow", new String[]{"TableOfContents.PullToRefresh.Label.TextColor"},
                    "TableOfContents.PullToRefresh.Label.PullToRefresh.TextColor", new String[]{"TableOfContents.PullToRefresh.Label.TextColor"},
                    "TableOfContents.PullToRefresh.Label.PullToRefresh.Font", new String[]{"TableOfContents.PullToRefresh.Label.Font"},
                    "TableOfContents.PullToRefresh.BackgroundColor.PullToRefresh", new String[]{"TableOfContents.PullToRefresh.BackgroundColor"},
                    "TableOfContents.PullToRefresh.Arrow.PullToRefresh", new String[]{"TableOfContents.PullToRefresh.Label.PullToRefresh.TextColor",
                            "TableOfContents.PullToRefresh.Arrow"},
                    "TableOfContents.PullToRefresh.Label.ReleaseToRefresh.TextColor", new String[]{"PrimaryColor"},
                    "TableOfContents.PullToRefresh.Label.ReleaseToRefresh.Font", new String[]{"TableOfContents.PullToRefresh.Label.Font"},
                    "TableOfContents.PullToRefresh.BackgroundColor.ReleaseToRefresh", new String[]{"PrimaryBackgroundColor"},
                    "TableOfContents.PullToRefresh.ReleaseToRefresh.Arrow", new String[]{"TableOfContents.PullToRefresh.Label.ReleaseToRefresh.TextColor",
                            "TableOfContents.PullToRefresh.Arrow"},
                    "TableOfContents.PullToRefresh.Label.Refreshing.TextColor", new String[]{"TableOfContents.PullToRefresh.Label.TextColor"},
                    "TableOfContents.PullToRefresh.Label.Refreshing.Font", new String[]{"TableOfContents.PullToRefresh.Label.Font"},
                    "TableOfContents.PullToRefresh.BackgroundColor.Refreshing", new String[]{"TableOfContents.PullToRefresh.BackgroundColor"},
                    "TableOfContents.PullToRefresh.Refreshing.Arrow", new String[]{"TableOfContents.PullToRefresh.Label.Refreshing.TextColor",
                            "TableOfContents.PullToRefresh.Arrow"},
                    "TableOfContents.LatestNews.Heading.Font", new String[]{"BoldFontName"},
                    "TableOfContents.LatestNews.Article.Font", new String[]{"FontName"},
                    "TableOfContents.LatestNews.Heading.TextColor", new String[]{"TableOfContents.LatestNews.TextColor"},
                    "TableOfContents.LatestNews.Article.TextColor", new String[]{"TableOfContents.LatestNews.TextColor"},
                    "TableOfContents.Toolbar.NavigationIcon", new String[]{},
                    "TableOfContents.Toolbar.Icons", new String[]{},
                    "TableOfContents.Toolbar.BackgroundColor", new String[]{"Document.Toolbar.BackgroundColor"},
                    "TableOfContents.Toolbar.TextColor", new String[]{"Document.Toolbar.TextColor"},
                    "TableOfContents.Toolbar.TintColor", new String[]{"Document.Toolbar.TintColor"},
                    "TableOfContents.Toolbar.Font", new String[]{"Document.Toolbar.Font"},
                    "TableOfContents.Toolbar.FontSize", new String[]{"Document.Toolbar.FontSize"},
                    "TableOfContents.Toolbar.ActionSheet.TintColor", new String[]{"Toolbar.ActionSheet.TintColor"},
                    "Subscriptions.BackgroundColor", new String[]{"SecondaryBackgroundColor"},
                    "Subscriptions.BorderColor", new String[]{"PrimaryColor"},
                    "Subscriptions.TextColor", new String[]{"SecondaryColor"},
                    "Subscriptions.Font", new String[]{"FontName"},
                    "Subscriptions.FontSize", new String[]{},
                    "Subscriptions.Title.TextColor", new String[]{"Subscriptions.TextColor"},
                    "Subscriptions.Title.Font", new String[]{"BoldFontName"},
                    "Subscriptions.Title.FontSize", new String[]{},
                    "Subscriptions.SubscribeOptionBackground", new String[]{"PrimaryBackgroundColor"},
                    "Subscriptions.CancelButton.BackgroundColor", new String[]{"SecondaryButton.BackgroundColor"},
                    "Subscriptions.CancelButton.OutlineColor", new String[]{"SecondaryButton.OutlineColor"},
                    "Subscriptions.CancelButton.TextColor", new String[]{"SecondaryButton.TextColor"},
                    "Subscriptions.CancelButton.Font", new String[]{"SecondaryButton.Font"},
                    "Subscriptions.CancelButton.FontSize", new String[]{"SecondaryButton.FontSize"},
                    "Subscriptions.SubscribeTitle.TextColor", new String[]{"Subscriptions.TextColor"},
                    "Subscriptions.SubscribeTitle.Font", new String[]{"Subscriptions.Title.Font"},
                    "Subscriptions.SubscribeTitle.FontSize", new String[]{"Subscriptions.Title.FontSize"},
                    "Subscriptions.SubscribeNotes.TextColor", new String[]{"Subscriptions.TextColor"},
                    "Subscriptions.SubscribeNotes.Font", new String[]{"Subscriptions.Font"},
                    "Subscriptions.SubscribeButton.BackgroundColor", new String[]{"PrimaryButton.BackgroundColor"},
                    "Subscriptions.SubscribeButton.OutlineColor", new String[]{"PrimaryButton.OutlineColor"},
                    "Subscriptions.SubscribeButton.TextColor", new String[]{"PrimaryButton.TextColor"},
                    "Subscriptions.SubscribeButton.Font", new String[]{"Subscriptions.Font"},
                    "Subscriptions.LoginButton.BackgroundColor", new String[]{"PrimaryButton.BackgroundColor"},
                    "Subscriptions.LoginButton.OutlineColor", new String[]{"PrimaryButton.OutlineColor"},
                    "Subscriptions.LoginButton.TextColor", new String[]{"PrimaryButton.TextColor"},
                    "Subscriptions.LoginButton.Font", new String[]{"PrimaryButton.Font"},
                    "Subscriptions.LoginButton.FontSize", new String[]{"PrimaryButton.FontSize"},
                    "Account.Menu.Subtitle.TextColor", new String[]{"Settings.Menu.Subtitle.TextColor"},
                    "Account.Menu.Subtitle.Font", new String[]{"Settings.Menu.Subtitle.Font"},
                    "Account.Menu.Subtitle.FontSize", new String[]{"Settings.Menu.Subtitle.FontSize"},
                    "Settings.LockOrientation", new String[]{"LockOrientation"},
                    "Settings.BackgroundColor", new String[]{"SecondaryBackgroundColor"},
                    "Settings.TextColor", new String[]{},
                    "Settings.Font", new String[]{"FontName"},
                    "Settings.FontSize", new String[]{},
                    "Settings.Menu.TextColor", new String[]{},
                    "Settings.Menu.Font", new String[]{"BoldFontName"},
                    "Settings.Menu.FontSize", new String[]{},
                    "Settings.Menu.Subtitle.TextColor", new String[]{"Settings.Menu.TextColor"},
                    "Settings.Menu.Subtitle.Font", new String[]{"Settings.Menu.Font"},
                    "Settings.Menu.Subtitle.FontSize", new String[]{"Settings.Menu.FontSize"},
                    "Settings.SelectionBackgroundColor", new String[]{"SelectionBackgroundColor"},
                    "Settings.SelectionTextColor", new String[]{"SelectionTextColor"},
                    "Settings.Title.TextColor", new String[]{"Settings.TextColor"},
                    "Settings.Title.Font", new String[]{"BoldFontName"},
                    "Settings.Title.FontSize", new String[]{},
                    "Settings.Header.TextColor", new String[]{"Settings.TextColor"},
                    "Settings.Header.Font", new String[]{"FontName"},
                    "Settings.Header.FontSize", new String[]{},
                    "Settings.LinkTextColor", new String[]{"Settings.Title.TextColor"},
                    "Settings.SegmentedControl.NormalColor", new String[]{"Settings.TextColor"},
                    "Settings.SegmentedControl.SelectionColor", new String[]{"PrimaryColor"},
                    "Settings.TextField.Font", new String[]{"FontName"},
                    "Settings.TextField.FontSize", new String[]{},
                    "Settings.IconColor", new String[]{"SecondaryColor"},
                    "Settings.Switch.TintColor", new String[]{"PrimaryColor"},
                    "Settings.Switch.OnTintColor", new String[]{"PrimaryColor"},
                    "Settings.Switch.ThumbTintColor", new String[]{},
                    "Settings.Slider.ImageTintColor", new String[]{"Settings.TextColor"},
                    "Settings.Slider.TintColor", new String[]{},
                    "Settings.Slider.ThumbTintColor", new String[]{},
                    "Settings.Toolbar.NavigationIcon", new String[]{},
                    "Settings.Toolbar.Icons", new String[]{},
                    "Settings.Toolbar.BackgroundColor", new String[]{"Settings.BackgroundColor"},
                    "Settings.Toolbar.TintColor", new String[]{"Settings.IconColor"},
                    "Settings.Toolbar.TextColor", new String[]{"Settings.Title.TextColor"},
                    "Settings.Toolbar.Font", new String[]{"Settings.Font"},
                    "Settings.Toolbar.FontSize", new String[]{"Settings.FontSize"},
                    "Settings.Toolbar.ActionSheet.TintColor", new String[]{"Toolbar.ActionSheet.TintColor"},
                    "Settings.Details.Toolbar.NavigationIcon", new String[]{"Settings.Toolbar.NavigationIcon"},
                    "Settings.Details.Toolbar.Icons", new String[]{"Settings.Toolbar.Icons"},
                    "Settings.Details.Toolbar.BackgroundColor", new String[]{"Settings.Toolbar.BackgroundColor"},
                    "Settings.Details.Toolbar.TintColor", new String[]{"Settings.Toolbar.TintColor"},
                    "Settings.Details.Toolbar.TextColor", new String[]{"Settings.Toolbar.TextColor"},
                    "Settings.Details.Toolbar.Font", new String[]{"Settings.Toolbar.Font"},
                    "Settings.Details.Toolbar.FontSize", new String[]{"Settings.Toolbar.FontSize"},
                    "Settings.Details.Toolbar.ActionSheet.TintColor", new String[]{"Toolbar.ActionSheet.TintColor"},
                    "Settings.RestoreButton.BackgroundColor", new String[]{"PrimaryButton.BackgroundColor"},
                    "Settings.RestoreButton.OutlineColor", new String[]{"PrimaryButton.OutlineColor"},
                    "Settings.RestoreButton.TextColor", new String[]{"PrimaryButton.TextColor"},
                    "Settings.RestoreButton.Font", new String[]{"PrimaryButton.Font"},
                    "Settings.RestoreButton.FontSize", new String[]{"PrimaryButton.FontSize"},
                    "Settings.SubscribeButton.BackgroundColor", new String[]{"PrimaryButton.BackgroundColor"},
                    "Settings.SubscribeButton.OutlineColor", new String[]{"PrimaryButton.OutlineColor"},
                    "Settings.SubscribeButton.TextColor", new String[]{"PrimaryButton.TextColor"},
                    "Settings.SubscribeButton.Font", new String[]{"PrimaryButton.Font"},
                    "Settings.SubscribeButton.FontSize", new String[]{"PrimaryButton.FontSize"},
                    "Settings.SubscribeButton.AllCaps", new String[]{"PrimaryButton.AllCaps"},
                    "Settings.LoginButton.BackgroundColor", new String[]{"PrimaryButton.BackgroundColor"},
                    "Settings.LoginButton.OutlineColor", new String[]{"PrimaryButton.OutlineColor"},
                    "Settings.LoginButton.TextColor", new String[]{"PrimaryButton.TextColor"},
                    "Settings.LoginButton.Font", new String[]{"PrimaryButton.Font"},
                    "Settings.LoginButton.FontSize", new String[]{"PrimaryButton.FontSize"},
                    "Settings.LoginButton.AllCaps", new String[]{"PrimaryButton.AllCaps"},
                    "Settings.ResetButton.BackgroundColor", new String[]{"PrimaryButton.BackgroundColor"},
                    "Settings.ResetButton.OutlineColor", new String[]{"PrimaryButton.OutlineColor"},
                    "Settings.ResetButton.TextColor", new String[]{"PrimaryButton.TextColor"},
                    "Settings.ResetButton.Font", new String[]{"PrimaryButton.Font"},
                    "Settings.ResetButton.FontSize", new String[]{"PrimaryButton.FontSize"},
                    "Settings.ResetButton.AllCaps", new String[]{"PrimaryButton.AllCaps"},
                    "Settings.AutoArchiveButton.BackgroundColor", new String[]{"PrimaryButton.BackgroundColor"},
                    "Settings.AutoArchiveButton.OutlineColor", new String[]{"PrimaryButton.OutlineColor"},
                    "Settings.AutoArchiveButton.TextColor", new String[]{"PrimaryButton.TextColor"},
                    "Settings.AutoArchiveButton.Font", new String[]{"PrimaryButton.Font"},
                    "Settings.AutoArchiveButton.FontSize", new String[]{"PrimaryButton.FontSize"},
                    "Settings.AutoArchiveButton.AllCaps", new String[]{"PrimaryButton.AllCaps"},
                    "Settings.RateButton.BackgroundColor", new String[]{"PrimaryButton.BackgroundColor"},
                    "Settings.RateButton.OutlineColor", new String[]{"PrimaryButton.OutlineColor"},
                    "Settings.RateButton.TextColor", new String[]{"PrimaryButton.TextColor"},
                    "Settings.RateButton.Font", new String[]{"PrimaryButton.Font"},
                    "Settings.RateButton.FontSize", new String[]{"PrimaryButton.FontSize"},
                    "Settings.RateButton.AllCaps", new String[]{"PrimaryButton.AllCaps"},
                    "Settings.FeedbackButton.BackgroundColor", new String[]{"PrimaryButton.BackgroundColor"},
                    "Settings.FeedbackButton.OutlineColor", new String[]{"PrimaryButton.OutlineColor"},
                    "Settings.FeedbackButton.TextColor", new String[]{"PrimaryButton.TextColor"},
                    "Settings.FeedbackButton.Font", new String[]{"PrimaryButton.Font"},
                    "Settings.FeedbackButton.FontSize", new String[]{"PrimaryButton.FontSize"},
                    "Settings.FeedbackButton.AllCaps", new String[]{"PrimaryButton.AllCaps"},
                    "Settings.SlideshowButton.BackgroundColor", new String[]{"PrimaryButton.BackgroundColor"},
                    "Settings.SlideshowButton.OutlineColor", new String[]{"PrimaryButton.OutlineColor"},
                    "Settings.SlideshowButton.TextColor", new String[]{"PrimaryButton.TextColor"},
                    "Settings.SlideshowButton.Font", new String[]{"PrimaryButton.Font"},
                    "Settings.SlideshowButton.FontSize", new String[]{"PrimaryButton.FontSize"},
                    "Settings.SlideshowButton.AllCaps", new String[]{"PrimaryButton.AllCaps"},
                    "Paywall.BackgroundColor", new String[]{"PrimaryBackgroundColor"},
                    "Paywall.Header.BackgroundColor", new String[]{"TableOfContents.Header.BackgroundColor"},
                    "Paywall.Header.TextColor", new String[]{"TableOfContents.Header.TextColor"},
                    "Paywall.Header.Font", new String[]{"TableOfContents.Header.Font"},
                    "Paywall.Message.TextColor", new String[]{"TableOfContents.Header.TextColor"},
                    "Paywall.Message.Font", new String[]{"TableOfContents.Header.Font"},
                    "Paywall.Description.BackgroundColor", new String[]{},
                    "Paywall.ArticleTitle.TextColor", new String[]{"TableOfContents.ArticleTitle.TextColor"},
                    "Paywall.ArticleTitle.Font", new String[]{"TableOfContents.ArticleTitle.Font"},
                    "Paywall.Authors.TextColor", new String[]{"TableOfContents.ArticleTitle.TextColor"},
                    "Paywall.Authors.Font", new String[]{"TableOfContents.ArticleTitle.Font"},
                    "Paywall.Summary.TextColor", new String[]{"TableOfContents.ArticleTitle.TextColor"},
                    "Paywall.Summary.Font", new String[]{"TableOfContents.ArticleTitle.Font"},
                    "Paywall.ActionButton.BackgroundColor", new String[]{"Document.ActionButton.BackgroundColor"},
                    "Paywall.ActionButton.OutlineColor", new String[]{"Document.ActionButton.OutlineColor"},
                    "Paywall.ActionButton.TextColor", new String[]{"Document.ActionButton.TextColor"},
                    "Paywall.ActionButton.Font", new String[]{"Document.ActionButton.Font"},
                    "Paywall.ActionButton.FontSize", new String[]{"Document.ActionButton.FontSize"},
                    "Paywall.ActionButton.AllCaps", new String[]{"Document.ActionButton.AllCaps"},
                    "ImageViewer.LockOrientation", new String[]{"LockOrientation"},
                    "ImageViewer.BackgroundColor", new String[]{},
                    "ImageViewer.Caption.ShouldOverlayImage", new String[]{},
                    "ImageViewer.Caption.Show", new String[]{},
                    "ImageViewer.Caption.NumberOfLines", new String[]{},
                    "ImageViewer.Caption.BackgroundColor", new String[]{},
                    "ImageViewer.Caption.TextColor", new String[]{},
                    "ImageViewer.Caption.Font", new String[]{},
                    "ImageViewer.Caption.FontSize", new String[]{},
                    "ImageViewer.Copyright.Show", new String[]{},
                    "ImageViewer.Copyright.BackgroundColor", new String[]{},
                    "ImageViewer.Copyright.TextColor", new String[]{},
                    "ImageViewer.Copyright.Font", new String[]{},
                    "ImageViewer.Copyright.FontSize", new String[]{},
                    "ImageViewer.Position.Show", new String[]{},
                    "ExternalContent.LockOrientation", new String[]{"LockOrientation"},
                    "UserDetails.LockOrientation", new String[]{"LockOrientation"},
                    "UserDetails.BackgroundColor", new String[]{"SecondaryBackgroundColor"},
                    "UserDetails.TextColor", new String[]{},
                    "UserDetails.HintTextColor", new String[]{},
                    "UserDetails.Font", new String[]{"FontName"},
                    "UserDetails.FontSize", new String[]{},
                    "UserDetails.Header.TextColor", new String[]{"UserDetails.TextColor"},
                    "UserDetails.Header.BackgroundColor", new String[]{"Toolbar.BackgroundColor"},
                    "UserDetails.Header.Font", new String[]{"BoldFontName"},
                    "UserDetails.Header.FontSize", new String[]{"UserDetails.FontSize"},
                    "UserDetails.Copy.TextColor", new String[]{"UserDetails.TextColor"},
                    "UserDetails.Copy.Font", new String[]{"UserDetails.Font"},
                    "UserDetails.Copy.FontSize", new String[]{"UserDetails.FontSize"},
                    "UserDetails.Fields.BackgroundColor", new String[]{},
                    "UserDetails.Fields.TextColor", new String[]{"UserDetails.TextColor"},
                    "UserDetails.Fields.HintTextColor", new String[]{"UserDetails.HintTextColor"},
                    "UserDetails.Fields.TextErrorColor", new String[]{"PrimaryColor"},
                    "UserDetails.Fields.Font", new String[]{"UserDetails.Font"},
                    "UserDetails.Fields.FontSize", new String[]{"UserDetails.FontSize"},
                    "UserDetails.HelpTitle.TextColor", new String[]{"UserDetails.TextColor"},
                    "UserDetails.HelpTitle.Font", new String[]{"UserDetails.Font"},
                    "UserDetails.HelpTitle.FontSize", new String[]{"UserDetails.FontSize"},
                    "UserDetails.Help.TextColor", new String[]{"UserDetails.TextColor"},
                    "UserDetails.Help.Font", new String[]{"UserDetails.Font"},
                    "UserDetails.Help.FontSize", new String[]{"UserDetails.FontSize"},
                    "UserDetails.SubmitButton.BackgroundColor", new String[]{"PrimaryButton.BackgroundColor"},
                    "UserDetails.SubmitButton.OutlineColor", new String[]{"PrimaryButton.OutlineColor"},
                    "UserDetails.SubmitButton.TextColor", new String[]{"PrimaryButton.TextColor"},
                    "UserDetails.SubmitButton.Font", new String[]{"PrimaryButton.Font"},
                    "UserDetails.SubmitButton.FontSize", new String[]{"PrimaryButton.FontSize"},
                    "UserDetails.SubmitButton.AllCaps", new String[]{"PrimaryButton.AllCaps"},
                    "UserDetails.SkipButton.BackgroundColor", new String[]{"SecondaryButton.BackgroundColor"},
                    "UserDetails.SkipButton.OutlineColor", new String[]{"SecondaryButton.OutlineColor"},
                    "UserDetails.SkipButton.TextColor", new String[]{"SecondaryButton.TextColor"},
                    "UserDetails.SkipButton.Font", new String[]{"SecondaryButton.Font"},
                    "UserDetails.SkipButton.FontSize", new String[]{"SecondaryButton.FontSize"},
                    "UserDetails.SkipButton.AllCaps", new String[]{"SecondaryButton.AllCaps"},
                    "Help.BackgroundColor", new String[]{},
                    "Help.IconColor", new String[]{},
                    "Help.Indicator.Icon.Color", new String[]{},
                    "Help.Indicator.Icon.BorderColor", new String[]{},
                    "Help.Indicator.SelectedIcon.Color", new String[]{},
                    "Help.Indicator.SelectedIcon.BorderColor", new String[]{},

                    // Audio player
                    "AudioPlayer.Toolbar.NavigationIcon", new String[]{},
                    "AudioPlayer.Toolbar.Icons", new String[]{},
                    "AudioPlayer.Toolbar.BackgroundColor", new String[]{"Toolbar.BackgroundColor"},
                    "AudioPlayer.Toolbar.TintColor", new String[]{"Toolbar.TintColor"},
                    "AudioPlayer.Toolbar.TextColor", new String[]{"Toolbar.IconColor"},
                    "AudioPlayer.Toolbar.Font", new String[]{"Toolbar.Font"},
                    "AudioPlayer.Toolbar.FontSize", new String[]{"Toolbar.FontSize"},
                    "AudioPlayer.Toolbar.ActionSheet.TintColor", new String[]{"Toolbar.ActionSheet.TintColor"},

                    "AudioPlayer.BackgroundColor", new String[]{"PrimaryBackgroundColor"},

                    "AudioPlayer.SeparatorColor", new String[]{},
                    "AudioPlayer.SeparatorWeight", new String[]{},

                    "AudioPlayer.HeaderView.SeparatorColor", new String[]{"AudioPlayer.SeparatorColor"},
                    "AudioPlayer.HeaderView.SeparatorWeight", new String[]{"AudioPlayer.SeparatorWeight"},

                    "AudioPlayer.HeaderView.SeparatorTop.BackgroundColor", new String[]{"AudioPlayer.HeaderView.SeparatorColor"},
                    "AudioPlayer.HeaderView.SeparatorTop.Weight", new String[]{"AudioPlayer.HeaderView.SeparatorWeight"},

                    "AudioPlayer.HeaderView.SeparatorBottom.BackgroundColor", new String[]{"AudioPlayer.HeaderView.SeparatorColor"},
                    "AudioPlayer.HeaderView.SeparatorBottom.Weight", new String[]{"AudioPlayer.HeaderView.SeparatorWeight"},

                    "AudioPlayer.HeaderView.Controls.FontSize", new String[]{},
                    "AudioPlayer.HeaderView.Controls.ClearAllButton.TextColor", new String[]{"PrimaryTextColor"},
                    "AudioPlayer.HeaderView.Controls.ClearAllButton.Font", new String[]{"FontName"},
                    "AudioPlayer.HeaderView.Controls.ClearAllButton.FontSize", new String[]{"AudioPlayer.HeaderView.Controls.FontSize"},
                    "AudioPlayer.HeaderView.Controls.ClearAllButton.AllCaps", new String[]{},
                    "AudioPlayer.HeaderView.Controls.AvailableOfflineLabel.TextColor", new String[]{"PrimaryTextColor"},
                    "AudioPlayer.HeaderView.Controls.AvailableOfflineLabel.Font", new String[]{"BoldFontName"},
                    "AudioPlayer.HeaderView.Controls.AvailableOfflineLabel.FontSize", new String[]{"AudioPlayer.HeaderView.Controls.FontSize"},
                    "AudioPlayer.HeaderView.Control.AvailableOffline.Switch.TintColor", new String[]{"PrimaryColor"},
                    "AudioPlayer.HeaderView.Control.AvailableOffline.Switch.OnTintColor", new String[]{"PrimaryColor"},
                    "AudioPlayer.HeaderView.Control.AvailableOffline.Switch.ThumbTintColor", new String[]{},

                    "AudioPlayer.HeaderView.NowPlaying.BackgroundColor", new String[]{"AudioPlayer.BackgroundColor"},
                    "AudioPlayer.HeaderView.NowPlaying.Title.TextColor", new String[]{"AudioPlayer.Section.TextColor"},
                    "AudioPlayer.HeaderView.NowPlaying.Title.Font", new String[]{"AudioPlayer.Section.Font"},
                    "AudioPlayer.HeaderView.NowPlaying.Title.FontSize", new String[]{"AudioPlayer.Section.FontSize"},
                    "AudioPlayer.Section.TextColor", new String[]{"PrimaryTextColor"},
                    "AudioPlayer.Section.Font", new String[]{"BoldFontName"},
                    "AudioPlayer.Section.FontSize", new String[]{},

                    "AudioPlayer.Track.Title.TextColor", new String[]{"PrimaryTextColor"},
                    "AudioPlayer.Track.Title.Font", new String[]{"BoldFontName"},
                    "AudioPlayer.Track.Title.FontSize", new String[]{},
                    "AudioPlayer.Track.Subtitle.TextColor", new String[]{"PrimaryTextColor"},
                    "AudioPlayer.Track.Subtitle.Font", new String[]{"FontName"},
                    "AudioPlayer.Track.Subtitle.FontSize", new String[]{},

                    "AudioPlayer.HeaderView.NowPlaying.Track.Title.TextColor", new String[]{"AudioPlayer.Track.Title.TextColor"},
                    "AudioPlayer.HeaderView.NowPlaying.Track.Title.Font", new String[]{"AudioPlayer.Track.Title.Font"},
                    "AudioPlayer.HeaderView.NowPlaying.Track.Title.FontSize", new String[]{"AudioPlayer.Track.Title.FontSize"},
                    "AudioPlayer.HeaderView.NowPlaying.Track.Subtitle.TextColor", new String[]{"AudioPlayer.Track.Subtitle.TextColor"},
                    "AudioPlayer.HeaderView.NowPlaying.Track.Subtitle.Font", new String[]{"AudioPlayer.Track.Subtitle.Font"},
                    "AudioPlayer.HeaderView.NowPlaying.Track.Subtitle.FontSize", new String[]{"AudioPlayer.Track.Subtitle.FontSize"},

                    "AudioPlayer.HeaderView.NowPlaying.Track.Url.TextColor", new String[]{"PrimaryTextColor"},
                    "AudioPlayer.HeaderView.NowPlaying.Track.Url.Font", new String[]{"BoldFontName"},
                    "AudioPlayer.HeaderView.NowPlaying.Track.Url.FontSize", new String[]{""},

                    "AudioPlayer.Tracklist.BackgroundColor", new String[]{"AudioPlayer.BackgroundColor"},

                    "AudioPlayer.Tracklist.Header.BackgroundColor", new String[]{"AudioPlayer.Tracklist.BackgroundColor"},
                    "AudioPlayer.Tracklist.Header.SeparatorColor", new String[]{},
                    "AudioPlayer.Tracklist.Header.SeparatorWeight", new String[]{"AudioPlayer.SeparatorWeight"},
                    "AudioPlayer.Tracklist.Header.History.SeparatorColor", new String[]{"AudioPlayer.Tracklist.Header.SeparatorColor"},
                    "AudioPlayer.Tracklist.Header.History.SeparatorWeight", new String[]{"AudioPlayer.Tracklist.Header.SeparatorWeight"},
                    "AudioPlayer.Tracklist.Header.UpNext.SeparatorColor", new String[]{"AudioPlayer.Tracklist.Header.SeparatorColor"},
                    "AudioPlayer.Tracklist.Header.UpNext.SeparatorWeight", new String[]{"AudioPlayer.Tracklist.Header.SeparatorWeight"},
                    "AudioPlayer.Tracklist.Header.Title.TextColor", new String[]{"AudioPlayer.Section.TextColor"},
                    "AudioPlayer.Tracklist.Header.Title.Font", new String[]{"AudioPlayer.Section.Font"},
                    "AudioPlayer.Tracklist.Header.Title.FontSize", new String[]{"AudioPlayer.Section.FontSize"},
                    "AudioPlayer.Tracklist.Header.Subtitle.TextColor", new String[]{"AudioPlayer.Section.TextColor"},
                    "AudioPlayer.Tracklist.Header.Subtitle.Font", new String[]{"AudioPlayer.Section.Font"},
                    "AudioPlayer.Tracklist.Header.Subtitle.FontSize", new String[]{"AudioPlayer.Section.FontSize"},
                    "AudioPlayer.Tracklist.Header.DownloadTintColor", new String[]{"SecondaryColor"},
                    "AudioPlayer.Tracklist.Header.DownloadImage", new String[]{},
                    "AudioPlayer.Tracklist.Header.DownloadedTintColor", new String[]{"SecondaryColor"},
                    "AudioPlayer.Tracklist.Header.DownloadedImage", new String[]{},

                    "AudioPlayer.Tracklist.Cell.BackgroundColor", new String[]{"AudioPlayer.Tracklist.BackgroundColor"},
                    "AudioPlayer.Tracklist.Cell.SelectedBackgroundColor", new String[]{"SelectionBackgroundColor"},
                    "AudioPlayer.Tracklist.Cell.SeparatorColor", new String[]{"AudioPlayer.SeparatorColor"},
                    "AudioPlayer.Tracklist.Cell.SeparatorWeight", new String[]{"AudioPlayer.SeparatorWeight"},
                    "AudioPlayer.Tracklist.Cell.Title.TextColor", new String[]{"AudioPlayer.Track.Title.TextColor"},
                    "AudioPlayer.Tracklist.Cell.Title.Font", new String[]{"AudioPlayer.Track.Title.Font"},
                    "AudioPlayer.Tracklist.Cell.Title.FontSize", new String[]{"AudioPlayer.Track.Title.FontSize"},
                    "AudioPlayer.Tracklist.Cell.Title.SelectionTextColor", new String[]{"AudioPlayer.Tracklist.Cell.SelectionTextColor"},
                    "AudioPlayer.Tracklist.Cell.Subtitle.TextColor", new String[]{"AudioPlayer.Track.Subtitle.TextColor"},
                    "AudioPlayer.Tracklist.Cell.Subtitle.Font", new String[]{"AudioPlayer.Track.Subtitle.Font"},
                    "AudioPlayer.Tracklist.Cell.Subtitle.FontSize", new String[]{"AudioPlayer.Track.Subtitle.FontSize"},
                    "AudioPlayer.Tracklist.Cell.Subtitle.SelectionTextColor", new String[]{"AudioPlayer.Tracklist.Cell.SelectionTextColor"},
                    "AudioPlayer.Tracklist.Cell.Duration.TextColor", new String[]{"AudioPlayer.Track.Subtitle.TextColor"},
                    "AudioPlayer.Tracklist.Cell.Duration.Font", new String[]{"AudioPlayer.Track.Subtitle.Font"},
                    "AudioPlayer.Tracklist.Cell.Duration.FontSize", new String[]{"AudioPlayer.Track.Subtitle.FontSize"},
                    "AudioPlayer.Tracklist.Cell.Duration.SelectionTextColor", new String[]{"AudioPlayer.Tracklist.Cell.SelectionTextColor"},

                    "AudioPlayer.Tracklist.Cell.SelectionTextColor", new String[]{"SelectionTextColor"},

                    "AudioPlayer.Tracklist.Cell.DownloadButton.TintColor", new String[]{"PrimaryColor"},
                    "AudioPlayer.Tracklist.Cell.DownloadButton.Image", new String[]{},
                    "AudioPlayer.Tracklist.Cell.DragButton.TintColor", new String[]{"SecondaryColor"},
                    "AudioPlayer.Tracklist.Cell.DragButton.Image", new String[]{},

                    "AudioPlayer.Tracklist.NoTracks.Title.TextColor", new String[]{"AudioPlayer.Track.Subtitle.TextColor"},
                    "AudioPlayer.Tracklist.NoTracks.Title.Font", new String[]{"AudioPlayer.Track.Subtitle.Font"},
                    "AudioPlayer.Tracklist.NoTracks.Title.FontSize", new String[]{"AudioPlayer.Track.Title.FontSize"},

                    "AudioPlayer.Control.BackgroundColor",new String[] {"SecondaryBackgroundColor"},

                    "AudioPlayer.Control.Slider.TintColor",new String[] {"PrimaryColor"},
                    "AudioPlayer.Control.Slider.ThumbTintColor",new String[] {"AudioPlayer.Control.Slider.TintColor" },
                    "AudioPlayer.Control.Slider.ImageTintColor",new String[] {"AudioPlayer.Control.Slider.TintColor" },
                    "AudioPlayer.Control.Slider.MinimumTrackTintColor",new String[] {"AudioPlayer.Control.Slider.TintColor" },
                    "AudioPlayer.Control.Slider.MaximumTrackTintColor",new String[] {"PrimaryTextColor" },

                    "AudioPlayer.Control.Labels.TextColor", new String[]{"PrimaryTextColor"},
                    "AudioPlayer.Control.Labels.Font",new String[] {"FontName"},
                    "AudioPlayer.Control.Labels.FontSize",new String[] {} ,

                    "AudioPlayer.Control.TimeElapsed.TextColor", new String[]{"AudioPlayer.Control.Labels.TextColor"},
                    "AudioPlayer.Control.TimeElapsed.Font", new String[]{"AudioPlayer.Control.Labels.Font"},
                    "AudioPlayer.Control.TimeElapsed.FontSize", new String[]{"AudioPlayer.Control.Labels.FontSize"},
                    "AudioPlayer.Control.TrackLength.TextColor", new String[]{"AudioPlayer.Control.Labels.TextColor"},
                    "AudioPlayer.Control.TrackLength.Font", new String[]{"AudioPlayer.Control.Labels.Font"},
                    "AudioPlayer.Control.TrackLength.FontSize", new String[]{"AudioPlayer.Control.Labels.FontSize"},
                    "AudioPlayer.Control.PlaybackRate.TextColor",new String[] {"AudioPlayer.Control.Labels.TextColor" },
                    "AudioPlayer.Control.PlaybackRate.Font",new String[] {"AudioPlayer.Control.Labels.Font" },
                    "AudioPlayer.Control.PlaybackRate.FontSize",new String[] {"AudioPlayer.Control.Labels.FontSize" },
                    "AudioPlayer.Control.PlaybackRate.OutlineColor",new String[] {"AudioPlayer.Control.Labels.TextColor" },
                    "AudioPlayer.Control.PlaybackRate.BackgroundColor",new String[] {},
                    "AudioPlayer.Control.PlaybackRate.AllCaps",new String[] {},

                    "AudioPlayer.Control.Buttons.TintColor",new String[] {"PrimaryColor"},
                    "AudioPlayer.Control.DownloadedImage",new String[] {},
                    "AudioPlayer.Control.DownloadedTintColor",new String[] {"AudioPlayer.Control.Buttons.TintColor" },
                    "AudioPlayer.Control.DownloadingTintColor",new String[] {"AudioPlayer.Control.Buttons.TintColor" },
                    "AudioPlayer.Control.DownloadButton.TintColor",new String[] {"AudioPlayer.Control.Buttons.TintColor" },
                    "AudioPlayer.Control.DownloadButton.Image",new String[] {},
                    "AudioPlayer.Control.PreviousTrack.TintColor",new String[] {"AudioPlayer.Control.Buttons.TintColor" },
                    "AudioPlayer.Control.PreviousTrack.Image",new String[] {} ,
                    "AudioPlayer.Control.SkipBehindButton.TintColor",new String[] {"AudioPlayer.Control.Buttons.TintColor" },
                    "AudioPlayer.Control.SkipBehindButton.Image",new String[] {},
                    "AudioPlayer.Control.PlayButton.TintColor",new String[] {"AudioPlayer.Control.Buttons.TintColor"},
                    "AudioPlayer.Control.PlayButton.Image",new String[] {},
                    "AudioPlayer.Control.PauseButton.TintColor",new String[] {"AudioPlayer.Control.Buttons.TintColor" },
                    "AudioPlayer.Control.PauseButton.Image",new String[] {},
                    "AudioPlayer.Control.LoadingSpinner.Color",new String[] {"AudioPlayer.Control.Buttons.TintColor" },
                    "AudioPlayer.Control.SkipAheadButton.TintColor",new String[] {"AudioPlayer.Control.Buttons.TintColor" },
                    "AudioPlayer.Control.SkipAheadButton.Image",new String[] {},
                    "AudioPlayer.Control.NextTrackButton.TintColor",new String[] {"AudioPlayer.Control.Buttons.TintColor" },
                    "AudioPlayer.Control.NextTrackButton.Image",new String[] {} ,
                    "AudioPlayer.Control.ShareTrackButton.TintColor",new String[] {"AudioPlayer.Control.Buttons.TintColor" },
                    "AudioPlayer.Control.ShareTrackButton.Image",new String[] {},

                    "AudioPlayer.Actions.BackgroundColour",new String[] {},
                    "AudioPlayer.Actions.PlayNow.Icon",new String[] {},
                    "AudioPlayer.Actions.AddToQueue.Icon",new String[] {},
                    "AudioPlayer.Actions.GoToQueue.Icon",new String[] {},
                    "AudioPlayer.Actions.ShareUrl.Icon",new String[] {},
                    "AudioPlayer.Actions.GoToUrl.Icon",new String[] {},
                    "AudioPlayer.Actions.BackgroundColor",new String[] {"PrimaryButton.BackgroundColor"},
                    "AudioPlayer.Actions.OutlineColor",new String[] {"PrimaryButton.OutlineColor"},
                    "AudioPlayer.Actions.TextColor",new String[] {"PrimaryButton.TextColor"},
                    "AudioPlayer.Actions.Font",new String[] {"PrimaryButton.Font"},
                    "AudioPlayer.Actions.FontSize",new String[] {"PrimaryButton.FontSize"},
                    "AudioPlayer.Actions.AllCaps",new String[] {"PrimaryButton.AllCaps"}

            );

    /**
     * Builds a Dictionary from alternating arguments: a String key, then a String[] of fallback
     * keys. An odd number of arguments throws ArrayIndexOutOfBoundsException on the final pair,
     * and a value that is not a String[] throws ClassCastException while the class is being
     * initialised.
     */
    private static Dictionary DictionaryFromKeysAndObjects(Object... objects) {
        Dictionary dictionary = new Dictionary();
        for(int i = 0; i < objects.length; i += 2) {
            // The fixed-size list returned by Arrays.asList is copied into an ArrayList, because
            // fallbackKeys and namespacedEntryForKey read the stored value back as an ArrayList.
            ArrayList<String> values = new ArrayList<String>(Arrays.asList((String[]) objects[i + 1]));
            dictionary.setObject(values, (String) objects[i]);
        }
        return dictionary;
    }

    private PPTheme() {}

    /**
     * Collects numbered drawables named name1, name2 and so on, stopping at the first index that
     * has no resource or cannot be decoded. For example, if "spin1" and "spin2" exist but "spin3"
     * does not, two bitmaps are returned. A gap also ends the scan, so with only spin1 and spin3
     * present, just spin1 is returned. Null is returned when none are found.
     */
    private Bitmap[] animationImages(String name) {
        ArrayList<Bitmap> array = new ArrayList<Bitmap>();
        for(int i = 1;; i++) {
            // getIdentifier returns 0 for an unknown name, and this is what ends the loop.
            int imageID = getContext().getResources().getIdentifier(name+i, "drawable", getContext().getPackageName());
            if (imageID == 0) {
                break;
            }
            Bitmap image = BitmapFactory.decodeResource(getContext().getResources(), imageID);
            if (image == null) {
                break;
            }
            array.add(image);
        }
        // Returns null rather than an empty array when the first frame is missing, so callers can
        // test the result for null.
        return array.size() == 0 ? null : array.toArray(new Bitmap[0]);
    }

    private static String assetFontURL(String filename) {
        String assetURL = currentTheme().assetURLIfExists(filename);
        if (!TextUtils.isEmpty(assetURL)) {
            return assetURL;
        }
        assetURL = currentTheme().assetURLIfExists(filename + ".ttf");
        if (!TextUtils.isEmpty(assetURL)) {
            return assetURL;
        }
        assetURL = currentTheme().assetURLIfExists(filename + ".otf");

        if (TextUtils.isEmpty(assetURL)) {
            PPLog.Log("PPTheme: assetFontURL: ERROR: Unable to open font file: assets/%s (also checked .ttf and otf extensions)", filename);
        }

        return assetURL;
    }

    /**
     * Checks whether an asset exists by opening it and closing it straight away, then returns its
     * android_asset URL. A missing file raises IOException, which is logged, and null is returned.
     */
    private String assetURLIfExists(String filename) {
        AssetManager assetManager = getContext().getResources().getAssets();
        String assetURL = null;
        try {
            InputStream inputStream = assetManager.open(filename);
            assetURL = "file:///android_asset/" + filename;
            inputStream.close();
        } catch (IOException ex) {
            PPLog.Log("Asset not found: %s", filename);
        }
        return assetURL;
    }

    /**
     * Decides whether namespacing applies to a key: a namespace must be active, the key must
     * contain a dot, and its first segment must differ from the namespace. With namespace
     * "Scrapbook", "Document.TextColor" qualifies. "Scrapbook.TextColor" does not, because it is
     * already in that namespace, and "PrimaryColor" does not, because it has no dot.
     */
    private boolean canNamespaceKey(String key) {
        if (themeNamespace == null) return false;
        String[] parts = key.split("\\.");
        return parts.length > 1 && !parts[0].equals(themeNamespace);
    }

    private Dictionary colorCache() {
        return colorCache;
    }

    /**
     * Resolves a text color in two steps when the given one is the sentinel. It first picks a
     * color that contrasts with the background; if that helper also yields the sentinel, it falls
     * back to "#CCCCCC". A text color that is already set is returned unchanged.
     */
    public static int colorForBackgroundColor(int textColor, int backgroundColor) {
        if (textColor == Color.TRANSPARENT + 0x010101)
            textColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
        if (textColor == Color.TRANSPARENT + 0x010101)
            textColor = PPColorUtils.colorFromString("#CCCCCC");
        return textColor;
    }

    /**
     * Strips a trailing "Color" suffix before parsing, so a theme value written as "redColor"
     * reaches PPColorUtils as "red". Values without the suffix are passed through unchanged.
     */
    private int colorFromString(String colorString) {
        if (colorString.endsWith("Color"))
            colorString = colorString.substring(0,colorString.length() - 5);
        return PPColorUtils.colorFromString(colorString);
    }

    /**
     * Creates the shared instance on first use. init() loads the theme straight away, so this
     * first call needs getContext() to resolve to something.
     */
    public static PPTheme currentTheme() {
        if (sharedInstance == null)
            sharedInstance = new PPTheme().init();
        return sharedInstance;
    }

    /**
     * Returns the link color used when no LinkTextColor is set in the theme: red 0, green 122/255,
     * blue full, and full opacity.
     */
    private int defaultLinkColor() {
        return PPColorUtils.colorWith(0.0f/255.0f, 122.0f/255.0f, 1.0f, 1.0f);
    }

    /**
     * Returns the dimension resource converted to a whole number of pixels by the platform, using
     * the current context's resources.
     */
    public static int dimenResourceValueInPixels(int dimenResourceId) {
        return getContext().getResources().getDimensionPixelSize(dimenResourceId);
    }

    /**
     * Treats the argument as density-independent pixels despite its name. At density 2, an input
     * of 8 returns 16.
     */
    public static float dpToPixels(float pixels) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixels, getContext().getResources().getDisplayMetrics());
    }

    /**
     * Resolves a drawable by resource name. An unknown name gives id 0, and null is returned
     * instead of calling ResourcesCompat.
     */
    public static Drawable drawableForResourceID(String resourceName) {
        int imageID = getResourceID(resourceName, "drawable");
        return imageID == 0 ? null : ResourcesCompat.getDrawable(getContext().getResources(), imageID, null);
    }

    /**
     * Returns the direct fallback list for a key, or an empty list when the key is not in keysMap,
     * so callers can loop over the result without a null check.
     */
    private ArrayList fallbackKeys(String key) {
        ArrayList array = (ArrayList) keysMap().objectForKey(key);
        return array == null ? new ArrayList() : array;
    }

    private Dictionary fontCache() {
        return fontCache;
    }

    /**
     * Loads a typeface from assets by trying the exact name, then ".ttf", then ".otf". If none of
     * these loads, it returns a "Sans-Serif" Font that is bold when the name contains "Bold", and
     * normal otherwise. A null name returns null; fontForKey relies on that to fall through from
     * the namespaced lookup to the plain one.
     */
    private Font fontForName(String name, float size) {
        if (name == null) return null;
        Typeface typeface = null;

        try {
            typeface = Typeface.createFromAsset(getContext().getAssets(), name);
        } catch (Exception ex) {
            try {
                typeface = Typeface.createFromAsset(getContext().getAssets(), name + ".ttf");
            } catch (Exception ex1) {
                try {
                    typeface = Typeface.createFromAsset(getContext().getAssets(), name + ".otf");
                } catch (Exception ex2) {
                    PPLog.Log("ERROR: Unable to open font file: assets/%s (also checked .ttf and otf extensions)",name);
                }
            }
        }

        if (typeface == null)
            return new Font("Sans-Serif", name.contains("Bold") ? Typeface.BOLD: Typeface.NORMAL, size);
        else
            return new Font(typeface, size);
    }

    /**
     * Picks the Context for every resource lookup. It prefers the top activity, then the
     * application context when both the delegate and the context exist. Otherwise it uses the
     * weakly held context recorded for edit-mode views, which may be null.
     */
    private static Context getContext() {
        return Application.topActivity() != null ? Application.topActivity() :
        (Application.delegate() != null && Application.context() != null ?
                Application.context() :
                viewContext.get());
    }

    /**
     * Resolves a resource id by name and type in the current package. It returns 0 when there is
     * no such resource.
     */
    public static int getResourceID(String name, String type) {
        return getContext().getResources().getIdentifier(name, type, getContext().getPackageName());
    }

    /**
     * Set only by styleViewFromAttributeSet when a view is in edit mode. The reference is weak, so
     * holding it here does not keep that context alive.
     */
    private static WeakReference<Context> viewContext = new WeakReference<Context>(null);

    /**
     * Inflates a layout with the current context's LayoutInflater. This cast requires getContext()
     * to return an Activity; an application context throws ClassCastException. A subviewId of 0
     * returns the inflated root, and any other id returns that child, which may be null.
     */
    private View inflateView(int viewResourceId, int subviewId) {
        View view = ((Activity) getContext()).getLayoutInflater().inflate(viewResourceId, null);

        return subviewId != 0 ? view.findViewById(subviewId) : view;
    }

    /**
     * Loads the theme named "Theme" and returns this, so it can be chained after the constructor.
     */
    private PPTheme init() {
        return initWithListNamed("Theme");
    }

    /**
     * Tries the theme file from the dynamic bundle first. If its path is empty or loading throws,
     * it falls back to the bundled asset. The fallback runs only while themeDict is still null: on
     * a reload, a failed dynamic load keeps the previously loaded dictionary instead of switching
     * to the asset.
     */
    private PPTheme initWithListNamed(String listName) {
        String themeFile = PPDynamicBundleManager.pathForResource("assets/" + listName + ".plist");
        if (!TextUtils.isEmpty(themeFile)) {
            try {
                URL fileURL = URLUtils.URLWithString("file://" + themeFile);
                setThemeDict(fileURL);
            } catch (Exception ex) {
                PPLog.Log("PPTheme: initWithListNamed: ERROR: %s %s, falling back", themeFile, ex.getLocalizedMessage());
            }
        }

        if (themeDict == null) {
            URL fileURL = URLUtils.URLWithString("file:///android_asset/" + listName + ".plist");
            setThemeDict(fileURL);
        }
        return this;
    }

    /**
     * Reads an integer resource through the current context.
     */
    public static int integerResourceValue(int intResourceId) {
        return getContext().getResources().getInteger(intResourceId);
    }

    private boolean isAmazonDevice() {
        return Build.MANUFACTURER.equals("Amazon");
    }

    /**
     * Every device that is not treated as a tablet is a phone, so both methods share the same
     * context rule.
     */
    public static boolean isPhone() {
        return !isTablet();
    }

    /**
     * Returns true when there is no context, so sizes computed before any context exists use the
     * tablet scale of 1.0.
     */
    public static boolean isTablet() {
        Context context = getContext();
        return context == null || context.getResources().getBoolean(R.bool.is_tablet);
    }

    private Dictionary keysMap() { return keysMap; }

    /**
     * Prefixes the whole key with the active namespace: "Scrapbook" and "Document.TextColor" give
     * "Scrapbook.Document.TextColor".
     */
    private String namespaceKey(String key) {
        return themeNamespace + "." + key;
    }

    /**
     * Resolves a key within the active namespace. It first tries the namespaced form of the key,
     * which gets its own device suffix and fallback chain. It then gives up if the raw key is set
     * explicitly, and finally tries the namespaced form of each direct fallback key that can be
     * namespaced, one level deep. Callers fall back to the plain lookup when this returns null.
     */
    private Object namespacedEntryForKey(String key) {
        Object entry = entryForKey(namespaceKey(key));
        if (entry != null) return entry;
        // An explicit value for the raw key outranks namespaced fallback values. Returning null
        // here lets the caller use the raw value instead of, say, a namespaced "PrimaryColor".
        if (rawKeyIsSet(key)) return null;

        ArrayList alternates = (ArrayList) fallbackKeys(key);
        for (int i = 0; i < alternates.size(); ++i) {
            String alternateKey = (String)alternates.get(i);
            if (canNamespaceKey(alternateKey)) {
                entry = entryForKey(namespaceKey(alternateKey));
                if (entry != null) return entry;
            }
        }

        // Reaching this line means no candidate matched, so entry is null.
        return entry;
    }

    /**
     * This is the lookup used by the typed getters. It tries the namespaced resolution when the
     * key qualifies, and otherwise, or on a miss, resolves the key normally.
     */
    private Object namespacingEntryForKey(String key) {
        Object entry = canNamespaceKey(key) ? namespacedEntryForKey(key) : null;
        if (entry == null)
            entry = entryForKey(key);
        return entry;
    }

    /**
     * Creates a larger ARGB_8888 bitmap, fills it with color, and draws the original at offset
     * (left, top). A 24x24 image padded by 10, 20, 30, 20 becomes 64x64, with the image starting
     * at (10, 20).
     */
    private static Bitmap padBitmap(Bitmap bitmap, int left, int top, int right, int bottom, int color) {
        Bitmap newBitmap = Bitmap.createBitmap(left + bitmap.getWidth() + right, top + bitmap.getHeight() + bottom, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        // The fill comes before drawing the bitmap so that only the margins, and any transparent
        // pixels of the source, show this color.
        canvas.drawColor(color);
        canvas.drawBitmap(bitmap, left, top, null);
        return newBitmap;
    }

    /**
     * Wraps a padded copy of a drawable resource in a new BitmapDrawable. The resource must decode
     * to a BitmapDrawable; any other drawable type throws ClassCastException at the cast below.
     */
    private static Drawable padDrawableImageResource(Resources resources, int resource, int left, int top, int right, int bottom, int color) {
        Drawable drawable = DeprecatedUtils.getDrawable(resources, resource, null);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return new BitmapDrawable(resources, padBitmap(bitmap, left, top, right, bottom, color));
    }

    /**
     * Checks only the exact key in the theme dictionary. Device-specific variants and fallback
     * keys are ignored here.
     */
    private boolean rawKeyIsSet(String key) {
        return themeDict().objectForKey(key) != null;
    }

    /**
     * Re-runs loading on the existing instance. Because setThemeDict returns early for an
     * unchanged URL, the caches are cleared only when the resolved theme file differs. The cached
     * display density and scale are kept either way.
     */
    public static void reloadTheme() {
        currentTheme().init();
    }


    private void setColorCache(Dictionary dictionary) {
        colorCache = dictionary;
    }

    private void setFontCache(Dictionary dictionary) {
        fontCache = dictionary;
    }

    /**
     * Wraps the ImageView's current drawable in a PPStateDrawable built from the color plus its
     * disabled and highlighted variants. The sentinel leaves the image untouched.
     */
    public static void setIconForegroundColor(ImageView imageView, int color) {
        if (color != Color.TRANSPARENT + 0x010101)
            imageView.setImageDrawable(new PPStateDrawable(imageView.getDrawable(), color,
                    PPColorUtils.disabledColorForColor(color), PPColorUtils.highlightColorForColor(color)));
    }

    /**
     * Recolors the view's background without a border.
     */
    public static GradientDrawable setMaterialBackgroundColor(View view, int color) {
        return setMaterialBackgroundColor(view, color, 0, 0);
    }

    /**
     * Recolors a view's existing background shape in place, so its shape and ripple are kept. The
     * shape is taken from the R.id.background layer of a RippleDrawable, with an InsetDrawable
     * unwrapped if present, or from the background when it is itself a GradientDrawable. Any other
     * background is replaced by a plain color, and null is returned. Callers use the returned
     * drawable to change its stroke or corners.
     */
    public static GradientDrawable setMaterialBackgroundColor(View view, int color, int borderWidth, int borderColor) {
        GradientDrawable backgroundDrawable = null;
        if (view.getBackground() instanceof RippleDrawable) {
            Drawable drawable = ((RippleDrawable)view.getBackground()).findDrawableByLayerId(R.id.background);
            if (drawable instanceof InsetDrawable)
                drawable = ((InsetDrawable)drawable).getDrawable();
            if (drawable instanceof GradientDrawable)
                backgroundDrawable = (GradientDrawable)drawable;
        } else if (view.getBackground() instanceof GradientDrawable)
            backgroundDrawable = (GradientDrawable)view.getBackground();

        if (backgroundDrawable != null) {
            backgroundDrawable.setColor(color);

            // The stroke is touched only for a positive width, so the two-argument overload keeps
            // whatever stroke the drawable already has.
            if (borderWidth > 0)
                backgroundDrawable.setStroke(borderWidth, borderColor);
        } else
            view.setBackgroundColor(color);

        return backgroundDrawable;
    }

    /**
     * Loads a theme plist and makes it current. Both caches are replaced before the new dictionary
     * is installed, so no color or font resolved from the old theme survives the switch. If
     * parsing yields null, a dictionary of four basic colors is used instead.
     */
    private void setThemeDict(URL fileURL) {
        // An unchanged URL keeps the existing dictionary and caches, so reloadTheme does no work
        // when the file has not moved.
        if (fileURL.equals(themeURL)) return;

        Dictionary dictionary = (Dictionary) PropertyList.withContentsOfURL(fileURL);

        setColorCache(new Dictionary());
        setFontCache(new Dictionary());

        if (dictionary == null) {
            dictionary = new Dictionary();
            dictionary.setObject("#2222FF","PrimaryColor");
            dictionary.setObject("#7744AA", "SecondaryColor");
            dictionary.setObject("#FFFFFF","PrimaryBackgroundColor");
            dictionary.setObject("#777777","SecondaryBackgroundColor");
        }

        themeDict = dictionary;
        themeURL = fileURL;

        // This has to run after themeDict is assigned, because floatForKey resolves "FontScale"
        // through the new dictionary.
        fontScale = floatForKey("FontScale", 1);

        PPLog.Log("PPTheme: setThemeDict LOADED: %s", fileURL);
    }

    /**
     * Styles an EditText from keys formed by appending suffixes directly to key. The key therefore
     * needs its own trailing dot: "UserDetails.Fields." gives "UserDetails.Fields.Font". The hint
     * color defaults to gray. The text color defaults to a color that contrasts with the theme
     * background, or with defaultBackground when the theme sets none.
     */
    public static EditText styleEditText(EditText editText, String key, int textStyle, float defaultFontSize, int defaultBackground) {
        PPTheme theme = currentTheme();

        // The font size comes from key + "FontSize", with defaultFontSize as the unscaled
        // fallback. textStyle is applied on top of the loaded typeface.
        Font font = theme.fontForKey(key + "Font", defaultFontSize);
        editText.setTypeface(font.typeface, textStyle);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);

        int defaultHintTextColor = Color.GRAY;
        int hintTextColor = theme.colorForKey(key + "HintTextColor", defaultHintTextColor);
        editText.setHintTextColor(hintTextColor);

        int backgroundColor = theme.colorForKey(key + "BackgroundColor");
        if (backgroundColor != Color.TRANSPARENT + 0x010101)
            editText.setBackgroundColor(backgroundColor);
        else {
            // This value is used only to choose a contrasting text color below. The view keeps its
            // own background drawable.
            backgroundColor = defaultBackground;
            // Tint default drawable instead of setting background.
            Drawable background = editText.getBackground();
            // SRC_IN replaces the drawable's colors with the hint color while keeping its alpha
            // shape. The hint color is resolved above, so the tint and the hint always match.
            background.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(hintTextColor, BlendModeCompat.SRC_IN));
        }

        // backgroundColor holds either the theme color or defaultBackground at this point, so the
        // contrast is computed against whichever one applies.
        int defaultForeground = PPColorUtils.textColorForBackgroundColor(backgroundColor);
        int color = theme.colorForKey(key + "TextColor", defaultForeground);
        editText.setTextColor(color);

        return editText;
    }

    /**
     * Inserts a <style> block with theme fonts and colors into an HTML document. It goes before
     * "</head>" if present, otherwise before "<body", wrapped in its own <head> tags. If neither
     * tag is found, html is returned unchanged. Keys are read under keyPrefix, such as keyPrefix +
     * ".Font" and keyPrefix + ".Title.TextColor".
     */
    public static StringBuilder styleHtmlString(StringBuilder html, String keyPrefix) {
        PPTheme theme = currentTheme();
        Matcher matcher;
        int insertPos = -1;
        boolean hasHeadTag = false;

        // Because of short-circuit evaluation, "<body" is searched only when "</head>" is absent,
        // and matcher ends up holding whichever pattern matched.
        if ((matcher = endHeadPattern.matcher(html)).find() || (matcher = startBodyPattern.matcher(html)).find()) {
            insertPos = matcher.start();
            // This is true only when "</head>" matched. In that case the style is placed inside
            // the existing head, and no extra head tags are written.
            hasHeadTag = matcher.pattern() == endHeadPattern;
        }

        if (insertPos != -1) {
            // Font sizes already carry fontScale, the density and displayScale, so dividing by
            // this product restores the theme's own value. For example, FontSize 16 with fontScale
            // 1.25, density 2 and a phone scale of 0.75 gives 30 px; dividing by 1.875 gives 16
            // CSS px.
            float density = currentTheme().displayScale() * currentTheme().displayDensity() * currentTheme().fontScale;

            String titleHtmlStyle="";
            String titleFontFaceCSS="";

            // The title font name is read with entryForKey, which applies no namespace. Its cast
            // requires the theme entry to be a String.
            String customTitleFont = (String)theme.entryForKey(StringUtils.machineFormat("%s.Title.Font", keyPrefix));
            if (customTitleFont != null) {
                Font font = theme.fontForKey(StringUtils.machineFormat("%s.Title.Font", keyPrefix));

                // The @font-face rule registers the asset under the font name, so the font-family
                // declarations below can refer to it by that name.
                titleFontFaceCSS = StringUtils.machineFormat(
                        "@font-face { font-weight: bold; font-style: bold; font-family: \"%s\"; src: url(\"%s\"); }",
                        customTitleFont, assetFontURL(customTitleFont));

                // The size is cast to int, so fractional pixels are truncated in the CSS.
                titleHtmlStyle = StringUtils.machineFormat(
                        "font-family:\"%s\"; font-size:%dpx;",
                        customTitleFont, (int)(font.size / density));
            } else
                titleHtmlStyle = "font-size:initial;";

            String fontHtmlStyle="";
            String fontFaceCSS="";

            // The body font is optional. Without it, fontHtmlStyle stays empty and the body keeps
            // the WebView's default font.
            String customFont = (String)theme.entryForKey(StringUtils.machineFormat("%s.Font", keyPrefix));
            if (customFont != null) {
                Font font = theme.fontForKey(StringUtils.machineFormat("%s.Font", keyPrefix));
                fontFaceCSS = StringUtils.machineFormat(
                        "@font-face { font-weight: normal; font-style: normal; font-family: \"%s\"; src: url(\"%s\"); }",
                        customFont, assetFontURL(customFont));

                fontHtmlStyle = StringUtils.machineFormat(
                        "font-family:\"%s\"; font-size:%dpx;",
                        customFont, (int)(font.size / density));
            }

            // The mask drops the alpha byte, so %06X prints exactly six hex digits for CSS.
            int backgroundColor = theme.colorForKey(StringUtils.machineFormat("%s.BackgroundColor", keyPrefix)) & 0xffffff;
            int textColor = theme.colorForKey(StringUtils.machineFormat("%s.TextColor", keyPrefix));
            // The sentinel check has to come before masking, because masking changes the value
            // that is being compared.
            if (textColor == Color.TRANSPARENT + 0x010101)
                textColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
            textColor = textColor & 0xffffff;
            int titleColor = theme.colorForKey(StringUtils.machineFormat("%s.Title.TextColor", keyPrefix));
            if (titleColor == Color.TRANSPARENT + 0x010101)
                titleColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
            titleColor = titleColor & 0xffffff;
            // An unset link color falls back to defaultLinkColor before it is masked for CSS.
            int linkColor = theme.colorForKey(StringUtils.machineFormat("%s.LinkTextColor", keyPrefix));
            if (linkColor == (Color.TRANSPARENT + 0x010101))
                linkColor = theme.defaultLinkColor();
            linkColor = linkColor & 0xffffff;

            // Zero insets leave the body without padding, and lineSpacing becomes the margin-top
            // of each paragraph.
            EdgeInsets padding = new EdgeInsets(0,0,0,0);
            int lineSpacing = 10; // In dp, or pixels at default density

            // The format arguments must stay in the same order as the placeholders. "%%" produces
            // a literal percent sign for -webkit-text-size-adjust. The leading and trailing
            // arguments add the head tags only when the document has none.
            String style = StringUtils.machineFormat(
                "%s"+
                "<style>"+
                "  * { -webkit-text-size-adjust: 100%%; -webkit-touch-callout: none; -webkit-user-select: none; }"+
                "%s "+
                "%s"+
                "  body { margin:0; padding:%dpx %dpx %dpx %dpx; word-wrap: break-word; background-color:#%06X; color:#%06X; %s }"+
                "  p  { margin-top:%dpx; }"+

                "  h1,h2,h3,h4,h5,h6 { %s font-weight:bold; color:#%06X; }"+
                "  a { text-decoration:none; color:#%06X; }"+
                "</style>"+
                "%s",
                hasHeadTag ? "" : "<head>",
                titleFontFaceCSS,
                fontFaceCSS,
                (int)padding.top, (int)padding.right, (int)padding.bottom, (int)padding.left,
                (int)backgroundColor,
                (int)textColor,
                fontHtmlStyle,
                (int)lineSpacing,
                titleHtmlStyle,
                (int)titleColor,
                (int)linkColor,
                hasHeadTag ? "" : "</head>"
            );

            // Inserting at the match start places the style block directly before the matched tag.
            html.insert(insertPos, style);
        }

        return html;
    }

    /**
     * Sets the background from key + "BackgroundColor", defaulting to white. It then tints the
     * icon with key + "Color", defaulting to a color that contrasts with that background. The key
     * needs its trailing separator, as in styleEditText.
     */
    public static ImageView styleImageView(ImageView imageView, String key) {
        PPTheme theme = currentTheme();

        int backgroundColor = theme.colorForKey(key + "BackgroundColor", Color.WHITE);
        setMaterialBackgroundColor(imageView, backgroundColor);

        int color = theme.colorForKey(key + "Color", PPColorUtils.textColorForBackgroundColor(backgroundColor));
        setIconForegroundColor(imageView, color);

        return imageView;
    }

    /**
     * Applies the font from key + "Font" and a background from key + "BackgroundColor" that
     * defaults to white. The text color defaults to a color that contrasts with that background.
     */
    public static PPTextView styleTextView(PPTextView textView, String key, int textStyle, float defaultFontSize) {
        PPTheme theme = currentTheme();

        Font font = theme.fontForKey(key + "Font", defaultFontSize);
        textView.setFont(font);
        // Re-applying the typeface with textStyle adds bold or italic on top of the theme font
        // that setFont installed.
        textView.setTypeface(textView.getTypeface(), textStyle);

        int backgroundColor = theme.colorForKey(key + "BackgroundColor", Color.WHITE);
        textView.setBackgroundColor(backgroundColor);

        int defaultBackground = PPColorUtils.textColorForBackgroundColor(backgroundColor);
        int color = theme.colorForKey(key + "TextColor", defaultBackground);
        textView.setTextColor(color);

        return textView;
    }

    /**
     * Styles a view from its XML theme attributes. A theme_prefix attribute fills in any missing
     * key with prefix + ".BackgroundColor", ".TextColor", ".Font" or ".FontSize", and explicitly
     * given keys take priority. Text attributes apply only to PPTextView. The background applies
     * to any view, and nothing happens without an AttributeSet.
     */
    public static void styleViewFromAttributeSet(View view, Context context, AttributeSet set) {
        if (set == null) return;

        // In layout preview there is no running application context. Recording the view's context
        // first lets getContext(), and so the theme load in currentTheme() below, resolve
        // resources.
        if (view.isInEditMode())
            viewContext = new WeakReference<Context>(view.getContext());

        PPTheme theme = currentTheme();
        TypedArray attributes = context.obtainStyledAttributes(set, R.styleable.View);

        String themePrefix = attributes.getString(R.styleable.View_theme_prefix);
        String backgroundKey = attributes.getString(R.styleable.View_background_color);
        String textColorKey = attributes.getString(R.styleable.View_text_color);
        String fontKey = attributes.getString(R.styleable.View_font_typeface);
        String fontSizeKey = attributes.getString(R.styleable.View_font_size);
        boolean autoFitMaxLines = attributes.getBoolean(R.styleable.View_auto_fit_max_lines, false);
        // The TypedArray is recycled as soon as its strings are read, and it is not touched
        // afterwards.
        attributes.recycle();

        if (themePrefix != null) {
            if (backgroundKey == null) backgroundKey = themePrefix + ".BackgroundColor";
            if (textColorKey == null) textColorKey = themePrefix + ".TextColor";
            if (fontKey == null) fontKey = themePrefix + ".Font";
            if (fontSizeKey == null) fontSizeKey = themePrefix + ".FontSize";
        }

        if (view instanceof PPTextView) {
            PPTextView textView = (PPTextView)view;
            int color = theme.colorForKey(textColorKey);
            if (color != Color.TRANSPARENT + 0x010101) {
                textView.setTextColor(color);
            }

            textView.autoFit(autoFitMaxLines);

            // A missing size key gives 0: the default is 0, values below 1 fall back to it, and 0
            // stays 0 after scaling. A positive result becomes the default size for the font
            // lookup.
            float fontSize = fontSizeKey != null ? theme.fontSizeForKey(fontSizeKey, 0) : 0;
            // Without a usable size, the font lookup uses DEFAULT_FONT_SIZE. Without a font key,
            // font stays null.
            Font font = fontKey != null ? theme.fontForKey(fontKey, fontSize > 0 ? fontSize : DEFAULT_FONT_SIZE) : null;

            // A size alone, without a font key, changes only the text size and keeps the view's
            // current typeface.
            if (font != null) {
                textView.setFont(font);
            } else if (fontSize > 0) {
                textView.setFontSize(fontSize);
            }
        }

        // colorForKey(null) returns the sentinel, so without a background key the view's
        // background is left alone.
        int color = theme.colorForKey(backgroundKey);
        if (color != Color.TRANSPARENT + 0x010101) {
            setMaterialBackgroundColor(view, color);
            }
    }

    private Dictionary themeDict() {
        return themeDict;
    }

    /**
     * Returns a spacing of 4 in layout units, scaled for density and device class.
     */
    float actionsViewSpacing() {
        return scaleToDisplaySize(4.0f);
    }

    /**
     * Casts the resolved entry directly to Boolean. A String value such as "YES" throws
     * ClassCastException, and a missing key returns defaultValue.
     */
    public boolean booleanForKey(String key, boolean defaultValue) {
        Boolean obj = (Boolean)namespacingEntryForKey(key);
        return obj != null ? obj.booleanValue() : defaultValue;
    }

    /**
     * Reads "Button.CornerRadius", which defaults to 0, and scales it. styleButtonWithName leaves
     * corners unchanged when the result is 0.
     */
    float buttonCornerRadius() {
        return scaleToDisplaySize(floatForKey("Button.CornerRadius", 0.0f));
    }

    /**
     * Returns 36 scaled to the display: on a phone at density 2 this is 36 × 2 × 0.75 = 54 px, and
     * 72 px on a tablet at the same density.
     */
    float buttonHeight() { return scaleToDisplaySize(36); }

    float buttonSpacing() {
        return scaleToDisplaySize(16);
    }

    public float buttonWidth() { return scaleToDisplaySize(130); }

    /**
     * Inflates the action button layout, places it at frame, centers its text and applies the
     * theme styling under name. The inflation needs an Activity context.
     */
    public Button buttonWithName(String name, Rect frame, int defaultBackgroundColor) {
        Button button = (Button) inflateView(R.layout.document_actions_button, 0);
        ViewUtils.setViewFrame(button, frame);
        button.setGravity(Gravity.CENTER);
        styleButtonWithName(button, name, defaultBackgroundColor);
        return button;
    }

    /**
     * Resolves a key to a color int, or returns the sentinel when nothing usable is found.
     * Namespaced resolution runs first and caches only its successes; a miss there falls through
     * to the plain key. The plain path caches its result, including the sentinel, so repeated
     * misses are cheap until the next theme load. Entries that are not Strings resolve to the
     * sentinel.
     */
    public int colorForKey(String key) {
        if (key == null) return Color.TRANSPARENT + 0x010101;

        if (canNamespaceKey(key)) {
            String namespacedKey = namespaceKey(key);

            Object cacheValue = colorCache().objectForKey(namespacedKey);
            // This returns a cached namespaced color without repeating the fallback walk.
            if (cacheValue != null) return (Integer) cacheValue;

            Object entry = namespacedEntryForKey(key);
            if (entry != null && String.class.isAssignableFrom(entry.getClass())) {
                int color = colorFromString((String) entry);
                // Only a color that parses successfully is cached under the namespaced key. An
                // unparseable namespaced value falls through to the plain lookup.
                if (color != Color.TRANSPARENT + 0x010101) {
                    colorCache().setObject(color, namespacedKey);
                    return color;
                }
            }
        }

        // The plain cache is keyed by the bare key, so it is shared by calls with and without an
        // active namespace that fall through to this point.
        Object cacheValue = colorCache().objectForKey(key);
        if (cacheValue != null) return (Integer) cacheValue;

        int color = Color.TRANSPARENT + 0x010101;
        Object entry = entryForKey(key);
        if (entry != null && String.class.isAssignableFrom(entry.getClass()))
            color = colorFromString((String)entry);

        // The sentinel is cached too, so a missing key is not searched through its fallback chain
        // again.
        colorCache().setObject(color, key);

        return color;
    }

    /**
     * Returns defaultColor whenever the lookup yields the sentinel.
     */
    public int colorForKey(String key, int defaultColor) {
        int color = colorForKey(key);
        return color == Color.TRANSPARENT + 0x010101 ? defaultColor : color;
    }

    /**
     * Returns the display density, caching it on the first call that has a Context. Two specific
     * model checks multiply the density by a fixed factor. Without a context, 1 is returned and
     * nothing is stored, so a later call tries again.
     */
    public float displayDensity() {
        if (displayDensity == null) {
            if (getContext() == null) return 1;
            displayDensity = getContext().getResources().getDisplayMetrics().density;

            // Detect Kindle Fire and correct the scaling.
            if (isAmazonDevice() && (Build.MODEL.equals("KFSOWI") || Build.MODEL.equals("KFTT"))) {
                PPLog.Log("Kindle Fire HD detected");
                displayDensity = displayDensity * 0.8888f;
            }
            if (Build.MODEL.equals("KFARWI")) {
                PPLog.Log("Kindle Fire HD detected");
                displayDensity = displayDensity * 0.8888f;
            }
        }
        return displayDensity.floatValue();
    }

    /**
     * Phones scale every size by 0.75 and tablets by 1.0. With no context, isTablet is true, so
     * the value cached is 1.0.
     */
    public float displayScale() {
        if (displayScale == null)
            displayScale = isTablet() ? 1.0f : 0.75f;
        return displayScale;
    }

    /**
     * Returns half of buttonHeight().
     */
    float documentButtonsSpace() {
        return buttonHeight() * 0.5f;
    }

    /**
     * Returns 32 scaled for density and device class.
     */
    float documentNameLabelHeight() {
        return scaleToDisplaySize(32.0f);
    }

    /**
     * Resolves a key without namespacing. It tries "key~phone" or "key~tablet", then the plain
     * key, then each fallback key in order, recursing so that every fallback gets its own device
     * variant and fallbacks. The first non-null value wins. On a phone,
     * "Picker.ActionButton.BackgroundColor" can end at "PrimaryColor~phone" or "PrimaryColor". A
     * null key returns null.
     */
    public Object entryForKey(String key) {
        if (key == null) return null;

        String deviceSpecificKey = isPhone() ? StringUtils.machineFormat("%s~phone", key) : StringUtils.machineFormat("%s~tablet", key);
        Object entry = themeDict().objectForKey(deviceSpecificKey);

        // A device-specific entry outranks the plain one, so a theme can override a single key for
        // phones only.
        if (entry == null)
            entry = themeDict().objectForKey(key);

        if (entry == null) {
            ArrayList alternates = (ArrayList) keysMap().objectForKey(key);

            if (alternates != null) {
                for (int i = 0; i < alternates.size(); ++i) {
                    entry = entryForKey((String) alternates.get(i));
                    if (entry != null) break;
                }
            }
        }

        return entry;
    }

    /**
     * Converts the resolved entry to float. String values are parsed, and an unparseable string
     * gives defaultValue. Integers are widened and Floats pass through. Any other type, such as a
     * Double or Boolean, gives defaultValue.
     */
    public float floatForKey(String key, float defaultValue) {
        Object entry = namespacingEntryForKey(key);

        if (entry instanceof String) {
            String number = (String) entry;
            try {
                entry = Float.parseFloat(number);
            } catch (Exception ex) {
                entry = null;
            }
        } else if (entry instanceof Integer) {
            entry = ((Integer) entry).floatValue();
        }

        // Only a Float reaches this branch as a real value. The checks above have already turned
        // usable Strings and Integers into Floats.
        return entry instanceof Float ? (Float) entry : defaultValue;
    }

    /**
     * Uses DEFAULT_FONT_SIZE as the unscaled fallback size.
     */
    public Font fontForKey(String key) {
        return fontForKey(key, DEFAULT_FONT_SIZE);
    }

    /**
     * Returns the Font for a theme font key, sized from key + "Size": "Settings.Menu.Font" reads
     * "Settings.Menu.FontSize". Lookups are cached by key and final size. The plain path always
     * returns a Font, using the default typeface when the key has no name.
     */
    public Font fontForKey(String key, float defaultFontSize) {
        float fontSize = fontSizeForKey(key + "Size", defaultFontSize);

        if (canNamespaceKey(key)) {
            // A null Locale applies no localization, so %f always uses a period and gives keys
            // such as "Scrapbook.Document.Font:24.000000".
            String namespacedKey = String.format((Locale) null, "%s:%f", namespaceKey(key), fontSize);
            Object cached = fontCache().objectForKey(namespacedKey);
            if (cached != null) return (Font) cached;

            // A null namespaced name makes fontForName return null, so nothing is cached for the
            // namespaced key and the plain lookup below runs.
            Font font = fontForName((String) namespacedEntryForKey(key), fontSize);
            if (font != null) {
                fontCache().setObject(font, namespacedKey);
                return font;
            }
        }

        String cacheKey = String.format((Locale) null, "%s:%f", key, fontSize);
        Object cached = fontCache().objectForKey(cacheKey);
        if (cached != null) return (Font) cached;

        // The entry is cast to String, so a non-string theme value throws ClassCastException.
        String fontName = (String)entryForKey(key);
        Font font = fontForName(fontName, fontSize);

        // Only a null name reaches this line; a name that fails to load already became a
        // Sans-Serif Font inside fontForName.
        if (font == null) {
            font = new Font(Typeface.DEFAULT, fontSize);
        }

        // The result is cached for this exact key and size, so later calls return the same Font
        // object.
        fontCache().setObject(font, cacheKey);

        return font;
    }

    /**
     * Returns null when neither the key nor any of its fallbacks has a value, which lets callers
     * keep a view's own font.
     */
    public Font fontForKeyIfItExists(String key, float defaultFontSize) {
        return entryForKey(key) == null ? null : fontForKey(key, defaultFontSize);
    }

    /**
     * Returns a scaled pixel size. Theme values below 1, including missing, zero and negative
     * ones, use defaultSize. The result is then multiplied by fontScale and scaled for the
     * display: 14 with fontScale 1 on a phone at density 3 gives 14 × 3 × 0.75 = 31.5 px.
     */
    public float fontSizeForKey(String key, float defaultSize) {
        float fontSize = floatForKey(key, defaultSize);
        if (fontSize < 1.0f) fontSize = defaultSize;
        fontSize = fontSize * fontScale;

        return scaleToDisplaySize(fontSize);
    }

    /**
     * Returns 36 scaled for density and device class.
     */
    float gridGutter() {
        return scaleToDisplaySize(36);
    }

    /**
     * Looks up a drawable resource id by the name stored in the theme. It returns 0 when the key
     * is unset or the name does not resolve, and the cast requires the entry to be a String.
     */
    public int imageForKey(String key) {
        String name = (String)namespacingEntryForKey(key);
        return name == null ? 0 : imageForResourceName(name);
    }

    /**
     * getIdentifier returns 0 for unknown names, and any exception, such as a missing context, is
     * swallowed so the result is also 0.
     */
    public int imageForResourceName(String name) {
        int imageID = 0;

        try {
            imageID = getContext().getResources().getIdentifier(name, "drawable", getContext().getPackageName());
        } catch (Exception ex) {
        }

        return imageID;
    }

    /**
     * Converts the resolved entry to int. Strings must parse as whole numbers, so "2.5" gives
     * defaultValue. Floats are truncated toward zero, so 2.9 gives 2. Any other type gives
     * defaultValue.
     */
    public int intForKey(String key, int defaultValue) {
        Object entry = namespacingEntryForKey(key);

        if (entry instanceof String) {
            String number = (String) entry;
            try {
                entry = Integer.parseInt(number);
            } catch (Exception ex) {
                entry = null;
            }
        } else if (entry instanceof Float) {
            entry = ((Float) entry).intValue();
        }

        return entry instanceof Integer ? (Integer) entry : defaultValue;
    }

    /**
     * Creates a Label on the current context and styles it with the keys under name.
     */
    public Label labelWithName(String name, float defaultFontSize, int defaultBackgroundColor) {
        Label label = new Label(getContext());
        styleLabelWithName(label, name, defaultFontSize, defaultBackgroundColor);
        return label;
    }

    /**
     * Returns 30 scaled for density and device class.
     */
    float outerGutter() {
        return scaleToDisplaySize(30.0f);
    }

    /**
     * Decrements the depth and clears the namespace only when the depth reaches zero. Nested
     * pushes do not restore an outer namespace: the most recently pushed name stays active until
     * every push has been popped.
     */
    public void popThemeNamespace(String namespace) {
        themeNamespaceDepth--;
        if (themeNamespaceDepth == 0)
            themeNamespace = null;
    }

    /**
     * Replaces the active namespace and counts the push. Each push must be matched by one pop, or
     * the namespace stays set.
     */
    public void pushThemeNamespace(String namespace) {
        themeNamespace = namespace;
        themeNamespaceDepth++;
    }

    public void registerContentFonts() {
        Object entry = themeDict().objectForKey("Content Fonts");

        if (entry == null)
            return;

        Dictionary contentFonts = (Dictionary) entry;

        for (String key : contentFonts.allKeys()) {
            String fontUrl = assetURLIfExists((String) contentFonts.objectForKey(key));
            if (fontUrl != null) {
                PPLog.Log("Rewriting font %s to %s", key, fontUrl);
                // Allow Regex, match any quote, use \1 to match same quote on either side of the fontname
                PPFileURLCache.addRewrite(".*\\.css", "local\\s*\\(\\s*(['\"])"+key+"\\1\\s*\\)", "url('"+fontUrl+"')");
            }
        }
    }

    /**
     * Multiplies by the display density only, without the phone/tablet factor.
     */
    public float scaleToDisplayDensity(float scale) {
        return scale * displayDensity();
    }

    /**
     * Applies both the density and the phone/tablet factor: 10 on a phone at density 2 gives 15.
     */
    public float scaleToDisplaySize(float scale) {
        return scaleToDisplayDensity(scale) * displayScale();
    }

    /**
     * Locks the activity to portrait or landscape according to the theme string, compared without
     * regard to case. Any other value, including the empty default, leaves the requested
     * orientation unchanged. An IllegalStateException from the platform is ignored.
     */
    public void setOrientation(Activity activity, String orientationKey) {
        String orientation = currentTheme().stringForKey(orientationKey, "");

        try {
            if (orientation.toUpperCase(Locale.getDefault()).equals("PORTRAIT"))
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else if (orientation.toUpperCase(Locale.getDefault()).equals("LANDSCAPE"))
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } catch (IllegalStateException ex) {
        }
    }

    /**
     * This may return the sentinel. settingsTextColor and its callers handle that case.
     */
    public int settingsBackgroundColor() {
        return colorForKey("Settings.BackgroundColor");
    }

    /**
     * Falls back to defaultLinkColor when "Settings.LinkTextColor" and its fallback chain give no
     * color.
     */
    public int settingsLinkTextColor() {
        int textColor = colorForKey("Settings.LinkTextColor");
        return textColor == Color.TRANSPARENT + 0x010101 ? defaultLinkColor() : textColor;
    }

    /**
     * Falls back to a color that contrasts with the settings background when no text color is set.
     */
    public int settingsTextColor() {
        int textColor = colorForKey("Settings.TextColor");
        return textColor == Color.TRANSPARENT + 0x010101 ? PPColorUtils.textColorForBackgroundColor(settingsBackgroundColor()) : textColor;
    }

    /**
     * Casts the resolved entry to String, so non-string theme values throw ClassCastException.
     */
    public String stringForKey(String key, String defaultValue) {
        String value = (String)namespacingEntryForKey(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Uses the overload below and adds elevation to flat buttons.
     */
    public void styleButtonWithName(Button button, String key, int defaultBackgroundColor) {
        styleButtonWithName(button, key, defaultBackgroundColor, true);
    }

    /**
     * Styles a button from keys under key, such as key + ".Font" and key + ".BackgroundColor". The
     * background falls back to defaultBackgroundColor, then to light gray, and the text to a color
     * that contrasts with the background. All caps defaults to true. The outline goes to a
     * MaterialButton's stroke, or else to the background shape together with the theme corner
     * radius.
     */
    public void styleButtonWithName(Button button, String key, int defaultBackgroundColor, boolean withElevation) {
        Font font = fontForKey(StringUtils.machineFormat("%s.Font", key));
        button.setTypeface(font.typeface);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);

        // A caller that passes the sentinel as its default gets light gray instead.
        if (defaultBackgroundColor == Color.TRANSPARENT + 0x010101)
            defaultBackgroundColor = Color.LTGRAY;
        int backgroundColor = colorForKey(StringUtils.machineFormat("%s.BackgroundColor", key));
        if (backgroundColor == Color.TRANSPARENT + 0x010101)
            backgroundColor = defaultBackgroundColor;

        int outlineColor = colorForKey(StringUtils.machineFormat("%s.OutlineColor", key));

        int textColor = colorForKey(StringUtils.machineFormat("%s.TextColor", key));
        if (textColor == Color.TRANSPARENT + 0x010101)
            textColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
        button.setTextColor(textColor);

        // Elevation is added only to buttons that have none, so an elevation already set in the
        // layout is kept.
        if (withElevation && button.getElevation() == 0)
            button.setElevation(scaleToDisplayDensity(4.0f));

        button.setAllCaps(booleanForKey(StringUtils.machineFormat("%s.AllCaps", key), true));

        // The returned shape is null when the background was replaced by a flat color. In that
        // case the stroke and corner branch below is skipped.
        GradientDrawable backgroundDrawable = setMaterialBackgroundColor(button, backgroundColor);
        // A MaterialButton with an outline color gets its stroke through the Material API. That
        // branch does not change the corner radius.
        if (button instanceof MaterialButton && outlineColor != Color.TRANSPARENT + 0x010101) {
            ((MaterialButton)button).setStrokeColor(ColorStateList.valueOf(outlineColor));
        } else if (backgroundDrawable != null) {
            // Clearing the stroke matters because the shape may come from a shared layout
            // background that already has one.
            if (outlineColor == Color.TRANSPARENT + 0x010101)
                backgroundDrawable.setStroke(0, 0); // Remove any inherited stroke
            else
                backgroundDrawable.setStroke(1, outlineColor);
            float cornerRadius = buttonCornerRadius();
            if (cornerRadius != 0)
                backgroundDrawable.setCornerRadius(cornerRadius);
        }
        // The highlight is derived from the resolved background color, so it follows theme
        // changes.
        button.setHighlightColor(PPColorUtils.highlightColorForColor(backgroundColor));

        // Dropping font padding keeps text vertically centered in the fixed-height button for
        // fonts with tall ascent metrics.
        button.setIncludeFontPadding(false);
    }

    public void styleFullscreenImageView(ImageViewController imageViewController) {
        imageViewController.setBackgroundColor(colorForKey("ImageViewer.BackgroundColor", Color.BLACK));

        imageViewController.setCaptionOverlaysImage(booleanForKey("ImageViewer.Caption.ShouldOverlayImage", true));
        imageViewController.setShowsPositionIndicator(booleanForKey("ImageViewer.Position.Show", true));

        if (!booleanForKey("ImageViewer.Caption.Show", true)) {
            imageViewController.captionLabel().setBackgroundColor(0);
            imageViewController.captionLabel().setTextColor(0);
        } else {
            // The caption background is set only when the theme gives one, so the label keeps its
            // layout color otherwise.
            int backgroundColor = colorForKey("ImageViewer.Caption.BackgroundColor");
            if (backgroundColor != Color.TRANSPARENT + 0x010101) {
                imageViewController.captionLabel().setBackgroundColor(backgroundColor);
            }
            int textColor = colorForKey("ImageViewer.Caption.TextColor", Color.WHITE);
            imageViewController.captionLabel().setTextColor(textColor);
            // The font is applied only when the theme names one. The value 16 is the unscaled
            // fallback size used when only the font name is set.
            Font font = fontForKeyIfItExists("ImageViewer.Caption.Font", 16);
            if (font != null)
                imageViewController.captionLabel().setFont(font);
            // Without a theme value, captions show at most 2 lines on phones and 5 on tablets.
            imageViewController.captionLabel().setMaxLines(intForKey("ImageViewer.Caption.NumberOfLines", isPhone() ? 2 : 5));
        }

        if (!booleanForKey("ImageViewer.Copyright.Show", true)) {
            imageViewController.copyrightLabel().setBackgroundColor(0);
            imageViewController.copyrightLabel().setTextColor(0);
        } else {
            imageViewController.copyrightLabel().setBackgroundColor(colorForKey("ImageViewer.Copyright.BackgroundColor", 0));
            imageViewController.copyrightLabel().setTextColor(colorForKey("ImageViewer.Copyright.TextColor", Color.WHITE));
            Font font = fontForKeyIfItExists("ImageViewer.Copyright.Font", 12);
            if (font != null)
                imageViewController.copyrightLabel().setFont(font);
        }
    }

    /**
     * Styles a one-line label under key. Its text color comes from key + ".TextColor", or else
     * from a color that contrasts with defaultBackgroundColor. The label's own background is made
     * transparent, and long text is cut with an ellipsis at the end.
     */
    public void styleLabelWithName(Label label, String key, float defaultFontSize, int defaultBackgroundColor) {
        int defaultTextColor = PPColorUtils.textColorForBackgroundColor(defaultBackgroundColor);
        int textColor = colorForKey(StringUtils.machineFormat("%s.TextColor", key));
        if (textColor == Color.TRANSPARENT + 0x010101)
            textColor = defaultTextColor;
        label.setTextColor(textColor);
        label.setBackgroundColor(Color.TRANSPARENT + 0x000000);

        Font font = fontForKey(StringUtils.machineFormat("%s.Font", key), defaultFontSize);
        label.setFont(font);

        label.setGravity(4);
        label.setMaxLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Styles a search control from keys under menuItemName: "Document" reads
     * "Document.SearchControl.BackgroundColor", which falls back to
     * "Document.Popovers.BackgroundColor" and then "PrimaryBackgroundColor". Title and result text
     * default to colors that contrast with the background. Titles default to one line and results
     * to two.
     */
    public void styleSearchControl(SearchControl searchControl, String menuItemName) {
        int backgroundColor = colorForKey(StringUtils.machineFormat("%s.SearchControl.BackgroundColor", menuItemName));
        int selectedResultBackgroundColor = colorForKey(StringUtils.machineFormat("%s.SearchControl.SelectionBackgroundColor", menuItemName));

        searchControl.setBackgroundColor(backgroundColor);

        // The search bar's text color is derived from its current background, so that background
        // must be a ColorDrawable; any other drawable throws ClassCastException.
        int searchTextColor = PPColorUtils.textColorForBackgroundColor(((ColorDrawable) searchControl.searchBar.getBackground()).getColor());
        searchControl.searchBar.setTextColor(searchTextColor);
        // The 8-unit top padding is scaled by density only, without the phone/tablet factor.
        int padding = (int)currentTheme().scaleToDisplayDensity(8);
        searchControl.searchBar.setPadding(0,padding,0,0);

        searchControl.setResultBackgroundColor(backgroundColor);
        searchControl.setSelectedResultBackgroundColor(selectedResultBackgroundColor);
        // A missing ShowTitle value shows titles. The cast requires a Boolean when the key is set.
        Boolean showPageTitles =  (Boolean)entryForKey(StringUtils.machineFormat("%s.SearchControl.ShowTitle", menuItemName));
        searchControl.setShowPageTitles(showPageTitles == null || showPageTitles);

        // The search icon resource is padded by 10, 20, 30 and 20 px on the left, top, right and
        // bottom, with the given fill color. The resource must be a bitmap.
        Drawable searchIcon = padDrawableImageResource(getContext().getResources(), R.drawable.search, 10, 20, 30, 20, Color.parseColor("#0000FFFF"));
        searchControl.setSearchIconImage(searchIcon);

        int titleTextColor = colorForKey(StringUtils.machineFormat("%s.SearchControl.Title.TextColor", menuItemName));
        if (titleTextColor == Color.TRANSPARENT + 0x010101)
            titleTextColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);

        int numTitleLines = intForKey(StringUtils.machineFormat("%s.SearchControl.Title.NumberOfLines", menuItemName), 1);

        searchControl.titleLabel().setTextColor(titleTextColor);
        // A one-line limit also switches the label to single-line mode, so the ellipsis applies to
        // a single unwrapped line.
        searchControl.titleLabel().setSingleLine(numTitleLines == 1);
        searchControl.titleLabel().setMaxLines(numTitleLines);
        searchControl.titleLabel().setEllipsize(TextUtils.TruncateAt.END);

        int resultTextColor = colorForKey(StringUtils.machineFormat("%s.SearchControl.TextColor", menuItemName));
        if (resultTextColor == Color.TRANSPARENT + 0x010101)
            resultTextColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);

        int numResultLines = intForKey(StringUtils.machineFormat("%s.SearchControl.NumberOfLines", menuItemName), 2);
        searchControl.resultLabel().setTextColor(resultTextColor);
        searchControl.resultLabel().setSingleLine(numResultLines == 1);
        searchControl.resultLabel().setMaxLines(numResultLines);
        searchControl.resultLabel().setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Uses the same tint for the track and its background, and tints the thumb with an SRC_ATOP
     * color filter. When a tint key is unset, that part keeps its platform look.
     */
    public void styleSeekBarWithName(SeekBar seekBar, String key) {
        int progressColor = colorForKey(StringUtils.machineFormat("%s.Slider.TintColor", key));
        if (progressColor != Color.TRANSPARENT + 0x010101) {
            seekBar.setProgressTintList(ColorStateList.valueOf(progressColor));
            seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(progressColor));
        }
        int thumbColor = colorForKey(StringUtils.machineFormat("%s.Slider.ThumbTintColor", key));
        if (thumbColor != Color.TRANSPARENT + 0x010101)
            seekBar.getThumb().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(thumbColor, BlendModeCompat.SRC_ATOP));
    }

    /**
     * Material Slider version of the seek bar styling. It uses the slider's own tint lists instead
     * of color filters.
     */
    public void styleSeekBarWithName(Slider slider, String key) {
        int progressColor = colorForKey(StringUtils.machineFormat("%s.Slider.TintColor", key));
        if (progressColor != Color.TRANSPARENT + 0x010101)
            slider.setTrackTintList(ColorStateList.valueOf(progressColor));
        int thumbColor = colorForKey(StringUtils.machineFormat("%s.Slider.ThumbTintColor", key));
        if (thumbColor != Color.TRANSPARENT + 0x010101)
            slider.setThumbTintList(ColorStateList.valueOf(thumbColor));
    }

    /**
     * Styles one settings row using the fixed "Settings.Menu" keys. It applies the label font,
     * vertical spacing, divider lines and the normal or selected colors.
     */
    public void styleSettingsMenuItems(SettingsListItem item, boolean isSelected, int sectionRowIndex) {
        PPTheme theme = currentTheme();

        Font font = theme.fontForKey(StringUtils.machineFormat("%s.Font", "Settings.Menu"));
        item.setLabelFont(font);

        int padding = theme.intForKey(StringUtils.machineFormat("%s.VerticalPadding", "Settings.Menu"), 0);
        // VerticalPadding is in dp and is split between top and bottom. The int cast happens
        // before halving: 10 dp at density 2.625 gives 26.25, then 26, then 13.
        item.setVerticalSpacing((int)dpToPixels(padding) / 2);
        int backgroundColor = theme.colorForKey("Settings.BackgroundColor");
        int labelTextColor = theme.colorForKey(StringUtils.machineFormat("%s.TextColor", "Settings.Menu"));
        int borderColor = theme.colorForKey(StringUtils.machineFormat("%s.BorderColor", "Settings.Menu"));

        if (borderColor != Color.TRANSPARENT + 0x010101) {
            item.setTopDividerColor(borderColor);
            // With a border color, only the first row of a section draws a top divider, while
            // every row draws a bottom one, so adjacent rows share a single line.
            item.showTopDivider(sectionRowIndex == 0);
            item.setBottomDividerColor(borderColor);
            item.showBottomDivider(true);
        } else {
            item.showTopDivider(false); item.showBottomDivider(false);
        }

        // A selected row takes its text color from the contrast with the selection background and
        // ignores the menu text color.
        if (isSelected) {
            int selectionBackgroundColor = theme.colorForKey("Settings.SelectionBackgroundColor");
            item.setLabelTextColor(PPColorUtils.textColorForBackgroundColor(selectionBackgroundColor));
            setMaterialBackgroundColor(item, selectionBackgroundColor);
        } else {
            item.setLabelTextColor(labelTextColor == Color.TRANSPARENT + 0x010101 ? theme.settingsTextColor() : labelTextColor);
            // An unselected row paints only its text label with the settings background; the item
            // view itself is not recolored.
            setMaterialBackgroundColor(item.textLabel(), backgroundColor);
        }
    }

    /**
     * On API 23 and above, it tints the switch thumb and track. The thumb uses OnTintColor when
     * checked and ThumbTintColor otherwise; if only one is set, both states use it. The text
     * styling under key runs on every API level.
     */
    public void styleSwitch(Switch switchObj, String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int trackCol = colorForKey(StringUtils.machineFormat("%s.Switch.TintColor", key));
            int activeCol = colorForKey(StringUtils.machineFormat("%s.Switch.OnTintColor", key));
            int inactiveCol = colorForKey(StringUtils.machineFormat("%s.Switch.ThumbTintColor", key));

            if (activeCol == Color.TRANSPARENT + 0x010101) {
                activeCol = inactiveCol;
            } else if (inactiveCol == Color.TRANSPARENT + 0x010101) {
                inactiveCol = activeCol;
            }
            if (activeCol != Color.TRANSPARENT + 0x010101) {
                ColorStateList thumbColour = new ColorStateList(
                        new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                        new int[]{activeCol, inactiveCol});

                switchObj.setThumbTintList(thumbColour);
            }

            // DST_ATOP applies the track tint through the track drawable's own alpha, so its
            // transparency is kept while its color changes.
            if (trackCol != Color.TRANSPARENT + 0x010101) {
                switchObj.setTrackTintList(ColorStateList.valueOf(trackCol));
                switchObj.setTrackTintMode(PorterDuff.Mode.DST_ATOP);
            }
        }

        styleTextViewWithName(switchObj, key);
    }

    /**
     * Styles the pull-to-refresh label and progress bar with the theme's PullToRefresh keys. A
     * null label skips all styling. The background defaults to black, and the text color falls
     * back to a color that contrasts with it.
     */
    public void styleTableOfContentsRefresh(Label labelView, ProgressBar progressView) {
        if (labelView == null) return;

        Font labelFont = fontForKey("TableOfContents.PullToRefresh.Label.PullToRefresh.Font", PPTheme.DEFAULT_FONT_SIZE);
        labelView.setFont(labelFont);

        int backgroundColor = colorForKey("TableOfContents.PullToRefresh.BackgroundColor.PullToRefresh", Color.BLACK);
        int textColor = colorForKey("TableOfContents.PullToRefresh.Label.PullToRefresh.TextColor");
        textColor = colorForBackgroundColor(textColor, backgroundColor);

        labelView.setBackgroundColor(backgroundColor);
        labelView.setTextColor(textColor);

        progressView.setBackgroundColor(backgroundColor);
        // The progress drawable is tinted with the label's text color, so the indicator matches
        // the text.
        progressView.getProgressDrawable().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(textColor, BlendModeCompat.SRC_ATOP));
    }

    /**
     * The default text color contrasts with the theme's background color for key, yet the view's
     * own background is made transparent. The parent is expected to paint that background color.
     */
    public void styleTextViewWithName(TextView textView, String key) {
        int backgroundColor = colorForKey(StringUtils.machineFormat("%s.BackgroundColor", key));
        int defaultTextColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);

        int textColor = colorForKey(StringUtils.machineFormat("%s.TextColor", key));
        if (textColor == Color.TRANSPARENT + 0x010101)
            textColor = defaultTextColor;
        textView.setTextColor(textColor);
        textView.setBackgroundColor(Color.TRANSPARENT + 0x000000);

        Font font = fontForKey(StringUtils.machineFormat("%s.Font", key));

        textView.setTypeface(font.typeface);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }

    /**
     * Like the overload above, but the default text color contrasts with the caller's background.
     * The font falls back to defaultFontSize when the theme sets no size.
     */
    public void styleTextViewWithName(TextView textView, String key, float defaultFontSize, int defaultBackgroundColor) {
        int defaultTextColor = PPColorUtils.textColorForBackgroundColor(defaultBackgroundColor);

        int textColor = colorForKey(StringUtils.machineFormat("%s.TextColor", key));
        if (textColor == Color.TRANSPARENT + 0x010101)
            textColor = defaultTextColor;
        textView.setTextColor(textColor);
        textView.setBackgroundColor(Color.TRANSPARENT + 0x000000);

        Font font = fontForKey(StringUtils.machineFormat("%s.Font", key), defaultFontSize);

        textView.setTypeface(font.typeface);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }

    /**
     * Returns 16 scaled for density and device class.
     */
    float upperGutter() {
        return scaleToDisplaySize(16);
    }
}
