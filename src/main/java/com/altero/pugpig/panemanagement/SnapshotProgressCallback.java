/*
 * Reports snapshot progress: false when queued, true after an image is saved.
 */
package com.altero.pugpig.panemanagement;

public interface SnapshotProgressCallback {
    void run(boolean pageSnapshotNow);
}
