package com.altero.pugpig.datasource;

import com.altero.pugpig.container.OPFItem;
import com.altero.pugpig.container.OPFPackage;

import java.net.URL;
import java.util.ArrayList;

/** The pages of an EPUB or OPF package edition: the package's spine, in reading order. */
public class EPUBDataSource extends PageListDataSource {

	public EPUBDataSource initWithPackage(OPFPackage opfPackage) {
		ArrayList<URL> urls = new ArrayList<URL>();
		for (OPFItem item : opfPackage.spine())
			urls.add(item.href());
		setPageURLs(urls);
		return this;
	}
}
