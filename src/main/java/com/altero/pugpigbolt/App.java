/*
 * Holds the app-wide state as a single enum constant. init builds the parts in a fixed order:
 * configuration bundle, analytics and consent providers, paywall, downloader and cache, edition
 * library, catalog feed, auth and a local web server. Static getters then expose them. A fair
 * ReentrantLock held for the whole of init lets other threads block in awaitReady or poll isReady,
 * and an AppIsReady local broadcast follows the unlock. User settings such as admin code,
 * configuration version, font size and dark mode go through UserDefaults.settings. handleDeepLink
 * turns an incoming Uri into analytics or consent handling, internal activity intents, or an
 * external launch.
 */
package com.altero.pugpigbolt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigaudio.domain.AudioDownloadManager;
import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigaudio.util.AudioPreferences;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.android.Device;
import com.altero.pugpigbolt.android.ReviewManager;
import com.altero.pugpigbolt.android.SandboxReset;
import com.altero.pugpigbolt.android.Share;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.CatalogFeed;
import com.altero.pugpigbolt.domain.EditionLibrary;
import com.altero.pugpigbolt.domain.Session;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.io.TextStore;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.net.Cache;
import com.altero.pugpigbolt.net.NewDownloader;
import com.altero.pugpigbolt.net.ads.AdProvider;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.AnalyticsDispatcher;
import com.altero.pugpigbolt.net.analytics.AnalyticsLog;
import com.altero.pugpigbolt.net.analytics.DeeplinkHandler;
import com.altero.pugpigbolt.net.analytics.Push;
import com.altero.pugpigbolt.net.consent.ConsentProvider;
import com.altero.pugpigbolt.net.firebase.AppFirebase;
import com.altero.pugpigbolt.net.firebase.AppFirebaseMessagingService;
import com.altero.pugpigbolt.net.noxy.WebServer;
import com.altero.pugpigbolt.net.paywall.MeteredPaywallManager;
import com.altero.pugpigbolt.net.paywall.PaywallManager;
import com.altero.pugpigbolt.net.paywall.StandardPaywallManager;
import com.altero.pugpigbolt.ui.AnalyticsConsentActivity;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.altero.pugpigbolt.ui.BaseActivity;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.CustomIconsActivity;
import com.altero.pugpigbolt.ui.ExternalTabActivity;
import com.altero.pugpigbolt.ui.FeedSelectActivity;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.LogActivity;
import com.altero.pugpigbolt.ui.OnboardingActivity;
import com.altero.pugpigbolt.ui.SubscribeActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.WebContentActivity;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.ClassUtils;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.PersistentKVStore;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.UriUtils;
import com.altero.pugpigbolt.work.BoltWorker;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import okhttp3.Headers;
import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.altero.pugpigbolt.domain.BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.*;

/**
 * Singleton holding app-wide state. We init() it at
 * startup, and initForTesting() when running in junit mode.
 */

public enum App {
    /**
     * The only constant, so every static getter below reads fields of this one object; nothing is
     * usable until init or initForTesting has stored a context.
     */
    INSTANCE;

    /**
     * Set by init or initForTesting; init treats a non-null value as already initialised and
     * returns, so this field is also the re-entry guard.
     */
    private Context applicationContext;

    private LocalBroadcastManager localBroadcastManager;
    private Log log;
    /**
     * Four threads, all given the same name, created together with the enum constant, so the pool
     * exists even before init runs.
     */
    public final Executor backgroundExecutor = Executors.newFixedThreadPool(4, r -> new Thread(r, "com.altero.bolt.backgroundpool"));

    private Device device;
    private Session session;
    private EditionLibrary editionLibrary;
    private CatalogFeed catalogFeed;
    private AudioPreferences audioPreferences;

    private BoltTheme theme;
    private BoltTheme darkTheme;
    private Share share;
    private URLRewriter urlRewriter;
    private BoltConfig config;

    private AnalyticsDispatcher analytics;
    private AdProvider adProvider;
    /**
     * Filled by addConsentProvider with at most one provider; init loads the ad provider at once
     * only while this is still null.
     */
    public ConsentProvider consentProvider;

    private Auth auth;
    /**
     * Compared in the auth change listener so that only a real flip between authorised and
     * unauthorised leads to the restart check; other auth change events are ignored.
     */
    private boolean lastKnownIsAuthorisedState = false;
    private PaywallManager paywallManager;
    private NewDownloader downloader;
    /**
     * Holds the same local server URL as localBaseUrl; handleDeepLink compares links against it so
     * local pages are not handed to external apps.
     */
    private String noxyBaseUrl;
    public PersistentKVStore kvStore;
    /**
     * Both activity fields are weak so the singleton does not keep a finished screen in memory;
     * readers must expect null once the activity has been collected.
     */
    private WeakReference<Activity> foregroundActivity;
    private WeakReference<Activity> topmostActivity;

    public String localBaseUrl; //URL for accessing a running local web server
    public String sourceBaseUrl; //URL for accessing where the remote server would have been were we not using the internal one (i.e. a source URL that would point to the original backend where one exists)

    private String boltTimelineHtmlUrl;
    private String boltStorefrontHtmlUrl;
    private String boltPropertiesUrl;
    private String boltWebVersion;
    /**
     * Static cache of the notification state: "authorised", "denied", or the stored value, which
     * defaults to "unknown". getActiveNotificationState fills it lazily and
     * updateNotificationStatus overwrites it.
     */
    private static String activeNotificationState = null; //Used to track push notification preference status and intercept value changes

    private BroadcastReceiver languageChangeReceiver;

    /**
     * Fair, so threads blocked in awaitReady get the lock in arrival order once init releases it;
     * init holds it from just after its re-entry check until every component is built.
     */
    private final ReentrantLock startupLock = new ReentrantLock(true);

    /**
     * Reads a string resource through the stored context, so it only works after init or
     * initForTesting.
     */
    public static String getAppId() {
        return getContext().getString(R.string.app_id);
    }

    private static final String BOLT_TIMELINE_PATH = "/bolt_timeline.html";
    private static final String BOLT_STOREFRONT_PATH = "/bolt_storefront.html";
    /**
     * Group 1 takes the dotted version and group 2 an optional letter suffix after an underscore;
     * for "Bolt Timeline Version: 2.14.0_beta" group 1 is "2.14.0" and group 2 "beta". Only group
     * 1 is used below. Because each part is \d*, even "Bolt Timeline Version: .." matches, with
     * group 1 "..".
     */
    private static final Pattern boltTimelineVersionRegex = Pattern.compile("Bolt Timeline Version: (\\d*\\.\\d*\\.\\d*)_?([a-zA-Z]*)");
    /**
     * Null until getBoltTimelineOrStorefrontVersion runs, and set again, possibly back to null, on
     * each of its calls.
     */
    private static String memoizedBoltTimelineOrStorefrontVersion = null;

