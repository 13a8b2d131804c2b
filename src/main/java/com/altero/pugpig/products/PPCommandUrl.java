/*
 * Contract for URL commands configured from parameters, then executed against a URI.
 */
package com.altero.pugpig.products;

import android.net.Uri;

import com.altero.pugpig.util.Dictionary;

public interface PPCommandUrl
{
	void initWithParameters(Dictionary params);

	boolean executeCommand(Uri baseUrl);
}
