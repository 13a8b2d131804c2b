/*
 * Plain int codes for a document's lifecycle state, compared with == and passed to setState.
 */
package com.altero.pugpig.net;

public class DocumentStates
{
	public static final int New = 0;
	public static final int Updated = 1;
	public static final int Authorising = 2;
	public static final int Downloading = 3;
	public static final int Processing = 4;
	public static final int Downloaded = 5;
	/**
	 * Set when a document is removed; an issue whose document is in this state is cleared again at
	 * startup.
	 */
	public static final int Clearing = 6;
	public static final int RequiresAuthorisation = 7;
}
