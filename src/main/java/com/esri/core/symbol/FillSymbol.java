/*
 * Holds the colour and optional outline shared by fill symbols. Both are read from a JSON node's
 * "color" and "outline" fields and written back by writeFields, which subclasses call inside their
 * own JSON object. Colours keep their alpha channel, and equality and hashing compare colour and
 * outline.
 */
package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtils;

import java.awt.Color;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

public abstract class FillSymbol implements Symbol {

	private static final long serialVersionUID = 1L;
	/**
	 * Fully transparent black; its ARGB value is also passed to getColor as the fallback when the
	 * JSON node is read.
	 */
	Color color = new Color(0, 0, 0, 0);
	LineSymbol outline = null;

	public FillSymbol(JsonNode node) throws Exception {
		color = new Color(JsonUtils.getColor(node, "color", color.getRGB()), true);
		JsonNode p = node.get("outline");
		if (p != null) {
			outline = new SimpleLineSymbol(p);
		}
	}

	public FillSymbol() {
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public int getAlpha() {
		return color.getAlpha();
	}

	public void setAlpha(int alpha) {
		// Replaces only the top byte of the ARGB value and keeps the RGB part; for example, alpha
		// 128 on opaque red 0xFFFF0000 gives 0x80FF0000.
		this.color = new Color((alpha << 24) | (0x00FFFFFF & color.getRGB()), true);
	}

	public LineSymbol getOutline() {
		return outline;
	}

	public void setOutline(LineSymbol outline) {
		this.outline = outline;
	}

	void writeFields(JsonGenerator gen) throws Exception {
		JsonUtils.writeColor(gen, "color", color.getRGB());
		if (outline != null) {
			gen.writeFieldName("outline");
			// writeRaw bypasses the generator's field handling, so the colon after the field name
			// is written by hand before the outline's complete JSON text is spliced in.
			gen.writeRaw(':');
			gen.writeRaw(outline.toJson());
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + color.getRGB();
		result = prime * result + ((outline == null) ? 0 : outline.hashCode());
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
		FillSymbol other = (FillSymbol) obj;
		if (!color.equals(other.color))
			return false;
		if (outline == null) {
			if (other.outline != null)
				return false;
		} else if (!outline.equals(other.outline))
			return false;
		return true;
	}
}
