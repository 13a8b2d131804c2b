/*
 * Resolves and reads the files of one content bundle, such as strings, fonts, images and
 * localisable URLs, for a given bundle version. Version 0 reads from the app's assets under
 * "bundle/", and any other version reads from the files directory under bundles/<version>/bundle/.
 * getFileAsString also falls back to assets when a file is missing there. The constructor picks a
 * locale once, by listing the bundle's lowercase locale directories and matching them against the
 * device's preferred locales. Each later lookup tries the localeTag subdirectory first and then
 * the bundle root. validate loads the strings, config, theme and optional dark theme in order,
 * stopping at the first failure.
 */
package com.altero.pugpigbolt.domain;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Size;

import androidx.annotation.Nullable;
import androidx.core.os.LocaleListCompat;

import com.altero.pugpig.util.XMLDOMParser;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.io.TextStore;
import com.altero.pugpigbolt.io.TextStoreAssets;
import com.altero.pugpigbolt.net.DownloaderUtils;
import com.altero.pugpigbolt.util.BitmapUtils;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.w3c.dom.Node;

/**
 * API for accessing assets located within the application bundle folder or a downloaded package.
 * Provides helpers for resolving language-specific files and reading strings, images, web paths etc.
 */

public class BoltBundle {
    /**
     * 0 selects the asset bundle; any other value selects the downloaded bundle folder for that
     * number.
     */
    public int version;
    /**
     * Lowercase tag chosen by setLocale, such as "en-gb" or "pt"; it is also the name of the
     * subdirectory tried first in every lookup.
     */
    public String localeTag;
    public Locale preferredLocale;

    /**
     * Shared static slot that this class never assigns.
     */
    public static BoltBundle activeBundle;

    public BoltBundle(int version)
    {
        this.version = version;
        // Must run before any path lookup, because both resolvers build paths from localeTag.
        revalidateLocales();
    }

    /**
     * Checks run in a fixed order, and the first failure is logged and returns false. A string
     * bundle without "app_name" fails before the config is built, and themes are parsed only after
     * the config exists, because BoltTheme takes it.
     */
    public boolean validate() {
        Map<String, String> stringBundle = loadLocalizedStringBundle();
        if (stringBundle == null || stringBundle.isEmpty() || !stringBundle.containsKey("app_name")) {
            App.getLog().d("Bundle %d validation failed: malformed string bundle", this.version);
            return false;
        }

        BoltConfig config;
        try {
            config = new BoltConfig(this);
        } catch (Exception e) {
            App.getLog().d("Bundle %d validation failed: malformed configuration - %s", this.version, e);
            return false;
        }

        try {
            new BoltTheme(this, config, "theme.json", true);
        } catch (Exception e) {
            App.getLog().d("Bundle %d validation failed: malformed theme - %s", this.version, e);
            return false;
        }

        // The dark theme is required only when the config exposes a "darkmode" settings item;
        // otherwise darkTheme.json is never checked.
        if (config.hasSettingsItem("darkmode")) {
            if (!fileExists("darkTheme.json")) {
                App.getLog().d("Bundle %d validation failed: missing dark theme and darkmode settings item is enabled", this.version);
                return false;
            }
            try {
                new BoltTheme(this, config, "darkTheme.json", true);
            } catch (Exception e) {
                App.getLog().d("Bundle %d validation failed: malformed dark theme - %s", this.version, e);
                return false;
            }
        }

        return true;
    }

    public final Map<String, String> loadLocalizedStringBundle() {
        String fileContent = getFileAsString("strings.xml");
        return loadLocalizedStringsFromFile(fileContent);
    }

    /**
     * For a downloaded version, a file missing from both the locale folder and the bundle root is
     * read from the asset bundle instead, so files the download omits still come from the app's
     * assets.
     */
    public String getFileAsString(String name) {
        if (version == 0) {
            String localisedPath = resolveAssetBundlePath(name);
            return new TextStoreAssets(App.getContext(), localisedPath).read();
        } else {
            String localisedPath = resolveBundlePath(name);
            if (localisedPath != null) {
                return new TextStore(new File(localisedPath)).read();
            }
            else {
                return new TextStoreAssets(App.getContext(), resolveAssetBundlePath(name)).read();
            }
        }
    }

    /**
     * Returns null when the font is not found. isEmpty treats both the asset resolver's "" and the
     * bundle resolver's null as missing.
     */
    public Typeface createTypeface(String fontName)
    {
        if (version == 0) {
            String path  = resolveAssetBundlePath(fontName);
            return !TextUtils.isEmpty( path ) ? Typeface.createFromAsset(App.getContext().getAssets(), path) : null;
        } else {
            String path = resolveBundlePath(fontName);
            return !TextUtils.isEmpty( path ) ? Typeface.createFromFile(path) : null;
        }
    }

