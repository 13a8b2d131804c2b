/*
 * Keeps a remotely published bundle of config, theme and string files, downloads new versions on
 * request and decides at start-up which version to use, with 0 meaning the built-in resources.
 * loadDynamicBundle builds the single shared instance, reads the persisted active version, then
 * validates that bundle and applies its strings. updateBundle fetches a properties JSON and picks
 * a version from it; when that version is new and its zip is stale in the cache, it downloads,
 * unzips and validates the zip and installs it under Bundles/<version>. The isUpdatingBundle flag,
 * guarded by lock, lets one update run at a time and makes applyActiveBundle decline while it is
 * set. The flag is cleared either in updateBundle or in the last download callback that was
 * started.
 */
package com.altero.pugpig.net;

import android.text.TextUtils;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;

public class PPDynamicBundleManager
{
    /**
     * Version chosen for use and persisted in bundleconfig; 0 selects the built-in resources. An
     * update can raise it while the app runs, ahead of loadedBundleVersion.
     */
    private long activeBundleVersion;

    /**
     * Version whose strings were applied in this process; stays 0 until applyActiveBundleImpl
     * succeeds, so a value differing from activeBundleVersion marks an installed but not yet
     * applied bundle.
     */
    private long loadedBundleVersion;

    /**
     * When true, updates refetch the properties file even if cached and read latest_version
     * instead of active_version.
     */
    private boolean previewMode = false;

    /**
     * Set while a properties or bundle download is in flight; read and written under lock.
     */
    private boolean isUpdatingBundle = false;
    /**
     * Raised when a validated bundle becomes active and consumed once by loadLocalizingBundle.
     */
    private boolean newContentsAvailable = false;
    /**
     * Host for all remote config URLs; null when the resource string is empty, which turns
     * updateBundle into a no-op.
     */
    private String domain = null;

    private PPDynamicBundleManager()
    {
        domain = Application.context().getString(R.string.pugpig_remote_config_domain);
        if (TextUtils.isEmpty(domain))
        {
            domain = null;
        }

        // Both directories are created up front so the cache and later moves into Bundles have
        // somewhere to write.
        FileManager.createDirectoryAtPath(bundlePath(), true);
        FileManager.createDirectoryAtPath(basePath(), true);
        // The cache is rooted at PPAppBundles itself, so downloaded zips and the properties file
        // sit beside Bundles, Working and bundleconfig.
        this.cache = new PPFileURLCache(basePath());
    }

    /**
     * Returns false without applying anything while an update holds isUpdatingBundle.
     */
    public static boolean applyActiveBundle(boolean identical)
    {
        PPDynamicBundleManager manager;
        synchronized(PPSharedDynamicBundleManager.lock)
        {
            manager = PPSharedDynamicBundleManager;
            if (manager.isUpdatingBundle) return false;
        }

        return manager.applyActiveBundleImpl(identical);
    }

    private boolean applyActiveBundleImpl(boolean identical)
    {
        // Applies only when a positive version is active and either identical forces it or it
        // differs from the loaded one. Example: active 7, loaded 7, identical false skips; with
        // identical true it revalidates and reloads version 7.
        if (this.activeBundleVersion>0 && (identical || this.loadedBundleVersion != this.activeBundleVersion))
        {
            String bundlePath = bundlePathForVersion(activeBundleVersion);
            if (bundlePath!=null) {
                if (validateBundle(bundlePath)) {
                    // The flag must be set first, because loadLocalizingBundle only acts when it
                    // is set and then reads this bundle's strings.xml through pathForResource.
                    this.newContentsAvailable = true;

                    PPDynamicBundleManager.loadLocalizingBundle();

                    PPLog.Log("PPDynamicBundleManager: Dynamic bundle %s loaded on startup", this.activeBundleVersion);

                    this.loadedBundleVersion = this.activeBundleVersion;
                    return true;
                } else {
                    PPLog.Log("PPDynamicBundleManager: WARNING: Dynamic bundle %s failed to load on startup; falling back to defaults", this.activeBundleVersion);

                    // Revert the active bundle version to loadedBundleVersion
                    this.activeBundleVersion = this.loadedBundleVersion;

                    // Persisting the reverted version keeps the next start from trying the failed
                    // bundle again. Example: active 12 failing on a first start becomes 0, so
                    // bundleconfig is deleted.
                    this.synchronize();
                }
            }
        }

        return false;
    }


