/*
 * Loads the app's Config.plist into a lazily created shared PPConfig and answers typed lookups on
 * it, along with static app, device and WebView version details. init tries the dynamic bundle's
 * copy first and falls back to the bundled asset, and setConfigDict swaps in the dictionary and
 * clears the per-load caches. Every key lookup goes through objectForKey, which prefers a "~phone"
 * or "~tablet" variant of the key. Feature flags live in the "Features" sub-dictionary and are
 * read through featureForKey and castBoolean. Version and package fields are static and are filled
 * once by initAppVersionInfo on first use.
 */
package com.altero.pugpig.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.toolbar.PPToolbarVisibility;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps a single shared instance built by sharedConfig; the unchecked warnings come from casting
 * plist values to generic lists.
 */
@SuppressWarnings("unchecked")
public class PPConfig {

    /**
     * Date pattern used both for install and update times and for version codes that hold
     * timestamps.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private static PPConfig sharedInstance = null;
    /**
     * Filled together by initAppVersionInfo; appVersionName doubles as the "already tried" flag.
     */
    private static String appVersionName = null;
    private static String appPackageName = null;
    private static int appVersionCode = 0;
    private static String appModifiedDates = null;
    /**
     * User agent string of a throwaway WebView, cached only after a successful read.
     */
    private static String webViewVersion = null;

    public static String versionName() {
        return "3.2.16 (6a53be36)";
    }
    public static String versionBuild() {
        return "6a53be36";
    }
    /**
     * Keeps the text of versionName before the first " (", dropping the bracketed build hash.
     */
    public static String versionString() {
        return versionName().split(" \\(")[0];
    }

	/**
	 * Null until the config can be read; while null, isDevelopmentMode reports true.
	 */
	private static Boolean developmentMode = null;
    private Dictionary configDict = null;
    /**
     * URL of the dictionary currently loaded, compared in setConfigDict so the same file is not
     * parsed twice.
     */
    public URL configURL = null;
    /**
     * These caches belong to one loaded dictionary and are reset to null whenever setConfigDict
     * loads a new URL.
     */
    private ArrayList <Float> cachedFontSizes = null;
    private int[] cachedAutoArchiveDurations = null;
    private Boolean cachedHasStorefront = null;
    private Boolean cachedHasScrapbook = null;

    @Deprecated
    public static boolean showDebugLog() {
        return isDevelopmentMode();
    }

    /**
     * Reads the flag from the shared config only once Application.filesDir() is available, then
     * caches it. Calls made before that return true without caching, so a later call can still
     * return false.
     */
    public static boolean isDevelopmentMode() {
        if (developmentMode == null && Application.filesDir() != null) {
            PPConfig config = sharedConfig();
            if ((developmentMode = config.booleanForKey("Enable Development Mode"))) {
                PPLog.Log("Development mode enabled");
            }
        }
        return (developmentMode == null ? true : developmentMode);
    }

    private PPConfig(){}
    
    /**
     * Creates and loads the config lazily on first access; later calls return the same object.
     */
    public static PPConfig sharedConfig(){
        if (sharedInstance == null) {
            sharedInstance = (new PPConfig()).init();
        }
        return sharedInstance;
    }

    private PPConfig init(){

        // A non-empty path means the dynamic bundle holds its own Config.plist, which is tried
        // before the bundled asset.
        String encryptedPath = PPDynamicBundleManager.pathForResource("assets/Config.plist");
        if(!TextUtils.isEmpty(encryptedPath)) {
            try {
                setConfigDict(URLUtils.URLWithString("file://" + encryptedPath));
            } catch (Exception e) {
                PPLog.Log("PPConfig: initWithListNamed: ERROR: %s %s, falling back", encryptedPath, e.getLocalizedMessage());
            }
        }

        // if loading fails, fall back on the bundled asset
        if (configDict == null) setConfigDict(URLUtils.URLWithString("file:///android_asset/Config.plist"));

        return this;
    }

