/*
 * Holds one layer of a WMS capabilities document and fills itself from element events passed to
 * openElement, appendText and closeElement. openElement pushes the element name, starts a fresh
 * text buffer and reads the attributes of bounding box and legend elements at once. appendText
 * collects characters. closeElement pops the name and hands the buffered text to the matching
 * parse method. Name, title, abstract, CRS and scale values are taken only from elements directly
 * under the layer, judged by the stack being empty after the pop.
 */
package com.esri.core.internal.tasks.b;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * A WMS layer, filled in from the elements of a capabilities document.
 */
public class WmsLayer {

	/**
	 * Names of elements opened within this layer, outermost first; it holds only what was passed
	 * to openElement, so an empty stack after a pop means the closed element was outermost.
	 */
	private Stack<String> elements = new Stack<String>();

	/**
	 * Text of the innermost open element; null after any close, so characters arriving before the
	 * next open are dropped.
	 */
	private StringBuilder text = null;

	String name = null;
	String title = null;
	Envelope envelope = null;
	SpatialReference spatialReference = null;
	String legendUrl = null;
	String description = null;
	List<WmsLayer> childLayers = null;

	/**
	 * Starts empty and stays non-null, unlike childLayers and boundingBoxes, which stay null until
	 * their first add.
	 */
	private List<String> crsList = new ArrayList<String>();
	/**
	 * Both scales stay NaN until a top-level scale denominator element is parsed.
	 */
	double minScale = Double.NaN;
	double maxScale = Double.NaN;

	protected List<WmsCrs> boundingBoxes = null;
	protected WmsCrs latLonBox = null;
	protected WmsCrs geoBox = null;

	void addChildLayer(WmsLayer layer) {
		if (childLayers == null) {
			childLayers = new ArrayList<WmsLayer>();
		}
		childLayers.add(layer);
	}

	void setMaxScale(double maxScale) {
		this.maxScale = maxScale;
	}

	void setMinScale(double minScale) {
		this.minScale = minScale;
	}

	public List<String> getCrsList() {
		return crsList;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return this.title;
	}

	public String getLegendUrl() {
		return this.legendUrl;
	}

	void setEnvelope(Envelope envelope) {
		this.envelope = envelope;
	}

	public Envelope getEnvelope() {
		return this.envelope;
	}

	void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

	public SpatialReference getSpatialReference() {
		return this.spatialReference;
	}

