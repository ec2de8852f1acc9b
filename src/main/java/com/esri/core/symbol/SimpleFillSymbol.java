package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtils;

import java.awt.Color;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

public class SimpleFillSymbol extends FillSymbol {

	private static final long serialVersionUID = 1L;

	public static final String TYPE = "esriSFS";

	public static enum Style {
		NULL("esriSFSNull"), SOLID("esriSFSSolid"), HORIZONTAL("esriSFSHorizontal"), VERTICAL("esriSFSVertical"), FORWARD_DIAGONAL(
				"esriSFSForwardDiagonal"), BACKWARD_DIAGONAL("esriSFSBackwardDiagonal"), CROSS("esriSFSCross"), DIAGONAL_CROSS(
				"esriSFSDiagonalCross");

		private String value;

		Style(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		public static Style fromString(String str) {
			for (Style style : Style.values()) {
				if (style.getValue().equals(str)) {
					return style;
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	private Style style = Style.SOLID;

	private static final String TYPE_KEY = "type";

	private static final String STYLE_KEY = "style";

	public SimpleFillSymbol(JsonNode node) throws Exception {
		super(node);
		JsonNode styleNode = node.get(STYLE_KEY);
		if (styleNode != null) {
			Style parsed = Style.fromString(styleNode.getTextValue());
			if (parsed != null) {
				style = parsed;
			}
		}
	}

	/**
	 * Creates a fill symbol with the given color.
	 * 
	 * @param color
	 *            The color of the symbol.
	 */
	public SimpleFillSymbol(Color color) {
		setColor(color);
	}

	/**
	 * Creates a fill symbol with the given color.
	 * 
	 * @param color
	 *            The color of the symbol.
	 * @param outlineSymbol
	 *            the Outline symbol of the fill symbol.
	 */
	public SimpleFillSymbol(Color color, SimpleLineSymbol outlineSymbol) {
		this(color);
		setOutline(outlineSymbol);
	}

	/**
	 * Creates a fill symbol with the given color.
	 * 
	 * @param color
	 *            The color of the symbol.
	 * @param outlineSymbol
	 *            the Outline symbol of the fill symbol.
	 * @param style
	 *            the Style of the fill symbol.
	 */
	public SimpleFillSymbol(Color color, SimpleLineSymbol outlineSymbol, Style style) {
		this(color, outlineSymbol);
		setStyle(style);
	}

	/**
	 * Sets the style of the symbol.
	 * 
	 * @param style
	 *            The style of the symbol.
	 */
	public void setStyle(Style style) {
		this.style = style;
	}

	/**
	 * Gets the style of the fill.
	 * 
	 * @return The style of the fill.
	 */
	public Style getStyle() {
		return style;
	}

	@Override
	public String toJson() throws Exception {
		StringWriter sw = new StringWriter();
		JsonGenerator gen = JsonUtils.createGenerator(sw);
		gen.writeStartObject();
		JsonUtils.writeOptionalString(gen, TYPE_KEY, TYPE);
		JsonUtils.writeOptionalString(gen, STYLE_KEY, style.getValue());
		super.writeFields(gen);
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
		SimpleFillSymbol other = (SimpleFillSymbol) obj;
		if (style != other.style)
			return false;
		return true;
	}

	@Override
	public Symbol copy() throws Exception {
		SimpleFillSymbol fillSymbol = new SimpleFillSymbol(this.color);
		if (outline != null) {
			fillSymbol.outline = (LineSymbol) outline.copy();
		}
		fillSymbol.setStyle(this.style);
		return fillSymbol;
	}
}
