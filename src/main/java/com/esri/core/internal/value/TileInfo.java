/*
 * Holds the tiling scheme of a cached service: spatial reference, tile origin, tile size in pixels
 * (tileCols wide, tileRows high), DPI, image format and the levels of detail. fromJson reads the
 * "tileInfo" object of a service's JSON; TileCacheConfig fills the same fields from a cache's
 * conf.xml. equals and hashCode compare by value over all fields.
 */
package com.esri.core.internal.value;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Tiling scheme of a cached map or image service.
 */
public class TileInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public SpatialReference spatialReference;

	/**
	 * Upper left corner of the tiling grid, in the spatial reference's units.
	 */
	public Point tileOrigin;

	/**
	 * Height of a tile in pixels.
	 */
	public int tileRows;

	/**
	 * Width of a tile in pixels.
	 */
	public int tileCols;

	public double dpi;

	public String imageFormat;

	/**
	 * Levels of detail in the order they were read; null when none were read.
	 */
	public List<LevelOfDetail> lods;

	/**
	 * Reads a tileInfo object. Expects the parser on START_OBJECT and returns null otherwise; on
	 * return the parser sits on the object's END_OBJECT. Unknown fields are skipped.
	 * 
	 * @param jsonParser
	 *            parser positioned on the tileInfo object
	 * @return the tile info, or null
	 * @throws Exception
	 *             when the JSON cannot be read
	 */
	public static TileInfo fromJson(JsonParser jsonParser) throws Exception {
		if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT)
			return null;

		TileInfo tileInfo = new TileInfo();

		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String name = jsonParser.getCurrentName();
			jsonParser.nextToken();
			if ("rows".equals(name)) {
				tileInfo.tileRows = jsonParser.getIntValue();
			} else if ("cols".equals(name)) {
				tileInfo.tileCols = jsonParser.getIntValue();
			} else if ("dpi".equals(name)) {
				tileInfo.dpi = jsonParser.getDoubleValue();
			} else if ("format".equals(name)) {
				tileInfo.imageFormat = jsonParser.getText();
			} else if ("origin".equals(name)) {
				tileInfo.tileOrigin = (Point) JsonUtils.readGeometry(jsonParser);
			} else if ("spatialReference".equals(name)) {
				tileInfo.spatialReference = SpatialReference.fromJson(jsonParser);
			} else if ("lods".equals(name)) {
				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					tileInfo.lods = new ArrayList<LevelOfDetail>();
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						tileInfo.lods.add(LevelOfDetail.fromJson(jsonParser));
					}
				}
			} else {
				jsonParser.skipChildren();
			}
		}

		return tileInfo;
	}

	@Override
	public String toString() {
		return "TileInfo [spatialReference=" + spatialReference
				+ ", tileOrigin=" + tileOrigin + ", tileRows=" + tileRows
				+ ", tileCols=" + tileCols + ", dpi=" + dpi + ", imageFormat="
				+ imageFormat + ", lods=" + lods + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp = Double.doubleToLongBits(dpi);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result
				+ ((imageFormat == null) ? 0 : imageFormat.hashCode());
		result = prime * result + ((lods == null) ? 0 : lods.hashCode());
		result = prime
				* result
				+ ((spatialReference == null) ? 0 : spatialReference.hashCode());
		result = prime * result + tileCols;
		result = prime * result
				+ ((tileOrigin == null) ? 0 : tileOrigin.hashCode());
		result = prime * result + tileRows;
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
		TileInfo other = (TileInfo) obj;
		if (Double.doubleToLongBits(dpi) != Double.doubleToLongBits(other.dpi))
			return false;
		if (imageFormat == null) {
			if (other.imageFormat != null)
				return false;
		} else if (!imageFormat.equals(other.imageFormat))
			return false;
		if (lods == null) {
			if (other.lods != null)
				return false;
		} else if (!lods.equals(other.lods))
			return false;
		if (spatialReference == null) {
			if (other.spatialReference != null)
				return false;
		} else if (!spatialReference.equals(other.spatialReference))
			return false;
		if (tileCols != other.tileCols)
			return false;
		if (tileOrigin == null) {
			if (other.tileOrigin != null)
				return false;
		} else if (!tileOrigin.equals(other.tileOrigin))
			return false;
		if (tileRows != other.tileRows)
			return false;
		return true;
	}
}
