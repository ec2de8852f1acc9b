package com.esri.core.internal.value;

import java.io.IOException;

/**
 * The data a {@link LayerDataSource} is built on: a query table, a raster or a join of two
 * sources.
 */
public abstract class DataSource {

	/**
	 * The kinds of data source; each name is the value written to "type".
	 */
	public static enum DataSourceType {
		queryTable,
		raster,
		joinTable
	}

	private DataSourceType type;

	/**
	 * @return the kind of this data source.
	 */
	public DataSourceType getType() {
		return type;
	}

	/**
	 * @param type
	 *            the kind of this data source.
	 */
	public void setType(DataSourceType type) {
		this.type = type;
	}

	/**
	 * @return the JSON object of this data source.
	 * @throws IOException
	 *             when it cannot be written.
	 */
	public abstract String toJson() throws IOException;
}
