package com.esri.map;

import java.awt.Color;

/**
 * This class holds, gets and sets grid properties for a map.
 *
 */
public class Grid {
	/**
	 * Enumeration listing the grid types available, including None.
	 *
	 */
	public enum GridType {
		/**
		 * The codes 1 to 4 are what the native side receives; index() returns the code, not the
		 * ordinal.
		 */
		None(1), MGRS(2), USNG(3), UTM(4);
		private final int code;

		GridType(int code) {
			this.code = code;
		}

		public int index() {
			return code;
		}
	}

	private GridType type = GridType.None;
	private boolean visible = true;
	private JMap map;
	private int levelCount = -1;

	Grid(JMap map) {
		this.map = map;
	}

	/**
	 * Sets the type of Grid.
	 *
	 * @param type
	 *            The type of Grid which includes MGRS, USNG, UTM, and None
	 */
	public void setType(GridType type) {
		// A null type, or the same type, is ignored. After a type change, the current visibility
		// is sent again.
		if ((type != null) && (type != this.type)) {
			this.type = type;
			levelCount = -1;
			nativeSetGridType(map.nativeMapHandle, type.index());
			nativeSetGridVisibility(map.nativeMapHandle, visible);
		}
	}

	/**
	 * Returns the type of Grid.
	 *
	 * @return The grid type of None, MGRS, USNG,and UTM.
	 */
	public GridType getType() {
		return type;
	}

	/**
	 * Returns the visibility of the grid.
	 *
	 * @return The visibility of the Grid.
	 */
	public boolean getVisibility() {
		return visible;
	}

	/**
	 * Sets the visibility of the grid.
	 *
	 * @param value
	 *            a booleans of visibility.
	 */
	public void setVisibility(boolean value) {
		// The native call is made only when the value changes.
		if ((value != visible)) {
			visible = value;
			nativeSetGridVisibility(map.nativeMapHandle, value);
		}
	}

	/**
	 * Returns the number of levels of grid. The value is cached until the grid type changes.
	 *
	 * @return the number of grid levels.
	 */
	public int getLevelCount() {
		// -1 means not yet read. The native count is read once per grid type and cached, and checkLevel only
		// applies a bound after this.
		if (levelCount == -1) {
			levelCount = nativeGetGridLevelCount(map.nativeMapHandle);
		}

		return levelCount;
	}

	/**
	 * Sets the visibility of the grid's labels.
	 *
	 * @param value
	 *            True to show the labels.
	 */
	public void setLabelVisility(boolean value) {
		nativeSetLabelVisibility(map.nativeMapHandle, value);
	}

	/**
	 * Returns if the grid labels are visible.
	 *
	 * @return True if the grid labels are visible.
	 */
	public boolean getLabelVisibility() {
		return nativeGetLabelVisibility(map.nativeMapHandle);
	}

	/**
	 * Sets the line color of a grid level.
	 *
	 * @param gridLevel
	 *            The grid level.
	 * @param c
	 *            The line color.
	 */
	public void setLineColor(int gridLevel, Color c) {
		checkLevel(gridLevel);
		nativeSetLineColor(map.nativeMapHandle, gridLevel, colorToInt(c));
	}

	/**
	 * Returns the color of the grid line for a given gridLevel.
	 *
	 * @param gridLevel
	 *            The grid level.
	 * @return a Color
	 */
	public Color getLineColor(int gridLevel) {
		checkLevel(gridLevel);
		return intToColor(nativeGetLineColor(map.nativeMapHandle, gridLevel));
	}

	/**
	 * Sets the label color of a grid level.
	 *
	 * @param gridLevel
	 *            The grid level.
	 * @param c
	 *            The label color.
	 */
	public void setLabelColor(int gridLevel, Color c) {
		checkLevel(gridLevel);
		nativeSetLabelColor(map.nativeMapHandle, gridLevel, colorToInt(c));
	}

	/**
	 * Returns the color of the grid labels for a giver grid level.
	 *
	 * @param gridLevel
	 *            The grid level.
	 * @return A Color.
	 */
	public Color getLabelColor(int gridLevel) {
		checkLevel(gridLevel);
		return intToColor(nativeGetLabelColor(map.nativeMapHandle, gridLevel));
	}

	/**
	 * Returns the width of the grid lines for a given grid level.
	 *
	 * @param gridLevel
	 *            The grid level.
	 * @return the width of the grid lines for a given grid level.
	 */
	public int getLineWidth(int gridLevel) {
		checkLevel(gridLevel);
		return nativeGetLineWidth(map.nativeMapHandle, gridLevel);
	}

	/**
	 * Sets the a grid line width for a gridLevel.
	 *
	 * @param gridLevel
	 *            The grid level.
	 * @param width
	 *            The line width.
	 */
	public void setLineWidth(int gridLevel, int width) {
		checkLevel(gridLevel);
		nativeSetLineWidth(map.nativeMapHandle, gridLevel, width);
	}

	// Packs the color as alpha, blue, green, red from the high byte down.
	private int colorToInt(Color c) {
		// Opaque red (r=255, g=0, b=0, a=255) packs to 0xFF0000FF. Alpha 255 sets the sign bit,
		// which the & 0xff masks in intToColor undo.
		return c.getAlpha() << 24 | c.getBlue() << 16 | c.getGreen() << 8 | c.getRed();
	}

	private Color intToColor(int c) {
		return new Color(c & 0xff, (c >> 8) & 0xff, (c >> 16) & 0xff, (c >> 24) & 0xff);
	}

	private void checkLevel(int gridLevel) {
		// Before getLevelCount has been called, any level passes. Only the upper bound is tested.
		if (levelCount > -1) {
			if (gridLevel >= levelCount) {
				throw new ArrayIndexOutOfBoundsException(gridLevel);
			}
		}
	}

	private static native void nativeSetGridType(long mapHandle, int type);

	private static native void nativeSetGridVisibility(long mapHandle, boolean visible);

	private static native int nativeGetGridLevelCount(long mapHandle);

	private static native void nativeSetLabelVisibility(long mapHandle, boolean visible);

	private static native boolean nativeGetLabelVisibility(long mapHandle);

	private static native void nativeSetLineColor(long mapHandle, int gridLevel, int color);

	private static native int nativeGetLineColor(long mapHandle, int gridLevel);

	private static native void nativeSetLabelColor(long mapHandle, int gridLevel, int color);

	private static native int nativeGetLabelColor(long mapHandle, int gridLevel);

	private static native int nativeGetLineWidth(long mapHandle, int gridLevel);

	private static native void nativeSetLineWidth(long mapHandle, int gridLevel, int width);
}
