/*
 * Maps MIME types to DocumentTypeDelegate classes through a lazily created shared instance,
 * creating a fresh delegate for each lookup. Classes register themselves, as AtomFeedDocumentType
 * does from a static field. The first registration for a type wins.
 */
package com.altero.pugpig.net.documenttype;

import java.util.ArrayList;
import java.util.HashMap;

public class DocumentTypeManager {
	
	protected HashMap<String, Class<? extends DocumentTypeDelegate>> internalTypes = new HashMap<String, Class<? extends DocumentTypeDelegate>>();
	
	// Core methods
	private DocumentTypeManager() {}
	
	// Static/singleton methods
	private static DocumentTypeManager StaticSharedManager;
	public static DocumentTypeManager sharedManager() {
		if (StaticSharedManager == null)
			StaticSharedManager = new DocumentTypeManager();
		return StaticSharedManager;
	}
	
	// Other methods
	public DocumentTypeDelegate delegateForType(String mimeType) {
		Class<? extends DocumentTypeDelegate> delegate = internalTypes.get(mimeType);
		if (delegate == null)
			return null;
		try
		{
			// Needs an accessible no-argument constructor; failures are rethrown as Error.
			return delegate.newInstance();
		} catch (InstantiationException e) {
			throw new Error(e);
		} catch (IllegalAccessException e) {
			throw new Error(e);
		}
	}
	
	public boolean registerClass(Class<? extends DocumentTypeDelegate> cls, String mimeType) {
		// A later class for an already registered type is refused with false.
		if (internalTypes.get(mimeType) != null)
			return false;
		
		internalTypes.put(mimeType, cls);
		
		return true;
	}
	
	public ArrayList<String> registeredTypes() {
		// Returns a copy, in HashMap order, so callers cannot change the table.
		return new ArrayList<String>(internalTypes.keySet());
	}
}
