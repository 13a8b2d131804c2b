/*
 * Fans analytics calls out to two lists of KGAnalytics providers while itself acting as a
 * KGAnalytics. External providers, added by addAnalytics, get tracking and screen events only
 * while the manager is enabled. Internal providers, added by addInternalAnalytics, get them either
 * way. Setup calls such as setAppName, setVersion and syncSubscriberState reach both lists without
 * checking the flag. Screen and page-view calls first pass through screenAlreadyRecorded, which
 * uses the shared last-screen fields to drop a repeat of the last screen. The enabled flag is
 * stored in UserDefaults, and the shared instance registers with the application context so
 * providers can refresh device orientation on configuration changes.
 */
package com.altero.pugpig.net.analytics;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigaudio.domain.AudioItem;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements ComponentCallbacks so the application context can deliver configuration changes after
 * init has registered it.
 */
public class KGAnalyticsManager implements KGAnalytics, ComponentCallbacks
{
    /**
     * Holds the instance built by sharedInstance() on first use; later calls return it as is.
     */
    protected static KGAnalyticsManager sharedInstance;

    /**
     * External providers, in the order they were added; tracking events reach them only while
     * _enabled is true. ArrayList allows duplicates, so a provider added twice gets every event
     * twice.
     */
    private ArrayList<KGAnalytics> _delegates = new ArrayList<KGAnalytics>();
    /**
     * Internal providers. The dispatch methods call them whether or not _enabled is set.
     */
    private ArrayList<KGAnalytics> _internalDelegates = new ArrayList<KGAnalytics>();
    /**
     * Starts true, but init replaces it with the persisted value, so a disabled state survives
     * restarts.
     */
    private boolean _enabled = true;

    /**
     * The last screen seen by screenAlreadyRecorded, either a PagedDocControl or a String name.
     * Controls are compared by identity and strings by equals.
     */
    private Object lastScreenName = null;
    /**
     * The Document or Scrapbook that came with the last screen, compared by identity. It is null
     * for calls that carry none.
     */
    private Object lastScreenObject = null;
    /**
     * Page number of the last recorded PagedDocControl. It is -1 at start and after any String
     * screen.
     */
    private int lastPageNumber = -1;

    // Used for verifying the wrapper
    private String parameterTypes(Method m) {
        // Joins the simple names of the parameter types with ", " for the not-implemented log
        // line. For example, trackDownloadError(Document, String, URL) gives "Document, String,
        // URL", and a method with no parameters gives an empty string.
        StringBuilder b = new StringBuilder();
        for (Class t : m.getParameterTypes()) {
            // The separator goes before every name except the first, so there is no leading or
            // trailing comma.
            if (b.length() > 0) {
                b.append(", ");
            }
            b.append(t.getSimpleName());
        }
        return b.toString();
    }

    // Don't post the same page from various sources - internal or external
    private boolean screenAlreadyRecorded(Object screenName, Object contentObject)
    {
        // Returns true only when the call repeats the last recorded screen. Otherwise it stores
        // the new screen and content object and returns false. Callers run this before the
        // _enabled check, so the last-screen state updates even while external providers are off,
        // and a repeat is dropped for internal providers too.
        if (screenName instanceof PagedDocControl) {

            PagedDocControl pageDoc = (PagedDocControl)screenName;
            int pageNumber = pageDoc.pageNumber();

            // A page in a doc or scrapbook has altered - always post what we know
            if (this.lastScreenName != pageDoc || this.lastPageNumber != pageNumber || this.lastScreenObject != contentObject) {
                // Any difference in control instance, page number or content object counts as a
                // new view. For example, control A on page 3 with no content, then A on page 3
                // again, returns true; A on page 4 then returns false and stores 4.
                this.lastPageNumber = pageNumber;
            }
            else {
                // Same control, same page and same content is a repeat, so nothing is stored.
                return true;
            }
        }
        else if (screenName instanceof String) {
            // This is cleared before the comparison, so it resets even when the String screen
            // turns out to be a repeat.
            this.lastPageNumber = -1;
            // Names use equals while the content object uses identity. So setScreen("/Storefront")
            // followed by setScreenStorefront() both carry a null content object, and the second
            // call is dropped.
            if (screenName.equals(this.lastScreenName) && this.lastScreenObject == contentObject) {
                return true;
            }
        }

        // Reached for new screens and for any other type, including null. Null matches neither
        // branch, so it is never treated as a repeat.
        this.lastScreenName = screenName;
        this.lastScreenObject = contentObject;

        return false;
    }