	/**
	 * Parses the plist only when the URL differs from the one already loaded, and then clears
	 * every cached value derived from the old dictionary so that each one is rebuilt from the new
	 * data.
	 */
	private void setConfigDict(URL configURL) {
        if (!configURL.equals(this.configURL)) {
            configDict = (Dictionary) PropertyList.withContentsOfURL(configURL);
            cachedFontSizes = null;
            cachedAutoArchiveDurations = null;
            cachedHasStorefront = null;
            cachedHasScrapbook = null;
            this.configURL = configURL;
            PPLog.Log("PPTheme: setConfigDict LOADED: %s", configURL);
        }
	}

    /**
     * Re-runs init on the existing instance; setConfigDict skips the parse if the chosen URL has
     * not changed.
     */
    public static void reloadConfig() {
        sharedConfig().init();
    }

    /**
     * With full false and more than three dot-separated parts, the last two parts are dropped,
     * e.g. "1.2.3.42.7" gives "1.2.3". Names with three or fewer parts are returned whole.
     */
    public static String appVersionName(boolean full) {
        initAppVersionInfo();
        String[] parts = appVersionName.split("\\.");
        if (full || parts.length <= 3) {
            return appVersionName;
        } else {
            StringBuilder variantVersion = new StringBuilder(parts[0]);
            for (int i = 1; i < parts.length - 2; i++) variantVersion.append(".").append(parts[i]);
            return variantVersion.toString();
        }
    }

    private static int appVersionCode() {
        initAppVersionInfo();
        return appVersionCode;
    }

    /**
     * Produces "name (code)". In detailed mode it adds the code read as a timestamp when it is
     * large enough, and the target tag from targetGitHash when there is one.
     */
    public static String appVersionExpanded(boolean detailed) {
        String variantVersionCode = appVersionName(true) + " (" + appVersionCode() + ")";
        if (detailed) {
            // The code is taken as seconds and multiplied by 1000 to give the milliseconds Date
            // expects.
            if (appVersionCode() > 1000000000) {
                // Definitely a timestamp
                variantVersionCode += " [" + dateFormat.format(new Date(1000L * appVersionCode())) + "]";
            }
            if (!targetGitHash().isEmpty()) {
                variantVersionCode += " [" + targetGitHash() + "]";
            }
        }
        return variantVersionCode;
    }

    /**
     * Returns whatever initAppVersionInfo stored, so it stays null until one of the version
     * methods has run.
     */
    public static String appPackageName () {
        return appPackageName;
    }

    /**
     * Also depends on initAppVersionInfo having run earlier, for both the package name and the
     * dates.
     */
    public static String appMetaData () {
        return StringUtils.machineFormat("%s (Updated %s)", appPackageName(), appModifiedDates);
    }

    /**
     * The security patch level only exists from API 23, so older devices get an empty last field.
     */
    public static String androidVersion(){
        return StringUtils.machineFormat("%s API %s (%s) %s",
                Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT,
                Build.VERSION.INCREMENTAL,
                Build.VERSION.SDK_INT >= 23 ? Build.VERSION.SECURITY_PATCH : ""
            );
    }

    public static String deviceInfo() {
        return StringUtils.machineFormat("%s %s %s (%s) [%s]",
                Build.MANUFACTURER,
                Build.BRAND,
                Build.MODEL,
                Build.BOOTLOADER,
                Build.ID
        );
    }

    /**
     * Builds a WebView just to read its user agent. Failures are swallowed and leave the value
     * null, so the next call tries again.
     */
    public static String webViewVersion() {

        // Try and fetch WebView details if version uninitialised
        if ((webViewVersion == null) && (Application.context() != null)) {
            try {
                webViewVersion = (new WebView(Application.context())).getSettings().getUserAgentString();
            } catch (Exception ex) {}
        }
        return webViewVersion;
    }

    /**
     * For names with more than three parts, the second-to-last part is read as decimal and shown
     * as three hex digits, e.g. "1.2.3.42.7" gives "Target 02a". Any parse failure yields "".
     */
    private static String targetGitHash() {
        String theHash = "";
        try {
            String currVersionName = appVersionName(true);
            if (currVersionName != null) {
                String[] parts = currVersionName.split("\\.");
                if (parts.length > 3) {
                    // Prefixing "000" pads short hex values so that the three-character substring
                    // below always exists.
                    theHash = "000" + Integer.toHexString(Integer.parseInt(parts[parts.length - 2]));
                    theHash = "Target " + theHash.substring(theHash.length() - 3);
                }
            }
        } catch (Exception ex) {}
        return theHash;
    }

