package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.altero.pugpig.net.auth.WebLoginProviderManagementActivity;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * required_auth, as a configuration bundle the app fetched earlier sets it (version 2 active at start): the launcher
 * sends a signed-out reader to the web sign-in and lets a signed-in one in, and signing out sends the reader back
 * to the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BuildValues.class)
public class RequiredAuthTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
        ShadowLog.stream = System.out;
    }

    @Before
    public void requiredAuthBundleSignedOut() throws Exception {
        // a build with allow_config_updates on, where the fetched bundle is used
        BuildValues.set(R.bool.allow_config_updates, true);
        // App keeps the process's first Application, so the bundle and its active version are
        // written only before that first start; later tests in the process find them in place.
        if (App.getContext() == null) {
            ConfigBundles.write(2, config -> config.put("required_auth", "newsreader"));
            RuntimeEnvironment.getApplication().getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE).edit()
                    .putInt("com.altero.pugpigbolt.activeConfigurationVersion", 2).commit();
        }
        // Every test starts signed out, whatever the test before it signed into.
        AppStart.processStart();
        App.getAuth().logout();
        Accounts.phone();
        Accounts.returningReader();
    }

    @Test
    public void signedOutReaderIsSentToSignInAndASignedInOneGetsIn() throws Exception {
        assertEquals("newsreader", App.getConfig().requiredAuth);
        // A plain launch by a signed-out reader opens the sign-in page.
        AppStart.launch(null);
        assertEquals(SignInTest.SIGN_IN_PAGE, Accounts.openedPage());

        // The submitted form's result goes to a launch; the next plain launch then reaches the
        // tabs.
        AppStart.launch(Accounts.submit(SignInTest.SIGN_IN_PAGE, "email", "reader@example.com", "password", "correct horse"));
        assertTrue(AppStart.launch(null) instanceof TabContainerActivity);
    }

    @Test
    public void launcherClosesWhenTheReaderLeavesTheSignInWithoutSigningIn() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() creates and resumes the launcher, which starts the sign-in for a result.
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup();
        ShadowActivity.IntentForResult signIn = shadowOf(launcher.get()).getNextStartedActivityForResult();
        assertEquals(WebLoginProviderManagementActivity.class.getName(), signIn.intent.getComponent().getClassName());

        // Cancelled with no data, as when the reader backs out of the sign-in.
        shadowOf(launcher.get()).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        AppStart.settle();
        assertTrue(launcher.get().isFinishing());
    }

    /**
     * The next screen the app started from its own context (App's: the process's first Application). The host gives
     * each test a new Application and instrumentation; what the first Application starts goes to the instrumentation
     * of the test it was made in.
     */
    private static Intent nextStartedByTheApp() throws Exception {
        // The base context's main thread holds the instrumentation that took the app's own starts;
        // its shadow hands them out one at a time, removing each.
        Context base = ((Application) App.getContext()).getBaseContext();
        Field mainThread = base.getClass().getDeclaredField("mMainThread");
        mainThread.setAccessible(true);
        Object thread = mainThread.get(base);
        Object instrumentation = thread.getClass().getMethod("getInstrumentation").invoke(thread);
        Method next = ShadowInstrumentation.class.getDeclaredMethod("getNextStartedActivity");
        next.setAccessible(true);
        return (Intent) next.invoke(Shadow.extract(instrumentation));
    }

    @Test
    public void signingOutSendsTheReaderBackToTheLauncher() throws Exception {
        SignInTest.signIn("reader@example.com", "correct horse");
        AppStart.launch(null);
        // Drains what was started on the way in, so the next intent read is the one logout starts.
        while (nextStartedByTheApp() != null) {
            // what the app started before is behind this
        }

        App.getAuth().logout();
        AppStart.settle();

        Intent restart = nextStartedByTheApp();
        assertEquals(LauncherActivity.class.getName(), restart.getComponent().getClassName());
        // CLEAR_TASK drops the signed-in screens, so back cannot return to them.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        AppStart.start(restart);
        // The restarted launcher sends the now signed-out reader to sign-in again.
        assertEquals(SignInTest.SIGN_IN_PAGE, Accounts.openedPage());
    }
}
