package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtils;

import java.awt.Color;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Represents a simple marker symbol.
 * 
 */
public class SimpleMarkerSymbol extends MarkerSymbol {

	private static final String OUTLINE_KEY = "outline";

	private static final String STYLE_KEY = "style";

	private static final String SIZE_KEY = "size";

	private static final String COLOR_KEY = "color";

	private static final String TYPE_KEY = "type";

	private static final long serialVersionUID = 1L;

	public static final String TYPE = "esriSMS";

	public static enum Style {
		CIRCLE("esriSMSCircle"), CROSS("esriSMSCross"), DIAMOND("esriSMSDiamond"), SQUARE("esriSMSSquare"), TRIANGLE(
				"esriSMSTriangle"), X("esriSMSX");

		String value;

		Style(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		@Override
		public String toString() {
			return value;
		}

		public static Style fromString(String v) {
			Style e = null;
			if ("esriSMSCircle".equals(v))
				e = Style.CIRCLE;
			else if ("esriSMSCross".equals(v))
				e = Style.CROSS;
			else if ("esriSMSDiamond".equals(v))
				e = Style.DIAMOND;
			else if ("esriSMSSquare".equals(v))
				e = Style.SQUARE;
			else if ("esriSMSTriangle".equals(v))
				e = Style.TRIANGLE;
			else if ("esriSMSX".equals(v))
				e = Style.X;
			return e;
		}
	}

	private Color color = new Color(255, 255, 0, 0);
	private SimpleLineSymbol outline;
	private float size;
	private Style style;

	public SimpleMarkerSymbol(JsonNode node) throws Exception {
		super(node);
		color = new Color(JsonUtils.getColor(node, COLOR_KEY, color.getRGB()), true);
		size = SymbolHelper.pointsToPixels(JsonUtils.getFloat(node, SIZE_KEY, (float) (int) size));
		String s = JsonUtils.getString(node, STYLE_KEY);
		JsonNode p = node.get(OUTLINE_KEY);
		if (p != null) {
			outline = new SimpleLineSymbol(p);
		}
		if (s != null) {
			style = Style.fromString(s);
		}
	}

	/**
	 * Creates a simple marker symbol.
	 * 
	 * @param color
	 *            The color of the marker.
	 * @param size
	 *            The size of the marker.
	 * @param style
	 *            The style of the marker.
	 */
	public SimpleMarkerSymbol(Color color, int size, Style style) {
		setColor(color);
		setSize(size);
		setStyle(style);
	}

	/**
	 * Gets the color of the simple marker.
	 * 
	 * @return The color of the simple marker.
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * Sets the color of the simple marker.
	 * 
	 * @param color
	 *            The color of the simple marker.
	 */
	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * Gets the size of the symbol in pixels.
	 * 
	 * @return the size of the symbol in pixels.
	 */
	public float getSize() {
		return size;
	}

	/**
	 * Sets the size of the symbol in pixels.
	 * 
	 * @param size
	 *            The size of the symbol in pixels.
	 */
	public void setSize(float size) {
		this.size = size;
		setWidth(size);
		setHeight(size);
	}

	/**
	 * Gets the style of the marker.
	 * 
	 * @return The style of the marker.
	 */
	public Style getStyle() {
		return style;
	}

	/**
	 * Sets the style of the marker.
	 * 
	 * @param style
	 *            The style of the marker.
	 */
	public void setStyle(Style style) {
		this.style = style;
	}

	/**
	 * Gets the outline of the marker.
	 * 
	 * @return The outline of the marker.
	 */
	public SimpleLineSymbol getOutline() {
		return outline;
	}

	/**
	 * Sets the outline of the marker.
	 * 
	 * @param symbol
	 *            The outline of the marker.
	 */
	public void setOutline(SimpleLineSymbol symbol) {
		outline = symbol;
	}

	@Override
	public String toJson() throws Exception {
		StringWriter sw = new StringWriter();
		JsonGenerator gen = JsonUtils.createGenerator(sw);
		gen.writeStartObject();
		JsonUtils.writeOptionalString(gen, TYPE_KEY, TYPE);
		super.writeFields(gen);
		JsonUtils.writeColor(gen, COLOR_KEY, color.getRGB());
		JsonUtils.writeFloat(gen, SIZE_KEY, (float) SymbolHelper.pixelsToPoints(size));
		JsonUtils.writeOptionalString(gen, STYLE_KEY, style.getValue());
		if (outline != null) {
			gen.writeFieldName(OUTLINE_KEY);
			gen.writeRaw(':');
			gen.writeRaw(outline.toJson());
		}
		gen.writeEndObject();
		gen.close();
		return sw.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + color.getRGB();
		result = prime * result + ((outline == null) ? 0 : outline.hashCode());
		result = prime * result + Float.floatToIntBits(size);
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
		SimpleMarkerSymbol other = (SimpleMarkerSymbol) obj;
		if (!color.equals(other.color))
			return false;
		if (outline == null) {
			if (other.outline != null)
				return false;
		} else if (!outline.equals(other.outline))
			return false;
		if (Float.floatToIntBits(size) != Float.floatToIntBits(other.size))
			return false;
		if (style != other.style)
			return false;
		return true;
	}

	@Override
	public Symbol copy() throws Exception {
		SimpleMarkerSymbol sms = new SimpleMarkerSymbol(this.color, (int) this.size, this.style);
		sms.setSize(this.size);
		sms.setAngle(this.angle);
		sms.alpha = this.alpha;
		sms.offsetX = this.offsetX;
		sms.offsetY = this.offsetY;
		if (this.outline != null) {
			sms.outline = (SimpleLineSymbol) this.outline.copy();
		}
		return sms;
	}

}
