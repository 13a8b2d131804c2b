/*
 * Exposes the standard table of contents under a PP-prefixed name in this package.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.ui.tableofcontents.standard.StandardTableOfContents;

public class PPStandardTableOfContentsProvider extends StandardTableOfContents {}
