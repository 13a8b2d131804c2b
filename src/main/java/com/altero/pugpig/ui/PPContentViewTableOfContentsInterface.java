/*
 * Declares a single callback that takes a PPUniquePageToken so that implementers can select the
 * page it identifies.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.net.datasource.PPUniquePageToken;

public interface PPContentViewTableOfContentsInterface {

	public void selectPageWithToken(PPUniquePageToken token);

}
