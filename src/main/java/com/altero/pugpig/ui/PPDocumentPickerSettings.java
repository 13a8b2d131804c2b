/*
 * Declares a Control that receives parallel lists of items and names, either separately or
 * together in one call.
 */
package com.altero.pugpig.ui;

import java.util.ArrayList;

public interface PPDocumentPickerSettings extends Control {

	public void setItems(ArrayList items);

	public void setNames(ArrayList names);

	public void setItems(ArrayList items, ArrayList names);

}