  private String basePath()
    {
        return StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "PPAppBundles");
    }

  private String bundlePath()
    {
        return StringUtils.stringByAppendingPathComponent(basePath(), "Bundles");
    }

  private String bundlePathForVersion(long version)
    {
        // The folder name is the decimal version, e.g. version 42 gives Bundles/42;
        // clearOldBundles reads that name back as the version.
        return StringUtils.stringByAppendingPathComponent(bundlePath(), StringUtils.machineFormat("%s", version));
    }

  /**
   * Deletes every folder in Bundles except those of the active and loaded versions, and removes
   * each deleted version's config.zip from the cache so it no longer counts as fresh and would be
   * downloaded again.
   */
  private void clearOldBundles()
  {
      String activePath = bundlePathForVersion(activeBundleVersion);
      String loadedPath = bundlePathForVersion(loadedBundleVersion);

      for (String lastPath: FileManager.contentsOfDirectoryAtPath(bundlePath()))
      {
          String fullPath = StringUtils.stringByAppendingPathComponent(bundlePath(), lastPath);

          if (TextUtils.equals(fullPath, activePath) || TextUtils.equals(fullPath, loadedPath))
          {
              continue;
          }

          FileManager.removeItemAtPath(fullPath);

          String version = StringUtils.stringLastPathComponent(fullPath);
          // Must build the same URL as updateConfigurationWithVersion so the cache entry removed
          // is the one that held this version's zip.
          URL url = URLUtils.URLWithString(StringUtils.machineFormat("https://%s/publish/config/%s/%s/config.zip", domain, version, PPConfig.sharedConfig().storeName()));

          PPSharedDynamicBundleManager.cache.removeURL(url);

          PPLog.Log("PPDynamicBundleManager: Clearing unused bundle %s", version);
      }
  }

    private String configPath()
    {
        return StringUtils.stringByAppendingPathComponent(basePath(), "bundleconfig");
    }

    private void init()
    {
        // The config must load first so applyActiveBundle sees the persisted version; true applies
        // it even when it matches the loaded one.
        loadConfig();
        applyActiveBundle(true);
    }

    private void loadConfig()
    {
        Dictionary config = Dictionary.withContentsOfFile(configPath());
        if (config != null)
        {
            // The stored value is read as a Long, as synchronize writes it; 0 or below leaves the
            // version at 0.
            Long version = (Long) config.objectForKey("activeBundleVersion");
            if (version!= null && version > 0)
            {
                this.activeBundleVersion = version;
            }
        }
    }

    public static void loadDynamicBundle()
    {
        // Every static accessor dereferences the shared instance, so this must run before any of
        // them; calling it again replaces the instance and all its state.
        PPSharedDynamicBundleManager = new PPDynamicBundleManager();
        PPSharedDynamicBundleManager.init();
    }

    private static final String CONFIG_PLIST_PATH = "assets/Config.plist";
    private static final String STRINGS_XML_PATH = "res/values/strings.xml";
    private static final String THEME_PLIST_PATH = "assets/Theme.plist";

    /**
     * Parses a strings.xml style file into name-to-text pairs; returns null when the query yields
     * no nodes, and a repeated name keeps its last value.
     */
    private Map<String,String> loadLocalizedStringsFromFile(String filename)
    {
        Map<String,String> strings = null;

        byte[] data = DataUtils.dataWithContentsOfFile(filename);
        XMLDOMParser parser = new XMLDOMParser(data);
        Node[] values = parser.nodesFromQuery("resources/string");

        if (values != null) {
            strings = new HashMap<String, String>();

            for (Node value: values)
            {
                String key = value.getAttributes().getNamedItem("name").getTextContent();
                String entry = value.getTextContent();
                strings.put(key, entry);
            }
        }

        return strings;
    }

    public static boolean loadLocalizingBundle()
    {
        // Returns true whenever the flag was set, even when no strings were found; the current
        // overrides are replaced only by a non-empty map.
        if (PPSharedDynamicBundleManager.newContentsAvailable)
        {
            // Reset the new contents available flag no matter result
            PPSharedDynamicBundleManager.newContentsAvailable = false;

            // pathForResource yields null when the active bundle has no strings.xml.
            Map<String, String> results = PPSharedDynamicBundleManager.loadLocalizedStringsFromFile(PPDynamicBundleManager.pathForResource(STRINGS_XML_PATH));

            if (results != null && results.size() > 0) {
                StringUtils.localizedOverrides = results;
            }

            return true;
        }

        return false;
    }

    public static long loadedBundleVersion()
    {
        return PPSharedDynamicBundleManager.loadedBundleVersion;
    }

    public static String pathForResource(String filename)
    {
        // Resolves against the active version rather than the loaded one, so once an update
        // installs a bundle mid-session this already points at the new folder.
        String fullPath = StringUtils.stringByAppendingPathComponent(PPSharedDynamicBundleManager.bundlePathForVersion(PPSharedDynamicBundleManager.activeBundleVersion), filename);

        // Callers get null instead of a path when the bundle lacks the file.
        if (TextUtils.isEmpty(fullPath) || !FileManager.fileExistsAtPath(fullPath))
        {
            return null;
        }

        return fullPath;
    }

    public static boolean previewMode()
    {
        return PPSharedDynamicBundleManager.previewMode;
    }

    private final Object lock = new Object();
    private PPFileURLCache cache;

    public static void revertToDefaultBundle()
    {
        PPLog.Log("Forced reset to internal bundle");

        // A fresh instance drops all in-memory state, including the loaded version and the update
        // flag; with active 0, synchronize deletes bundleconfig and clearOldBundles keeps only a
        // Bundles/0 folder, removing every installed version.
        PPDynamicBundleManager.PPSharedDynamicBundleManager = new PPDynamicBundleManager();
        PPDynamicBundleManager.PPSharedDynamicBundleManager.activeBundleVersion = 0;
        PPDynamicBundleManager.PPSharedDynamicBundleManager.synchronize();
        PPDynamicBundleManager.PPSharedDynamicBundleManager.clearOldBundles();
    }

    public static void setPreviewMode(boolean previewMode)
    {
        // Only a real change starts an update, which then reads the properties key that belongs to
        // the new mode.
        if (previewMode != PPSharedDynamicBundleManager.previewMode) {
            PPSharedDynamicBundleManager.previewMode = previewMode;
            PPDynamicBundleManager.updateBundle();
        }
    }

    private void synchronize()
    {
        // A zero or negative version is stored as the absence of the file, which loadConfig reads
        // back as 0.
        if (activeBundleVersion > 0)
        {
            Dictionary config = new Dictionary();
            config.setObject(activeBundleVersion, "activeBundleVersion");
            config.writeToFile(configPath());
        }
        else
        {
            FileManager.removeItemAtPath(configPath());
        }
    }

    /**
     * Single shared instance used by every static method; set by loadDynamicBundle and replaced by
     * revertToDefaultBundle.
     */
    private static PPDynamicBundleManager PPSharedDynamicBundleManager = null;

  public static void updateBundle()
    {
        // Without a configured domain no remote URL can be built, so the update is skipped.
        if (PPSharedDynamicBundleManager.domain == null) return;

        // Check and set happen under one lock so two concurrent callers cannot both start an
        // update.
        synchronized(PPSharedDynamicBundleManager.lock)
        {
            if (PPSharedDynamicBundleManager.isUpdatingBundle) {
                return;
            }

            // Set the state to updating
            PPSharedDynamicBundleManager.isUpdatingBundle = true;
        }

        // updateProperties returns false when it fetched nothing; no callback will then clear the
        // flag, so it is cleared here.
        if (!PPSharedDynamicBundleManager.updateProperties()) {
            // If we didn't perform an update then reset the state
            // to allow future checks.
            synchronized(PPSharedDynamicBundleManager.lock)
            {
                PPSharedDynamicBundleManager.isUpdatingBundle = false;
            }
        }
    }

  private boolean updateConfigurationWithVersion(final long version)
    {
        // An already active version needs no install; the false result lets the properties
        // callback clear the update flag.
        if (this.activeBundleVersion == version)
        {
            PPLog.Log("PPDynamicBundleManager: NOT updating bundle %s (it's already active)", version);
            return false;
        }

        final URL url = URLUtils.URLWithString(StringUtils.machineFormat("https://%s/publish/config/%s/%s/config.zip", domain, version, PPConfig.sharedConfig().storeName()));
        // Only a stale cache entry starts a download; when fresh, false is returned and no
        // callback runs, so the properties callback clears the flag.
        boolean needsUpdate = PPSharedDynamicBundleManager.cache.isURLStale(url);

        if (needsUpdate)
        {
            PPLog.Log("PPDynamicBundleManager: Updating bundle %s from %s", version, url.toExternalForm());

            PPSharedDynamicBundleManager.cache.downloadURL(url, new RunnableWith<Boolean>() {
                @Override
                public void run(Boolean arg) {
                    if (arg) {
                        // A non-empty cached file is a newly downloaded zip; a zero-size one is
                        // the empty entry left after this version was installed earlier.
                        long size = FileManager.fileSize(PPSharedDynamicBundleManager.cache.filePathForURL(url));
                        if (size > 0) {

                            String workPath = workingPath();
                            // Working is emptied first so files from an earlier attempt cannot end
                            // up in the installed bundle.
                            FileManager.removeItemAtPath(workPath);
                            FileManager.createDirectoryAtPath(workPath, true);

                            if (PPSharedDynamicBundleManager.cache.unzipURL(url, workPath)) {
                                if (validateBundle(workPath)) {
                                    // The move happens only after validation, so an invalid zip
                                    // never reaches Bundles/<version> through this path.
                                    FileManager.moveItemAtPath(workPath, bundlePathForVersion(version));

                                    // Only the active version changes; loadedBundleVersion keeps
                                    // the running one, so the new strings apply on a later
                                    // applyActiveBundle, such as at the next start.
                                    PPSharedDynamicBundleManager.activeBundleVersion = version;
                                    PPSharedDynamicBundleManager.synchronize();

                                    newContentsAvailable = true;
                                    PPLog.Log("PPDynamicBundleManager: Bundle update %s installed and will be used on next restart", version);
                                } else {
                                    PPLog.Log("PPDynamicBundleManager: Bundle update %s failed with invalid bundle", version);
                                }
                            } else {
                                PPLog.Log("PPDynamicBundleManager: Bundle update %s failed: bad zip", version);
                            }

                            // The zip bytes are replaced with an empty cache entry whether or not
                            // the install succeeded; that zero size is what the branch below
                            // treats as already available.
                            PPSharedDynamicBundleManager.cache.setData(new byte[0], url);
                        } else {
                            PPSharedDynamicBundleManager.activeBundleVersion = version;
                            PPSharedDynamicBundleManager.synchronize();

                            newContentsAvailable = true;
                            PPLog.Log("PPDynamicBundleManager: Bundle update %s already available and will be used on next restart", version);
                        }
                    }

                    // Runs after every download outcome, failures included, and old bundles are
                    // pruned before the flag is released.
                    clearOldBundles();

                    synchronized (PPSharedDynamicBundleManager.lock) {
                        PPSharedDynamicBundleManager.isUpdatingBundle = false;
                    }
                }
            });
        }

        return needsUpdate;
    }

  private boolean updateProperties()
    {
        // Fetches Publish_properties.json at the domain root; in preview mode it is fetched even
        // when the cache holds a fresh copy.
        final URL url = URLUtils.URLWithString(StringUtils.machineFormat("https://%s/Publish_properties.json", domain));

        if (this.previewMode || PPSharedDynamicBundleManager.cache.isURLStale(url))
        {
            PPSharedDynamicBundleManager.cache.downloadURL(url, new RunnableWith<Boolean>() {
                @Override
                public void run(Boolean arg) {
                    // downloaded ends true only when a bundle download was started, whose own
                    // callback then clears the update flag.
                    boolean downloaded = true;
                    if (!arg) {
                        PPLog.Log("PPDynamicBundleManager: Properties update failed: fetch");
                        downloaded = false;
                    } else {
                        String filePath = PPSharedDynamicBundleManager.cache.filePathForURL(url);
                        if (TextUtils.isEmpty(filePath) || FileManager.fileSize(filePath) == 0) {
                            PPLog.Log("PPDynamicBundleManager: Properties update failed: empty");
                            downloaded = false;
                        } else {
                            byte[] data = DataUtils.dataWithContentsOfFile(filePath);
                            if (data == null) {
                                downloaded = false;
                            } else {
                                String content = StringUtils.stringWithData(data, "UTF-8");

                                try {
                                    JSONObject json = new JSONObject(content);

                                    // If we have a minimum supported version requested
                                    // then store it and ask the user to update the application.
                                    JSONObject minimum = json.optJSONObject("min_supported_build_versions");

                                    if (minimum != null) {
                                        // The key is per store, e.g. min_build_version_<store>; a
                                        // missing key stores an empty string.
                                        String minimumVersionKey = "min_build_version_" + PPConfig.sharedConfig().storeName();
                                        String minimumVersionValue = minimum.optString(minimumVersionKey, "");

                                        UserDefaults defaults = new UserDefaults();
                                        defaults.setObject(minimumVersionValue, "PPMinSupportedVersion");
                                        defaults.synchronize();

                                        PPLog.Log("Properties update set minimum supported version to %s", minimumVersionValue);

                                        ((AppDelegate) Application.delegate()).showApplicationUpdateRequest();
                                    }

                                    // Example: with active_version 42 and latest_version 43,
                                    // normal mode installs 42 and preview mode installs 43.
                                    String versionKey = previewMode ? "latest_version" : "active_version";
                                    long version = json.optLong(versionKey, 0);

                                    // A missing or non-positive version resets to the built-in
                                    // bundle for later starts, while the bundle loaded in this run
                                    // stays in use.
                                    if (version > 0) {
                                        downloaded = updateConfigurationWithVersion(version);
                                    } else {
                                        PPLog.Log("PPDynamicBundleManager: Properties update forcing reset to internal bundle");

                                        PPSharedDynamicBundleManager.activeBundleVersion = 0;
                                        PPSharedDynamicBundleManager.synchronize();
                                        downloaded = false;
                                    }
                                } catch (JSONException e) {
                                    PPLog.Log("PPDynamicBundleManager: Properties update failed: malformed %s", e.getLocalizedMessage());
                                    downloaded = false;
                                }
                            }
                        }
                    }

                    synchronized (PPSharedDynamicBundleManager.lock) {
                        if (!downloaded) {
                            // If we didn't start downloading the configuration
                            // then clear the update flag. When a download was
                            // started, its callback clears the flag.
                            PPSharedDynamicBundleManager.isUpdatingBundle = false;
                        }
                    }
                }
            });

            // True tells updateBundle that this callback now clears the flag.
            return true;
        }

        return false;
    }

    /**
     * Checks a bundle folder in three steps: config, theme, strings. Each file may be absent, but
     * a file that is present must pass its check, and the first failure returns false. A null path
     * is invalid, while an empty folder passes all three.
     */
    private boolean validateBundle(String bundlePath)
    {
        boolean isValid = false;

        if (bundlePath != null)
        {
            // Determine if we have a valid configuration
            String configPath = StringUtils.stringByAppendingPathComponent(bundlePath, CONFIG_PLIST_PATH);
            // Starts true when the file is absent, so a missing Config.plist passes and the parse
            // below is skipped.
            boolean validatedBundleConfig = !FileManager.fileExistsAtPath(configPath);

            if (!(validatedBundleConfig))
            {
                try {

                    Dictionary configPlist = (Dictionary) PropertyList.withContentsOfURL(URLUtils.URLWithString("file://" + configPath));
                    ArrayList<Object> configFeeds = ((ArrayList<Object>) configPlist.objectForKey("OPDS Feeds"));
                    // A missing key, an empty feed list or a wrong type throws, and the catch
                    // below records a failed check.
                    URL eventualURL = URLUtils.URLWithString((String) ((Dictionary) configFeeds.get(0)).objectForKey("URL"));

                    if (eventualURL.getHost() != null)
                    {
                        // The first feed URL names a host
                        validatedBundleConfig = true;
                    }

                } catch (Exception exception) {
                    PPLog.Log("PPDynamicBundleManager: validateBundle: ERROR: %s %s", configPath, exception.getLocalizedMessage());
                    validatedBundleConfig = false;
                }
            }

            if (!(validatedBundleConfig))
            {
                return isValid;
            }

            // Determine if we have a valid theme configuration
            String themePath = StringUtils.stringByAppendingPathComponent(bundlePath, THEME_PLIST_PATH);
            boolean validatedThemeBundleConfig = !FileManager.fileExistsAtPath(themePath);

            if (!(validatedThemeBundleConfig))
            {
                try {

                    Dictionary themePlist = (Dictionary) PropertyList.withContentsOfURL(URLUtils.URLWithString("file://" + themePath));
                    String primaryColor = (String) themePlist.objectForKey("PrimaryColor");
                    int color = PPColorUtils.colorFromString(primaryColor);

                    // A colour equal to 0x010101, or any exception while reading PrimaryColor,
                    // fails the theme check.
                    if (color != 0x010101)
                    {
                        // The primary colour is something other than 0x010101
                        validatedThemeBundleConfig = true;
                    }

                } catch (Exception exception) {
                    PPLog.Log("PPDynamicBundleManager: validateBundle: ERROR: %s %s", themePath, exception.getLocalizedMessage());
                    validatedThemeBundleConfig = false;
                }
            }

            if (!(validatedThemeBundleConfig))
            {
                return isValid;
            }

            // Determine if we have a valid set of strings
            String stringPath = StringUtils.stringByAppendingPathComponent(bundlePath, STRINGS_XML_PATH);
            boolean validatedBundleStrings = !FileManager.fileExistsAtPath(stringPath);

            if (!(validatedBundleStrings)) {

                Map<String, String> results = this.loadLocalizedStringsFromFile(stringPath);

                // strings.xml passes only if it holds a non-empty value under the name of the
                // table of contents header resource.
                if (results != null && !(TextUtils.isEmpty(results.get(PPStringUtils.stringName(R.string.pugpig_label_tableofcontents_header)))))
                {
                    // The table of contents header string is present
                    validatedBundleStrings = true;
                }
            }

            if (!(validatedBundleStrings))
            {
                return isValid;
            }

            isValid = true;
        }

        return isValid;
  }

  private String workingPath()
    {
        // Unzip target, kept apart from Bundles so that only validated content is moved in.
        return StringUtils.stringByAppendingPathComponent(basePath(), "Working");
    }

}
