/*
 * Holds a raster reference as a URL and a format string and acts as a GPRasterData parameter. Its
 * value is written by serialising the object through JsonUtils and read back from an object with
 * url and format keys.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.net.MalformedURLException;
import java.net.URL;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Defines a Geoprocessing Task Raster Data object.
 */
public class GPRasterData extends GPParameter {

	private static final long serialVersionUID = 1L;
	private URL url;
	private String format;

	public URL getUrl() {
		return url;
	}

	public String getFormat() {
		return format;
	}

	/**
	 * Builds the URL from a string. An invalid string prints a stack trace and leaves the previous
	 * URL unchanged instead of throwing.
	 */
	public void setUrl(String filePath) {
		try {
			this.url = new URL(filePath);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public GPRasterData(String name) {
		this.setParamName(name);
		this.dataType = DATATYPE_GPRASTERDATA;
	}

	public GPRasterData() {
		this("");
	}

	@Override
	public String generateValueParams() throws Exception {
		return JsonUtils.toJson(this);
	}

	@Override
	public void fromJson(JsonParser jsonParser) throws Exception {
		if (!JsonUtils.isStartObject(jsonParser)) {
			throw new EsriServiceException(
					"Unable to parse the Response for this GPRasterData.");
		}

		// Reads only url and format. A malformed url here throws MalformedURLException, unlike
		// setUrl, which swallows it.
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			final String fieldName = jsonParser.getCurrentName();

			jsonParser.nextToken(); // Move to value

			if ("url".equals(fieldName)) {
				this.url = new URL(jsonParser.getText());
			} else if ("format".equals(fieldName)) {
				this.format = jsonParser.getText();
			} else {
				jsonParser.skipChildren();
			}
		}
	}

	/**
	 * Hash and equality use only format and url, not the parameter name or data type, so two
	 * rasters with the same source but different names are equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((format == null) ? 0 : format.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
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

		GPRasterData other = (GPRasterData) obj;

		if (format == null) {
			if (other.format != null) {
				return false;
			}
		} else if (!format.equals(other.format)) {
			return false;
		}

		if (url == null) {
			if (other.url != null) {
				return false;
			}
		} else if (!url.equals(other.url)) {
			return false;
		}
		
		return true;
	}
}
