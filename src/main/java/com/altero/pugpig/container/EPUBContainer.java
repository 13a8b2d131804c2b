package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;

/** An unpacked EPUB, whose META-INF/container.xml names its package (OPF) file. */
public class EPUBContainer extends XMLDOMParser {

	public EPUBContainer(URL url) {
		super(DataUtils.dataWithContentsOfURL(URLUtils.URLByAppendingPathComponent(url, "META-INF/container.xml")));
		registerNamespacePrefix("container", "urn:oasis:names:tc:opendocument:xmlns:container");
		setBaseURL(url);
	}

	/** The package file of the container's first rootfile, or null. */
	public URL rootURL() {
		String path = stringFromQuery("/container:container/container:rootfiles/container:rootfile/@full-path");
		return path != null ? URLUtils.URLByAppendingPathComponent(baseURL, path) : null;
	}
}
