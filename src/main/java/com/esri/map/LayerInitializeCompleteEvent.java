package com.esri.map;

import java.awt.AWTEvent;

/**
 * Event fired when a layer has finished initializing, successfully or with an
 * error.
 */
public class LayerInitializeCompleteEvent extends AWTEvent {
	private static final long serialVersionUID = 1L;

	private String error = null;

	public static final int LOCALLAYERCREATE_FIRST = 2000;

	/**
	 * The LOCALLAYERCREATE_COMPLETE event type is used by local layers to inform their listeners
	 * that they have completely finished initialization, and it is in a status 
	 * such that properties and other information is available.
	 */
	public static final int LOCALLAYERCREATE_COMPLETE = LOCALLAYERCREATE_FIRST;

	/**
	 * The LOCALLAYERCREATE_ERROR event type is used by local layers to inform their listeners
	 * that they have failed to initialize due to an unrecoverable error.
	 */
	public static final int LOCALLAYERCREATE_ERROR = LOCALLAYERCREATE_FIRST + 1;

	/**
	 * Ids 2000 and 2001 share their range with LayerEvent ids.
	 */
	public static final int LOCALLAYERCREATE_LAST = LOCALLAYERCREATE_ERROR;

	public LayerInitializeCompleteEvent(Layer source, int id) {
		super(source, id);
	}

	@Deprecated
	public LayerInitializeCompleteEvent(Layer source, int id, String error) {
		super(source, id);
		// Kept but never read, because getError() takes its value from the layer.
		this.error = error;
	}

	/**
	 * The Layer that is or has been initialized.
	 * 
	 * @return a Layer
	 */
	public Layer getLayer() {
		return (Layer) getSource();
	}

	/**
	 * An error string for for when the layer was not initialized correctly.
	 * 
	 * @return a string with the error, null if there were no errors
	 */
	@Deprecated
	public String getError() {
		// Reports the layer's initialization error, not the one given to the
		// constructor.
		return getLayer().getInitializationError();
	}

}
