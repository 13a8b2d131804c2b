/*
 * Contract for pickers that hold and replace a list of documents.
 */
package com.altero.pugpig.ui;

import java.util.ArrayList;

public interface AbstractDocumentPicker {
	ArrayList documents();
	void setDocuments(ArrayList documents);
}