    /**
     * The isEmpty check covers both "not found" results: "" from resolveAssetBundlePath and null
     * from resolveBundlePath.
     */
    public boolean fileExists(String filename) {
        String path = (version == 0) ? resolveAssetBundlePath(filename) : resolveBundlePath(filename);
        boolean exists = !TextUtils.isEmpty(path);
        return exists;
    }

    /**
     * Decodes the image scaled against the screen's pixel width and height. It returns null, after
     * logging, when the file name is null, the image is not found or reading fails. Asset images
     * are decoded without first probing their options.
     */
    public BitmapDrawable getImageDrawable(String filename) {
        if (filename == null) {
            return null;
        }

        try
        {
            Context context = App.getContext();
            InputStream imageStream = null;
            BitmapFactory.Options bitmapOptions = null;

            if (version == 0) {
                bitmapOptions = null;
                imageStream = context.getAssets().open(resolveAssetBundlePath(filename));
            } else {
                String path = resolveBundlePath(filename);
                if (!TextUtils.isEmpty(path)) {
                    imageStream = new BufferedInputStream(new FileInputStream(path));

                    // Load original bitmap and determine its options
                    FileInputStream originalStream = new FileInputStream(path);
                    bitmapOptions = BitmapUtils.loadBitmapOptions(originalStream);
                }
            }

            if (imageStream != null) {
                int width = context.getResources().getDisplayMetrics().widthPixels;
                int height = context.getResources().getDisplayMetrics().heightPixels;
                return new BitmapDrawable(context.getResources(),
                        BitmapUtils.loadScaledBitmap(imageStream, bitmapOptions, width, height));
            }
        }
        catch (IOException e) {
            App.getLog().i("image load error: %s, %s", filename, e.getLocalizedMessage());
        }

        App.getLog().i("image load error: %s (not in package)", filename);
        return null;
    }

    public void getBitmapDrawable(String url, IRunnableWith<BitmapDrawable> consumer) {
        getBitmapDrawable(url, null, consumer);
    }