    /**
     * Builds the manager on the first call and runs init, which registers for configuration
     * changes and loads the persisted enabled flag. The cast is needed because init returns
     * Object.
     */
    public static KGAnalyticsManager sharedInstance()
    {
        if (sharedInstance == null) {
            sharedInstance = (KGAnalyticsManager)new KGAnalyticsManager().init();
        }
        return sharedInstance;
    }

    /**
     * A diagnostic that runs only when the PPConfig key "Test Analytics" is true. It changes no
     * state; it only logs each public KGAnalytics method that the provider's class does not itself
     * declare.
     */
    private void testAnalyticsImplementation(KGAnalytics analytics)
    {
        // Test the analytics
        if (PPConfig.sharedConfig().booleanForKey("Test Analytics")) {
            PPLog.Log("KGAnalyticsManager: Testing implementation of %s", analytics.getClass().getName());

            Method[] baseMethods = KGAnalytics.class.getDeclaredMethods();
            // getDeclaredMethods returns only the methods declared on that exact class. A method
            // the provider inherits from a superclass is therefore absent from implMethods and
            // gets logged as well.
            Method[] implMethods = analytics.getClass().getDeclaredMethods();

            for (Method base : baseMethods)
            {
                // Only public interface methods whose names contain no "$" are compared; anything
                // else on the interface is ignored.
                if (!Modifier.isPublic(base.getModifiers())) {
                    continue;
                }

                if (base.getName().contains("$")) {
                    continue;
                }

                Method match = null;

                for (Method impl : implMethods) {

                    // A match needs the same name and the exact same parameter type array. So an
                    // overload such as setScreen(String, Document) is checked separately from
                    // setScreen(String, Scrapbook).
                    if (impl.getName().equals(base.getName())
                        && Arrays.equals(impl.getParameterTypes(), base.getParameterTypes()))
                    {
                        match = impl;
                        break;
                    }
                }

                // Logs lines of the form "Not implemented : Provider.trackLogin()", with the
                // argument list built by parameterTypes.
                if (match == null || match.getDeclaringClass().equals(KGAnalytics.class) || match.getDeclaringClass().equals(KGAnalyticsContext.class)) {

                    PPLog.Log("KGAnalyticsManager: Not implemented : %s.%s(%s)",
                            analytics.getClass().getSimpleName(),
                            base.getName(),
                            parameterTypes(base));
                }
            }
        }
    }

    /**
     * Appends without checking for an existing entry and runs the optional diagnostic. It then
     * pushes the manager's current flag, so a provider added while the manager is disabled starts
     * disabled.
     */
    public void addAnalytics(KGAnalytics analytics)
    {
        _delegates.add(analytics);
        testAnalyticsImplementation(analytics);

        analytics.setEnabled(_enabled);
    }

    /**
     * Same steps as addAnalytics, but for the internal list. The provider is still told the
     * current flag, even though the dispatch methods call internal providers regardless of it.
     */
    public void addInternalAnalytics(KGAnalytics analytics)
    {
        _internalDelegates.add(analytics);
        testAnalyticsImplementation(analytics);

        analytics.setEnabled(_enabled);
    }

    // Enables only the external providers whose class names are listed
    public void explictlyEnableProvidersByName(ArrayList<String> providerNames)
    {
        // Leaves _enabled and the internal list untouched. A later setEnabled that changes the
        // flag therefore overrides this per-provider choice for every external provider. Matching
        // uses getSimpleName, so a class named FooAnalytics in any package matches "FooAnalytics",
        // and a null list disables every external provider. The dispatch loops do not consult this
        // choice; each provider's own enabled handling decides what it drops.
        if (_delegates != null) {

            for (KGAnalytics analytics : _delegates) {

                String name = analytics.getClass().getSimpleName();
                analytics.setEnabled(providerNames != null && providerNames.contains(name));
            }
        }
    }

    /**
     * Must run before use, and sharedInstance does this. Each call registers the manager with the
     * application context again.
     */
    public Object init()
    {
        Application.context().registerComponentCallbacks(this);

        // The first time round, the return value will be false, so the result will be true.
        // i.e We enable analytics
        _enabled = !(new UserDefaults().boolForKey("KGAnalyticsManagerDisabled"));

        return this;
    }

    /**
     * Ignores userInfo and does the same as init().
     */
    public Object init(Dictionary userInfo)
    {
        return init();
    }

