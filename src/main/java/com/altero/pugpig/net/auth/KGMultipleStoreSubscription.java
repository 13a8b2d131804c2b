/*
 * Holds a store subscription's SKU, description and whether it is available.
 */
package com.altero.pugpig.net.auth;

class KGMultipleStoreSubscription {

	KGMultipleStoreSubscription(String sku, String description, boolean available) {
		this.sku = sku;
		this.description = description;
		this.available = available;
	}
	
	String sku;
	String description;
	boolean available;
}
