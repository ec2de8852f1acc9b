/*
 * Base layer description for requests: an id, a source and an optional definition expression,
 * written as one JSON object. toJson opens and closes the object, while the protected overload
 * writes only fields. Subclasses therefore call super and then append their own fields.
 */
package com.esri.core.internal.value;

import java.io.IOException;
import java.io.StringWriter;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

public class LayerInfo implements LayerInfoItem {

	private int id;
	private LayerSource layerSource;
	private String definitionExpression;

	public LayerInfo(int id, LayerSource layerSource) {
		super();
		this.id = -1;
		this.id = id;
		this.layerSource = layerSource;
	}
	
	@Override
	public int getId() {
		return id;
	}
	
	@Override
	public void setId(int id) {
		this.id = id;
	}

	public LayerSource getLayerSource() {
		return layerSource;
	}

	public void setLayerSource(LayerSource layerSource) {
		this.layerSource = layerSource;
	}

	public String getDefinitionExpression() {
		return definitionExpression;
	}

	public void setDefinitionExpression(String definitionExpression) {
		this.definitionExpression = definitionExpression;
	}
	
	@Override
	public String toJson() throws Exception {
		StringWriter sw = new StringWriter();
		JsonGenerator jgen = JsonUtils.createGenerator(sw);	
		jgen.writeStartObject();
		toJson(jgen);
		jgen.writeEndObject();
		jgen.close();
		return sw.toString();
	}

	/**
	 * Writes fields into an object the caller has already opened. The source is required, because
	 * it is dereferenced.
	 */
	protected void toJson(JsonGenerator jgen) throws IOException,
			JsonGenerationException, Exception {
		jgen.writeNumberField("id", id);
		jgen.writeFieldName("source");
		jgen.writeRawValue(layerSource.toJson());
		// An empty expression is treated like null and left out, so the field appears only when
		// the text has at least one character.
		if (definitionExpression != null && definitionExpression.length() > 0) {
			jgen.writeStringField("definitionExpression", definitionExpression);
		}
	}
	
}
