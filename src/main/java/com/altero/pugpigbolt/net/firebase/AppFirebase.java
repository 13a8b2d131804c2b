/*
 * Starts Firebase for the app, logs its installation ID when that arrives asynchronously,
 * subscribes messaging to two fixed topics, and tags crash reports with a custom key.
 * isFirebaseAvailable reports whether any FirebaseApp is registered for the app context, and
 * AppFirebaseMessagingService uses it as a guard before using the messaging singleton.
 */
package com.altero.pugpigbolt.net.firebase;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.altero.pugpigbolt.App;

public class AppFirebase {

    public static boolean isFirebaseAvailable() {
        return !FirebaseApp.getApps(App.getContext()).isEmpty();
    }

    public static void initialise() {
        // Any exception from initialisation, the ID request or the topic subscriptions is caught
        // and logged as a warning, so start-up carries on without Firebase.
        try {
            FirebaseApp.initializeApp(App.getContext());
            // The installation ID is only logged from this listener and is not stored anywhere.
            FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        App.getLog().i("Firebase ID fetch failed " + task.getException());
                    } else {
                        String token = task.getResult();
                        App.getLog().i("Firebase installation ID " + token);
                    }
                }
            });
            FirebaseMessaging.getInstance().subscribeToTopic ("contentpushes");
            FirebaseMessaging.getInstance().subscribeToTopic("Android");
            // Crashlytics is used only after checking that an app was registered, because
            // initializeApp may not register one.
            if (isFirebaseAvailable()) {
                FirebaseCrashlytics.getInstance().setCustomKey("BoltVersion", "3.23.2");
            }
        } catch (Exception e) {
            App.getLog().w("FCM init error: %s", e.getLocalizedMessage());
        }
    }
}
