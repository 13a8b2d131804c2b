/*
 * Callbacks that a document picker makes to its delegate as it adds controls for, renders,
 * refreshes and removes a document's view; only the removal callback returns a result.
 */
package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.net.Document;

public interface DocumentPickerDelegate
{
	void documentPickerDidAddControlsForDocument(AbstractDocumentPicker picker, Document document, View fileView);
	void documentPickerWillRenderDocument(AbstractDocumentPicker picker, Document document, View fileView, float rasterScale);
	void documentPickerDidRefreshDocument(AbstractDocumentPicker picker, Document document, View fileView);
	boolean documentPickerDidRemoveDocument(AbstractDocumentPicker picker, Document document, View fileView);
}
