package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.util.StringUtils;

/** The editions whose content is on the device (downloaded, or downloaded with an update waiting). */
public class PPDownloadedDocumentFilter extends PPDocumentFilter {

	@Override
	public String displayName() {
		return displayName != null ? displayName : StringUtils.getLocalizedString("pugpig_label_filter_downloaded", "Downloaded");
	}

	@Override
	protected boolean matchesDocument(Document document) {
		return PPDocumentUtils.isDownloaded(document);
	}
}
