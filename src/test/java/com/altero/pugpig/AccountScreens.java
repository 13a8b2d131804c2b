package com.altero.pugpig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpigbolt.AppStart;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The reader's way through Products' settings and sign-in screens for the account tests: the settings list's rows
 * tapped as its own views are, and the sign-in form of the config's Pugpig auth provider ("Coast and Country",
 * stubs/auth's "magazine") filled in and sent.
 */
final class AccountScreens {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private AccountScreens() {}

    /** The settings list's row titles, headers included. */
    static List<String> rows(Activity settings) {
        // The first ListView under the window's decor view is taken as the settings list; a screen
        // without one fails here with an IndexOutOfBoundsException.
        ListView list = Taps.views(settings.getWindow().getDecorView(), ListView.class).get(0);
        List<String> rows = new ArrayList<>();
        // Each title is the adapter item's toString(), and headers count as rows, so positions
        // here match the list's own positions.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i).toString());
        return rows;
    }

    /** Taps the settings row with this title. */
    static void select(Activity settings, String title) throws Exception {
        int position = rows(settings).indexOf(title);
        // A missing title would give -1; failing here lists the rows there were, so a renamed row
        // shows what the list holds.
        if (position < 0) throw new AssertionError("No row " + title + " in " + rows(settings));
        // The row's position doubles as its id, and the clicked view is null, so a listener that
        // reads the view gets null.
        Taps.views(settings.getWindow().getDecorView(), ListView.class).get(0).performItemClick(null, position, position);
    }

    /** Taps the settings row with this title, and follows what it starts. */
    static Activity tap(Activity settings, String title) throws Exception {
        select(settings, title);
        return Taps.follow();
    }

    /**
     * Fills in the sign-in form on the screen and taps its button; returns the form's message: the error, or signed
     * in, the subscription's.
     */
    static String signIn(Activity screen, String email, String password) throws Exception {
        ((EditText) screen.findViewById(R.id.userID)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.loginButton).performClick();
        // Settles before reading, so the sign-in's reply has reached the form's messages.
        AppStart.settle();
        CharSequence error = ((TextView) screen.findViewById(R.id.errorMessage)).getText();
        // An empty error message counts as success, and the subscription copy is returned instead.
        return (error.length() > 0 ? error : ((TextView) screen.findViewById(R.id.subsCopy)).getText()).toString();
    }

    /** Signs in from pugpig://login. */
    static void signIn(String email, String password) throws Exception {
        signIn(Taps.open("pugpig://login"), email, password);
    }

    /** The config's Pugpig auth provider. */
    static PPPugpigAuthorisation auth() {
        return PPPurchasesManager.sharedManager().pugpigAuths.get(0);
    }

    /** Lets the app's clock run on for some seconds (its delayed work runs), then settles. */
    static void after(int seconds) throws Exception {
        // Only the main looper's clock moves; work queued on other loopers or threads is not run
        // by this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        AppStart.settle();
    }
}
