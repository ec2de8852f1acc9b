package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * 
 * Represents an abstract marker symbol.
 * 
 */
public abstract class MarkerSymbol implements Symbol {

	private static final long serialVersionUID = 1L;

	private static final String ANGLE_KEY = "angle";

	private static final String HEIGHT_KEY = "height";

	private static final String WIDTH_KEY = "width";

	private static final String YOFFSET_KEY = "yoffset";

	private static final String XOFFSET_KEY = "xoffset";

	float offsetX;
	float offsetY;
	float width;
	float height;
	int alpha = 255;
	float angle = 0.0f;

	public MarkerSymbol(JsonNode node) {
		offsetX = SymbolHelper.pointsToPixels(JsonUtils.getFloat(node, XOFFSET_KEY, offsetX));
		offsetY = SymbolHelper.pointsToPixels(JsonUtils.getFloat(node, YOFFSET_KEY, offsetY));
		width = SymbolHelper.pointsToPixels(JsonUtils.getFloat(node, WIDTH_KEY, width));
		height = SymbolHelper.pointsToPixels(JsonUtils.getFloat(node, HEIGHT_KEY, height));
		angle = JsonUtils.getFloat(node, ANGLE_KEY, angle);
	}

	public MarkerSymbol() {
	}

	/**
	 * Gets the rotation angle of the symbol. Default value is 0.
	 * 
	 * @return The rotation angle of the symbol.
	 */
	public float getAngle() {
		return angle;
	}

	/**
	 * Sets the rotation angle of the symbol.
	 */
	public void setAngle(float angle) {
		this.angle = angle;
	}

	/**
	 * Gets the width of the symbol in pixels.
	 * 
	 * @return Width of the symbol in pixels.
	 */
	public float getWidth() {
		return width;
	}

	/**
	 * Sets the width of the symbol in pixels.
	 * 
	 * @param width
	 *            The width of the symbol in pixels.
	 */
	protected void setWidth(float width) {
		this.width = width;
	}

	/**
	 * Gets the height of the symbol in pixels.
	 * 
	 * @return the height of the symbol in pixels.
	 */
	public float getHeight() {
		return height;
	}

	/**
	 * Sets the height of the symbol in pixels.
	 * 
	 * @param height
	 *            The height of the symbol in pixels.
	 */
	protected void setHeight(float height) {
		this.height = height;
	}

	/**
	 * Gets The offset of the symbol along the x-axis in pixels.
	 * 
	 * @return The offset of the symbol along the x-axis in pixels.
	 */
	public float getOffsetX() {
		return offsetX;
	}

	/**
	 * Sets the offset of the symbol along the x-axis in pixels.
	 * 
	 * @param offsetX
	 *            The offset of the symbol along the x-axis in pixels.
	 */
	public void setOffsetX(float offsetX) {
		this.offsetX = offsetX;
	}

	/**
	 * Gets the offset of the symbol along the y-axis in pixels.
	 * 
	 * @return The offset of the symbol along the y-axis in pixels.
	 */
	public float getOffsetY() {
		return offsetY;
	}

	/**
	 * Sets the offset of the symbol along the y-axis in pixels.
	 * 
	 * @param offsetY
	 *            The offset of the symbol along the y-axis in pixels.
	 */
	public void setOffsetY(float offsetY) {
		this.offsetY = offsetY;
	}

	void writeFields(JsonGenerator gen) throws Exception {
		JsonUtils.writeFloat(gen, XOFFSET_KEY, (float) SymbolHelper.pixelsToPoints(offsetX));
		JsonUtils.writeFloat(gen, YOFFSET_KEY, (float) SymbolHelper.pixelsToPoints(offsetY));
		JsonUtils.writeFloat(gen, WIDTH_KEY, (float) SymbolHelper.pixelsToPoints(width));
		JsonUtils.writeFloat(gen, HEIGHT_KEY, (float) SymbolHelper.pixelsToPoints(height));
		JsonUtils.writeFloat(gen, ANGLE_KEY, angle);

	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(height);
		result = prime * result + Float.floatToIntBits(offsetX);
		result = prime * result + Float.floatToIntBits(offsetY);
		result = prime * result + Float.floatToIntBits(width);
		result = prime * result + Float.floatToIntBits(angle);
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
		MarkerSymbol other = (MarkerSymbol) obj;
		if (Float.floatToIntBits(height) != Float.floatToIntBits(other.height))
			return false;
		if (Float.floatToIntBits(offsetX) != Float.floatToIntBits(other.offsetX))
			return false;
		if (Float.floatToIntBits(offsetY) != Float.floatToIntBits(other.offsetY))
			return false;
		if (Float.floatToIntBits(width) != Float.floatToIntBits(other.width))
			return false;
		if (Float.floatToIntBits(angle) != Float.floatToIntBits(other.angle))
			return false;
		return true;
	}
	
}