	public void setLegendUrl(String url) {
		this.legendUrl = url;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	void addCrs(String crs) {
		crsList.add(crs);
	}

	void addBoundingBox(WmsCrs box) {
		if (boundingBoxes == null) {
			boundingBoxes = new ArrayList<WmsCrs>();
		}
		boundingBoxes.add(box);
	}

	void setDescription(String description) {
		this.description = description;
	}

	void setGeoBox(WmsCrs box) {
		this.geoBox = box;
	}

	public List<WmsCrs> getBoundingBoxes() {
		return this.boundingBoxes;
	}

	public WmsCrs getLatLonBox() {
		return this.latLonBox;
	}

	public WmsCrs getGeoBox() {
		return this.geoBox;
	}

	void setLatLonBox(WmsCrs box) {
		this.latLonBox = box;
	}

	public void openElement(String element, Attributes attributes) {
		elements.push(element);
		// Replacing the buffer on every open means text a parent gathered before a child opened is
		// lost; only the innermost element's text reaches closeElement.
		text = new StringBuilder();
		if ("EX_GeographicBoundingBox".equals(element)) {
			// The four bound elements that follow fill this envelope, and their parse methods
			// dereference geoBox, so it has to exist before they close.
			geoBox = new WmsCrs();
			geoBox.setEnvelope(new Envelope());
		} else if ("LatLonBoundingBox".equals(element)) {
			parseLatLonBoundingBox(attributes);
		} else if ("BoundingBox".equals(element)) {
			parseBoundingBox(attributes);
		} else if ("OnlineResource".equals(element)) {
			parseLegendUrl(attributes);
		}
	}

	public void closeElement(String element) {
		String currentElement = elements.pop();
		// Name is trimmed here, while Title, Abstract and the other values are passed on as
		// collected.
		if (currentElement.equals("Name")) {
			this.parseName(text.toString().trim());
		} else if (currentElement.equals("Title")) {
			this.parseTitle(text.toString());
		} else if (currentElement.equals("Abstract")) {
			this.parseAbstract(text.toString());
		} else if (currentElement.equals("westBoundLongitude")) {
			this.parseWestLongitude(text.toString());
		} else if (currentElement.equals("eastBoundLongitude")) {
			this.parseEastLongitude(text.toString());
		} else if (currentElement.equals("southBoundLatitude")) {
			this.parseSouthLatitude(text.toString());
		} else if (currentElement.equals("northBoundLatitude")) {
			this.parseNorthLatitude(text.toString());
		} else if (currentElement.equals("CRS")) {
			this.parseCrs(text.toString());
		} else if (currentElement.equals("SRS")) {
			this.parseSrs(text.toString());
		} else if (currentElement.equals("MinScaleDenominator")) {
			this.parseMinScale(text.toString());
		} else if (currentElement.equals("MaxScaleDenominator")) {
			this.parseMaxScale(text.toString());
		}
		// Clearing the buffer stops any later text from being added until the next open.
		text = null;
	}

	public void appendText(char[] ch, int start, int length) {
		String val = new String(ch, start, length);
		if (!elements.isEmpty() && text != null) {
			text.append(val);
		}
	}

	private void parseBoundingBox(Attributes attributes) {
		String keys[] = { "SRS", "CRS", "minx", "miny", "maxx", "maxy" };
		String[] values = ServiceExceptionParser.getAttributeValues(attributes, keys);
		WmsCrs cWmsCrs = new WmsCrs();
		if (values[0] != null) {
			// A blank SRS or CRS attribute drops the whole box; when both are present, the CRS
			// value, set second, is the one kept.
			if (values[0].trim().equals("")) {
				return;
			}
			cWmsCrs.setSrs(values[0]);
		}
		if (values[1] != null) {
			if (values[1].trim().equals("")) {
				return;
			}
			cWmsCrs.setSrs(values[1]);
		}
		Envelope cWmsExtent = new Envelope();
		if (values[2] != null) {
			// Double.parseDouble throws NumberFormatException on a coordinate that is not a
			// number, and it propagates out of openElement.
			cWmsExtent.setXMin(Double.parseDouble(values[2]));
		}
		if (values[3] != null) {
			cWmsExtent.setYMin(Double.parseDouble(values[3]));
		}
		if (values[4] != null) {
			cWmsExtent.setXMax(Double.parseDouble(values[4]));
		}
		if (values[5] != null) {
			cWmsExtent.setYMax(Double.parseDouble(values[5]));
		}
		cWmsCrs.setEnvelope(cWmsExtent);
		this.addBoundingBox(cWmsCrs);
	}

	private void parseLatLonBoundingBox(Attributes attributes) {
		String keys[] = { "minx", "miny", "maxx", "maxy" };
		String[] values = ServiceExceptionParser.getAttributeValues(attributes, keys);
		WmsCrs cWmsCrs = new WmsCrs();
		Envelope cWmsExtent = new Envelope();
		if (values[0] != null) {
			cWmsExtent.setXMin(Double.parseDouble(values[0]));
		}
		if (values[1] != null) {
			cWmsExtent.setYMin(Double.parseDouble(values[1]));
		}
		if (values[2] != null) {
			cWmsExtent.setXMax(Double.parseDouble(values[2]));
		}
		if (values[3] != null) {
			cWmsExtent.setYMax(Double.parseDouble(values[3]));
		}
		cWmsCrs.setEnvelope(cWmsExtent);
		this.setLatLonBox(cWmsCrs);
	}

	private void parseLegendUrl(Attributes attributes) {
		// Matches an OnlineResource that is the third open element with LegendURL in the middle;
		// the href is looked up by its qualified name, so it depends on the xlink prefix.
		if (elements.size() == 3 && elements.get(1).equals("LegendURL")) {
			this.legendUrl = attributes.getValue("xlink:href");
		}
	}

	private void parseCrs(String crs) {
		if (crs != null && crs.length() > 0) {
			// The stack is empty after the pop only for elements directly under the layer, so CRS
			// entries nested deeper are skipped.
			if (elements.size() == 0) {
				this.addCrs(crs);
			}
		}
	}

	private void parseSrs(String srs) {
		if (srs != null && srs.length() > 0) {
			if (elements.size() == 0) {
				this.addCrs(srs);
			}
		}
	}

	private void parseMinScale(String minScale) {
		if (minScale != null && minScale.length() > 0) {
			if (this.elements.isEmpty()) {
				this.setMinScale(Double.parseDouble(minScale));
			}
		}
	}

	private void parseMaxScale(String maxScale) {
		if (maxScale != null && maxScale.length() > 0) {
			if (this.elements.size() == 0) {
				this.setMaxScale(Double.parseDouble(maxScale));
			}
		}
	}

	private void parseName(String name) {
		if (name != null && name.length() > 0) {
			if (this.elements.size() == 0) {
				this.setName(name);
			}
		}
	}

	private void parseTitle(String title) {
		if (title != null && title.length() > 0) {
			if (this.elements.size() == 0) {
				this.setTitle(title);
			}
		}
	}

	private void parseAbstract(String description) {
		if (description != null && description.length() > 0) {
			if (this.elements.size() == 0) {
				this.setDescription(description);
			}
		}
	}

	/**
	 * Unlike the parse methods above, the four bound parsers do not check stack depth, so any
	 * bound element closed here updates geoBox.
	 */
	void parseWestLongitude(String xmin) {
		if (xmin != null && xmin.length() > 0) {
			this.geoBox.getEnvelope().setXMin(Double.parseDouble(xmin));
		}
	}

	void parseEastLongitude(String xmax) {
		if (xmax != null && xmax.length() > 0) {
			this.geoBox.getEnvelope().setXMax(Double.parseDouble(xmax));
		}
	}

	void parseSouthLatitude(String ymin) {
		if (ymin != null && ymin.length() > 0) {
			this.geoBox.getEnvelope().setYMin(Double.parseDouble(ymin));
		}
	}

	void parseNorthLatitude(String ymax) {
		if (ymax != null && ymax.length() > 0) {
			this.geoBox.getEnvelope().setYMax(Double.parseDouble(ymax));
		}
	}

	public List<WmsLayer> getChildLayers() {
		return this.childLayers;
	}


}