    /**
     * Reflects the last setEnabled call or the value read by init. explictlyEnableProvidersByName
     * does not change it.
     */
    public boolean isEnabled()
    {
        return _enabled;
    }

    /**
     * Android calls this on configuration changes once init has registered the manager. Every
     * provider in both lists must also be a KGAnalyticsContext, or the cast throws
     * ClassCastException. The enabled flag is not checked here, and null is passed as the
     * orientation argument.
     */
    public void onConfigurationChanged(Configuration configuration)
    {
        // Let every provider pick up the new device orientation
        for (KGAnalytics delegate : _delegates) {
            ((KGAnalyticsContext)delegate).updateDeviceOrientation(null);
        }
        // Include internal analytics as well
        for (KGAnalytics delegate : _internalDelegates) {
            ((KGAnalyticsContext)delegate).updateDeviceOrientation(null);
        }
    }

    /**
     * Required by ComponentCallbacks; the manager does nothing on low memory.
     */
    public void onLowMemory()
    {

    }

    /**
     * Removes the first occurrence from each list, so removing a provider that was added twice
     * leaves one copy.
     */
    public void removeAnalytics(KGAnalytics analytics)
    {
        _delegates.remove(analytics);
        _internalDelegates.remove(analytics);
    }

    /**
     * Empties both lists but keeps the last-screen fields. After new providers are added, the
     * first screen equal to the last one recorded is still dropped.
     */
    public void resetAnalytics()
    {
        _delegates.clear();
        _internalDelegates.clear();
    }

    /**
     * Sent to both lists without the _enabled check, like the other setters, so providers still
     * hold current details if analytics is later re-enabled.
     */
    public void setAppName(String appName)
    {
        for (KGAnalytics delegate : _delegates) {
            delegate.setAppName(appName);
        }
        // Internal analytics always need to know
        for (KGAnalytics delegate : _internalDelegates) {
            delegate.setAppName(appName);
        }
    }

    public void setCustomUserProperties(Dictionary properties)
    {
        for (KGAnalytics delegate : _delegates) {
            delegate.setCustomUserProperties(properties);
        }
        // Internal analytics always need to know
        for (KGAnalytics delegate : _internalDelegates) {
            delegate.setCustomUserProperties(properties);
        }
    }

    /**
     * Does nothing when the value is unchanged, so setEnabled(true) while already enabled does not
     * undo per-provider choices made by explictlyEnableProvidersByName. Otherwise it tells both
     * lists and stores the inverse under "KGAnalyticsManagerDisabled", which init reads back on
     * the next start.
     */
    public void setEnabled(boolean enabled)
    {
        if (enabled != _enabled) {
            _enabled = enabled;

            for (KGAnalytics delegate : _delegates) {
                delegate.setEnabled(enabled);
            }

            for (KGAnalytics delegate : _internalDelegates) {
                delegate.setEnabled(enabled);
            }

            UserDefaults defaults = new UserDefaults();
            // Stored inverted so that a missing key reads as false, which means enabled.
            defaults.setBool(!enabled, "KGAnalyticsManagerDisabled");
            defaults.synchronize();
        }
    }

    public void setFeedName(String feedName)
    {
        for (KGAnalytics delegate : _delegates) {
            delegate.setFeedName(feedName);
        }
        // Internal analytics always need to know
        for (KGAnalytics delegate : _internalDelegates) {
            delegate.setFeedName(feedName);
        }
    }

