/*
 * Atom feed that also registers the dcterms and app prefixes and hands out OPDSEntry wrappers
 * instead of plain entries.
 */
package com.altero.pugpig.container;

public class OPDSFeed extends AtomFeed {
	protected OPDSFeed() {}
	
	public OPDSFeed(byte[] d) {
		super(d);
		registerNamespacePrefix("dcterms", "http://purl.org/dc/terms/");
        registerNamespacePrefix("app", "http://www.w3.org/2007/app");
	}
	
	@Override
	public OPDSEntry entryAtIndex(int index) {
		AtomEntry entry = super.entryAtIndex(index);
		return new OPDSEntry(entry);
	}
}
