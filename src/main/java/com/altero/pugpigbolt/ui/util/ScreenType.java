package com.altero.pugpigbolt.ui.util;

/**
 * Enum to describe application-specific type values for screens that
 * handle interactions and navigation differently depending on a
 * type associated with a screen instance.
 */

public enum ScreenType {
    /// Screen shows a timeline
    Timeline,
    /// Screen shows a saved timeline
    SavedTimeline,
    /// Screen shows a custom page
    Custom,
    /// Settings screen
    Settings
}