    /**
     * Runs the package lookup at most once per process.
     */
    private static void initAppVersionInfo() {
        if (appVersionName == null) {
            // Set before the lookup so that a failed lookup still leaves a non-null name and is
            // not retried; the code then stays 0 and the package name null.
            appVersionName = "n/a";
            try {
                PackageInfo appPackageInfo = Application.context().getPackageManager()
                        .getPackageInfo(Application.context().getPackageName(), 0);
                appVersionName = appPackageInfo.versionName;
                appVersionCode = appPackageInfo.versionCode;
                appPackageName = appPackageInfo.packageName;
                // Stores "lastUpdate [firstInstall]" in dateFormat's pattern for appMetaData.
                appModifiedDates = StringUtils.machineFormat("%s [%s]",
                        dateFormat.format(new Date(appPackageInfo.lastUpdateTime)),
                        dateFormat.format(new Date(appPackageInfo.firstInstallTime))
                );
            } catch (PackageManager.NameNotFoundException ex) {
                PPLog.Log("Could not get version info: %s", ex.getMessage());
            }
        }
    }

    /**
     * A missing key gives false, and a non-Boolean value also gives false after being reported by
     * castBoolean.
     */
    public boolean booleanForKey(String theKey){
        Object rawValue = objectForKey(configDict, theKey);
        return castBoolean(rawValue);
    }

    /**
     * Never returns null: a missing or non-string value comes back as "".
     */
    public String stringForKey(String theKey){
        Object rawValue = objectForKey(configDict, theKey);
        String tempValue = castString(rawValue);
        return tempValue;
    }

    /**
     * Because stringForKey returns "" for a missing key, the default is used for both missing and
     * empty values.
     */
    public String stringForKey(String theKey, String theDefault){
        String tempValue = stringForKey(theKey);
        if(!TextUtils.isEmpty(tempValue))
            return tempValue;
        else
            return theDefault;
    }

    private String castString(Object rawValue) {
        return (rawValue instanceof String ? (String)rawValue : "");
    }

    /**
     * Never returns null; a missing or non-dictionary value becomes a new empty Dictionary.
     */
    public Dictionary dictionaryForKey(String theKey){
        Object rawValue = objectForKey(configDict, theKey);
        Dictionary tempValue = castDictionary(rawValue);
        return tempValue;
    }

    /**
     * A missing key gives a new empty list. Otherwise the stored value is cast without any check
     * on its element type.
     */
    public <T> ArrayList<T> arrayForKey(String theKey){
        Object rawValue = objectForKey(configDict, theKey);
        return rawValue == null ? new ArrayList<T>() : (ArrayList<T>)rawValue;
    }

    /**
     * Looks up the device-specific key first, e.g. "Tabs~phone" on a phone, and falls back to the
     * plain key when that variant is absent.
     */
    private Object objectForKey(Dictionary dictionary, String theKey) {
        if(dictionary == null || theKey == null)
            return null;
        Object tempValue = dictionary.objectForKey(StringUtils.machineFormat((PPTheme.isPhone() ? "%s~phone" :"%s~tablet"), theKey));
        return tempValue != null ? tempValue : dictionary.objectForKey(theKey);
    }

    /**
     * Looks the name up in the "Features" sub-dictionary. When "Features" is absent, the lookup
     * runs on an empty Dictionary instead of null.
     */
    private Object featureForKey(String theName){
        Dictionary features = castDictionary(objectForKey(configDict,"Features"));
        return features.objectForKey(theName);
    }

    private Dictionary castDictionary(Object rawValue) {
        return (rawValue instanceof Dictionary ? (Dictionary)rawValue: new Dictionary());
    }

    private boolean castBoolean(Object rawValue) {
        return castBoolean(rawValue, false);
    }

    /**
     * The default applies only to a missing value. A value of the wrong type, such as the string
     * "YES", is reported and gives false even where the default is true.
     */
    private boolean castBoolean(Object rawValue, boolean defaultValue) {
        if (rawValue == null) {
            return defaultValue;
        }

        if(rawValue instanceof Boolean) {
            return (boolean)rawValue;
        } else {
            KGAnalyticsManager.sharedInstance().trackDeveloperEvent(StringUtils.machineFormat("Expected boolean value in Config.plist, but got: %s", rawValue));
            return false;
        }
    }
    
