package com.altero.pugpig.container;

import java.net.URL;

/** A file of an OPF package's manifest. */
public class OPFItem {
	private final URL href;

	OPFItem(URL href) {
		this.href = href;
	}

	public URL href() {
		return href;
	}
}
