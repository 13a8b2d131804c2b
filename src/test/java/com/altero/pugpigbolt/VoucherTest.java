package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.altero.pugpigbolt.ui.RedeemVoucherActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Vouchers (PugpigVoucherAuthorisation against the stand-in's voucher provider): /c/voucher/&lt;code&gt; and the
 * settings voucher row open RedeemVoucherActivity; a good code grants its edition, a wrong, empty or spent one
 * gives the code's error in the form.
 */
@RunWith(RobolectricTestRunner.class)
public class VoucherTest {
    /**
     * Runs once for the class, and also sends log output to standard output.
     */
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
        ShadowLog.stream = System.out;
    }

    /**
     * Runs before each test to give it a fresh phone.
     */
    @Before
    public void phone() {
        Accounts.phone();
    }

    /**
     * Returns null while the message is hidden, so comparing the result with a text also checks
     * that the message is showing.
     */
    private static String message(Activity form) {
        TextView message = form.findViewById(R.id.auth_message);
        return message.getVisibility() == View.VISIBLE ? message.getText().toString() : null;
    }

    private static Activity redeem(Activity form, String code) throws Exception {
        // The code field is the first child of the form's field list.
        EditText field = (EditText) ((LinearLayout) form.findViewById(R.id.auth_fields)).getChildAt(0);
        field.setText(code);
        form.findViewById(R.id.auth_submit).performClick();
        // Lets the submit's result reach the form before the test asserts on it.
        AppStart.settle();
        // Returns the same form, so the caller can keep asserting on it.
        return form;
    }

    @Test
    public void voucherLinkRedeemsItsCode() throws Exception {
        // A code in the link's path is redeemed on arrival, with no typing.
        AppStart.launch(Uri.parse("https://news.example.com/c/voucher/SUMMER24"));
        Activity form = Accounts.latest(RedeemVoucherActivity.class);
        // A form that is finishing right after the launch means the code was accepted.
        assertTrue(form.isFinishing());
        assertTrue(App.getAuth().isAuthorisedByVoucher());
        assertTrue(App.getAuth().isAuthorisedForFeed("july-2024"));
        // The voucher opens the July 2024 feed only, so hasAccess stays false.
        assertFalse(App.getAuth().hasAccess());
        assertEquals("Voucher: July 2024 edition", App.getAuth().voucherMessage());
    }

    @Test
    public void settingsVoucherRowOpensTheFormWhichShowsAWrongCodesError() throws Exception {
        PreferenceFragmentCompat settings = Accounts.settings(AppStart.launch(null));
        Accounts.row(settings, "voucher").performClick();
        Activity form = Accounts.next();
        assertTrue(form instanceof RedeemVoucherActivity);

        // Reads access before the wrong code, so the check that follows holds whether or not a
        // voucher was redeemed earlier.
        boolean access = App.getAuth().isAuthorisedForFeed("july-2024");
        redeem(form, "WINTER99");
        assertEquals("That voucher code is not valid.", message(form));
        assertFalse(form.isFinishing());
        // a wrong code leaves a voucher redeemed earlier as it was
        assertEquals(access, App.getAuth().isAuthorisedForFeed("july-2024"));

        redeem(form, "SUMMER24");
        assertTrue(form.isFinishing());
        // After a good code, the settings row's summary shows the voucher's message.
        assertEquals("Voucher: July 2024 edition", settings.findPreference("voucher").getSummary().toString());
    }

    @Test
    public void emptyCodeIsRefused() throws Exception {
        // With no code in the link, the form opens empty.
        AppStart.launch(Uri.parse("https://news.example.com/c/voucher"));
        Activity form = Accounts.latest(RedeemVoucherActivity.class);
        redeem(form, "");
        assertEquals("That voucher code is not valid.", message(form));
        assertFalse(form.isFinishing());
    }

    @Test
    public void spentVoucherGivesNoAccessAndSaysWhy() throws Exception {
        // A spent code fails on arrival, so the form stays open and shows why.
        AppStart.launch(Uri.parse("https://news.example.com/c/voucher/SPRING23"));
        Activity form = Accounts.latest(RedeemVoucherActivity.class);
        assertEquals("This voucher expired on 30 June 2023.", message(form));
        assertFalse(form.isFinishing());
        assertFalse(App.getAuth().isAuthorisedForFeed("july-2024"));
    }
}
