/*
 * Holds five distinct int constants from 7 to 11 under document picker element names; the class is
 * package-private, so only this package can use them.
 */
package com.altero.pugpig.ui;

class PPDocumentPickerTags {
    public static final int Description = 8;
    public static final int ProgressBar = 9;
    public static final int PrimaryButton = 10;
    public static final int SubscribeButton = 11;
    public static final int EditionStatusLabel = 7;
}
