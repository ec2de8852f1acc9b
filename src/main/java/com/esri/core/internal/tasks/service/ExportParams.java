package com.esri.core.internal.tasks.service;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskInput;
import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * Base of the export request parameters. A spatial reference is sent as JSON only when that is
 * both enabled and supported by the service; otherwise only its well-known id is sent.
 */
public abstract class ExportParams extends TaskInput {

	private static final long serialVersionUID = 1L;

	private boolean spatialReferenceJsonEnabled = false;
	private boolean spatialReferenceJsonSupported = false;

	/**
	 * @return true if spatial references are to be sent as JSON
	 */
	public boolean isSpatialReferenceJsonEnabled() {
		return spatialReferenceJsonEnabled;
	}

	/**
	 * @param enabled
	 *            true to send spatial references as JSON where supported
	 */
	public void setSpatialReferenceJsonEnabled(boolean enabled) {
		this.spatialReferenceJsonEnabled = enabled;
	}

	/**
	 * @return true if the service accepts spatial references as JSON
	 */
	public boolean isSpatialReferenceJsonSupported() {
		return spatialReferenceJsonSupported;
	}

	/**
	 * @param supported
	 *            true if the service accepts spatial references as JSON
	 */
	public void setSpatialReferenceJsonSupported(boolean supported) {
		this.spatialReferenceJsonSupported = supported;
	}

	/**
	 * Writes a spatial reference as {"wkid":id}, or as {"wkt":text} when it has no id.
	 * 
	 * @param sr
	 *            the spatial reference; null gives null
	 * @return the JSON text, or null if it could not be written
	 */
	protected String spatialReferenceToJson(SpatialReference sr) {
		if (sr == null) {
			return null;
		}
		StringWriter writer = new StringWriter();
		try {
			JsonGenerator generator = JsonUtils.createGenerator(writer);
			generator.writeStartObject();
			if (sr.getID() > 0) {
				generator.writeNumberField("wkid", sr.getID());
			} else {
				generator.writeStringField("wkt", sr.getText());
			}
			generator.writeEndObject();
			generator.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return writer.toString();
	}
}
