/*
 * A layer source that refers to an existing map layer by id and version name, written as a small
 * JSON object.
 */
package com.esri.core.internal.value;

import java.io.IOException;
import java.io.StringWriter;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonGenerator;

public class LayerMapSource extends LayerSource {

	private int layerId;
	private String versionName;
	
	public LayerMapSource(int layerId) {
		super();
		setType(LayerType.MAPLAYER);
		this.layerId = layerId;
		// Starts as an empty string rather than null, so the version field carries a string value
		// unless a setter passes null.
		this.versionName = "";
	}

	public int getLayerId() {
		return layerId;
	}

	public void setLayerId(int layerId) {
		this.layerId = layerId;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	@Override
	public String toJson() throws IOException {
		
		StringWriter sw = new StringWriter();
		JsonGenerator jgen = JsonUtils.createGenerator(sw);
		jgen.writeStartObject();
		jgen.writeStringField("type", getType().toString());
		// The JSON names differ from the getters: layerId is written as mapLayerId, and
		// versionName is written as version.
		jgen.writeNumberField("mapLayerId", layerId);
		jgen.writeStringField("version", versionName);
		jgen.writeEndObject();
		
		jgen.close();
		return sw.toString();
	}
}
