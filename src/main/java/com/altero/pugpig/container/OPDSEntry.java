/*
 * Adds OPDS catalogue accessors to an Atom entry and shares its feed and node. The acquisition,
 * image and thumbnail links are selected by their OPDS rel values, and the app and dcterms
 * prefixes used here are the ones OPDSFeed registers.
 */
package com.altero.pugpig.container;

import java.net.URL;
import java.util.Date;

public class OPDSEntry extends AtomEntry {
	
	OPDSEntry(AtomEntry entry) {
		super(entry.feed, entry.node);
	}
		
	public URL acquisitionBuyLink() {
		return super.urlFromQuery("atom:link[@rel='http://opds-spec.org/acquisition/buy']/@href");
	}

	/**
	 * Both rel and type must match exactly; when several links match, urlFromQuery decides which
	 * one is returned.
	 */
	public URL acquisitionBuyLinkOfType(String type) {
		String query = String.format("atom:link[@rel='http://opds-spec.org/acquisition/buy' and @type='%s']/@href", type);
		return super.urlFromQuery(query);
	}
	
	public URL acquisitionLink() {
		return super.urlFromQuery("atom:link[@rel='http://opds-spec.org/acquisition']/@href");
	}
	
	public URL acquisitionLinkOfType(String type) {
		String query = String.format("atom:link[@rel='http://opds-spec.org/acquisition' and @type='%s']/@href", type);
		return super.urlFromQuery(query);
	}
	
	public boolean draft() {
		String d = super.stringFromQuery("app:control/app:draft");
		// Only a draft value equal to yes, ignoring case, counts; a missing element gives false.
		return d != null && d.compareToIgnoreCase("yes") == 0;
	}

	public URL imageLink() {
		return super.urlFromQuery("atom:link[@rel='http://opds-spec.org/image']/@href");
	}
	
	public Date issuedDate() {
		return super.dateFromQuery("dcterms:issued");
	}
	
	public URL thumbnailLink() {
		return super.urlFromQuery("atom:link[@rel='http://opds-spec.org/image/thumbnail']/@href");
	}
}
