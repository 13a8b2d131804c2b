package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

/** A library filter: which of the available editions one filter tab (or filter menu item) shows. */
public abstract class PPDocumentFilter {
	protected String displayName;

	/** The settings of the filter's entry in the config's Filters: "Name" is the name shown. */
	public void initWithParameters(Dictionary parameters) {
		String name = parameters.stringForKey("Name");
		if (name != null)
			displayName = name;
	}

	public String displayName() {
		return displayName;
	}

	/** The name that promos' filterkeys give the filter. */
	public String internalName() {
		return getClass().getSimpleName();
	}

	protected abstract boolean matchesDocument(Document document);

	/** The filter menu's adapter shows this. */
	@Override
	public String toString() {
		return displayName();
	}

	public ArrayList<Document> applyToDocuments(ArrayList<Document> documents) {
		ArrayList<Document> result = new ArrayList<Document>();
		if (documents != null)
			for (Document document : documents)
				if (matchesDocument(document))
					result.add(document);
		return result;
	}
}
