/*
 * Sends a story to the share or calendar intents, acting only when the story reports itself
 * shareable or a calendar event.
 */
package com.altero.pugpigbolt.domain;

import com.altero.pugpigbolt.App;

public class ShareStory {

    /* Public API */
    public void shareItem(Story item) {
        if (item.isShareable()) {
            App.getShare().sendShareIntent(item);
            App.getAnalytics().trackShareOpened(null, item, item.indexInTimeline);
        }
    }

    public void addToCalendar(Story item) {
        if (item.isCalendarEvent()) {
            // The feed lookup is asynchronous, and the story URL goes through that feed's URL
            // rewriter; if no feed matches, no calendar intent is sent.
            App.getCatalogFeed().getFeedByFeedId(item.getFeedId(), reference -> {
                if (reference != null) {
                    App.getShare().sendCalendarIntent(
                        item.getTitle(),
                        item.getLocation(),
                        item.getDescription(),
                        reference.urlRewriter.sourceURL(item.getUrl()),
                        item.isAllDay(),
                        item.getStartDate(),
                        item.getEndDate()
                    );
                }
            });
        }
    }
}
