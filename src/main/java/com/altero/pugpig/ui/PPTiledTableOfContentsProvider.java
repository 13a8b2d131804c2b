/*
 * Exposes the tiled table of contents under a PP-prefixed name in this package.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.ui.tableofcontents.tiles.TiledTableOfContents;

public class PPTiledTableOfContentsProvider extends TiledTableOfContents {}
