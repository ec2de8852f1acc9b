/*
 * Event handed to PopupViewListener callbacks; its ids start just past AWT's reserved range, with
 * cancel and commit at the second and third ids.
 */
package com.esri.map.popup;

import java.awt.AWTEvent;
import java.awt.Event;

public class PopupViewEvent extends AWTEvent {
	private static final long serialVersionUID = 1L;

	public static final int POPUPVIEWEVENT_FIRST = AWTEvent.RESERVED_ID_MAX + 1;
	public static final int POPUPVIEWEVENT_ZOOM_TO_GRAPHIC = AWTEvent.RESERVED_ID_MAX + 1;
	public static final int POPUPVIEWEVENT_CANCEL_EDIT = AWTEvent.RESERVED_ID_MAX + 2;
	public static final int POPUPVIEWEVENT_COMMIT_EDIT = AWTEvent.RESERVED_ID_MAX + 3;
	public static final int MAPEXTENT_LAST = AWTEvent.RESERVED_ID_MAX + 3;
	
	public PopupViewEvent(Event event) {
		super(event);
	}

	public PopupViewEvent(Object source, int id) {
		super(source, id);
	}

	/**
	 * Casts the source back, which holds for events PopupView fires with itself as source.
	 */
	public PopupView getPopup() {
		return (PopupView) source;
	}
}
