/*
 * Holds the colour and width shared by line symbols. Width is kept in pixels: it is converted from
 * points when read from JSON and back to points in writeFields, which subclasses call while
 * building their own JSON object. The enabled flag has no setter here, but it takes part in
 * equality and hashing alongside colour and width.
 */
package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtils;

import java.awt.Color;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

public abstract class LineSymbol implements Symbol {

	private static final long serialVersionUID = 1L;

	private static final String WIDTH_KEY = "width";

	private static final String COLOR_KEY = "color";

	/**
	 * Transparent magenta; its ARGB value is also the fallback passed to getColor when JSON is
	 * read.
	 */
	Color color = new Color(255, 0, 255, 0);
	float width;

	boolean enabled = true;

	public LineSymbol(JsonNode node) throws Exception {
		color = new Color(JsonUtils.getColor(node, COLOR_KEY, color.getRGB()), true);
		width = SymbolHelper.pointsToPixels(JsonUtils.getFloat(node, WIDTH_KEY, width));
	}

	public LineSymbol() {

	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public int getAlpha() {
		return color.getAlpha();
	}

	public void setAlpha(int alpha) {
		// Keeps the RGB bits and swaps in the new alpha byte; for example, alpha 0 on 0xFF00FF00
		// gives 0x0000FF00.
		color = new Color(alpha << 24  | (0x00FFFFFF& color.getRGB()), true);
	}

	void writeFields(JsonGenerator gen) throws Exception {
		JsonUtils.writeColor(gen, COLOR_KEY, color.getRGB());
		JsonUtils.writeFloat(gen, WIDTH_KEY, (float) SymbolHelper.pixelsToPoints(width));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (enabled ? 1231 : 1237);
		result = prime * result + color.getRGB();
		// The sum is computed in float and then truncated, so widths that differ only by a small
		// fraction can produce the same hash, which equals still tells apart.
		result = (int) (prime * result + width);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LineSymbol other = (LineSymbol) obj;
		if (enabled != other.enabled)
			return false;
		if (!color.equals(other.color))
			return false;
		if (width != other.width)
			return false;
		return true;
	}

}
