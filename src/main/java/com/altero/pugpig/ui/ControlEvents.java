/*
 * Bit-flag event identifiers, each a distinct power of two, so they can be combined into one mask
 * and split back into single bits by Control.EventManager.
 */
package com.altero.pugpig.ui;

public class ControlEvents
{
	public final static int ValueChanged = 1 << 1;
	public final static int DataSourceWillLoadForeground = 1 << 20;
	public final static int DataSourceDidLoadForeground = 1 << 22;
	public final static int DataSourceWillLoadBackground = 1 << 21;
	public final static int DataSourceDidLoadBackground = 1 << 23;
	public final static int ContentLoadFinished = 1 << 24;
	public final static int ContentSnapshotFinished = 1 << 25;
	public final static int ContentLayoutChanged = 1 << 26;
	public final static int ContentSizeChanged = 1 << 27;
}
