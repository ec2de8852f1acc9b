/*
 * Holds a data-file geoprocessing parameter as a URL. For requests the whole object is serialized
 * by JsonUtils.toJson. fromJson reads a JSON object, keeps only its "url" member and skips all
 * others. Equality and hashing compare only the URL.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.net.MalformedURLException;
import java.net.URL;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * GPParameter subclass representing a data file parameter type.
 */
public class GPDataFile extends GPParameter {
	private static final long serialVersionUID = 1L;

	private URL url;
	
	public GPDataFile(String name) {
		super();
		setParamName(name);
		dataType = "GPDataFile";
		}
	
	public GPDataFile() {
		this("");
	}
	
	public URL getUrl() {
		return url;
	}
	
	/**
	 * A malformed string is only printed as a stack trace: no exception reaches the caller and the
	 * earlier url is kept.
	 */
	public void setUrl(String url) {
		try {
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	// Overrides
	@Override
	public String generateValueParams() throws Exception {
		return JsonUtils.toJson(this);
	}
	
	@Override
	public void fromJson(JsonParser jp) throws Exception {
		// The parser must sit at the start of an object; anything else raises an
		// EsriServiceException before any field is touched.
		if (!JsonUtils.isStartObject(jp))
			throw new EsriServiceException(
					"Unable to parse the Response for thie GPDataFile.");
		
		// Each pass reads a member name and then steps onto its value; skipChildren passes over a
		// nested value of an unknown member, so the next pass starts on a member name.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken();
			if ("url".equals(name)) {
				// Unlike setUrl, a malformed URL here throws MalformedURLException out of
				// fromJson.
				url = new URL(jp.getText());
			} else {
				jp.skipChildren();
			}
		}
	}
	
	// Other overrides
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((url == null) ? 0 : url.hashCode());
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
		GPDataFile other = (GPDataFile) obj;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}
	
}
