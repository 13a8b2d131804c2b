/*
 * Plain holder pairing a table-of-contents item type with a page number.
 */
package com.altero.pugpig.ui;

class TableOfContentsRowItem
{
    TableOfContentsItemType type;
    int page;
}
