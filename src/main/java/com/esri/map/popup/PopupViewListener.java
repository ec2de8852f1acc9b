/*
 * Callback interface receiving Cancel and Save notifications from PopupView with the affected
 * graphic.
 */
package com.esri.map.popup;

import com.esri.core.map.Graphic;

import java.util.EventListener;

public interface PopupViewListener extends EventListener {
	public void onCancelEdit(PopupViewEvent e, Graphic g);
	public void onCommitEdit(PopupViewEvent e, Graphic g);
}
