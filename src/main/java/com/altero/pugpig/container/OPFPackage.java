package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;
import java.util.ArrayList;

import org.w3c.dom.Node;

/** An OPF package document (an EPUB's package file): its manifest of files and its spine, the pages in reading order. */
public class OPFPackage extends XMLDOMParser {

	public OPFPackage(URL url) {
		this(DataUtils.dataWithContentsOfURL(url));
		setBaseURL(url);
	}

	public OPFPackage(byte[] data) {
		super(data);
		registerNamespacePrefix("opf", "http://www.idpf.org/2007/opf");
	}

	public ArrayList<OPFItem> manifest() {
		return items("/opf:package/opf:manifest/opf:item");
	}

	/** The manifest items that the spine names, in its order. */
	public ArrayList<OPFItem> spine() {
		ArrayList<OPFItem> spine = new ArrayList<OPFItem>();
		ArrayList<String> ids = stringsFromXPath("/opf:package/opf:spine/opf:itemref/@idref");
		if (ids != null)
			for (String id : ids)
				spine.addAll(items(String.format("/opf:package/opf:manifest/opf:item[@id='%s']", id)));
		return spine;
	}

	private ArrayList<OPFItem> items(String query) {
		ArrayList<OPFItem> items = new ArrayList<OPFItem>();
		Node[] nodes = nodesFromQuery(query);
		if (nodes != null)
			for (Node node : nodes)
				items.add(new OPFItem(urlFromQuery("@href", node)));
		return items;
	}
}
