package com.altero.pugpig.ui;

/**
 * Label weights as int constants, starting at 1.
 */
class PPLabelType {

	/* different weights of label */
	public static final int Primary = 1;
	public static final int Secondary = 2;
	public static final int Tertiary = 3;

}