    /**
     * Sets up only the context, preferences and a non-debug log; every other component field stays
     * null, so in tests their getters return null.
     */
    public void initForTesting(Context context) {
        applicationContext = context;
        UserDefaults.settings =  context.getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE);
        log = new Log(context, "PugpigBolt", false);
    }

    /**
     * Must be called with the application context before the component getters are used. Order
     * inside matters: preferences before anything reading UserDefaults.settings, the bundle and
     * config before analytics, the paywall and the feed URLs that read them, analytics before the
     * notification and version events it tracks, and the downloader before the edition library and
     * catalog feed built on it.
     */
    public void init(Context context, String shareExtendedMessage) {
        // Also returns here after initForTesting, which sets the same field.
        if (applicationContext != null) {
            return;
        }

        // While this is held, isReady returns false and awaitReady blocks on other threads.
        startupLock.lock();

        applicationContext = context;
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        // On a system locale change the active bundle rechecks its locales and the localized
        // string overrides used by StringUtils are reloaded, so later string lookups follow the
        // new language.
        languageChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BoltBundle.activeBundle.revalidateLocales();
                StringUtils.localizedOverrides = BoltBundle.activeBundle.loadLocalizedStringBundle();
            }
        };
        // Registered on the context passed to init, so it stays active for as long as that context
        // lives.
        context.registerReceiver(languageChangeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

        // Runs before any other setup so an incomplete build fails at launch with an
        // IllegalStateException.
        checkManifestCanary();

        // Must come before activeConfigurationVersion, getAdminModeCode and every other setting
        // read below, all of which go through UserDefaults.settings.
        UserDefaults.settings =  context.getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE);
        // The third argument turns on debug output only when the app runs in debug mode.
        log = new Log(context, "PugpigBolt", AppUtils.isDebugMode());
        device = new Device(context);
        session = new Session(context, localBroadcastManager);
        share = new Share(context, shareExtendedMessage);

        // Only debug mode turns on WebView remote debugging.
        if (AppUtils.isDebugMode()) {
            log.i("debug mode");
            WebView.setWebContentsDebuggingEnabled(true);
        }
        AppFirebase.initialise();
        initAudio();

        SandboxReset.sharedInstance().onApplicationCreate(context);

        // With configuration updates allowed, the stored dynamic version is loaded; otherwise the
        // stock bundle 0 is used whatever is stored.
        try {
            setActiveBundle(AppUtils.allowConfigUpdates() ? activeConfigurationVersion() : 0);
        }
        catch (Exception e) {
            // A failure with the stock bundle has no fallback, so the exception ends startup. For
            // a stored dynamic version, say 42, the failure is logged, the stored version is reset
            // to 0 and the stock bundle is loaded, so later launches also start from stock until a
            // new version is stored.
            if (activeConfigurationVersion() == 0) throw e;

            log.d("ERROR: failed to load dynamic bundle "+activeConfigurationVersion() + " at startup. Reverting to stock bundle.\n"+e);
            setActiveConfigurationVersion(0);

            //re-attempt
            setActiveBundle(activeConfigurationVersion());
        }

        ReviewManager.trackLaunch();

        // Created early, but its providers are only added further down, after the downloader and
        // key-value store exist.
        auth = new Auth();


        // Builds the analytics dispatcher and may set consentProvider; the next two checks read
        // both.
        addAnalyticsProviders();

        // Without a consent provider, ads are loaded straight away; with one, loading waits for a
        // later call to the public loadAdProviderIfNeeded.
        if (consentProvider == null) {
            loadAdProviderIfNeeded();
        }

        // A push token is only requested when a provider was chosen as push dispatcher.
        if (analytics.pushDispatcher != null) {
            AppFirebaseMessagingService.getFCMToken();
        }

        //paywall
        BoltConfig config = App.getConfig();
        BoltConfig.Paywall paywallConfig = config.paywall;
        // Only the two types shown create a manager; any other type leaves paywallManager null,
        // which callers of getPaywallManager have to allow for.
        switch (paywallConfig.type) {
            case standard:
                paywallManager = new StandardPaywallManager(paywallConfig);
                break;
            case metered:
                paywallManager = new MeteredPaywallManager(paywallConfig);
                break;
        }

        // When dark mode is offered, the stored user choice is applied, defaulting to following
        // the system; otherwise light mode is forced whatever the system uses.
        if (config.darkModeIsAvailable()) {
            AppCompatDelegate.setDefaultNightMode(userDarkmodeSetting());
        }
        else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        log.d("Starting downloader service...");
        // getCacheFile returns null when neither the external nor the internal cache directory can
        // be made, and that null is passed to Cache as is.
        Cache cache = new Cache(getCacheFile("/bolt_cache/"));
        // Default headers handed to the downloader; the user agent comes from
        // WebViewHelper.getUserAgent, and the reader header marks requests as coming from the app.
        Headers.Builder headersBuilder =
            new Headers.Builder()
                    .set("User-Agent", WebViewHelper.getUserAgent())
                    .set("X-Pugpig-Bolt-Reader", "true");

        // The stored default is an empty string, so the admin header is only added once a code has
        // been set through setAdminModeCode.
        String adminModeCode = getAdminModeCode();
        if (!TextUtils.isEmpty(adminModeCode)) {
            log.d("Running in admin mode; setting x-pugpig-admin-code");
            headersBuilder.set("x-pugpig-admin-code", adminModeCode);
        }

        downloader = new NewDownloader(cache, headersBuilder.build());

        // Library data and per-edition user state are kept in two separate JSON files under the
        // internal files directory.
        editionLibrary = new EditionLibrary(getInternalFilesDir("library.json"), getInternalFilesDir("editionUserState.json"), downloader);
        // Keeps the timeline feed out of the garbage collection run later in init. HttpUrl.get
        // throws IllegalArgumentException for a string that is not a valid http or https URL,
        // which ends startup.
        editionLibrary.setForceKeepList(Set.of(Objects.requireNonNull(HttpUrl.get(config.timeLinesURL))));
        catalogFeed = new CatalogFeed(config.timeLinesURL, downloader);
        // Key-value store persisted as webstore.json under the internal files directory.
        kvStore = new PersistentKVStore(App.getInternalFilesDir("webstore.json"));
        // Runs only here because it may send an analytics event, which needs the dispatcher
        // created above.
        updateNotificationStatus();

        // Providers are added before the authorised state is recorded, so the recorded state
        // includes them; the broadcast then tells listeners that user info may have changed.
        auth.addProviders();
        lastKnownIsAuthorisedState = auth.isAuthorised();
        Bundle b = new Bundle();
        b.putSerializable("type", Authorisation.ChangeType.userinfo);
        AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.AuthorisationUpdated, b);

        sourceBaseUrl = "https://" + config.liveDomain;
        // The last port actually used is preferred over the configured one. If the server reports
        // another port, for example preferred 8080 but running on 8081, then 8081 is stored and
        // tried first on the next launch.
        int preferredPort = UserDefaults.settings.getInt("com.altero.pugpigbolt.webserver.port", config.internalServerPort);
        WebServer server = new WebServer(preferredPort, sourceBaseUrl).startServer();

        if (server.port != preferredPort) {
            UserDefaults.settings.edit().putInt("com.altero.pugpigbolt.webserver.port", server.port).apply();
        }

        // Both fields get the same local server URL, while sourceBaseUrl keeps pointing at the
        // live domain.
        localBaseUrl = server.getLocalBaseURL();
        noxyBaseUrl = server.getLocalBaseURL();
        // These two point at the live domain rather than the local server;
        // extractBoltTimelineVersionFrom uses them as keys into the download cache.
        boltTimelineHtmlUrl = this.sourceBaseUrl + BOLT_TIMELINE_PATH;
        boltStorefrontHtmlUrl = this.sourceBaseUrl + BOLT_STOREFRONT_PATH;
        // Built from the config_domain resource, the same host getConfigurationUrlForVersion uses.
        boltPropertiesUrl = "https://" + applicationContext.getString(R.string.config_domain) + "/bolt_properties.json";

        // Maps between the live source base URL and the local server URL; handleDeepLink uses
        // sourceURL to turn a local link back into its source form.
        urlRewriter = new URLRewriter(sourceBaseUrl, localBaseUrl, "/");

        // Registered with the singleton's hash code as key. Events that leave isAuthorised
        // unchanged return early. When the state flips and login is required, the launcher starts
        // on a fresh task, which clears the existing screens.
        auth.addOnAuthChanged(App.INSTANCE.hashCode(), authChange -> {
            if (lastKnownIsAuthorisedState == auth.isAuthorised()) return;

            if (auth.requiresLogin()) {
                log.i("Signed out but access required - restarting");
                Intent i = new Intent(context, LauncherActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(i);
            }
            // Updated after the restart check so the next event compares against the new state.
            lastKnownIsAuthorisedState = auth.isAuthorised();
        });

        // All components set up, notify relevant parties (analytics)
        sendInstalledVersionEvents();

        // Runs after setForceKeepList so the timeline feed survives the collection.
        editionLibrary.runGarbageCollection();

        BoltWorker.startBackgroundUpdate();

        log.d("App initialised");
        log.i("User-agent: %s", WebViewHelper.getWebVersion(context));

        // Released before AppIsReady is broadcast, so receivers that call isReady already see
        // true.
        startupLock.unlock();

        log.d("App ready");
        AppBroadcastReceiver.sendBroadcast(localBroadcastManager, AppBroadcastReceiver.Action.AppIsReady, null);
    }

    /**
     * Requires a String meta-data value under the canary key in the app's manifest. A missing
     * package info or a value of another type both end in the IllegalStateException below.
     */
    private void checkManifestCanary() {
        PackageManager pm = getContext().getPackageManager();
        boolean hasCanary = false;
        try {
            hasCanary = pm.getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA).metaData.get("com.altero.manifestcanary") instanceof String;
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore
        }
        if (!hasCanary) {
            throw new IllegalStateException("Missing manifest canary - build incomplete");
        }
    }

    /**
     * Audio preferences are created before the audio cache and download manager are initialised.
     */
    private void initAudio() {
        App.INSTANCE.audioPreferences = new AudioPreferences(App.getContext());
        AudioPlayerCache.initialise();
        AudioDownloadManager.initialise();
    }

    /**
     * Compares the stored version name with the running one. No stored value sends a first-open
     * event, a different value sends an app-updated event, and an equal value sends nothing. For
     * example, stored "3.1" and running "3.2" tracks an update and stores "3.2"; the value is only
     * written when an event is sent.
     */
    private void sendInstalledVersionEvents() {
        String appVersionName = getContext().getString(R.string.app_version_name);
        String previousKnownInstalledVersion = UserDefaults.settings.getString("com.altero.bolt.lastknowninstalledversion", null);
        if (previousKnownInstalledVersion != null) {
            if (!previousKnownInstalledVersion.equals(appVersionName)) {
                // New version of the app has been installed - send "app updated" event
                analytics.trackAppUpdated();
                UserDefaults.settings.edit().putString("com.altero.bolt.lastknowninstalledversion", appVersionName).apply();
            }
        } else {
            analytics.trackAppFirstOpen();
            UserDefaults.settings.edit().putString("com.altero.bolt.lastknowninstalledversion", appVersionName).apply();
        }
    }

    /**
     * Replaces the global active bundle, then reloads the strings, config and themes from it. The
     * dark theme is only built when the config has a darkmode settings item; otherwise darkTheme
     * keeps whatever it held, which is null on the first call.
     */
    private void setActiveBundle(int configuration) {
        BoltBundle.activeBundle = new BoltBundle(configuration);
        StringUtils.localizedOverrides = BoltBundle.activeBundle.loadLocalizedStringBundle();
        this.config = new BoltConfig(BoltBundle.activeBundle);
        this.theme = new BoltTheme(BoltBundle.activeBundle, this.config, "theme.json");
        if (this.config.hasSettingsItem("darkmode")) {
            this.darkTheme = new BoltTheme(BoltBundle.activeBundle, this.config, "darkTheme.json");
        }
    }

    /**
     * Applies the bundle's preferred locale to both the activity and the application context so
     * resources agree in each; with no preferred locale, the system locale is left as is.
     */
    public static void setLocaleForActivity(Activity activity) {
        // Only need to do this if the active bundle has its own preferred locale.
        if (BoltBundle.activeBundle.preferredLocale != null) {
            setLocale(activity, BoltBundle.activeBundle.preferredLocale);
            setLocale(App.INSTANCE.applicationContext, BoltBundle.activeBundle.preferredLocale);
        }
    }

    /**
     * Changes the resources' configuration in place; setting the layout direction as well makes
     * right-to-left locales mirror the layout.
     */
    public static void setLocale(Context context, Locale locale) {
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        conf.setLocale(locale);
        conf.setLayoutDirection(locale);
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    /**
     * FileUtils.appendPath joins the path onto the files directory; no directories are created.
     */
    private File getInternalFile(Context context, String filepath) {
        String fullPath = FileUtils.appendPath(context.getFilesDir().getAbsolutePath(), filepath);
        return new File(fullPath);
    }

    /**
     * Builds a new TextStore on every call; calls with the same name all point at the same file.
     */
    public TextStore getTextStore(String name) {
        return new TextStore(getInternalFile(applicationContext, name));
    }

    /**
     * Only the first consent entry sets a provider; a later one is reported as a non-fatal
     * exception and skipped. The class name comes from the config's consentProvider field, not
     * from the entry, and an empty name leaves consentProvider null, so a later entry is still
     * tried.
     */
    private void addConsentProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key key, BoltConfig.ThirdPartyAnalyticsConfig config) {
        if (consentProvider != null) {
            trackNonFatalException(new IllegalArgumentException("Malformed configuration - multiple consent providers."));
            return;
        }

        String consentProviderName = App.getConfig().consentProvider;

        if (!TextUtils.isEmpty(consentProviderName)) {
            // The named class is looked up in the consent package and given the entry's config; a
            // null result is only logged and leaves consentProvider null.
            consentProvider = ClassUtils.instanceFromName(consentProviderName, "com.altero.pugpigbolt.net.consent",
                    ConsentProvider.class, config);
            if (consentProvider == null) {
                App.getLog().d("Couldn't initialise consent provider %s: not available", consentProviderName);
            }
        }
    }

    /**
     * Does nothing once an ad provider exists. An empty ad_provider resource means ads are off. If
     * the named class cannot be created, the field stays null and the next call tries again.
     */
    public void loadAdProviderIfNeeded() {
        if (adProvider == null) {
            // If no ad provider specified, then ad provider not enabled for the app;
            // default is not to load an ad provider
            String adProviderName = getContext().getResources().getString(R.string.ad_provider);
            if (!TextUtils.isEmpty(adProviderName)) {
                adProvider = ClassUtils.instanceFromName(adProviderName, "com.altero.pugpigbolt.net.ads", AdProvider.class);
            }
        }
    }

    /**
     * Starts a fresh dispatcher with the logging provider first. The regular and aggregate configs
     * are walked in turn, each key in the fixed order below, so a key present in both is handled
     * once per config. GoogleUMP and OneTrust entries go to addConsentProvider instead of becoming
     * analytics providers.
     */
    private void addAnalyticsProviders() {
        analytics = new AnalyticsDispatcher();

        // Add our own logger implementation, which doesn't have any providers
        analytics.addProvider(new AnalyticsLog(new BoltConfig.EmptyConfig()));
        List<BoltConfig.ThirdPartyIntegrationProvidersConfig> thirdPartyConfigs = Arrays.asList(getConfig().thirdPartyConfig, getConfig().thirdPartyAggregateConfig);
        for ( BoltConfig.ThirdPartyIntegrationProvidersConfig thirdPartyConfig : thirdPartyConfigs) {
            if (thirdPartyConfig.adobe != null) {
                addAnalyticsProvider(AnalyticsAdobe, thirdPartyConfig.adobe, config.pushProvider);
            }
            if (thirdPartyConfig.appsFlyer != null) {
                addAnalyticsProvider(AnalyticsAppsFlyer, thirdPartyConfig.appsFlyer, config.pushProvider);
            }
            if (thirdPartyConfig.atlas != null) {
                addAnalyticsProvider(AnalyticsAtlas, thirdPartyConfig.atlas, config.pushProvider);
            }
            if (thirdPartyConfig.branch != null) {
                addAnalyticsProvider(AnalyticsBranch, thirdPartyConfig.branch, config.pushProvider);
            }
            if (thirdPartyConfig.braze != null) {
                addAnalyticsProvider(AnalyticsBraze, thirdPartyConfig.braze, config.pushProvider);
            }
            if (thirdPartyConfig.chartbeat != null) {
                addAnalyticsProvider(AnalyticsChartbeat, thirdPartyConfig.chartbeat, config.pushProvider);
            }
            if (thirdPartyConfig.comScore != null) {
                addAnalyticsProvider(AnalyticsComScore, thirdPartyConfig.comScore, config.pushProvider);
            }
            if (thirdPartyConfig.dotmetrics != null) {
                addAnalyticsProvider(AnalyticsDotmetrics, thirdPartyConfig.dotmetrics, config.pushProvider);
            }
            if (thirdPartyConfig.facebook != null) {
                addAnalyticsProvider(AnalyticsFacebook, thirdPartyConfig.facebook, config.pushProvider);
            }
            if (thirdPartyConfig.firebase != null) {
                addAnalyticsProvider(AnalyticsFirebase, thirdPartyConfig.firebase, config.pushProvider);
            }
            if (thirdPartyConfig.google != null) {
                addAnalyticsProvider(AnalyticsGoogle, thirdPartyConfig.google, config.pushProvider);
            }
            if (thirdPartyConfig.googleTagManager != null) {
                addAnalyticsProvider(AnalyticsGoogleTagManager, thirdPartyConfig.googleTagManager, config.pushProvider);
            }
            if (thirdPartyConfig.googleUMP != null) {
                addConsentProvider(GoogleUMP, thirdPartyConfig.googleUMP);
            }
            if (thirdPartyConfig.mixpanel != null) {
                addAnalyticsProvider(AnalyticsMixPanel, thirdPartyConfig.mixpanel, config.pushProvider);
            }
            if (thirdPartyConfig.nielsen != null) {
                addAnalyticsProvider(AnalyticsNielsen, thirdPartyConfig.nielsen, config.pushProvider);
            }
            if (thirdPartyConfig.omniture != null) {
                addAnalyticsProvider(AnalyticsOmniture, thirdPartyConfig.omniture, config.pushProvider);
            }
            if (thirdPartyConfig.oneSignal != null) {
                addAnalyticsProvider(AnalyticsOneSignal, thirdPartyConfig.oneSignal, config.pushProvider);
            }
            if (thirdPartyConfig.oneTrust != null) {
                addConsentProvider(AnalyticsOneTrust, thirdPartyConfig.oneTrust);
            }
            if (thirdPartyConfig.permutive != null) {
                addAnalyticsProvider(AnalyticsPermutive, thirdPartyConfig.permutive, config.pushProvider);
            }
            if (thirdPartyConfig.pushly != null) {
                addAnalyticsProvider(AnalyticsPushly, thirdPartyConfig.pushly, config.pushProvider);
            }
            if (thirdPartyConfig.segment != null) {
                addAnalyticsProvider(AnalyticsSegment, thirdPartyConfig.segment, config.pushProvider);
            }
            if (thirdPartyConfig.urbanAirship != null) {
                addAnalyticsProvider(AnalyticsUrbanAirship, thirdPartyConfig.urbanAirship, config.pushProvider);
            }
            if (thirdPartyConfig.zendesk != null) {
                addAnalyticsProvider(AnalyticsZendesk, thirdPartyConfig.zendesk, config.pushProvider);
            }
        }
    }

    /**
     * The enum constant's name doubles as the class name: AnalyticsBraze, for example, is created
     * from a class of that name in the analytics package, and only when the config lists it. The
     * first instance whose name equals pushProvider and which implements Push becomes the push
     * dispatcher; later matches are only added as providers.
     */
    private void addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key key, BoltConfig.ThirdPartyAnalyticsConfig config, String pushProvider) {
        String className = key.name();
        if (getConfig().hasProvider(className)) {
            Analytics instance = ClassUtils.instanceFromName(className, "com.altero.pugpigbolt.net.analytics", Analytics.class, config);
            if (instance != null) {
                analytics.addProvider(instance);

                // Detect if current instance is a push provider and it is configured as such
                if (analytics.pushDispatcher == null && className.equals(pushProvider) && instance instanceof Push) {
                    analytics.pushDispatcher = (Push) instance;
                }
            }
        } else {
            App.getLog().d("Couldn't initialise analytics provider %s: not available", className);
        }
    }

    /**
     * Reads preferences only while the static cache is null; after that the cached value is
     * returned until updateNotificationStatus replaces it.
     */
    public static String getActiveNotificationState() {
        if (activeNotificationState == null) {
            activeNotificationState = getSharedPreferences().getString("com.altero.bolt.notificationAllowedStatus", "unknown");
        }

        return activeNotificationState;
    }

    /**
     * Reads the current system setting and compares it with the stored value. On a change it
     * writes synchronously with commit and then tracks the new state. On a first run the stored
     * "unknown" always differs, so one event is sent.
     */
    private void updateNotificationStatus() {
        activeNotificationState = NotificationManagerCompat.from(getContext()).areNotificationsEnabled() ? "authorised" : "denied";
        String previousValue = getSharedPreferences().getString("com.altero.bolt.notificationAllowedStatus", "unknown");
        if (!activeNotificationState.equals(previousValue)) {
            // Notification status has changed - send analytics event
            getSharedPreferences().edit().putString("com.altero.bolt.notificationAllowedStatus", activeNotificationState).commit();
            analytics.trackNotificationStatusChange(activeNotificationState);
        }
    }

    /**
     * Needs the context stored by init.
     */
    public static int getVersionCode() {
        return App.INSTANCE.applicationContext.getResources().getInteger(R.integer.app_version_code);
    }

    public static Context getContext() { return App.INSTANCE.applicationContext; }
    /**
     * Passing null clears the reference; otherwise only a weak reference is kept, so the activity
     * can still be collected.
     */
    public static void setForegroundActivity(Activity activity) {
        if (activity == null) {
            App.INSTANCE.foregroundActivity = null;
        }
        else {
            App.INSTANCE.foregroundActivity = new WeakReference<>(activity);
        }
    }
    /**
     * Null when no activity was set or the last one has been collected.
     */
    public static Activity foregroundActivity() {
        return App.INSTANCE.foregroundActivity != null ? App.INSTANCE.foregroundActivity.get() : null;
    }
    public static void setTopmostActivity(Activity activity) {
        if (activity == null) {
            App.INSTANCE.topmostActivity = null;
        }
        else {
            App.INSTANCE.topmostActivity = new WeakReference<>(activity);
        }
    }
    public static Activity topmostActivity() {
        return App.INSTANCE.topmostActivity != null ? App.INSTANCE.topmostActivity.get() : null;
    }

    /**
     * On the main thread the runnable runs before this returns; on other threads it is queued, so
     * callers cannot rely on it having run yet.
     */
    public static void runOnMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Always queued, even when called on the main thread, and runs no sooner than the given delay.
     */
    public static void runDelayedOnMainThread(Runnable r, int delayMilliseconds) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMilliseconds);
    }

    /**
     * Null until init or initForTesting sets UserDefaults.settings.
     */
    public static SharedPreferences getSharedPreferences() { return UserDefaults.settings; }
    public static AudioPreferences getAudioPreferences() { return App.INSTANCE.audioPreferences; }
    public static Log getLog() { return App.INSTANCE.log; }
    public static LocalBroadcastManager getBroadcastManager() { return App.INSTANCE.localBroadcastManager; }

    public static URLRewriter getURLWriter() { return App.INSTANCE.urlRewriter; }
    public static CatalogFeed getCatalogFeed() { return App.INSTANCE.catalogFeed; }
    public static BoltConfig getConfig() { return INSTANCE.config; }
    public static Share getShare() { return INSTANCE.share; }
    public static NewDownloader getDownloader() { return INSTANCE.downloader; }
    public static EditionLibrary getEditionLibrary() { return INSTANCE.editionLibrary; }
    public static AnalyticsDispatcher getAnalytics() { return INSTANCE.analytics; }

    public static AdProvider getAdProvider() { return INSTANCE.adProvider; }

    public static Device getDevice() { return INSTANCE.device; }
    /**
     * The dark theme is used only when one was loaded and the app is currently in dark mode.
     */
    public static BoltTheme getTheme() {
        return INSTANCE.darkTheme != null && AppUtils.isAppInDarkmode() ? INSTANCE.darkTheme : INSTANCE.theme;
    }

    public static Auth getAuth() { return INSTANCE.auth; }

    public static PaywallManager getPaywallManager() { return INSTANCE.paywallManager; }

    public static String getNoxyBaseUrl() { return INSTANCE.noxyBaseUrl; }

    public static String getBoltTimelineHtmlUrl() { return INSTANCE.boltTimelineHtmlUrl; }
    public static String getBoltStorefrontHtmlUrl() { return INSTANCE.boltStorefrontHtmlUrl; }
    public static String getBoltPropertiesUrl() { return INSTANCE.boltPropertiesUrl; }

    /**
     * Reads the downloader's cached copy of the page, not the network, and returns group 1 of the
     * first matching line. A missing or unreadable file gives an empty result;
     * UncheckedIOException is caught too, because the lines from Files.lines throw it while being
     * read.
     */
    private static Optional<String> extractBoltTimelineVersionFrom(String name) {
        final HttpUrl url = HttpUrl.parse(name);
        final File file = INSTANCE.downloader.getCache().cacheFileFor(url);
        try (Stream<String> lines = Files.lines(file.toPath())) {
            return lines
                    .flatMap(at -> {
                        Matcher results = boltTimelineVersionRegex.matcher(at);
                        if (results.find())
                            return Optional.of(results.group(1)).stream();
                        return Stream.empty();
                    })
                    .findFirst();
        } catch (IOException | UncheckedIOException e) {
            return Optional.empty();
        }
    }

    /**
     * Reads both cached pages on every call, keeps the larger version by
     * StringUtils.versionCompare and stores it in the memo. If neither page yields a version, the
     * memo becomes null and "???" is returned.
     */
    public static String getBoltTimelineOrStorefrontVersion() {
        memoizedBoltTimelineOrStorefrontVersion = Stream.of(extractBoltTimelineVersionFrom(getBoltTimelineHtmlUrl()), extractBoltTimelineVersionFrom(getBoltStorefrontHtmlUrl()))
                .flatMap(Optional::stream)
                .max(StringUtils::versionCompare)
                .orElse(null);

        return getMemoizedBoltTimelineOrStorefrontVersion();
    }

    /**
     * Cheap read of the last result without touching files; "???" until a version has been found.
     */
    public static String getMemoizedBoltTimelineOrStorefrontVersion() {
        return memoizedBoltTimelineOrStorefrontVersion != null ? memoizedBoltTimelineOrStorefrontVersion : "???";
    }

    /**
     * Host and platform come from string resources and the version is one path segment; version 7,
     * for example, gives a path starting /bolt/config/7/ followed by the platform name and
     * bundle.zip.
     */
    public static String getConfigurationUrlForVersion(int configVersion) {
        String url = "https://" + INSTANCE.applicationContext.getString(R.string.config_domain) + "/bolt/config/" + configVersion + "/" + getContext().getString(R.string.platform) + "/bundle.zip";
        return url;
    }

    /**
     * Built on the live source base URL, not on the local server URL.
     */
    public static String getSearchUrl(String feedName, String slug) {
        return INSTANCE.sourceBaseUrl + "/search/item/" + feedName + "/" + slug + ".json";
    }

    public static String getLiveDomain() {
        return INSTANCE.config.liveDomain;
    }

    /**
     * Locking and then unlocking blocks until init releases the lock. On init's own thread the
     * lock is re-entrant, so this returns at once; it also returns at once before init has taken
     * the lock.
     */
    public static void awaitReady() {
        INSTANCE.startupLock.lock();
        INSTANCE.startupLock.unlock();
    }

    /**
     * Also true before init has started, since the lock is only held while init runs.
     */
    public static boolean isReady() {
        return !INSTANCE.startupLock.isLocked();
    }

    /**
     * Union of the selected entries of every timeline set; an entry selected in two sets appears
     * once.
     */
    public static HashSet<String> getTimelineSets() {
        HashSet<String> sets = new HashSet<>();
        for (BoltConfig.TimelineSet set : App.getConfig().timelineSets.values()) {
            sets.addAll(set.getSelected());
        }
        return sets;
    }

    /**
     * The downloader reads the code only during init, so the header changes at the next init.
     */
    public static void setAdminModeCode(String code) {
        UserDefaults.settings.edit().putString("com.altero.pugpigbolt.adminmodecode", code).apply();
    }

    public static String getAdminModeCode() {
        return UserDefaults.settings.getString("com.altero.pugpigbolt.adminmodecode", "");
    }

    public static boolean isConfigurationModeActive() {
        return UserDefaults.settings.getBoolean("com.altero.pugpigbolt.configurationmode", false);
    }

    public static void setConfigurationModeActive(boolean active) {
        UserDefaults.settings.edit().putBoolean("com.altero.pugpigbolt.configurationmode", active).apply();
    }

    /**
     * 0 is the stock bundle that init falls back to when a dynamic bundle fails to load.
     */
    public static int activeConfigurationVersion() {
        int activeConfig = UserDefaults.settings.getInt("com.altero.pugpigbolt.activeConfigurationVersion", 0);
        return activeConfig;
    }

    public static void setActiveConfigurationVersion(int activeConfigurationVersion) {
        UserDefaults.settings.edit().putInt("com.altero.pugpigbolt.activeConfigurationVersion", activeConfigurationVersion).apply();
    }

    /**
     * Text scale factor, 1.0 by default; stored as a float, so setActiveFontSize narrows the
     * double it receives.
     */
    public static double activeFontSize() {
        return UserDefaults.settings.getFloat("com.altero.pugpigbolt.fontsize", 1.0f);
    }

    /**
     * Broadcast only after the value is saved, so receivers reading activeFontSize get the new
     * size.
     */
    public static void setActiveFontSize(double text_sizing) {
        UserDefaults.settings.edit().putFloat("com.altero.pugpigbolt.fontsize", (float)text_sizing).apply();
        AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.TextSizeChanged, null);
    }

    /**
     * An AppCompatDelegate night mode constant that follows the system by default; init applies it
     * only when dark mode is available, and setUserDarkmodeSetting only stores the value.
     */
    public static int userDarkmodeSetting() {
        return UserDefaults.settings.getInt("com.altero.pugpigbolt.darkmode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    public static void setUserDarkmodeSetting(int userDarkMode) {
        UserDefaults.settings.edit().putInt("com.altero.pugpigbolt.darkmode", userDarkMode).apply();
    }

    /**
     * phoneOnly locks portrait only where the is_phone resource is true; every other setting
     * leaves rotation free.
     */
    public static boolean isPortraitLocked() {
        switch (getConfig().portraitLocking) {
            case phoneOnly:
                return getContext().getResources().getBoolean(R.bool.is_phone);
            default:
                return false;
        }
    }

    /**
     * Recorded only when Firebase is available; otherwise the exception is dropped.
     */
    public static void trackNonFatalException(Exception e) {
        if (AppFirebase.isFirebaseAvailable()) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Gets a cache file.
     *
     * Creates a new subdirectory.
     * will try external first, and fallback to internal.
     * @param path The subdir to use.
     */
    public static File getCacheFile(String path) {
        // Success is judged by exists() rather than by the result of mkdirs, so a directory that
        // is already there counts. The method returns null when both the external and internal
        // attempts fail.
        File dir = null;

        File maybeDir = INSTANCE.applicationContext.getExternalCacheDir();
        if (maybeDir != null ) {
            dir = new File(FileUtils.appendPath(maybeDir.getAbsolutePath(), path));
            dir.mkdirs();
            if (!dir.exists()) {
                dir = null;
            }
        }
        // Reached when there is no external cache dir or its subdirectory could not be made.
        if (dir == null) {
            getLog().w("External Cache directory unavailable");
            File internal = INSTANCE.applicationContext.getCacheDir();
            if (internal != null) {
                dir = new File(FileUtils.appendPath(internal.getAbsolutePath(), path));
                dir.mkdirs();
                if (!dir.exists()) {
                    dir = null;
                }
            }
        }
        if (dir == null) {
            getLog().w("Cache directory unavailable");
        }
        return dir;
    }

    /**
     * A path under the internal files directory; nothing is created on disk.
     */
    public static File getInternalFilesDir(String path) {
        return INSTANCE.getInternalFile(INSTANCE.applicationContext, path);
    }

    /**
     * Nothing happens when the feed has no store product id or the feed cannot be found. If no
     * activity is in the foreground yet, one retry is scheduled after 500 ms with shouldRetry
     * false, so there are at most two attempts. The analytics event is sent just before the
     * purchase starts.
     */
    private void buyFeedId(String feedId, boolean shouldRetry) {
        String productId = getAuth().storeProductId(feedId);

        if (TextUtils.isEmpty(productId)) {
            return;
        }

        getCatalogFeed().getFeedByFeedId(feedId, feed -> {
            if (feed == null) {
                return;
            }

            Activity activity = App.foregroundActivity();
            if (activity == null) {
                if (shouldRetry) {
                    // No foreground activity yet - retry once after a short delay.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> buyFeedId(feedId, false), 500);
                }
                return;
            }

            getAnalytics().trackSinglePurchaseSelected(productId, null);
            getAuth().storePurchase(activity, feed);
        });
    }

    /**
     * Where a deep link came from: name and story go to analytics events, while tabGroup and
     * filterGroup go as extras to the tab container.
     */
    public static class DeepLinkSource {
        public final Story story;
        public final String name;
        public final String filterGroup;
        public final String tabGroup;

        public DeepLinkSource(String name) {
            this(name, null);
        }

        public DeepLinkSource(String name, Story story) {
            this(name, story, null, null);
        }

        public DeepLinkSource(String name, Story story, String tabGroup, String filterGroup) {
            this.name = name;
            this.story = story;
            this.tabGroup = tabGroup;
            this.filterGroup = filterGroup;
        }
    }

    /**
     * Uses a source named "DeepLink" with no story or groups.
     */
    public static boolean handleDeepLink(final Context callerContext, final Uri deepLink, final boolean providesBack) {
        return handleDeepLink(callerContext, deepLink, new DeepLinkSource("DeepLink"), providesBack);
    }

    // Returns true if deep link handled internally, false o/w
    public static boolean handleDeepLink(final Context callerContext, final Uri deepLink, DeepLinkSource deepLinkSource, final boolean providesBack) {

        // Returns true when something was opened or the link counts as handled. When providesBack
        // is true, a TabContainerActivity is placed under the target so back leads to the tabs.
        // Several dead ends return !providesBack, so without that flag the link counts as handled
        // even though nothing opened.
        if (deepLink == null) {
            return false;
        }

        //analytics deep link handling - early return if handled
        if (App.INSTANCE.analytics.openUri(callerContext, deepLink) ||
            (App.INSTANCE.consentProvider instanceof DeeplinkHandler && ((DeeplinkHandler) App.INSTANCE.consentProvider).openUri(callerContext, deepLink))) {

            // An analytics or consent handler took the link, so no routing is done here.
            return true;
        }

        // Proxy/abstracted deep link handling
        if (WebServer.isProxyUrl(deepLink) && App.getURLWriter() != null) {
            // A link to the local server is turned back into its source URL and the whole method
            // runs again on it with the same source and flags. If the rewrite gives an empty
            // string, handling goes on with the local link.
            String baseUrl = App.getURLWriter().sourceURL(deepLink.toString());
            if (!TextUtils.isEmpty(baseUrl)) {
                Uri abstractedDeepLink = Uri.parse(baseUrl);
                App.getLog().i("handling deeplink: rewrote local > remote %s", deepLink);
                return handleDeepLink(callerContext, abstractedDeepLink, deepLinkSource, providesBack);
            }
        }

        // incoming link
        App.getLog().i("handling deeplink %s", deepLink);

        // A forced external URL skips internal routing even where the config would open it
        // internally.
        boolean forceExternal = App.getConfig().isForcedExternalUrl(deepLink.toString());

        // Determine where to navigate to - simply log and finish if we have nowhere to go
        String path = deepLink.getPath() != null ? deepLink.getPath() : "";
        // Set by the branches below and started at the end; it stays null where a branch starts
        // activities itself or finds nothing to open.
        Intent launchIntent = null;
        if (!forceExternal && App.INSTANCE.config.shouldOpenInternally(deepLink)) {
            // Home, index, timeline and storefront links have nothing specific to open, so they
            // fall through to the end and return false.
            if (path.equals("") ||
                path.equals("/") ||
                path.equals("/index.html") ||
                path.equals(BOLT_TIMELINE_PATH) ||
                path.equals(BOLT_STOREFRONT_PATH)) {
                // Generic / mobile link
                App.getLog().i("non-content app open deeplink %s", deepLink);
            } else if (path.equals("/t") || path.startsWith("/t/")) {
                // "/t/news/feed1" splits into "", "t", "news", "feed1", giving tab "news" and, for
                // timeline or storefront tabs, feed "feed1". A plain "/t" yields two parts, so the
                // tab name stays null and is looked up as null.
                String[] parts = path.split("/");

                String selectedTabName = null;
                if (parts.length > 2) {
                    selectedTabName = parts[2];
                }
                // A null result means no such tab, which the else branch further down handles.
                BoltConfig.CustomTab tab = App.getConfig().tab(selectedTabName);
                String selectedFeedId = null;
                String selectedContentId = null;
                String webEncodedQuery = null;
                Intent followOnIntent = null;
                if (tab != null) {
                    switch (tab.type) {
                        case timeline:
                            if (parts.length > 3) {
                                selectedFeedId= parts[3];
                            }
                            // Timeline links carry the story id in the fragment, so
                            // "/t/news/feed1#s42" selects story "s42".
                            selectedContentId = deepLink.getEncodedFragment();
                            break;
                        // The fourth path segment names a row of the tab's menu; the first row
                        // whose name matches gets a follow-on intent that opens on top of the tab.
                        case settings:
                            if (tab.parameters != null) {
                                String requestedId = null;
                                if (parts.length > 3) {
                                    requestedId = parts[3];
                                }
                                JSONArray menu = tab.parameters.optJSONArray("menu");
                                if (menu != null && requestedId != null) {
                                    for (int i = 0; i < menu.length(); i++) {
                                        JSONObject row = menu.optJSONObject(i);
                                        String rowName = row.optString("name", "");
                                        String rowType = row.optString("type", "");
                                        if (rowName.equals(requestedId)) {
                                            followOnIntent = SettingsFragment.intentForField(rowName, selectedTabName, rowType, callerContext, deepLink);
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        // The link's query goes to the web tab unchanged, still encoded.
                        case webview:
                            webEncodedQuery = deepLink.getEncodedQuery();
                            break;
                        case storefront:
                            if (parts.length > 3) {
                                selectedFeedId = parts[3];
                            }
                            break;
                    }

                    // Hidden tabs are not shown in the tab container, so they open in
                    // ExternalTabActivity, with any settings follow-on intent after it.
                    if (tab.hidden) {
                        // Construct intent to hidden tab.
                        List<Intent> intents = new ArrayList<>(Collections.singleton(ExternalTabActivity.Companion.createIntent(
                                callerContext,
                                selectedTabName,
                                selectedFeedId,
                                selectedContentId,
                                webEncodedQuery)));

                        if (followOnIntent != null) {
                            intents.add(followOnIntent);
                        }

                        // With back support a tab container sits beneath the hidden tab; otherwise
                        // the intents start from the caller as they are.
                        if (providesBack) {

                            TaskStackBuilder b = TaskStackBuilder.create(callerContext).addNextIntent(new Intent(callerContext, TabContainerActivity.class));
                            for (Intent i : intents) {
                                b.addNextIntent(i);
                            }
                            b.startActivities();

                        } else {
                            callerContext.startActivities(intents.toArray(new Intent[0]));
                        }

                    } else {
                        // Construct intent to (visible) tab
                        Intent i = new Intent(callerContext, TabContainerActivity.class);
                        // Visible tabs open inside the tab container, which receives the tab,
                        // feed, story, query and groups as these extras.
                        i.putExtra("TCSA_SELECTED_TAB_NAME", selectedTabName);
                        i.putExtra("TCSA_SELECTED_FEED_ID", selectedFeedId);
                        i.putExtra("TCSA_SELECTED_STORY_ID", selectedContentId);
                        i.putExtra("WEB_ENCODED_QUERY", webEncodedQuery);
                        i.putExtra("TAB_GROUP", deepLinkSource.tabGroup);
                        i.putExtra("FILTER_GROUP", deepLinkSource.filterGroup);

                        TaskStackBuilder b = TaskStackBuilder.create(callerContext).addNextIntent(i);
                        if (followOnIntent != null) {
                            b.addNextIntent(followOnIntent);
                        }
                        b.startActivities();
                    }

                    App.getLog().i("timeline group deeplink %s", deepLink);
                    return true;
                }
                else {
                    // For an unknown tab the link counts as handled without back support; with it,
                    // the method falls through and returns false.
                    App.getLog().i("unrecognised timeline group deeplink %s", deepLink);
                    if (!providesBack) {
                        return true;
                    }
                }
            } else if (path.startsWith("/d/id-")) {
                // "/d/id-" is six characters, so "/d/id-abc" yields "abc". This branch must stay
                // before the plain "/d/" one, which would also match. An empty id falls through to
                // return false whatever providesBack is.
                String dynamicId = path.substring(6);
                if (!TextUtils.isEmpty(dynamicId)) {
                    Intent i = new Intent(callerContext, TabContainerActivity.class);
                    i.putExtra("TIMELINE_DYNAMIC_ID", dynamicId);
                    i.putExtra("TAB_GROUP", deepLinkSource.tabGroup);
                    i.putExtra("FILTER_GROUP", deepLinkSource.filterGroup);
                    if (providesBack) {
                        TaskStackBuilder.create(callerContext).addNextIntent(i).startActivities();
                    }
                    else {
                        callerContext.startActivity(i);
                    }
                    return true;
                }
            } else if (path.startsWith("/d/")) {
                // "/d/sport" gives "sport", while "/d/" gives an empty name.
                String dynamicName = path.substring(3);
                if (TextUtils.isEmpty(dynamicName)) {
                    //Nothing following dynamic flag, do nothing
                    if (!providesBack) {
                        return true;
                    }
                } else {
                    Intent i = new Intent(callerContext, TabContainerActivity.class);
                    if (!TextUtils.isEmpty(dynamicName)) {
                        i.putExtra("TIMELINE_DYNAMIC", dynamicName);
                        i.putExtra("TAB_GROUP", deepLinkSource.tabGroup);
                        i.putExtra("FILTER_GROUP", deepLinkSource.filterGroup);
                    }
                    if (providesBack) {
                        TaskStackBuilder.create(callerContext).addNextIntent(i).startActivities();
                    } else {
                        callerContext.startActivity(i);
                    }
                    return true;
                }
            } else if (path.startsWith("/c/")) {
                // "/c/voucher/ABC" splits into "", "c", "voucher", "ABC", so the operation is
                // "voucher" and the parameter "ABC". An unknown operation leaves launchIntent null
                // and ends in false.
                String[] parts = path.split("/");
                String operation = parts.length > 2 ? parts[2] : null;
                String param1 = parts.length > 3 ? parts[3] : null;

                if (operation != null) {
                    switch (operation) {
                        case "signin":
                            // A user already authorised by a third party has nothing to sign in
                            // to.
                            if (!App.getAuth().isAuthorisedByThirdParty()) {
                                App.getAnalytics().trackLoginSelected(deepLinkSource.story, deepLinkSource.name);
                                launchIntent = App.getAuth().getLoginIntent(callerContext);
                            } else {
                                return !providesBack;
                            }
                            break;
                        case "voucher":
                            // A missing code is passed on as an empty string.
                            String code = parts.length > 3 ? parts[3] : "";
                            launchIntent = App.getAuth().getVoucherCodeIntent(callerContext, code);
                            break;
                        case "buy":
                            // The purchase runs asynchronously once the feed loads, so the return
                            // value here does not depend on it.
                            App.INSTANCE.buyFeedId(parts.length > 3 ? parts[3] : "", true);
                            return !providesBack;
                        case "verify":
                            App.getAuth().verifySubscriptions();
                            return !providesBack;
                        case "register":
                            launchIntent = App.getAuth().getAuthRegisterIntent(callerContext);
                            // With no register screen available there is nothing to open.
                            if (launchIntent == null) {
                                return !providesBack;
                            }
                            break;
                        case "onboarding":
                            launchIntent = new Intent(callerContext, OnboardingActivity.class);
                            break;
                        case "timelineset":
                            if (param1 != null) {
                                launchIntent = FeedSelectActivity.create(callerContext, param1);
                            }
                            break;
                        // "/c/logs/send" sends the logs, and any other logs link opens the log
                        // screen. Both happen 500 ms later on the main thread, and launchIntent
                        // stays null, so this call returns false.
                        case "logs":
                            // Log screen on demand, delayed in case we are in an animation to this page.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                Activity foreground = App.foregroundActivity();
                                if (foreground != null) {
                                    if (parts.length >= 4 && parts[3].equalsIgnoreCase("send")) {
                                        LogActivity.Companion.sendLogsInfo(foreground, true);
                                    } else {
                                        callerContext.startActivity(new Intent(foreground, LogActivity.class));
                                    }
                                }
                            }, 500);
                            break;
                        case "analyticstracking":
                            launchIntent = new Intent(callerContext, AnalyticsConsentActivity.class);
                            break;
                        case "search": {
                            launchIntent = new Intent(callerContext, WebContentActivity.class);
                            launchIntent.putExtra("TITLE", StringUtils.getLocalisableString(R.string.screen_title_search));
                            launchIntent.putExtra("SCREENNAME", "/search");
                            launchIntent.putExtra("SOURCE", "Search");
                            launchIntent.putExtra("THEME_BACKGROUND", App.getTheme().search_backgroundColour);
                            launchIntent.putExtra("THEME_TOOLBARTINT", App.getTheme().search_toolbar_tintColour);
                            launchIntent.putExtra("THEME_TOOLBARBACKGROUND", App.getTheme().search_toolbar_backgroundColour);
                            launchIntent.putExtra("THEME_TOOLBARFONT", "search_toolbar_titleFont");

                            // "/c/search?q=tax" loads bolt_search.html on the source base URL with
                            // "?q=tax" appended; without a query the page loads bare.
                            String query = deepLink.getEncodedQuery();
                            query = query != null ? "?" + query : "";
                            launchIntent.setData(Uri.parse(App.INSTANCE.sourceBaseUrl + "/bolt_search.html" + query));
                            break;
                        }
                        case "subscribe":
                            // Users who are not eligible get nothing, so the method ends in false.
                            if (App.getAuth().isEligibleForStoreSubscriptionPurchase()) {
                                launchIntent = new Intent(callerContext, SubscribeActivity.class);
                            }
                            break;
                        case "audioplayer":
                            launchIntent = new Intent(callerContext, AudioPlayerActivity.class);
                            break;
                        case "custom_icon":
                            launchIntent = new Intent(callerContext, CustomIconsActivity.class);
                            break;
                        case "pushpermissions":
                            // Needs both a push dispatcher and a BaseActivity in front; otherwise
                            // it returns false.
                            Push providerInstance = App.getAnalytics().pushDispatcher;
                            Activity foregroundActivity = App.foregroundActivity();
                            if (providerInstance != null && foregroundActivity instanceof BaseActivity) {
                                // Once the permission is denied, this app's settings page opens so
                                // the user can allow notifications there; otherwise the push
                                // provider asks for the permission.
                                if (ContextCompat.checkSelfPermission(foregroundActivity, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_DENIED) {
                                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    intent.setData(Uri.parse("package:" + foregroundActivity.getPackageName()));
                                    foregroundActivity.startActivity(intent);
                                } else {
                                    providerInstance.requestPermission((BaseActivity) foregroundActivity);
                                }
                                return true;
                            } else {
                                return false;
                            }
                    }
                }
            } else {
                // Open deep link
                App.getLog().i("opening deeplink content %s", deepLink);
                // Any other internal path is treated as content and passed whole to
                // ContentActivity.
                launchIntent = new Intent(callerContext, ContentActivity.class);
                launchIntent.putExtra("DEEP_LINK", deepLink.toString());
                launchIntent.putExtra("SOURCE_SCREEN", "/Deeplink");
            }
        } else {
            // Email links are launched directly and count as handled.
            if ("mailto".equalsIgnoreCase(deepLink.getScheme())) {
                UriUtils.launchUri(callerContext, deepLink, true);
                return true;
            }
            // Case-insensitive prefix check against the local server base URL.
            if (deepLink.toString().toLowerCase().startsWith(App.getNoxyBaseUrl().toLowerCase())) {
                // Local server URLs are not opened externally
                return false;
            }

            // May return null, which the log below records as the link opening this app again.
            launchIntent = UriUtils.getLaunchUriIntent(deepLink, forceExternal, false);

            if (launchIntent != null) {
                App.getAnalytics().trackExternalLinkOpened(deepLink.toString(), deepLinkSource.name, deepLinkSource.story, null, deepLinkSource.tabGroup, deepLinkSource.filterGroup);
                App.getLog().i("opening deeplink externally %s", deepLink);
            } else {
                App.getLog().i("opening deeplink externally aborted (self opening) %s", deepLink);
            }
        }

        // Shared tail for every branch that only set launchIntent.
        if (launchIntent != null) {
            // Start parent activity and push the launch intent on top
            if (providesBack) {
                // The tab container goes beneath the target so back returns to the tabs.
                TaskStackBuilder.create(callerContext).addNextIntent(new Intent(callerContext, TabContainerActivity.class)).addNextIntent(launchIntent).startActivities();
            } else {
                callerContext.startActivity(launchIntent);
            }
            // Activity handled open by another intent (don't do anything else)
            return true;
        }

        // Nothing was opened; the caller may handle the link another way.
        return false;
    }

}
