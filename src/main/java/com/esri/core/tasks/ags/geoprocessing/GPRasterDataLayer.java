/*
 * Parameter of type GPRasterDataLayer that pairs a raster source with an optional map image. The
 * url and format live in a GPRasterData created on first use and given this parameter's name,
 * while the map image is a separate GPMapImage. The class-level annotation drops null fields when
 * the layer itself is serialised.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.net.URL;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Defines a Geoprocessing Task Raster Data Layer object.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GPRasterDataLayer extends GPParameter {
	private static final long serialVersionUID = 1L;

	private GPMapImage mapImage = null;
	private GPRasterData rasterData = null;

	public GPRasterDataLayer(String name) {
		this.setParamName(name);
		this.dataType = DATATYPE_GPRASTERDATALAYER;
	}

	public GPRasterDataLayer() {
		this("");
	}

	/**
	 * Creates the inner raster holder on first use, named after this parameter at that moment; a
	 * later name change does not reach the holder.
	 */
	@JsonIgnore
	public void setRasterDataUrl(String rasterDataUrl) {
		if (rasterData == null) {
			rasterData = new GPRasterData(getParamName());
		}

		this.rasterData.setUrl(rasterDataUrl);
	}

	@JsonIgnore
	public void setFormat(String format) {
		if (rasterData == null) {
			rasterData = new GPRasterData(getParamName());
		}

		this.rasterData.setFormat(format);
	}

	/**
	 * Returns null both when no raster data exists and when the holder exists without a url.
	 */
	@JsonIgnore
	public URL getRasterDataUrl() {
		if (this.rasterData == null) {
			return null;
		}
		
		return this.rasterData.getUrl();
	}

	@JsonIgnore
	public String getFormat() {
		if (this.rasterData == null) {
			return null;
		}
		
		return this.rasterData.getFormat();
	}

	/**
	 * Sets the Geoprocessing Task Map Image object which associates with a image
	 * produced by a Geoprocessing Task.
	 * 
	 * @param mapImage
	 */
	public void setMapImage(GPMapImage mapImage) {
		this.mapImage = mapImage;
	}

	public GPMapImage getMapImage() {
		return this.mapImage;
	}

	/**
	 * When raster data exists, only that is serialised and the map image is not written. Otherwise
	 * the whole layer is serialised, and the non-null rule leaves out unset fields.
	 */
	@Override
	public String generateValueParams() throws Exception {
		if (rasterData != null) {
			return JsonUtils.toJson(rasterData);
		}
				
		return  JsonUtils.toJson(this);
	}

	/**
	 * Accepts mapImage, url and format in any order. An existing map image is reused and filled in
	 * place rather than replaced. url goes through setUrl, so an invalid one is printed rather
	 * than thrown.
	 */
	@Override
	public void fromJson(JsonParser jsonParser) throws Exception {
		if (!JsonUtils.isStartObject(jsonParser)) {
			throw new EsriServiceException(
					"Unable to parse the Response for this GPRasterDataLayer.");
		}

		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			final String fieldName = jsonParser.getCurrentName();

			jsonParser.nextToken(); // Move to value

			if ("mapImage".equals(fieldName)) {
				if (this.mapImage == null) {
					this.mapImage = new GPMapImage();
				}

				this.mapImage.fromJson(jsonParser);
			} else if ("url".equals(fieldName)) {
				if (this.rasterData == null) {
					this.rasterData = new GPRasterData(getParamName());
				}

				this.rasterData.setUrl(jsonParser.getText());
			} else if ("format".equals(fieldName)) {
				if (this.rasterData == null) {
					this.rasterData = new GPRasterData(getParamName());
				}

				this.rasterData.setFormat(jsonParser.getText());
			} else {
				jsonParser.skipChildren();
			}
		}
	}

	/**
	 * Both inner objects count toward the hash, and the map image's share of it leaves out that
	 * image's spatial reference.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((rasterData == null) ? 0 : rasterData.hashCode());
		result = prime * result
				+ ((mapImage == null) ? 0 : mapImage.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		GPRasterDataLayer other = (GPRasterDataLayer) obj;

		if (rasterData == null) {
			if (other.rasterData != null) {
				return false;
			}
		} else if (!rasterData.equals(other.rasterData)) {
			return false;
		}

		if (mapImage == null) {
			if (other.mapImage != null) {
				return false;
			}
		} else if (!mapImage.equals(other.mapImage)) {
			return false;
		}
		
		return true;
	}
}
