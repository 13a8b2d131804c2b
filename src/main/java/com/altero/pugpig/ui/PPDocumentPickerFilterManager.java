/*
 * Declares a Control that keeps an ordered set of PPDocumentFilter objects with a current index.
 * Callers add filters, look up an index by display name, and get the documents for any index.
 * reset is also part of the contract.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.net.Document;

import java.util.ArrayList;

public interface PPDocumentPickerFilterManager extends Control {

	public int currentFilterIndex();
	public void setCurrentFilterIndex(int index);

	
	public void addFilter(PPDocumentFilter filter);
	
	public int filterIndexForDisplayName(String displayName);
	
	public PPDocumentFilter currentFilter();

	public ArrayList<Document> documentsForFilterIndex(int index);

	public void reset();
	
}
