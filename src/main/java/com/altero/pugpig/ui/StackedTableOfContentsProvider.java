/*
 * Exposes StackedTableOfContents in this package, adding no members of its own.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.ui.tableofcontents.stacked.StackedTableOfContents;

public class StackedTableOfContentsProvider extends StackedTableOfContents {

}
