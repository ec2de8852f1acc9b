package com.esri.core.internal.value;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.renderer.Renderer;

import java.io.Serializable;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The drawing information of a layer: the renderer its features are drawn with.
 */
public class DrawingInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private Renderer<?> renderer;

	/**
	 * @param renderer
	 *            the renderer of the layer; may be null.
	 */
	public DrawingInfo(Renderer<?> renderer) {
		this.renderer = renderer;
	}

	/**
	 * @return the renderer of the layer, or null.
	 */
	public Renderer<?> getRenderer() {
		return renderer;
	}

	/**
	 * Reads a drawingInfo object. The parser must be on its START_OBJECT and is left on its
	 * END_OBJECT; any other value yields null and is skipped.
	 * 
	 * @param jsonParser
	 *            the parser.
	 * @return the drawing information, or null.
	 * @throws Exception
	 *             on a read error.
	 */
	public static DrawingInfo fromJson(JsonParser jsonParser) throws Exception {
		if (!JsonUtils.isStartObject(jsonParser)) {
			jsonParser.skipChildren();
			return null;
		}
		DrawingInfo drawingInfo = new DrawingInfo(null);
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jsonParser.getCurrentName();
			jsonParser.nextToken();
			if ("renderer".equals(fieldName) && jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
				drawingInfo.renderer = JsonUtils.readRenderer(jsonParser);
			} else {
				jsonParser.skipChildren();
			}
		}
		return drawingInfo;
	}

	/**
	 * @return the JSON object, with the renderer when there is one.
	 * @throws Exception
	 *             when the renderer cannot be written.
	 */
	public String toJson() throws Exception {
		StringWriter sw = new StringWriter();
		JsonGenerator jgen = JsonUtils.createGenerator(sw);
		jgen.writeStartObject();
		if (renderer != null) {
			jgen.writeFieldName("renderer");
			jgen.writeRawValue(renderer.toJson());
		}
		jgen.writeEndObject();
		jgen.close();
		return sw.toString();
	}
}