    /**
     * dictionaryForKey already turns a missing entry into an empty Dictionary, and an empty map
     * also comes back as a fresh empty Dictionary.
     */
    public Dictionary analyticsDictionary(){
        Dictionary tempCopy = dictionaryForKey("Analytics");
        return (tempCopy == null || tempCopy.map().isEmpty()) ? new Dictionary() : tempCopy;
    }

    public Dictionary aggregateAnalyticsDictionary(){
        Dictionary tempCopy = dictionaryForKey("Aggregate Analytics");
        return (tempCopy == null || tempCopy.map().isEmpty()) ? new Dictionary() : tempCopy;
    }
    
    public Dictionary pushProviderDictionary(){
        return dictionaryForKey("Push Provider");
    }
    
    public Dictionary consentProviderDictionary(){
        return dictionaryForKey("Consent Provider");
    }
    
    public Dictionary commandUrlProviders(){
        return dictionaryForKey("Custom Command Urls");
    }

    public boolean enableLatestNews(){
        return castBoolean(featureForKey("Enable Latest News"));
    }
    
    public boolean enableTextResize(){
        return castBoolean(featureForKey("Enable Text Resize"));
    }

    /**
     * Computed once per loaded dictionary. Without a "Font Sizes" feature the scales are 1.0, 1.5
     * and 2.0.
     */
    public ArrayList <Float> fontSizes() {
        if (cachedFontSizes == null) {
            cachedFontSizes = (ArrayList)featureForKey("Font Sizes");
            if (cachedFontSizes != null) {
                // Plist numbers may be integers or reals, so each entry is converted in place to
                // Float before the list is cached.
                for (int n = 0; n < cachedFontSizes.size(); n++) {
                    Number number = (Number) cachedFontSizes.get(n);
                    cachedFontSizes.set(n, number.floatValue());
                }
            } else {
                Float values[] = {1.0f, 1.5f, 2.0f};
                cachedFontSizes = new ArrayList(Arrays.asList(values));
            }
        }
        return cachedFontSizes;
    }

    /**
     * Reads durations from the features once per loaded dictionary, defaulting to 31, 93 and 186
     * when the key is absent.
     */
    public int[] autoArchiveDurations() {
        if (cachedAutoArchiveDurations == null) {
            ArrayList<Number> autoArchiveJSON = (ArrayList)featureForKey("Automatic archive durations");
            if (autoArchiveJSON != null) {
                cachedAutoArchiveDurations = new int[autoArchiveJSON.size()];
                for (int n = 0; n < autoArchiveJSON.size(); n++) {
                    try {
                        Number number = autoArchiveJSON.get(n);
                        cachedAutoArchiveDurations[n] = number.intValue();
                    } catch (Exception ex) {
                        KGAnalyticsManager.sharedInstance().trackDeveloperEvent(
                                StringUtils.machineFormat("ERROR: %s-> %s", autoArchiveJSON.get(n), ex.getLocalizedMessage()));
                    }
                }
            } else {
                cachedAutoArchiveDurations = new int[] {31, 93, 186};
            }
        }
        return cachedAutoArchiveDurations;
    }

    /**
     * An absent key gives 0.
     */
    public int defaultAutoArchiveDuration() {
        Integer defaultDuration = (Integer)featureForKey("Default Automatic Archive Duration");
        return defaultDuration != null ? defaultDuration : 0;
    }

    public boolean enableReset(){
        return castBoolean(featureForKey("Enable Reset"));
    }

    public boolean enableSandboxReset(){
        return castBoolean(featureForKey("Enable Sandbox Reset"), true);
    }

    public ArrayList<Dictionary> endpoints(){
        return arrayForKey("OPDS Feeds");
    }
    
