/*
 * Builds predicates that test a page's property dictionary against a table mapping each key to a
 * list of expected values. The table is filled in one of three ways: from the "Default Predicate"
 * config dictionary, from a page's own properties for those default keys, or from a
 * comma-separated command string. Each way hands the table to pugpigPredicateTemplate, which wraps
 * it in a Predicate. A property dictionary passes only when, for every key, it holds every
 * non-null value listed.
 */
package com.altero.pugpig.net.datasource;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Predicate;

import java.util.ArrayList;

public class PPPredicate {
	/**
	 * Keeps each key's values as a list without duplicates, so adding "news" twice under "section"
	 * leaves ["news"]. The list is stored back each time so a newly created list gets into the
	 * table.
	 */
	private static void addPredicate(Dictionary predicates, String key, Object value) {
		ArrayList<Object> values = (ArrayList<Object>) predicates.objectForKey(key);
		if (values == null) values = new ArrayList<Object>();
		if (values.contains(value) == false)
			values.add(value);
		predicates.setObject(values, key);
	}
	
	public static Predicate<Dictionary> defaultPredicateForDocument(Document document) {
		Dictionary defaultCategories = defaultPredicatePropertiesForDocument(document);
		Dictionary predicates = new Dictionary();
		for (String key : defaultCategories.allKeys()) {
			ArrayList<Object> values = (ArrayList<Object>) defaultCategories.objectForKey(key);
			for (Object value : values)
				addPredicate(predicates, key, value);
		}
		
		return pugpigPredicateTemplate(predicates);
	}
	
	private static Dictionary defaultPredicatePropertiesForDocument(Document document) {
		Dictionary defaultCategories = PPConfig.sharedConfig().dictionaryForKey("Default Predicate");
		return defaultCategories;
	}
	
	/**
	 * Takes only the keys from the default config. The values come from the page that the token
	 * resolves to.
	 */
	public static Predicate<Dictionary> predicateForPageWithDefaultCategoriesFromDocument(PPUniquePageToken token, Document document) {
		// populate predicates with the categories of this page, if no categories exists, then the UniquePageToken
		DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource) document.dataSource();
		int pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(token, dataSource);
		Dictionary predicates = new Dictionary();
		
		Dictionary defaultCategories = defaultPredicatePropertiesForDocument(document);
		for (String key : defaultCategories.allKeys()) {
			ArrayList<Object> values = dataSource.propertiesForPageNumber(pageNumber, key);
			if (values != null)
				for (Object value: values)
					addPredicate(predicates, key, value);
		}
		
		// When none of the default keys yields a value, the token itself is stored under the key
		// "PPUniquePageToken", so only a properties dictionary holding that token can match.
		if (predicates.count() == 0)
			addPredicate(predicates, PPUniquePageToken.class.getSimpleName(), token);
		
		return pugpigPredicateTemplate(predicates);
	}
	
	public static Predicate<Dictionary> predicateWithPugpigPredicateCommandString(String command) {
		Dictionary predicates = new Dictionary();
		
		// "section#news,type#article" gives section→news and type→article. The split limit of 2
		// keeps later '#' characters, so "a#b#c" gives a→"b#c". A component without '#' gets a
		// null value, which test skips, so that component constrains nothing.
		String[] predicateComponentStrings = command.split(",");
		for (String predicateComponentString : predicateComponentStrings) {
			String[] keyValueArray = predicateComponentString.split("#", 2);
			String key = (keyValueArray.length > 0) ? keyValueArray[0] : null;
			String value = (keyValueArray.length > 1) ? keyValueArray[1] : null;
			addPredicate(predicates, key, value);
		}
		
		return pugpigPredicateTemplate(predicates);
	}
	
	private static Predicate<Dictionary> pugpigPredicateTemplate(final Dictionary predicates) {
		return new Predicate<Dictionary>() {
			@Override
			public boolean test(Dictionary properties) {
				for (String key : predicates.allKeys()) {
					ArrayList<Object> values = (ArrayList<Object>) predicates.objectForKey(key);
					// The key lookup is case-insensitive on the property side only.
					Object propertyObject = properties.objectForCaseInsensitiveStringKey(key);
					for (Object value : values) {
						// A null expected value is ignored. A missing property fails only when a
						// non-null value is expected. A list property must contain each value,
						// while a scalar property must equal each one, so two distinct values
						// under one key can never both match a scalar.
						if (value == null)
							continue;
						if (propertyObject == null)
							return false;
						else if (propertyObject instanceof ArrayList<?>) {
							if (((ArrayList<?>)propertyObject).contains(value) == false)
								return false;
						}
						else if (propertyObject.equals(value) == false)
							return false;
					}
				}
				// Reached once every key has passed, so an empty table accepts any dictionary.
				return true;
			}
		};
	}
}
