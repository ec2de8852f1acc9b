package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtils;

import java.awt.Color;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Represents a simple line symbol.
 */
public class SimpleLineSymbol extends LineSymbol {

	private static final long serialVersionUID = 1L;

	public static enum Style {
		NULL("esriSLSNull"), DASH("esriSLSDash"), DASH_DOT("esriSLSDashDot"), DASH_DOT_DOT("esriSLSDashDotDot"), DOT(
				"esriSLSDot"), SOLID("esriSLSSolid");

		String value;

		Style(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
		
		public static Style fromString(String str) {
			Style result = null;
			  if ("esriSLSDash".equals(str)) {
				  result = Style.DASH;
			  } else if ("esriSLSDashDot".equals(str)) {
				  result = Style.DASH_DOT;
			  } else if ("esriSLSDashDotDot".equals(str)) {
				  result = Style.DASH_DOT_DOT;
			  } else if ("esriSLSDot".equals(str)) {
				  result = Style.DOT;
			  } else if ("esriSLSSolid".equals(str)) {
				  result = Style.SOLID;
			  } else if ("esriSLSNull".equals(str)) {
				  result = Style.NULL;
			  }
			return result;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	private Style style = Style.SOLID;

	public static final String TYPE = "esriSLS";

	public SimpleLineSymbol(JsonNode node) throws Exception {
		super(node);
		String s = JsonUtils.getString(node, "style");
		if (s != null) {
			style = Style.fromString(s);
		}
	}

	/**
	 * Creates a SimpleLineSymbol.
	 * 
	 * @param color
	 *            The color of the line symbol.
	 * @param width
	 *            The width of the line in pixels.
	 */
	public SimpleLineSymbol(Color color, float width) {
		setColor(color);
		setWidth(width);
	}

	/**
	 * Creates a SimpleLineSymbol with an explicit style.
	 * 
	 * @param color
	 *            The color of the line symbol.
	 * @param width
	 *            The width of the line in pixels.
	 * @param style
	 *            The style of the symbol.
	 */
	public SimpleLineSymbol(Color color, float width, Style style) {
		this(color, width);
		setStyle(style);
	}

	/**
	 * @return the style of this simple line symbol.
	 */
	public Style getStyle() {
		return style;
	}

	/**
	 * Sets the symbol style.
	 * 
	 * @param style
	 *            The symbol style.
	 */
	public void setStyle(Style style) {
		this.style = style;
	}

	@Override
	public String toJson() throws Exception {
		StringWriter sw = new StringWriter();
		JsonGenerator gen = JsonUtils.createGenerator(sw);
		gen.writeStartObject();
		JsonUtils.writeOptionalString(gen, "type", TYPE);
		super.writeFields(gen);
		JsonUtils.writeOptionalString(gen, "style", style.toString());
		gen.writeEndObject();
		gen.close();
		return sw.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((style == null) ? 0 : style.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		SimpleLineSymbol other = (SimpleLineSymbol) obj;
		if (style != other.style)
			return false;
		return true;
	}

	@Override
	public Symbol copy() throws Exception {
		SimpleLineSymbol symbol = new SimpleLineSymbol(color, width);
		symbol.enabled = enabled;
		symbol.setStyle(style);
		return symbol;
	}

}
