/*
 * Checks a page's addToCalendar with an event story from the culture timeline. The reader first
 * picks the culture topic in FeedSelectActivity, then selects the Culture tab in the launched tab
 * screen, so that timeline is one of the reader's and holds the event story. That story's JSON is
 * passed to the bridge of an unrelated story page, and the started chooser must wrap an
 * ACTION_EDIT event intent with its title, location, begin and end times and url. With the
 * startdate key renamed, the same JSON is not an event and nothing starts.
 */
package com.altero.pugpigbolt;

import static com.altero.pugpigbolt.Reader.bridge;
import static com.altero.pugpigbolt.Reader.js;
import static com.altero.pugpigbolt.Reader.page;
import static com.altero.pugpigbolt.Reader.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altero.pugpigbolt.ui.FeedSelectActivity;
import com.altero.pugpigbolt.ui.views.ContentWebLayout;
import com.google.android.material.tabs.TabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A page's addToCalendar (PugpigBridgeService, ShareStory, Share): the culture timeline's event story goes to the
 * calendar; the story's feed must be one of the reader's timelines, so the reader chooses the culture topic first.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    @BeforeClass
    public static void standIn() throws Exception {
        StandIns.start();
    }

    @Test
    public void eventStoryGoesToTheCalendarOnceItsTopicIsChosen() throws Exception {
        AppStart.processStart();
        // The reader chooses the culture topic (/c/timelineset/topics)
        ActivityController<FeedSelectActivity> topics = Robolectric.buildActivity(FeedSelectActivity.class,
                FeedSelectActivity.create(RuntimeEnvironment.getApplication(), "topics")).setup();
        // The picker's options are Buttons tagged with their topic id, and only the one tagged
        // culture is clicked.
        for (Button option : Reader.views(topics.get().getWindow().getDecorView(), Button.class)) {
            if ("culture".equals(option.getTag())) option.performClick();
        }
        // Closes the picker through pause, stop and destroy, and settles before the tabs launch so
        // that they see the choice.
        topics.pause().stop().destroy();
        AppStart.settle();

        // The news tab now has the Culture timeline
        Activity tabs = AppStart.launch(null);
        TabLayout sections = tabs.findViewById(R.id.tabbar);
        for (int i = 0; i < sections.getTabCount(); i++) {
            // Tabs are found by their title text, read from the TextViews inside each tab view
            // with case ignored.
            for (TextView title : Reader.views(sections.getTabAt(i).view, TextView.class)) {
                if ("Culture".equalsIgnoreCase(title.getText().toString())) sections.getTabAt(i).select();
            }
        }
        AppStart.settle();
        Object culture = Reader.timelineWith(tabs, "lantern-exhibition");
        String event = Reader.story(culture, "lantern-exhibition");
        // The welcome story's page only supplies a bridge, so the event does not have to come from
        // the story being read.
        View story = page(Reader.read("june-2024", "welcome"), R.id.viewpager);
        Object page = bridge(view(story, ContentWebLayout.class).findViewById(R.id.webview));
        js(page, "addToCalendar", event);
        Intent chooser = Reader.started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent calendar = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("vnd.android.cursor.item/event", calendar.getType());
        assertEquals("Lantern exhibition opens at the museum", calendar.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("City Museum, Main Hall", calendar.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // getLongExtra defaults to 0, so a missing begin or end extra fails these checks.
        assertEquals(1718445600000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1725127200000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("https://news.example.com/news/culture/lantern-exhibition.html", calendar.getStringExtra("url"));

        // A story that is no event is not added
        js(page, "addToCalendar", Reader.story(culture, "lantern-exhibition").replace("startdate", "start"));
        // No chooser starts for the story that is not an event.
        assertNull(Reader.started());
    }
}