    /**
     * Fills in default POST, method and parameter names for entries whose "Store" is missing or
     * "pugpig", and skips entries for other stores.
     */
    public ArrayList authProviders(){
        // ArrayList.clone copies only the list, so the Dictionary entries changed below are the
        // same objects that arrayForKey returned.
        ArrayList <Dictionary> authProviders = (ArrayList <Dictionary>)arrayForKey("Authorisation").clone();
        for (Dictionary config : authProviders) {
            String platform = (String)config.objectForKey("Store");
            if ((platform != null) && !platform.equalsIgnoreCase("pugpig")) continue;

            // Each default is written only when the key is absent, so values set in the plist win
            // and repeating the call changes nothing.
            if (config.objectForKey("Should POST") == null) {
                config.setBool(true, "Should POST");
            }
            Dictionary methods = (Dictionary)config.objectForKey("Methods");
            if (methods == null) {
                methods = new Dictionary();
            }
            if (methods.objectForKey("Sign In") == null) {
                methods.setObject("sign_in","Sign In");
            }
            if (methods.objectForKey("Renew Token") == null) {
                methods.setObject("renew_token","Renew Token");
            }
            if (methods.objectForKey("Verify Subscription") == null) {
                methods.setObject("verify_subscription","Verify Subscription");
            }
            if (methods.objectForKey("Edition Credentials") == null) {
                methods.setObject("edition_credentials","Edition Credentials");
            }
            config.setObject(methods,"Methods");

            Dictionary parameters = (Dictionary)config.objectForKey("Parameters");
            if (parameters == null) {
                parameters = new Dictionary();
            }
            if (parameters.objectForKey("Token") == null) {
                parameters.setObject("token","Token");
            }
            if (parameters.objectForKey("Product ID") == null) {
                parameters.setObject("product_id","Product ID");
            }
            if (parameters.objectForKey("Device ID") == null) {
                parameters.setObject("uuid","Device ID");
            }
            config.setObject(parameters,"Parameters");

        }
        return authProviders;
    }
    
    public ArrayList<Dictionary> tabs (){ return arrayForKey("Tabs");  }
    
    public ArrayList<Dictionary> filterProviders(){
        return arrayForKey("Filters");
    }

    public ArrayList<Dictionary> settingsProviders(){
        return arrayForKey("Settings");
    }

    public ArrayList<Dictionary> accountProviders(){
        return arrayForKey("Accounts");
    }

    public Dictionary tocProviders(){
        return dictionaryForKey("TableOfContentsProviders");
    }

    public Dictionary userDetails() {
        return dictionaryForKey("Capture User Details");
    }

    public String debugLogEmailAddress() {
        return stringForKey("Log Email Address", "\"Support Team\" <support@mail.example>");
    }

    public boolean hasCustomDebugLogEmailAddress() {
        String emailAddress = stringForKey("Log Email Address");
        return emailAddress != null && emailAddress.length() > 0;
    }

	public boolean hidePoweredByPugpig() {
        return booleanForKey("Hide Powered By Pugpig");
	}

    /**
     * An absent key gives 0.
     */
    public int returnToFrontPageTimeoutInSeconds() {
        Object timeout = (Object)featureForKey("Return to front page timeout");
        return timeout != null ? (Integer)timeout : 0;
    }

    /**
     * Defaults to Auto. A number is used as an index into the enum's declared order, and a string
     * is matched without regard to case against AUTO, AUTOTOP or ALWAYS; any other string leaves
     * Auto.
     */
    public PPToolbarVisibility toolbarVisibility() {
        PPToolbarVisibility toolbarVisibilityEnum = PPToolbarVisibility.Auto;

        Object feature = (Object)featureForKey("Toolbar Visibility");
        if (feature != null) {
            if (Number.class.isAssignableFrom(feature.getClass())) {
                toolbarVisibilityEnum = PPToolbarVisibility.values()[(Integer)feature];
            } else if (String.class.isAssignableFrom(feature.getClass())) {
                String toolbarVisibilitySetting = ((String)feature);
                if (toolbarVisibilitySetting.toUpperCase(Locale.getDefault()).equals("AUTO")) {
                    toolbarVisibilityEnum = PPToolbarVisibility.Auto;
                } else if (toolbarVisibilitySetting.toUpperCase(Locale.getDefault()).equals("AUTOTOP")) {
                    toolbarVisibilityEnum = PPToolbarVisibility.AutoTop;
                } else if (toolbarVisibilitySetting.toUpperCase(Locale.getDefault()).equals("ALWAYS")) {
                    toolbarVisibilityEnum = PPToolbarVisibility.Always;
                }
            }
        }

        return toolbarVisibilityEnum;
    }

