package com.esri.core.internal.value;

import java.io.IOException;

/**
 * The source of a dynamic layer: a layer of the map service ({@link LayerMapSource}) or data
 * from a workspace ({@link LayerDataSource}).
 */
public abstract class LayerSource {

	/**
	 * The kinds of layer source, each written as its service name.
	 */
	public static enum LayerType {
		MAPLAYER("mapLayer"),
		DATALAYER("dataLayer");

		private String serviceValue;

		private LayerType(String serviceValue) {
			this.serviceValue = serviceValue;
		}

		@Override
		public String toString() {
			return serviceValue;
		}
	}

	private LayerType type;

	/**
	 * @return the kind of this source.
	 */
	public LayerType getType() {
		return type;
	}

	/**
	 * @param type
	 *            the kind of this source.
	 */
	public void setType(LayerType type) {
		this.type = type;
	}

	/**
	 * @return the JSON object of this source.
	 * @throws IOException
	 *             when it cannot be written.
	 */
	public abstract String toJson() throws IOException;
}
