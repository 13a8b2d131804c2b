/*
 * Matches every edition, so applying it returns the whole list; its shown name is the configured
 * Name, else the localized All.
 */
package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.StringUtils;

/** Every available edition. */
public class PPAllDocumentFilter extends PPDocumentFilter {

	@Override
	public String displayName() {
		return displayName != null ? displayName : StringUtils.getLocalizedString("pugpig_label_filter_all", "All");
	}

	@Override
	protected boolean matchesDocument(Document document) {
		return true;
	}
}
