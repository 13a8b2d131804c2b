package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {
    private static final long T = 1709285400000L; // 2024-03-01T09:30:00Z

    @Test
    public void parsesISO8601DateTimes() {
        assertEquals(new Date(T), DateUtils.parseISO8601DateTime("2024-03-01T09:30:00Z"));
        assertEquals(new Date(T), DateUtils.parseISO8601DateTime("2024-03-01T10:30:00+01:00"));
        // Offsets are accepted with or without a colon; each of these strings is the same instant.
        assertEquals(new Date(T), DateUtils.parseISO8601DateTime("2024-03-01T04:30:00-0500"));
        assertEquals(new Date(T + 123), DateUtils.parseISO8601DateTime("2024-03-01T09:30:00.123Z"));
        // Seconds may be left out.
        assertEquals(new Date(T), DateUtils.parseISO8601DateTime("2024-03-01T09:30Z"));
    }

    @Test
    public void missingOffsetOrTimeMeansUTC() {
        assertEquals(new Date(T), DateUtils.parseISO8601DateTime("2024-03-01T09:30:00"));
        // A bare date means midnight UTC: T minus 9 h 30 min, that is 34,200,000 ms earlier.
        assertEquals(new Date(T - (9 * 60 + 30) * 60000L), DateUtils.parseISO8601DateTime("2024-03-01"));
    }

    @Test
    public void stringsThatAreNoDateGiveNull() {
        assertNull(DateUtils.parseISO8601DateTime(""));
        assertNull(DateUtils.parseISO8601DateTime("yesterday"));
        // Month 13 gives null rather than rolling over into the next year.
        assertNull(DateUtils.parseISO8601DateTime("2024-13-01T00:00:00Z"));
        assertNull(DateUtils.parseISO8601DateTime(null));
    }

    @Test
    public void relativeTimeIsCountedFromNow() {
        // One extra second puts the age just past five minutes, so it still reads as 5 minutes.
        assertEquals("5 minutes ago", DateUtils.relativeTimeString(new Date(System.currentTimeMillis() - 5 * 60000L - 1000)));
    }
}
