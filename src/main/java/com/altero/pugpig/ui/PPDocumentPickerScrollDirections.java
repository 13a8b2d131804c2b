/*
 * Lists the two axes, Horizontal and Vertical, along which the document picker can scroll.
 */
package com.altero.pugpig.ui;

public enum PPDocumentPickerScrollDirections {
    Horizontal,
    Vertical,
}
