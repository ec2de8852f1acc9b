/*
 * Holds an image service description read from the service's JSON: name, copyright text, extents,
 * pixel size and type, band count, per-band statistics, scale range and server version. fromJson
 * walks one JSON object field by field in the same way as MapServiceInfo; fields the JSON lacks
 * keep their defaults (null, 0, or NaN for the scales).
 */
package com.esri.core.internal.value;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.ImageServiceParameters;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Information about an image service, read from the service's JSON
 * description.
 */
public class ImageServiceInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	String serviceUrl;

	String name;

	String copyrightText;

	MapGeometry extent;

	MapGeometry initialExtent;

	MapGeometry fullExtent;

	double pixelSizeX;

	double pixelSizeY;

	ImageServiceParameters.PIXEL_TYPE pixelType;

	int bandCount;

	double[] minValues;

	double[] maxValues;

	double[] meanValues;

	double[] stdvValues;

	double minScale = Double.NaN;

	double maxScale = Double.NaN;

	double currentVersion;

	/**
	 * Creates an empty description.
	 * 
	 * @param url
	 *            the image service endpoint URL; may be null
	 */
	public ImageServiceInfo(String url) {
		this.serviceUrl = url;
	}

	/**
	 * @return the image service endpoint URL
	 */
	public String getServiceUrl() {
		return serviceUrl;
	}

	/**
	 * @return the name of the image service
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the copyright text of the image service
	 */
	public String getCopyrightText() {
		return copyrightText;
	}

	/**
	 * @return the extent of the image service with its spatial reference
	 */
	public MapGeometry getExtent() {
		return extent;
	}

	/**
	 * @return the initial extent, or null when the service gives none
	 */
	public Envelope getInitialExtent() {
		return initialExtent == null ? null : (Envelope) initialExtent.getGeometry();
	}

	/**
	 * @return the full extent, or null when the service gives none
	 */
	public Envelope getFullExtent() {
		return fullExtent == null ? null : (Envelope) fullExtent.getGeometry();
	}

	/**
	 * @return the width of a pixel in map units
	 */
	public double getPixelSizeX() {
		return pixelSizeX;
	}

	/**
	 * @return the height of a pixel in map units
	 */
	public double getPixelSizeY() {
		return pixelSizeY;
	}

	/**
	 * @return the pixel type; UNKNOWN for a type the enum does not name
	 */
	public ImageServiceParameters.PIXEL_TYPE getPixelType() {
		return pixelType;
	}

	/**
	 * @return the number of bands
	 */
	public int getBandCount() {
		return bandCount;
	}

	/**
	 * @return the minimum pixel value of each band
	 */
	public double[] getMinValues() {
		return minValues;
	}

	/**
	 * @return the maximum pixel value of each band
	 */
	public double[] getMaxValues() {
		return maxValues;
	}

	/**
	 * @return the mean pixel value of each band
	 */
	public double[] getMeanValues() {
		return meanValues;
	}

	/**
	 * @return the standard deviation of the pixel values of each band
	 */
	public double[] getStdvValues() {
		return stdvValues;
	}

	/**
	 * @return the minimum scale, NaN when the service gives none
	 */
	public double getMinScale() {
		return minScale;
	}

	/**
	 * @return the maximum scale, NaN when the service gives none
	 */
	public double getMaxScale() {
		return maxScale;
	}

	/**
	 * @return the server version, 0 when the service gives none
	 */
	public double getCurrentVersion() {
		return currentVersion;
	}

	/**
	 * Reads an image service description. Expects the parser on START_OBJECT
	 * and returns null otherwise; on return the parser sits on the object's
	 * END_OBJECT.
	 * 
	 * @param jsonParser
	 *            parser positioned on the description object
	 * @param serviceUrl
	 *            the image service endpoint URL
	 * @return the description, or null
	 * @throws Exception
	 *             when the JSON cannot be read
	 */
	public static ImageServiceInfo fromJson(JsonParser jsonParser, String serviceUrl) throws Exception {
		if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT)
			return null;

		ImageServiceInfo info = new ImageServiceInfo(serviceUrl);

		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String name = jsonParser.getCurrentName();
			jsonParser.nextToken();
			if ("name".equals(name)) {
				info.name = jsonParser.getText();
			} else if ("copyrightText".equals(name)) {
				info.copyrightText = jsonParser.getText();
			} else if ("extent".equals(name)) {
				info.extent = JsonUtils.readMapGeometry(jsonParser);
			} else if ("initialExtent".equals(name)) {
				info.initialExtent = JsonUtils.readMapGeometry(jsonParser);
			} else if ("fullExtent".equals(name)) {
				info.fullExtent = JsonUtils.readMapGeometry(jsonParser);
			} else if ("pixelSizeX".equals(name)) {
				info.pixelSizeX = jsonParser.getDoubleValue();
			} else if ("pixelSizeY".equals(name)) {
				info.pixelSizeY = jsonParser.getDoubleValue();
			} else if ("pixelType".equals(name)) {
				try {
					info.pixelType = ImageServiceParameters.PIXEL_TYPE.valueOf(jsonParser.getText());
				} catch (IllegalArgumentException e) {
					info.pixelType = ImageServiceParameters.PIXEL_TYPE.UNKNOWN;
				}
			} else if ("bandCount".equals(name)) {
				info.bandCount = jsonParser.getIntValue();
			} else if ("minValues".equals(name)) {
				info.minValues = JsonUtils.readDoubleArray(jsonParser);
			} else if ("maxValues".equals(name)) {
				info.maxValues = JsonUtils.readDoubleArray(jsonParser);
			} else if ("meanValues".equals(name)) {
				info.meanValues = JsonUtils.readDoubleArray(jsonParser);
			} else if ("stdvValues".equals(name)) {
				info.stdvValues = JsonUtils.readDoubleArray(jsonParser);
			} else if ("minScale".equals(name)) {
				info.minScale = jsonParser.getDoubleValue();
			} else if ("maxScale".equals(name)) {
				info.maxScale = jsonParser.getDoubleValue();
			} else if ("currentVersion".equals(name)) {
				info.currentVersion = jsonParser.getDoubleValue();
			} else {
				jsonParser.skipChildren();
			}
		}

		return info;
	}
}
