/*
 * Shares an audio item's user-defined URL as plain text through the system chooser, with the item
 * title as the subject.
 */
package com.altero.pugpigaudio.util;

import android.content.Context;
import android.content.Intent;

import com.altero.pugpigaudio.domain.AudioItem;

public class ViewUtils {
    public static void shareAudio(Context context, AudioItem audioItem) {
        if (context != null && audioItem != null) {
            String url = audioItem.getUserDefineUrl();
            // Nothing happens if the URL is empty or a file URI, or if the context or item is
            // null.
            if (UriUtil.isShareable(url)) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, audioItem.getTitle());
                shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                context.startActivity(Intent.createChooser(shareIntent, null));
            }
        }
    }
}
