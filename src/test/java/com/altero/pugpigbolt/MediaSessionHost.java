/*
 * Supplies Robolectric shadows that connect MediaController and MediaSession within one process.
 * The Controller shadow records each controller as it is constructed, and serve records sessions
 * with the newest first. The Controls shadow turns each transport call into the matching callback
 * on the session whose token is the controller's, reaching the session's callback stub by
 * reflection. The Session shadow's setMetadata runs the real method, then hands the metadata to
 * every controller holding that session's token. Both lists are static and copy-on-write, so they
 * can be iterated while entries are added.
 */
package com.altero.pugpigbolt;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The system's part of media sessions, which the host leaves out, as the system's media session service does it: a
 * controller's transport controls reach its session's callback (from this app's package), and a session's metadata
 * reaches its controllers' callbacks. A test class names the three shadows in its @Config.
 */
public final class MediaSessionHost {
    /**
     * Sessions enter only through serve, and controllers only through the Controller constructor
     * shadow.
     */
    private static final List<MediaSession> sessions = new CopyOnWriteArrayList<>();
    private static final List<MediaController> controllers = new CopyOnWriteArrayList<>();

    private MediaSessionHost() {}

    /** A session the controls may reach (the system knows every session an app creates). */
    static void serve(Object session) {
        // The argument is cast, so anything but a MediaSession throws ClassCastException. A
        // session already present is skipped, and a new one goes to the front, so dispatch checks
        // it first.
        if (!sessions.contains(session)) sessions.add(0, (MediaSession) session);
    }

    /**
     * The nested TransportControls class is matched by name instead of by class literal, and is
     * marked as outside the SDK jar.
     */
    @Implements(className = "android.media.session.MediaController$TransportControls", isInAndroidSdk = false)
    public static class Controls {
        @RealObject
        private Object real;

        @Implementation
        protected void play() { dispatch("onPlay"); }

        @Implementation
        protected void pause() { dispatch("onPause"); }

        @Implementation
        protected void stop() { dispatch("onStop"); }

        @Implementation
        protected void seekTo(long position) { dispatch("onSeekTo", position); }

        @Implementation
        protected void fastForward() { dispatch("onFastForward"); }

        @Implementation
        protected void rewind() { dispatch("onRewind"); }

        @Implementation
        protected void skipToNext() { dispatch("onNext"); }

        @Implementation
        protected void skipToPrevious() { dispatch("onPrevious"); }

        /**
         * Finds the controller through the inner class's this$0 reference to its outer instance,
         * then the session with the same token. It calls the callback stub's method with the
         * package name, process id and user id first, then the call's own arguments. For example,
         * seekTo(5000) becomes onSeekTo(package, pid, uid, 5000L), four arguments in all. Only the
         * first stub method matching both name and argument count is invoked, after which dispatch
         * returns. With no matching session, nothing happens.
         */
        private void dispatch(String name, Object... args) {
            try {
                Field outer = real.getClass().getDeclaredField("this$0");
                outer.setAccessible(true);
                MediaSession.Token token = ((MediaController) outer.get(real)).getSessionToken();
                for (MediaSession session : sessions) {
                    // Tokens are compared by identity, not equals, so only the very token object
                    // the controller holds matches.
                    if (session.getSessionToken() != token) continue;
                    Field stubField = MediaSession.class.getDeclaredField("mCbStub");
                    stubField.setAccessible(true);
                    Object stub = stubField.get(session);
                    Object[] all = new Object[3 + args.length];
                    all[0] = RuntimeEnvironment.getApplication().getPackageName();
                    all[1] = Process.myPid();
                    all[2] = Process.myUid();
                    System.arraycopy(args, 0, all, 3, args.length);
                    for (Method method : stub.getClass().getMethods()) {
                        if (method.getName().equals(name) && method.getParameterCount() == all.length) {
                            method.invoke(stub, all);
                            return;
                        }
                    }
                }
            } catch (ReflectiveOperationException e) {
                // Reflection failures surface as an unchecked exception, so the transport method
                // keeps its signature.
                throw new IllegalStateException(e);
            }
        }
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession session;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // Runs the framework's own setMetadata first, so the session keeps the metadata, then
            // notifies the controllers.
            Shadow.directlyOn(session, MediaSession.class, "setMetadata", ClassParameter.from(MediaMetadata.class, metadata));
            for (MediaController controller : controllers) {
                // Token identity again picks out only the controllers made for this session.
                if (controller.getSessionToken() == session.getSessionToken()) {
                    ((ShadowMediaController) Shadow.extract(controller)).executeOnMetadataChanged(metadata);
                }
            }
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController controller;

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            // The superclass shadow sets itself up first; only then is the controller recorded for
            // metadata delivery.
            super.__constructor__(context, token);
            controllers.add(controller);
        }
    }
}
