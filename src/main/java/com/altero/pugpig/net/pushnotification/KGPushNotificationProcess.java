/*
 * Lets a push provider turn notification extras into a deep-link Uri.
 */
package com.altero.pugpig.net.pushnotification;

import android.net.Uri;
import android.os.Bundle;

public interface KGPushNotificationProcess {
    Uri processNotification(Bundle extras);
}