    /**
     * http and https URLs are downloaded asynchronously, and the consumer is called later on the
     * main thread. Any other string is treated as a bundle file and handed over synchronously on
     * the caller's thread. The consumer receives null when decoding yields no bitmap. url must be
     * non-null, since startsWith is called on it.
     */
    public void getBitmapDrawable(String url, @Nullable Size size, IRunnableWith<BitmapDrawable> consumer) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            App.getDownloader().download(url, (response, e) -> {
                DownloaderUtils.decodeBitmapFromResponse(response, size, bitmap -> {
                    // Downloader and decode callbacks may arrive off the main thread, so the
                    // result is posted to the main looper before the consumer sees it.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(() -> {
                        consumer.run(bitmap != null
                                ? new BitmapDrawable(App.getContext().getResources(), bitmap)
                                : null);
                    });
                });
            });
        } else {
            consumer.run(getImageDrawable(url));
        }
    }

    public String getNamedLocalisableUrl(String key) {

        String sanitized = StringUtils.getNamedLocalisableString(key);

        final String baseUrl;
        final String prefix;
        if (version == 0) {
            baseUrl = resolveAssetBundlePath("strings.xml");
            prefix = "file:///android_asset/";
        } else {
            baseUrl = resolveBundlePath("strings.xml");
            prefix = "file://";
        }

        if (baseUrl != null) {
            try {
                String url = URI.create(baseUrl).resolve(sanitized).toString();
                if (!url.startsWith("https://") && !url.startsWith("http://")) {
                    url = prefix + url;
                }
                return url;
            } catch (IllegalArgumentException e) {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Rewrites a comma-separated srcset of "path [descriptor]" entries so that each local path
     * becomes relative to the bundle root, without the locale folder, while http(s) entries and
     * descriptors are kept. For example, with localeTag "fr" and strings.xml in root/fr/,
     * "img/a.png 2x" canonicalises to root/fr/img/a.png. The root and then "fr/" are stripped,
     * giving "img/a.png 2x". Any failure, including a malformed entry, returns "".
     */
    public String getNamedLocalisableSrcSet(String key) {
        String localized = StringUtils.getNamedLocalisableString(key);
        if (TextUtils.isEmpty(localized)) {
            return "";
        }

        try {
            String bundlePath = getLocalBundlePathForVersion(version);
            // A trailing slash is added so that stripping rootPath leaves a relative path with no
            // leading slash.
            String rootPath = new File(bundlePath).getCanonicalPath() + "/"; // Root path for the bundle
            String baseUrl;
            if (version == 0) {
                baseUrl = resolveAssetBundlePath("strings.xml");
            } else {
                baseUrl = resolveBundlePath("strings.xml");
            }

            if (baseUrl != null)
            {                
                // Find base location for relative paths                
                String basePath = baseUrl.substring(0, baseUrl.length() - "strings.xml".length());
                
                StringBuilder srcSet = new StringBuilder();
                for (String set : localized.split(",")) {
                    String[] parts = set.trim().split(" ");
                    // Splitting on a single space means an entry with extra inner spaces, such as
                    // "a.png  2x", yields three parts and is rejected.
                    if (parts.length == 1 || parts.length == 2) {
                        if (srcSet.length() > 0) {
                            srcSet.append(',');
                        }

                        String part = parts[0];
                        if (!part.startsWith("https://") && !part.startsWith("http://")) {
                            String file = new File(basePath + part).getCanonicalPath();

                            // Matches asset-style paths that start with "bundle/" once made
                            // canonical.
                            if (file.startsWith("/bundle/")) {                      // Local bundle files (app:// files)
                                file = file.substring("/bundle/".length());
                            } else if (file.startsWith(rootPath)) {                 // Absolute paths to local files (file:// files)
                                file = file.substring(rootPath.length());
                            }                            
                            
                            
                            if (file.startsWith(localeTag + "/")) {
                                file = file.substring(localeTag.length() + 1);
                            }

                            srcSet.append(file);
                        } else {
                            srcSet.append(part);
                        }
                        
                        if (parts.length == 2) {
                            srcSet.append(' ');
                            srcSet.append(parts[1]);
                        }
                    } else {
                        // Caught by the outer catch, so one malformed entry empties the whole
                        // result rather than skipping that entry.
                        throw new IllegalArgumentException("Malformed SrcSet");
                    }
                }
                return srcSet.toString();
            } else {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Looks in <root>/<localeTag>/ first, then <root>/, and returns null if the file is in
     * neither.
     */
    private String resolveBundlePath(String filename) {
        String translated = getLocalBundlePathForVersion(version) + localeTag + "/" + filename;
        if (FileUtils.fileExistsAtPath(translated)) {
            return translated;
        }

        String untraslated = getLocalBundlePathForVersion(version) + filename;
        if (FileUtils.fileExistsAtPath(untraslated)) {
            return untraslated;
        }

        return null;
    }

    /**
     * Assets can only be probed by opening them; an IOException is taken to mean the asset is
     * absent.
     */
    private boolean assetExistsAtPath(String path) {
        try {
            App.getContext().getAssets().open(path).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Same order as resolveBundlePath, but it returns "" instead of null when the asset is absent.
     */
    private String resolveAssetBundlePath(String filename) {
        String translated = "bundle/" + localeTag + "/" + filename;
        if (assetExistsAtPath(translated)) {
            return translated;
        }

        String untraslated = "bundle/" + filename;
        if (assetExistsAtPath(untraslated)) {
            return untraslated;
        }

        return "";
    }

    public void revalidateLocales() {
        String[] tags = getSupportedLocaleTagsForBundle();
        setLocale(tags);
    }

    /**
     * Accepts only entries that are lowercase, contain no slash after reduction, and whose
     * hyphen-separated parts are each two characters long. So "en-gb" and "pt" pass, while "EN",
     * "zh-hant" and "images" are skipped. Tags go through a HashSet, so the returned order is
     * unspecified, and that order decides setLocale's last-resort pick. With no matches it returns
     * "en-gb", so the result is never empty.
     */
    private String[] getSupportedLocaleTagsForBundle() {
        // Check both tags with country code and country part only (e.g. en-gb, en)
        Set<String> uniqueTags = new HashSet<String>();

        String[] locales = new String[0]; // Empty array
        if (version == 0) {
            try {
                locales = App.getContext().getAssets().list("bundle");
            } catch (IOException e) {
            }
        } else {
            String bundlePath = getLocalBundlePathForVersion(version);
            File bundle = new File(bundlePath);
            // File.list returns null when the folder does not exist or cannot be read, which is
            // why the loop below is guarded.
            locales = bundle.list();
        }

        if (locales != null) {
            for (String directory : locales) {

                // Entries listed as "<locale>/strings.xml" are reduced to their locale directory

                if (directory.endsWith("/strings.xml")) {
                    String[] parts = directory.split("/");
                    if (parts.length == 2) {
                        directory = parts[0]; // Remove "/strings.xml" part
                    }
                }

                // Only allow directories with lowercase locale names
                if (directory.contains("/") || !directory.equals(directory.toLowerCase())) {
                    continue;
                }

                String[] tags = directory.split("-");
                if (tags.length > 0 && !Stream.of(tags).anyMatch(t -> t.length() != 2)) {
                    uniqueTags.add(directory);
                }
            }
        }

        if (uniqueTags.size() > 0) {
            App.getLog().d("Bundle detected available locales: %s", TextUtils.join(", ", uniqueTags));
            return uniqueTags.toArray(new String[0]);
        } else {
            App.getLog().d("Bundle detected NO available locales: defaulting to en-gb");
            return new String[] {  "en-gb" };
        }
    }

    public static String getLocalBundleContainerPathForVersion(int version) {
        // Container directory for one downloaded version; its bundle files sit in the "bundle/"
        // child.
        return FileUtils.appendPath(App.getContext().getFilesDir().getAbsolutePath(), "bundles/" + version + "/");
    }

    private static String getLocalBundlePathForVersion(int version)
    {
        return getLocalBundleContainerPathForVersion(version) + "bundle/";
    }

    /**
     * Reads every resources/string element into name-to-text pairs; a repeated name keeps the last
     * value. Returns null when the query yields no node array.
     */
    private static Map<String, String> loadLocalizedStringsFromFile(String xmlText) {
        XMLDOMParser parser = new XMLDOMParser(xmlText.getBytes());
        Node[] stringArray = parser.nodesFromQuery("resources/string");

        if (stringArray != null) {
            Map<String, String> stringBundle = new HashMap<>();
            for (Node node : stringArray) {
                stringBundle.put(node.getAttributes().getNamedItem("name").getTextContent(), node.getTextContent());
            }
            return stringBundle;
        }

        return null;
    }

    /**
     * Chooses localeTag in three stages, taking the first success. The first is an exact or
     * language-only match walking the device locales in preference order. For example, device
     * "pt-BR,en-US" against {"pt","en-gb"} gives "pt", since "pt-br" is absent but "pt" is
     * present. The second is LocaleListCompat.getFirstMatch, accepted only if its lowercased tag
     * is itself supported. The last is supportedTags[0].
     */
    private void setLocale(String[] supportedTags) {
        String languageTag = null;
        Locale deviceLocale = null;

        // Fetch immutable locale list once
        final LocaleListCompat deviceLocaleList = LocaleListCompat.getDefault();
        final List<String> supportedTagsList = Arrays.asList(supportedTags);

        // Lowercased language tags of the device's preferred locales
        final String[] deviceLanguageTags = deviceLocaleList.toLanguageTags().toLowerCase().split(",");

        // Go through the list and check those that are supported, or...
        for (String deviceLanguageTag : deviceLanguageTags) {
            boolean supported = supportedTagsList.contains(deviceLanguageTag);

            // ... whose full tag is NOT supported but language part is
            // e.g. deviceTag "pt-br" vs supportedTagsList contains only "pt",
            if (!supported) {
                String deviceCountryCode = deviceLanguageTag.split("-").length > 0 ? deviceLanguageTag.split("-")[0] : null;
                supported = deviceCountryCode != null && supportedTagsList.contains(deviceCountryCode);

                // ... and use the language part as the tag
                if (supported) {
                    deviceLanguageTag = deviceCountryCode;
                }
            }

            // Set the first match from the device's preferred locale list
            if (supported) {
                deviceLocale = Locale.forLanguageTag(deviceLanguageTag);
                languageTag = deviceLanguageTag;
                break;
            }
        }

        // If both exact and partial matches fail, let's find a locale that is closest to the default device locale
        if (languageTag == null) {
            final Locale firstMatch = deviceLocaleList.getFirstMatch(supportedTags);
            if (firstMatch != null) {
                final String firstMatchTag = firstMatch.toLanguageTag().toLowerCase();
                if (supportedTagsList.contains(firstMatchTag)) {
                    languageTag = firstMatchTag;
                    deviceLocale = firstMatch;
                }
            }

            // If no close matches, let's fall back to the first one of the supported list as a last resort.
            if (languageTag == null) {
                // supportedTags always has at least one element, because
                // getSupportedLocaleTagsForBundle falls back to "en-gb".
                languageTag = supportedTags[0];
                deviceLocale = Locale.forLanguageTag(languageTag);
            }
        }

        // deviceLocale is non-null here, because every branch that sets languageTag sets
        // deviceLocale with it.
        App.getLog().d("Bundle selected locale %s and device locale %s", languageTag, deviceLocale.toLanguageTag().toLowerCase());

        localeTag = languageTag;
        preferredLocale = deviceLocale;
    }
}
