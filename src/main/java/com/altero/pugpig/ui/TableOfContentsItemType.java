/*
 * The three kinds of row a table of contents builds.
 */
package com.altero.pugpig.ui;

public enum TableOfContentsItemType {
	Section,
	Article,
	Separator
}