    /**
     * Cached per loaded dictionary; true when any tab has Type "storefront".
     */
    public boolean hasStorefront() {
        if (cachedHasStorefront == null) {
            cachedHasStorefront = hasTabOfType("storefront");
        }
        return cachedHasStorefront;
    }

    /**
     * Cached per loaded dictionary; true when any tab has Type "scrapbook".
     */
    public boolean hasScrapbook() {
        if (cachedHasScrapbook == null) {
            cachedHasScrapbook = hasTabOfType("scrapbook");
        }
        return cachedHasScrapbook;
    }

    /**
     * Compares the tab's "Type" with exact, case-sensitive string equality.
     */
    public boolean hasTabOfType(String tabType) {
        ArrayList<Dictionary> tabs = tabs();
        for(Dictionary tab : tabs){
            String type = tab.stringForKey("Type");
            if(tabType.equals(type))
                return true;
        }
        return false;
    }

    /**
     * Turning on online search also turns on search, whatever "Enable Search" says.
     */
    public boolean enableSearch() {
        return enableOnlineSearch() || castBoolean(featureForKey("Enable Search"));
    }

    public boolean enableOnlineSearch() {
        return castBoolean(featureForKey("Enable Online Search"));
    }

    public boolean enableNightMode() {
        return castBoolean(featureForKey("Enable Night Mode"));
    }

    public boolean enablePullToRefresh() {
        return castBoolean(featureForKey("Enable Pull To Refresh TOC"), false);
    }

    public boolean enableAutoOpenToC() {
        return castBoolean(featureForKey("Enable Auto Open TOC"), false);
    }

    /**
     * Needs a storefront tab as well as the flag.
     */
    public boolean enableAutoDocumentOpen() {
        return castBoolean(featureForKey("Enable Auto Open Document"), false) && hasStorefront();
    }

    public boolean enableToolbarMargin() {
        return false;
    }

    public boolean enableAnalyticsOptOut() { return castBoolean(featureForKey("Enable Analytics Optout"), true); }

    public boolean enableDownloadNotifications() {
        return castBoolean(featureForKey("Enable Download Notifications"), true);
    }

    public boolean enableProgressiveDownload() {
        return castBoolean(featureForKey("Enable Progressive Download"), true);
    }

    public boolean enableCanZoomPages() {
        return castBoolean(featureForKey("Enable Zoomed Pages"), true);
    }

    public boolean openLinksInExternalBrowser() {
        return castBoolean(featureForKey("Open External Links In Browser"), true);
    }

    /**
     * True only when a tab of Type "document" has an "Edition ID" equal to the document's uuid; a
     * null document or uuid gives false.
     */
    public boolean isTabbedDocument(Document inputDocument) {
        if (null != inputDocument) {
            String edId = inputDocument.uuid();
            if(null != edId) {
                ArrayList<Dictionary> tabs = tabs();
                for (Dictionary tab : tabs) {
                    String type = tab.stringForKey("Type");
                    if ("document".equals(type) &&
                        edId.equals(tab.stringForKey("Edition ID")))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Always returns "amazon" or "googleplay".
     */
    public String storeName () {

        // The single-item store is checked first, then the subscription store, and then the
        // app_store string resource.
        String storeName = PPPurchasesManager.sharedManager().nameOfSingleItemAppStore().toLowerCase();
        if (!storeName.equals("amazon") && !storeName.equals("googleplay")) {
            storeName = PPPurchasesManager.sharedManager().nameOfSubscriptionAppStore().toLowerCase();
        }
        if (!storeName.equals("amazon") && !storeName.equals("googleplay")) {
            // The resource value is not lower-cased, so it must already be lower case to match.
            storeName = Application.context().getResources().getString(R.string.app_store);
        }
        // If no source names a known store, "googleplay" is used.
        return (storeName.equals("amazon") || storeName.equals("googleplay") ? storeName : "googleplay");
    }

}