    /**
     * Passes null as the content object. After a Document-carrying view of the same page, this
     * call therefore counts as new and is sent again.
     */
    public void setPageViewInPageControl(PagedDocControl pageControl)
    {
        if (screenAlreadyRecorded(pageControl, null)) {
            return;
        }

        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.setPageViewInPageControl(pageControl);
            }
        }
        for (KGAnalytics delegate : _internalDelegates) {
            delegate.setPageViewInPageControl(pageControl);
        }

    }

    /**
     * The Document is compared by identity, so the same page shown with a different Document
     * instance is posted again.
     */
    public void setPageViewInPageControl(PagedDocControl pageControl, Document document)
    {
        if (screenAlreadyRecorded(pageControl, document)) {
            return;
        }

        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.setPageViewInPageControl(pageControl, document);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.setPageViewInPageControl(pageControl, document);
        }
    }

    /**
     * Scrapbook pages share the dedupe state with document pages. Switching from a Document to a
     * Scrapbook on the same control and page number counts as a new view.
     */
    public void setPageViewInPageControl(PagedDocControl pageControl, Scrapbook scrapbook)
    {
        if (screenAlreadyRecorded(pageControl, scrapbook)) {
            return;
        }

        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.setPageViewInPageControl(pageControl, scrapbook);
            }

        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.setPageViewInPageControl(pageControl, scrapbook);
        }
    }

    /**
     * The single-name form. A following setScreen with the same name and a null Document or
     * Scrapbook is treated as the same screen, because only the name and the content reference are
     * compared.
     */
    public void setScreen(String screenName)
    {
        if (screenAlreadyRecorded(screenName, null)) {
            return;
        }

        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.setScreen(screenName);
            }

        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.setScreen(screenName);
        }

    }

    /**
     * The section, navigator, synopsis, feed picker and storefront helpers below call this form,
     * casting null to Document where there is no content.
     */
    public void setScreen(String screenName, Document document)
    {
        if (screenAlreadyRecorded(screenName, document)) {
            return;
        }

        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.setScreen(screenName, document);
            }

        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.setScreen(screenName, document);
        }
    }

    /**
     * Used by the scrapbook navigator. The same name with a different Scrapbook instance is posted
     * again.
     */
    public void setScreen(String screenName, Scrapbook scrapbook)
    {
        if (screenAlreadyRecorded(screenName, scrapbook)) {
            return;
        }

        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.setScreen(screenName, scrapbook);
            }

        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.setScreen(screenName, scrapbook);
        }
    }

    /**
     * Spaces are removed from both parts before they are placed into the "/%s/%s" pattern; for
     * example, "Top Stories" becomes "TopStories". Both arguments must be non-null because replace
     * is called on them. The (Document) cast picks one overload, since a bare null would be
     * ambiguous among the Document, Scrapbook and String forms.
     */
    public void setScreen(String section, String collection)
    {
        setScreen(StringUtils.machineFormat("/%s/%s", section.replace(" ", ""), collection.replace(" ", "")), (Document)null);
    }

    /**
     * Uses fixed names under /Edition. Calling this twice in a row with the same Document records
     * one screen, but calling the synopsis helper in between makes both navigator calls new.
     */
    public void setScreenDocumentNavigator(Document document)
    {
        setScreen("/Edition/Navigator", document);
    }

    public void setScreenDocumentSynopsis(Document document)
    {
        setScreen("/Edition/Synopsis", document);
    }

    public void setScreenFeedPicker()
    {
        setScreen("/Feedpicker", (Document)null);
    }

    public void setScreenScrapbookNavigator(Scrapbook scrapbook)
    {
        setScreen("/Scrapbook/Navigator", scrapbook);
    }

    /**
     * Goes through the single-argument setScreen, with the page number built into the name, so
     * each slideshow page is a separate screen and moving between pages is always posted.
     */
    public void setScreenSlideshow(int pageNumber)
    {
        setScreen(StringUtils.machineFormat("/Slideshow/%d", pageNumber));
    }

    public void setScreenStorefront()
    {
        setScreen("/Storefront", (Document)null);
    }

    public void setVersion(String version)
    {
        for (KGAnalytics delegate : _delegates) {
            delegate.setVersion(version);
        }
        // Internal analytics always need to know
        for (KGAnalytics delegate : _internalDelegates) {
            delegate.setVersion(version);
        }

    }

    /**
     * Like the setters above, this is sent to every provider regardless of the flag.
     */
    public void syncSubscriberState()
    {
        for (KGAnalytics delegate : _delegates) {
            delegate.syncSubscriberState();
        }
        // Internal analytics always need to know
        for (KGAnalytics delegate : _internalDelegates) {
            delegate.syncSubscriberState();
        }
    }

    /**
     * From here on, each track method has the same shape: external providers only while _enabled
     * is true, then every internal provider. These calls skip screenAlreadyRecorded, so repeated
     * events are all delivered.
     */
    public void trackAddToScrapbook(Scrapbook scrapbook)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackAddToScrapbook(scrapbook);
            }

        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackAddToScrapbook(scrapbook);
        }
    }

    public void trackApplicationDidEnterBackground()
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackApplicationDidEnterBackground();
            }

        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackApplicationDidEnterBackground();
        }
    }

    public void trackApplicationReset()
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackApplicationReset();
            }

        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackApplicationReset();
        }
    }

    public void trackApplicationWillEnterForeground()
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackApplicationWillEnterForeground();
            }

        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackApplicationWillEnterForeground();
        }
    }

    public void trackArchive(Document document)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackArchive(document);
            }

        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackArchive(document);
        }
    }

    /**
     * The IDs are passed through unchanged. The manager does not check them for null or empty
     * values.
     */
    public void trackAudioAddEditionToQueue(String EditionId)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackAudioAddEditionToQueue(EditionId);
            }

        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackAudioAddEditionToQueue(EditionId);
        }
    }

    public void trackAudioAddSectionToQueue(String SectionId)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackAudioAddSectionToQueue(SectionId);
            }

        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackAudioAddSectionToQueue(SectionId);
        }
    }

    public void trackAudioAddToQueue(AudioItem item)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackAudioAddToQueue(item);
            }

        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackAudioAddToQueue(item);
        }
    }

    public void trackAudioClear()
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackAudioClear();
            }

        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackAudioClear();
        }
    }

    public void trackAudioOfflineToggle(boolean status)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackAudioOfflineToggle(status);
            }

        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackAudioOfflineToggle(status);
        }
    }

    /**
     * Position and duration are forwarded as given, with no arithmetic or range checks in the
     * manager.
     */
    public void trackAudioPause(AudioItem current, long position, long duration)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackAudioPause(current, position, duration);
            }

        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackAudioPause(current, position, duration);
        }
    }

    public void trackAudioPlay(AudioItem item, long position, long duration)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackAudioPlay(item, position, duration);
            }

        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackAudioPlay(item, position, duration);
        }
    }

    /**
     * The Activity is not used. The event is recorded as the screen "/AudioPlayer" through
     * setScreen, so unlike the other audio events it is deduplicated, and opening the player twice
     * in a row records one screen.
     */
    public void trackAudioPlayerAppear(Activity activity)
    {
        setScreen("/AudioPlayer");
    }

    public void trackAudioSkipNext(AudioItem item, long position, long duration)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackAudioSkipNext(item, position, duration);
            }

        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackAudioSkipNext(item, position, duration);
        }
    }

    public void trackAudioSkipPrevious(AudioItem item, long position, long duration)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackAudioSkipPrevious(item, position, duration);
            }

        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackAudioSkipPrevious(item, position, duration);
        }
    }

    public void trackAudioStartedPlaying(AudioItem item, long position, long duration)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackAudioStartedPlaying(item, position, duration);
            }

        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackAudioStartedPlaying(item, position, duration);
        }
    }

    public void trackAudioTrackComplete(AudioItem item, long duration)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackAudioTrackComplete(item, duration);
            }

        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackAudioTrackComplete(item, duration);
        }
    }

    public void trackAutoArchiveDurationChanged(int duration)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackAutoArchiveDurationChanged(duration);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackAutoArchiveDurationChanged(duration);
        }
    }

    public void trackAutoDownloadEnd(Document document)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackAutoDownloadEnd(document);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackAutoDownloadEnd(document);
        }
    }

    public void trackAutoDownloadFailed(Document document)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackAutoDownloadFailed(document);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackAutoDownloadFailed(document);
        }
    }

    public void trackAutoDownloadStart(Document document)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackAutoDownloadStart(document);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackAutoDownloadStart(document);
        }
    }

    public void trackBackgroundDownloadDeferred()
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackBackgroundDownloadDeferred();
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackBackgroundDownloadDeferred();
        }
    }

    /**
     * One overload ties the event to a Document and the other does not. The raw ArrayList is
     * handed on without being read or changed here.
     */
    public void trackBackgroundEvent(String eventType, Document document, ArrayList params)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackBackgroundEvent(eventType, document, params);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackBackgroundEvent(eventType, document, params);
        }
    }

    public void trackBackgroundEvent(String eventType, ArrayList params)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackBackgroundEvent(eventType, params);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackBackgroundEvent(eventType, params);
        }
    }

    public void trackBackgroundPushFailed(String reason)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackBackgroundPushFailed(reason);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackBackgroundPushFailed(reason);
        }
    }


    public void trackBackgroundPushReceived()
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackBackgroundPushReceived();
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackBackgroundPushReceived();
        }
    }

    public void trackBuyAction(Document document)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackBuyAction(document);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackBuyAction(document);
        }
    }

    /**
     * The same list object reaches every provider in turn, so a provider that changes it affects
     * the providers called after it.
     */
    public void trackCurrentScreenEvent(String action, String label, ArrayList<String> params)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackCurrentScreenEvent(action, label, params);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackCurrentScreenEvent(action, label, params);
        }
    }

    public void trackCurrentScreenEvent(String action, ArrayList params)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackCurrentScreenEvent(action, params);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackCurrentScreenEvent(action, params);
        }
    }

    public void trackCustomHTMLInteraction(String interactionDetail)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackCustomHTMLInteraction(interactionDetail);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackCustomHTMLInteraction(interactionDetail);
        }
    }

    /**
     * Takes an android.net.Uri, while trackExternalLinkOpened takes a String. Each is forwarded in
     * its own type.
     */
    public void trackDeepLinkOpened(Uri url)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackDeepLinkOpened(url);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackDeepLinkOpened(url);
        }
    }

    public void trackDeveloperEvent(String message)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackDeveloperEvent(message);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackDeveloperEvent(message);
        }
    }

    public void trackDocumentOpen(Document document)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackDocumentOpen(document);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackDocumentOpen(document);
        }
    }

    public void trackDownloadAction(Document document)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackDownloadAction(document);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackDownloadAction(document);
        }
    }

    public void trackDownloadCancelled(Document document)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackDownloadCancelled(document);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackDownloadCancelled(document);
        }
    }

    public void trackDownloadEnd(Document document)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackDownloadEnd(document);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackDownloadEnd(document);
        }
    }

    /**
     * The error message and URL go to providers as given; a null url is not filtered out here.
     */
    public void trackDownloadError(Document document, String message, URL url)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackDownloadError(document, message, url);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackDownloadError(document, message, url);
        }
    }

    public void trackDownloadFailed(Document document)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackDownloadFailed(document);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackDownloadFailed(document);
        }
    }

    public void trackDownloadStart(Document document)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackDownloadStart(document);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackDownloadStart(document);
        }
    }

    public void trackExternalLinkOpened(String url)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackExternalLinkOpened(url);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackExternalLinkOpened(url);
        }
    }

    public void trackFilterClicked(String feedName)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackFilterClicked(feedName);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackFilterClicked(feedName);
        }
    }

    /**
     * init loads the flag before any event can be sent. On a run where the key was never stored,
     * this therefore reaches external providers unless setEnabled(false) was called first.
     */
    public void trackFirstRun()
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackFirstRun();
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackFirstRun();
        }
    }

    /**
     * The string argument is forwarded without decoding or size checks.
     */
    public void trackFullScreenImage(String basedImageData)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackFullScreenImage(basedImageData);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackFullScreenImage(basedImageData);
        }
    }

    public void trackLogin()
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackLogin();
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackLogin();
        }
    }

    /**
     * The AuthError is forwarded as is; the manager neither logs nor inspects it.
     */
    public void trackLoginFailedWithError(AuthError error)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackLoginFailedWithError(error);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackLoginFailedWithError(error);
        }
    }

    public void trackLogout()
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackLogout();
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackLogout();
        }
    }

    public void trackMobileDownloadsChanged(boolean status)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackMobileDownloadsChanged(status);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackMobileDownloadsChanged(status);
        }
    }

    public void trackNavigatorHidden(boolean hidden)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackNavigatorHidden(hidden);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackNavigatorHidden(hidden);
        }
    }

    public void trackNavigatorItemClicked()
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackNavigatorItemClicked();
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackNavigatorItemClicked();
        }
    }

    /**
     * The parameter is the night-mode state, not the analytics flag, and it has no effect on
     * _enabled.
     */
    public void trackNightModeChanged(boolean enabled)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackNightModeChanged(enabled);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackNightModeChanged(enabled);
        }
    }

    public void trackNotificationsChanged(boolean status)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackNotificationsChanged(status);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackNotificationsChanged(status);
        }
    }

    public void trackOPDSFeedChecked(String url)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackOPDSFeedChecked(url);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackOPDSFeedChecked(url);
        }
    }

    public void trackOPDSFeedError(String details)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackOPDSFeedError(details);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackOPDSFeedError(details);
        }
    }

    public void trackPreviewAction(Document document)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackPreviewAction(document);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackPreviewAction(document);
        }
    }

    public void trackPreviewOpen(Document document)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackPreviewOpen(document);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackPreviewOpen(document);
        }
    }

    public void trackPromoClicked(String promoInfo)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackPromoClicked(promoInfo);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackPromoClicked(promoInfo);
        }
    }

    public void trackRefreshAction(Document document)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackRefreshAction(document);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackRefreshAction(document);
        }
    }

    /**
     * Pairs with trackAddToScrapbook. Neither updates the last-screen fields, so a scrapbook
     * screen shown afterwards is still compared with the one recorded before.
     */
    public void trackRemoveFromScrapbook(Scrapbook scrapbook)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackRemoveFromScrapbook(scrapbook);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackRemoveFromScrapbook(scrapbook);
        }
    }

    public void trackSearchOpened()
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackSearchOpened();
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackSearchOpened();
        }
    }

    public void trackSearchPerformed(SearchControl searchControl)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackSearchPerformed(searchControl);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackSearchPerformed(searchControl);
        }
    }

    /**
     * Not a screen event even though it takes a PagedDocControl, so it neither reads nor changes
     * the last-screen fields.
     */
    public void trackShare(PagedDocControl pageControl, String cmd, boolean contentShared)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackShare(pageControl, cmd, contentShared);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackShare(pageControl, cmd, contentShared);
        }
    }

    public void trackShareOpened()
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackShareOpened();
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackShareOpened();
        }
    }

    /**
     * The price is a double forwarded without rounding. Currency and transaction ID are plain
     * strings that the manager does not validate.
     */
    public void trackSingleIssuePurchase(String productReference, String productTitle, double price, String currency, String transactionId)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackSingleIssuePurchase(productReference, productTitle, price, currency, transactionId);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackSingleIssuePurchase(productReference, productTitle, price, currency, transactionId);
        }
    }

    public void trackSubscriptionAction()
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackSubscriptionAction();
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackSubscriptionAction();
        }
    }

    public void trackSubscriptionChosen(String productReference)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackSubscriptionChosen(productReference);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackSubscriptionChosen(productReference);
        }
    }

    public void trackSubscriptionPurchase(String productReference, String productTitle, double price, String currency, String transactionId)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackSubscriptionPurchase(productReference, productTitle, price, currency, transactionId);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackSubscriptionPurchase(productReference, productTitle, price, currency, transactionId);
        }
    }

    public void trackTabTapped(String tabName)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackTabTapped(tabName);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackTabTapped(tabName);
        }
    }

    public void trackTableOfContentsHidden(boolean hidden)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackTableOfContentsHidden(hidden);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackTableOfContentsHidden(hidden);
        }
    }

    public void trackTableOfContentsItemClicked()
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackTableOfContentsItemClicked();
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackTableOfContentsItemClicked();
        }
    }

    public void trackTextResize(String fontSize)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackTextResize(fontSize);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackTextResize(fontSize);
        }
    }

    public void trackUpdateAction(Document document)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackUpdateAction(document);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackUpdateAction(document);
        }
    }

    /**
     * Success, failure and skipped user data capture are three separate calls; the failure form
     * forwards the Exception object itself.
     */
    public void trackUserDataCapture()
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackUserDataCapture();
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackUserDataCapture();
        }
    }

    public void trackUserDataCaptureFailedWithError(Exception error)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackUserDataCaptureFailedWithError(error);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackUserDataCaptureFailedWithError(error);
        }
    }

    public void trackUserDataCaptureSkipped()
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackUserDataCaptureSkipped();
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackUserDataCaptureSkipped();
        }
    }

    /**
     * View appear and disappear events bypass screenAlreadyRecorded, so they can fire for a screen
     * that setScreen has just dropped as a repeat.
     */
    public void trackViewWillAppear(ViewController controller)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackViewWillAppear(controller);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackViewWillAppear(controller);
        }
    }

    public void trackViewWillDisappear(ViewController controller)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackViewWillDisappear(controller);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackViewWillDisappear(controller);
        }
    }

    /**
     * A new event needs a KGAnalytics method, a method here in the same two-loop shape, and an
     * implementation declared in each provider's own class, or the "Test Analytics" check logs it
     * as not implemented.
     */
    public void trackWifiDownloadsChanged(boolean status)
    {
        if (_enabled) {

            for (KGAnalytics delegate : _delegates) {
                delegate.trackWifiDownloadsChanged(status);
            }
        }

        for (KGAnalytics delegate : _internalDelegates) {
            delegate.trackWifiDownloadsChanged(status);
        }
    }
}
