/*
 * Callbacks that let an outside object add controls to new table-of-contents cells, give row
 * heights and adjust cells before display.
 */
package com.altero.pugpig.ui;

import android.view.View;

public interface TableOfContentsDelegate {
	void contentsDidAddControlsForItemType(TableOfContentsControl contents, TableOfContentsItemType type, View view);

	float contentsHeightForItemType(TableOfContentsControl contents, TableOfContentsItemType type, int pageNumber, float width);

	void contentsWillRenderItemType(TableOfContentsControl contents, TableOfContentsItemType type, int pageNumber, View view);
}
