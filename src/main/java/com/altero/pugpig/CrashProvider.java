package com.altero.pugpig;

/**
 * Crash reporting and debugging utilities.
 * 
 */
public interface CrashProvider {

    /**
     * Set a CrashLytics custom key-value pair.
     * 
     * @param key     Key to set.
     * @param value   Value to store.
     */
    void setCustomKey(String key, String value);

    /**
     * Returns whether the app crashed during the previous execution.
     * 
     * @return Crash status.
     */
    boolean didCrashDuringPreviousExecution();
}
