package com.altero.pugpigbolt;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import android.os.Handler;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigaudio.service.AudioDownloadService;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of the audio jobs, as a phone does it: the running audio player service (the one AppStart created for
 * the screens' binds) gets the starts the app records, AudioDownloadService (created once a process, as the system keeps
 * one) gets the download starts, the story page's bridge is the one its WebView carries, and the screens draw frames.
 */
public final class AudioHost {
    static final String BRIEFING = "https://news.example.com/editions/june-2024/audio/briefing.wav";
    static final String STORY = "https://news.example.com/editions/june-2024/morning-briefing.html";

    /**
     * Activities in creation order, removed when destroyed. screen() and frames() read this list.
     */
    private static final List<Activity> created = new ArrayList<>();
    /**
     * The application whose lifecycle callbacks are registered. Robolectric makes a new one per
     * test, so the list is reset for each test.
     */
    private static Application watched;
    private static AudioDownloadService downloadService;
    /**
     * Shared by both services and never reset, so each delivered start gets a fresh, increasing
     * id.
     */
    private static int startId;
    private static AudioPlayerService running;
    /**
     * The application that running was found in. When it differs from the current one, running
     * belongs to an earlier test.
     */
    private static Application runningIn;

    private AudioHost() {}

    /** The story page's payload (editions/june-2024/morning-briefing.html's script) with the given action. */
    static String payload(String action) {
        return payload(BRIEFING, action);
    }

    static String payload(String url, String action) {
        return "{\"url\":\"" + url + "\",\"title\":\"The morning briefing\",\"subtitle\":\"June 2024\",\"length\":\"2\","
                + "\"image\":{\"url\":\"https://news.example.com/editions/june-2024/images/harbour.png\"},"
                + "\"url_source\":\"morning-briefing.html\",\"action\":\"" + action + "\"}";
    }

