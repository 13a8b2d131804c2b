package com.altero.pugpig.net;

import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

/**
 * Contains methods for filtering a document manager's documents into groups for
 * use in the document picker.
 */
public class PPDocumentManagerFilters {
	/**
	 * Returns a list of the available documents currently in the manager.
	 */
	public static ArrayList<Document> availableDocuments() {
		// Returns null when the manager has no document list.
		ArrayList<Document> allDocs = DocumentManager.sharedManager().documents();
		
		if(allDocs == null)
			return null;
		
		ArrayList<Document> availableDocs = new ArrayList<Document>();
			
		for(Document document: allDocs) {
			String attributes = document.categoryWithScheme("http://schema.pugpig.com/attributes");
			
			if(attributes != null) {
				// A document is hidden only if it has the "private" attribute, requires
				// authorisation and the user is not authorised for it. Documents without an
				// attributes category are always listed.
				Dictionary pairs = PPStringUtils.dictionaryFromPugpigPropertyString(attributes);
				// Private documents are hidden unless the user is authorised for them.
				if(pairs != null && pairs.objectForKey("private") != null && document.requiresAuthorisation())
					if(!PPPurchasesManager.sharedManager().isCurrentlyAuthorisedFor(document))
						continue;
			}
			
			availableDocs.add(document);
		}
		
		return availableDocs;
	}
}
