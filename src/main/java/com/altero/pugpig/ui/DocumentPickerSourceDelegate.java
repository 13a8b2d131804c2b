/*
 * Receives a DocumentPickerSource's per-document view events: controls added after a view is
 * created or the delegate is set, removal, each render pass before cover loading, and a refresh
 * whose size change can trigger a cover reload.
 */
package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.net.Document;

public interface DocumentPickerSourceDelegate
{
    void documentPickerSourceDidAddControlsForDocument(DocumentPickerSource documentPickerSource, Document document, View view);
    void documentPickerSourceDidRemoveDocument(DocumentPickerSource documentPickerSource, Document document, View view);
    void documentPickerSourceWillRenderDocument(DocumentPickerSource documentPickerSource, Document document, View view);
    void documentPickerSourceDidRefreshDocument(DocumentPickerSource documentPickerSource, Document document, View view);
}