    /** Keeps each activity the app creates from now on (the screens a link stacks, top first). */
    private static void watch() {
        Application app = RuntimeEnvironment.getApplication();
        // Registering twice on the same application would add each activity twice.
        if (watched == app) return;
        watched = app;
        created.clear();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { created.add(a); }
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) { created.remove(a); }
        });
    }

    /** Starts the app at a link (or its launcher). */
    static Activity launch(String link) throws Exception {
        return started(() -> AppStart.launch(link == null ? null : Uri.parse(link)));
    }

    private static <T> T started(java.util.concurrent.Callable<T> start) throws Exception {
        stopRunningOfEarlierTests();
        // what the screens asked to start before (a share's chooser, a story) is not this start's
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // App's context can be an earlier test's application, whose recorded starts would
        // otherwise be taken as this start's.
        if (App.getContext() instanceof Application) shadowOf((Application) App.getContext()).clearNextStartedActivities();
        watch();
        // the reader allowed notifications when the app first asked (its third screen asks, PushTest tests the asking)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Kept so the earlier service is destroyed only after the new one is bound, and only when
        // the start did not reuse it.
        AudioPlayerService before = running;
        T screen = start.call();
        // Reported after the start, so the network callbacks the start registered are told as
        // well.
        validatedNetwork();
        running = service();
        runningIn = RuntimeEnvironment.getApplication();
        if (before != null && before != running) before.onDestroy(); // the host keeps one service running
        return screen;
    }

    /**
     * The phone's network reaches the internet, as the system reports once it has validated it: the app's network
     * callbacks (the download manager's requirements) hear so.
     */
    private static void validatedNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, capabilities);
        }
    }

    /** With an empty player (as after a fresh install), the morning briefing's link opens its story page. */
    static ContentActivity openStory() throws Exception {
        freshLaunch(STORY);
        return screen(ContentActivity.class);
    }

    /**
     * With an empty player, the reader opens the June edition from the Editions tab and taps the morning briefing: its
     * story page within its edition (the page's audio then names its story).
     */
    static ContentActivity readStory() throws Exception {
        emptyPlayer();
        return started(() -> Reader.read("june-2024", "morning-briefing"));
    }

    /** The morning briefing's page on that story screen. */
    static PugpigBridgeService page(ContentActivity story) {
        return bridge(story, "morning-briefing");
    }

    /** The page's script calls playAudio with that payload (on the WebView's bridge thread). */
    static void play(PugpigBridgeService page, String payload) throws Exception {
        Reader.js(page, "playAudio", payload);
        settle();
    }

    /** An earlier test's service stays as that test left it (its host is gone): it is no longer the running one. */
    private static void stopRunningOfEarlierTests() {
        if (runningIn != RuntimeEnvironment.getApplication()) running = null;
    }

    /** Starts the app again after its process ended: the running service is destroyed first, as the system does. */
    static Activity restart(String link) throws Exception {
        stopRunningOfEarlierTests();
        if (running != null) {
            running.onDestroy();
            running = null;
        }
        return launch(link);
    }

    /** Starts the app at a link with an empty player, as after a fresh install. */
    static Activity freshLaunch(String link) throws Exception {
        emptyPlayer();
        return launch(link);
    }

    private static void emptyPlayer() {
        stopRunningOfEarlierTests();
        if (running != null) {
            running.onDestroy();
            running = null;
        }
        // Null when no app process has run yet, and then there is no cache to empty. Both the item
        // index and the elapsed time are set back to 0.
        if (App.getContext() != null) { // the app's process ran before: its player cache is emptied
            AudioPlayerCache.INSTANCE.writeItems(new ArrayList<>());
            AudioPlayerCache.INSTANCE.writeItemIndexAndElapsedTime(0, 0);
        }
    }

    /** The playback states the media session reports from now on. */
    static List<Integer> recordStates() {
        List<Integer> states = new ArrayList<>();
        // Callbacks come through the main looper, so states arrive while settle or until runs it.
        service().getMediaSession().getController().registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                states.add(state.getState());
            }
        }, new Handler(Looper.getMainLooper()));
        return states;
    }

    public static boolean isPlaying() {
        PlaybackStateCompat state = service().getMediaSession().getController().getPlaybackState();
        return state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
    }

    /** Asks the story page to open the player (its script's openAudioPlayer), and follows the start. */
    static AudioPlayerActivity openPlayer(PugpigBridgeService page) throws Exception {
        Reader.js(page, "openAudioPlayer");
        // The activity start is only recorded, and AppStart.start builds the recorded activity.
        Activity player = AppStart.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        settle();
        return (AudioPlayerActivity) player;
    }

    /** Taps the view with that id on the screen, and lets the main looper take the tap. */
    public static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        // performClick fires the listener even on a disabled view, so this fails the test wherever
        // a reader could not tap.
        if (!view.isEnabled()) throw new AssertionError(view.getResources().getResourceEntryName(id) + " is disabled");
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the slider's thumb to that fraction of its track, as a finger does. */
    static void slide(View slider, float fraction) {
        // The point is measured inside the padding. With padding 16 on each side, width 216 and
        // fraction 0.5, x = 16 + 0.5 × 184 = 108. Down, move and up all land on that point, 10 ms
        // apart.
        float x = slider.getPaddingLeft() + fraction * (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight());
        float y = slider.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible texts under a view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        List<TextView> views = new ArrayList<>();
        collect(view, TextView.class, views);
        for (TextView text : views) {
            // isShown needs every ancestor to be visible, and empty texts are left out.
            if (text.isShown() && text.getText().length() > 0) texts.add(text.getText().toString());
        }
        return texts;
    }

    /** The file names of the items' audio. */
    static List<String> files(List<AudioItem> items) {
        List<String> names = new ArrayList<>();
        for (AudioItem item : items) names.add(item.getSourceUri().getLastPathSegment());
        return names;
    }

    /** The latest created activity of that class. */
    static <T extends Activity> T screen(Class<T> type) {
        // Searches newest first, so the latest screen of that class wins.
        for (int i = created.size() - 1; i >= 0; i--) {
            if (type.isInstance(created.get(i))) return type.cast(created.get(i));
        }
        throw new AssertionError("no " + type.getSimpleName() + " was created");
    }

    /** The bridge of the page showing that address, as its script reaches it (window.pugpigBridgeService). */
    static PugpigBridgeService bridge(Activity screen, String page) {
        List<WebView> webViews = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), WebView.class, webViews);
        for (WebView web : webViews) {
            String url = shadowOf(web).getLastLoadedUrl();
            // Substring match on the last loaded URL, and the first WebView that matches wins.
            if (url != null && url.contains(page)) {
                return (PugpigBridgeService) shadowOf(web).getJavascriptInterface("pugpigBridgeService");
            }
        }
        throw new AssertionError("no page " + page + " on " + screen);
    }

    /** The running audio player service, reached as the screens reach it: bound with BIND_AUTO_CREATE. */
    public static AudioPlayerService service() {
        Application app = RuntimeEnvironment.getApplication();
        // An array so the connection's callback can hand the service out.
        AudioPlayerService[] bound = new AudioPlayerService[1];
        ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((AudioPlayerService.Binder) binder).getService();
            }
            public void onServiceDisconnected(ComponentName name) {}
        };
        // BIND_AUTO_CREATE creates the service when none runs, and idling the main looper delivers
        // onServiceConnected. The connection is held only long enough to read the binder, and the
        // result is null if no binder arrived.
        app.bindService(new Intent(app, AudioPlayerService.class), connection, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        app.unbindService(connection);
        if (bound[0] != null) MediaSessionHost.serve(bound[0].getMediaSession().getMediaSession());
        return bound[0];
    }

    /**
     * Delivers the services' recorded starts as the system does: each command start of the audio player to the running
     * service, each download start to AudioDownloadService. Binds (recorded alike, with no action) only bind.
     */
    static void deliverStarts() throws InterruptedException {
        Intent intent;
        while ((intent = nextStartedService()) != null) {
            // A start without a component gets an empty name and is dropped.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (name.equals(AudioPlayerService.class.getName()) && intent.getAction() != null) {
                service().onStartCommand(intent, 0, ++startId);
            } else if (name.equals(AudioDownloadService.class.getName())) {
                // Built once and kept in a static field, so it lasts across tests for as long as
                // the process does.
                if (downloadService == null) {
                    downloadService = Robolectric.buildService(AudioDownloadService.class, intent).create().get();
                }
                downloadService.onStartCommand(intent, 0, ++startId);
            }
            // Idles after each start so the work that start posts runs before the next start is
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Delivers the starts, then runs the main looper with time passing until it is idle for a second (at most 20 s),
     * drawing the screens' frames as a display does (MotionLayout moves on its frames).
     */
    public static void settle() throws InterruptedException {
        // Quiet means the main looper had nothing pending at each check for a full second of real
        // time, and any pending work restarts that second. Each pass moves the looper's clock 100
        // ms, and the 50 ms sleep gives player and download threads real time to run.
        long quietSince = System.currentTimeMillis(), deadline = quietSince + 20_000;
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < 1000) {
            deliverStarts();
            if (!shadowOf(Looper.getMainLooper()).isIdle()) quietSince = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            frames();
            Thread.sleep(50);
        }
        // Starts made during the last pass are delivered as well.
        deliverStarts();
    }

    /** Runs the main looper in 20 ms steps of its clock until the condition holds (at most 10 s of real time). */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        // The deadline is real time. The looper's clock moves 20 ms a pass, so how far it moves
        // depends on how fast the passes run. The condition is checked once more at the deadline.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            deliverStarts();
            if (condition.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            frames();
            Thread.sleep(5);
        }
        return condition.getAsBoolean();
    }

    private static void frames() {
        // Iterates over a copy, as drawing may create or destroy activities and so change the
        // list.
        for (Activity screen : new ArrayList<>(created)) {
            View decor = screen.getWindow().getDecorView();
            // Windows not yet laid out are skipped, as Bitmap.createBitmap rejects a zero width or
            // height.
            if (decor.getWidth() > 0 && decor.getHeight() > 0) {
                decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    /** The next service start recorded, by this test's application or by App's context (the process's first). */
    private static Intent nextStartedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null && App.getContext() instanceof Application) {
            intent = shadowOf((Application) App.getContext()).getNextStartedService();
        }
        return intent;
    }

    /** A spoken-length track made here (the stand-in's briefing lasts 2 s): silent 16-bit mono PCM WAV. */
    static String longTrack(int seconds) throws IOException {
        // 8000 samples a second of 2 bytes each: 3 s gives 48,000 data bytes, or a 48,044-byte
        // file with its 44-byte header.
        int rate = 8000, bytes = rate * 2 * seconds;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Standard WAV header fields: the RIFF size is 36 plus the data (the file length minus 8),
        // then a 16-byte fmt chunk, format 1 (PCM), one channel, byte rate rate × 2, block align 2
        // and 16 bits a sample.
        header.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(bytes);
        // One name per length: calling again overwrites the file at the same path, which a test
        // uses to make a deleted track reappear.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "long-" + seconds + ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(new byte[bytes]);
        }
        return Uri.fromFile(file).toString();
    }

    public static <T extends View> void collect(View view, Class<T> type, List<T> into) {
        if (type.isInstance(view)) into.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, into);
        }
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Returns the first match, depth-first, whose own visibility is VISIBLE, or null.
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
