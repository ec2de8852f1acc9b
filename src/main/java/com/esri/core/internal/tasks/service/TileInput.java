package com.esri.core.internal.tasks.service;

import com.esri.core.internal.tasks.TaskInput;

import java.util.HashMap;
import java.util.Map;

/**
 * Address of one tile, read by TileTask to build serviceURL/tile/level/row/column. The
 * constructor takes the column before the row, in the order the engine names a tile
 * (level, col, row).
 */
public class TileInput extends TaskInput {

	private static final long serialVersionUID = 1L;

	int level;
	int row;
	int column;

	/**
	 * @param level
	 *            level of detail; -1 asks for the service's no-data tile
	 * @param column
	 *            tile column
	 * @param row
	 *            tile row
	 */
	public TileInput(int level, int column, int row) {
		this.level = level;
		this.column = column;
		this.row = row;
	}

	@Override
	public boolean validate() {
		return true;
	}

	/**
	 * A tile request carries no parameters; the address is in the path.
	 */
	@Override
	public Map<String, String> generateRequestParams() {
		return new HashMap<String, String>();
	}
}
