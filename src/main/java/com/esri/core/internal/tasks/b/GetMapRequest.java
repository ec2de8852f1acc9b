/*
 * Builds the key-value parameters of a WMS GetMap request from a layer list, a CRS name, a
 * bounding box, an image size, a format and a transparency flag. The constructor stores these
 * values and validate checks that the required ones are present. generateRequestParams then adds
 * them to the base parameters from WmsRequest, choosing the CRS key and the BBOX axis order from
 * the version.
 */
package com.esri.core.internal.tasks.b;

import com.esri.core.geometry.Envelope;
import com.esri.core.internal.util.JsonUtils;

import java.util.Map;

/**
 * Defines a GetMap request.
 */
public class GetMapRequest extends WmsRequest {

	private static final long serialVersionUID = 1L;

	private String[] layers = null;
	private String srs = null;
	private Envelope bbox = null;
	private int width = -1, height = -1;
	private boolean transparent = false;
	String format;

	public GetMapRequest(String version, String[] layers, String srs, Envelope bbox, int width, int height,
			String format, boolean transparent) {
		super("GetMap");
		setVersion(version);
		// A null format falls back to image/png, but an empty string is kept and later left out of
		// the parameters.
		if (format != null) {
			this.format = format;
		} else {
			this.format = "image/png";
		}
		this.layers = layers;
		this.srs = srs;
		setBbox(bbox);
		setWidth(width);
		setHeight(height);
		this.transparent = transparent;
	}

	public String[] getLayers() {
		return layers;
	}

	public String getSrs() {
		return srs;
	}

	public void setBbox(Envelope bbox) {
		this.bbox = bbox;
	}

	public Envelope getBbox() {
		return bbox;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public boolean validate() {
		// Width and height of zero pass, and only the -1 defaults or other negatives fail;
		// generateRequestParams relies on layers being non-null, which this check covers.
		return this.getVersion() != null && this.getVersion().length() > 0
				&& this.layers != null && this.layers.length > 0 && this.srs != null && this.bbox != null
				&& this.width > -1 && this.height > -1;
	}

	@Override
	public Map<String, String> generateRequestParams() {
		Map<String, String> params = super.generateRequestParams();
		params.put("LAYERS", JsonUtils.joinStrings(this.layers));
		// Only an exact "1.3.0" version uses the CRS key; every other version, including null,
		// uses SRS.
		params.put(WmsService.VERSION_1_3_0.equals(this.version) ? "CRS" : "SRS",
				this.srs);
		// For version 1.3.0 with EPSG:4326 and x -10..10, y 40..50, the axes swap and BBOX becomes
		// 40.0,-10.0,50.0,10.0; CRS:84 and other versions keep x first.
		if (WmsCrs.isLatLonAxisOrder(this.version, this.srs)) {
			params.put(
					"BBOX",
					String.format("%s,%s,%s,%s", this.bbox.getYMin(), this.bbox.getXMin(), this.bbox.getYMax(),
							this.bbox.getXMax()));
		} else {
			params.put(
					"BBOX",
					String.format("%s,%s,%s,%s", this.bbox.getXMin(), this.bbox.getYMin(), this.bbox.getXMax(),
							this.bbox.getYMax()));
		}
		params.put("WIDTH", Integer.toString(this.width));
		params.put("HEIGHT", Integer.toString(this.height));
		params.put("TRANSPARENT", this.transparent ? "TRUE" : "FALSE");
		// one empty (default) style per layer
		StringBuilder val = new StringBuilder("");
		// Three layers give two commas, ",,", and a single layer gives an empty value.
		for (int i = 1; i < layers.length; i++)
			val.append(",");
		params.put("STYLES", val.toString());
		if (this.format != null && this.format.length() > 0) {
			params.put("FORMAT", this.format);
		}
		return params;
	}
}
