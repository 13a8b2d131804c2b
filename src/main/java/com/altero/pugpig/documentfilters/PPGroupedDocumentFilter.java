package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentManagerFilters;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

/**
 * The editions of a filter group: those with a category whose scheme is "http://schema.pugpig.com/filtergroup#<group>"
 * (or the bare scheme, group "") and whose term is the filter's. Promos name the filter "<group>/<term>". Groups whose
 * name starts with "~" (such as "~pinned") only mark editions: they make no filters.
 */
public class PPGroupedDocumentFilter extends PPDocumentFilter {
	private static final String filterGroupScheme = "http://schema.pugpig.com/filtergroup";
	private static final String separator = "~#~";

	protected String group;
	protected String term;

	public PPGroupedDocumentFilter() {
	}

	PPGroupedDocumentFilter(String group, String term) {
		this.group = group;
		this.term = term;
		displayName = term;
	}

	/** "Tag" is the filter's "<group>/<term>"; the name shown is the term unless "Name" gives one. */
	@Override
	public void initWithParameters(Dictionary parameters) {
		String tag = parameters.stringForKey("Tag");
		int slash = tag != null ? tag.indexOf('/') : -1;
		if (slash >= 0) {
			group = tag.substring(0, slash);
			term = displayName = tag.substring(slash + 1);
		}
		super.initWithParameters(parameters);
	}

	@Override
	public String internalName() {
		return group + separator + term;
	}

	@Override
	protected boolean matchesDocument(Document document) {
		if (term == null)
			return false;
		ArrayList terms = document.categoriesWithScheme(group.isEmpty() ? filterGroupScheme : filterGroupScheme + "#" + group);
		return terms != null && terms.contains(term);
	}

	/** The group of a filter group category's scheme, or null for another scheme. */
	private static String groupOfScheme(String scheme) {
		if (scheme == null || !scheme.startsWith(filterGroupScheme))
			return null;
		String rest = scheme.substring(filterGroupScheme.length());
		return rest.isEmpty() ? rest : rest.startsWith("#") ? rest.substring(1) : null;
	}

	/** Adds a filter for each group term that the available editions carry; false if there was none. */
	public static boolean addDynamicFiltersToManager(PPDocumentPickerFilterManager manager) {
		boolean added = false;
		ArrayList<Document> documents = PPDocumentManagerFilters.availableDocuments();
		if (documents != null)
			for (Document document : documents)
				if (document.categories() != null)
					for (Dictionary category : document.categories()) {
						String group = groupOfScheme(category.stringForKey("scheme"));
						String term = category.stringForKey("term");
						if (group != null && !group.startsWith("~") && term != null) {
							manager.addFilter(new PPGroupedDocumentFilter(group, term));
							added = true;
						}
					}
		return added;
	}

	/** Whether the edition is in any of the filters named as promos name them (a class name, or "<group>~#~<term>"). */
	public static boolean documentMatchesFilterNames(Document document, ArrayList<String> filterNames) {
		for (String name : filterNames) {
			int separatorIndex = name.indexOf(separator);
			PPDocumentFilter filter = name.equalsIgnoreCase("PPAllDocumentFilter") ? new PPAllDocumentFilter()
					: name.equalsIgnoreCase("PPDownloadedDocumentFilter") ? new PPDownloadedDocumentFilter()
					: separatorIndex >= 0 ? new PPGroupedDocumentFilter(name.substring(0, separatorIndex), name.substring(separatorIndex + separator.length()))
					: null;
			if (filter != null && filter.matchesDocument(document))
				return true;
		}
		return false;
	}
}
