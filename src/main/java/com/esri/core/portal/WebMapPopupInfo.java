/*
 * Pairs a PopupInfo parsed from JSON with the url of the layer it describes. fromJson returns null
 * unless the parser is on an object start and wraps failures in PortalException, and the url stays
 * null until the owning layer's parser sets it.
 */
package com.esri.core.portal;

import com.esri.core.map.popup.PopupInfo;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class WebMapPopupInfo {

	PopupInfo popupInfo;
	String layerUrl;

	WebMapPopupInfo() {
	}

	public PopupInfo getPopupInfo() {
		return popupInfo;
	}

	public void setPopupInfo(PopupInfo popupInfo) {
		this.popupInfo = popupInfo;
	}

	public String getLayerUrl() {
		return layerUrl;
	}

	public void setLayerUrl(String layerUrl) {
		this.layerUrl = layerUrl;
	}

	protected static WebMapPopupInfo fromJson(final JsonParser parser)
			throws PortalException {
		try {
			if (parser.getCurrentToken() != JsonToken.START_OBJECT)
				return null;

			WebMapPopupInfo webMapPopupInfo = new WebMapPopupInfo();
			webMapPopupInfo.popupInfo = PopupInfo.fromJson(parser);
			return webMapPopupInfo;
		} catch (Exception e) {
			throw new PortalException("Unable to construct a WebMapPopupInfo.",
					e);
		}
	}
}
