package com.altero.pugpig.datasource;

import com.altero.pugpig.container.HTMLManifest;

/** The pages of an edition that is an HTML cache manifest: each CACHE entry is a page, in the manifest's order. */
public class HTMLManifestDataSource extends PageListDataSource {

	public HTMLManifestDataSource initWithManifest(HTMLManifest manifest) {
		setPageURLs(manifest.cacheURLs());
		return this;
	}
}
