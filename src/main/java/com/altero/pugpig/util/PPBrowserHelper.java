/*
 * Sends a URL to the handler for its scheme. "pugpig" links go to the app delegate's own routing,
 * "mailto" links to an email chooser and "tel" links to a dialer chooser. Any other URL opens
 * either in the in-app BrowserViewController or in the system through Application.openURL. The
 * delegate first converts the URL to an authorised form, which the default and pugpig paths use;
 * the mailto and tel intents are built from the original link.
 */
package com.altero.pugpig.util;

import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.sharing.FileProvider;
import com.altero.pugpig.ui.BrowserViewController;
import com.altero.pugpig.ui.PPTheme;

import java.net.URL;

public class PPBrowserHelper {

    /**
     * Global default used by openURL(URL); the two-argument form overrides it per call.
     */
    public static boolean linksOpenInExternalBrowser = true;

    public static boolean openURL(URL url) {
        return openURL(url, linksOpenInExternalBrowser);
    }

    public static boolean openURL(URL url, boolean useExternalBrowser) {
        Activity activity = Application.topActivity();
        String link = url.toExternalForm();
        String scheme = Uri.parse(link).getScheme();

        // A link with no scheme is not handled, and false is returned. Otherwise the result is
        // true, except for "pugpig", which returns whatever the delegate's routing reports.
        if (scheme == null) {
            return false;
        }

        AppDelegate delegate = ((AppDelegate) Application.delegate());
        URL authorisedURL = delegate.authorisedURLfromURL(url);
        Intent intentView = null;

        switch (scheme) {
            // Java picks case labels regardless of their order, so this default runs only for
            // schemes other than the three below, and the match is case-sensitive. This branch
            // returns directly and never reaches startActivity.
            default:
                String protocol = authorisedURL.getProtocol().toLowerCase();
                boolean openInApp = true;
                boolean unshareableFile = protocol.equals("file") && !FileProvider.canShareURL(authorisedURL);

                // Files that can't be shared with other apps always stay in the app.
                if (!unshareableFile && (useExternalBrowser ||
                        !BrowserViewController.isSupportedScheme(url.getProtocol()))) {
                    openInApp = false;
                }

                if (protocol.startsWith("internal-http")) {
                    openInApp = true;
                    String urlStr = url.toString();
                    URL kgURL = URLUtils.URLWithString(urlStr.substring(9));
                    if (kgURL != null) {
                        authorisedURL = kgURL;
                    }
                } else if (protocol.startsWith("external-http")){
                    openInApp = false;
                    String urlStr = url.toString();
                    URL kgURL = URLUtils.URLWithString(urlStr.substring(9));
                    if (kgURL != null) {
                        authorisedURL = kgURL;
                    }
                }

                // Either we need to open it in our own browser, or we have to call out
                // to Android to open the URL.
                if (!openInApp) {
                    Application.openURL(authorisedURL);
                } else {
                    ViewLauncher launcher = ViewLauncher.launcherForClass(BrowserViewController.class);
                    // A final copy is needed because authorisedURL is reassigned above, and the
                    // lambda can only capture effectively final locals.
                    final URL loadURL = authorisedURL;
                    // This setup runs once the controller loads. It applies the theme's
                    // orientation rule for external content, pads the top by the status bar height
                    // and then loads the page.
                    launcher.onLoad((BrowserViewController viewController) -> {
                                PPTheme.currentTheme().setOrientation(viewController, "ExternalContent.LockOrientation");
                                viewController.setPadding(0, PPTheme.dimenResourceValueInPixels(R.dimen.status_bar_height), 0, 0);
                                viewController.loadURL(loadURL);
                            }
                    );
                    Application.topViewController().presentViewController(launcher);
                }

                return true;

            case "pugpig":
                return delegate.routeInternalAppURL(authorisedURL);

            case "mailto":
                final MailTo mailTo = MailTo.parse(link);
                Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
                // Using a bare "mailto:" as the data keeps ACTION_SENDTO to email apps. The
                // recipient, body and subject go as extras, and a missing body or subject is sent
                // as an empty string.
                intent.setData(Uri.parse("mailto:"));
                // EXTRA_EMAIL takes a String array, so the single recipient is wrapped in one.
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() });
                intent.putExtra(android.content.Intent.EXTRA_TEXT, mailTo.getBody() == null ? "" : mailTo.getBody());
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailTo.getSubject() == null ? "" : mailTo.getSubject());
                intentView = Intent.createChooser(intent, "Send a Message:");
                break;

            case "tel":
                Intent telIntent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                telIntent.setData(Uri.parse(link));
                intentView = Intent.createChooser(telIntent, "Call number:");
                break;
        }

        // Only the mailto and tel cases reach this line, and both have set intentView.
        activity.startActivity(intentView);

        return true;
    }

}
