/*
 * Holds dictionary symbology settings read from a JSON node and writes them back out as JSON. The
 * constructor sets each field only when its key is present, so missing keys keep the defaults
 * declared on the fields. toJson writes a "dictionary" type tag plus every setting, passing the
 * three doubles through JsonUtils with a precision argument of 2. getSymbol ignores the graphic
 * entirely.
 */
package com.esri.core.renderer;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.MultiLayerSymbol;
import com.esri.core.symbol.Symbol;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A renderer holding dictionary symbology settings: dictionary type, field,
 * symbol scale factor and label visibility and scales.
 */
public class DictionaryRenderer implements Renderer<Graphic> {

	private static final long serialVersionUID = 1L;
	private String description = null;
	private String dictionaryType = null;
	private String attributeField = null;
	/**
	 * Stays 1.0 unless the JSON supplies it, since no setter exists for this field.
	 */
	private double symbolScaleFactor = 1.0;
	private boolean labelsVisible = true;

	/**
	 * Defaults 10000000 and 0 apply when the JSON omits the scale keys; the label scale setters
	 * below overwrite them.
	 */
	private double minLabelScale = 10000000;
	private double maxLabelScale = 0;

	/**
	 * The constant TYPE string value for Dictionary Renderer.
	 */
	public final static String TYPE = "dictionary";

	/**
	 * Instantiates a new dictionary renderer from its json representation.
	 *
	 * @param node
	 *            the json node
	 */
	protected DictionaryRenderer(JsonNode node) throws Exception {
		// A null node leaves every default in place, and toJson will still write all of them.
		if (node == null) {
			return;
		}

		// getTextValue yields null for a present but non-text node, such as a JSON null, which
		// overwrites the field's default.
		JsonNode nd = node.get("description");
		if (nd != null) {
			description = nd.getTextValue();
		}

		nd = node.get("dictionaryType");
		if (nd != null) {
			this.dictionaryType = nd.getTextValue();
		}

		nd = node.get("field");
		if (nd != null) {
			this.attributeField = nd.getTextValue();
		}

		nd = node.get("symbolScaleFactor");
		if (nd != null) {
			// A non-numeric node here reads back as 0 through Jackson's getDoubleValue rather than
			// failing.
			symbolScaleFactor = nd.getDoubleValue();
		}

		nd = node.get("labelsVisible");
		if (nd != null) {
			this.labelsVisible = nd.getBooleanValue();
		}

		nd = node.get("minLabelScale");
		if (nd != null) {
			this.minLabelScale = nd.getDoubleValue();
		}

		nd = node.get("maxLabelScale");
		if (nd != null) {
			this.maxLabelScale = nd.getDoubleValue();
		}
	}

	/**
	 * Returns a new, empty multi-layer symbol.
	 *
	 * @param graphic
	 *            a Graphic instance
	 * @return symbol a new multi-layer symbol
	 */
	@Override
	public Symbol getSymbol(Graphic graphic) {
		// A new symbol is built on every call, so two calls never return the same instance.
		return new MultiLayerSymbol(null);
	}

	/**
	 * Returns json representation of the renderer.
	 * @throws Exception 
	 */

	@Override
	public String toJson() throws Exception {
		StringWriter outputWriter = new StringWriter();
		JsonGenerator jsonCoreWriter = JsonUtils.createGenerator(outputWriter);

		jsonCoreWriter.writeStartObject();
		JsonUtils.writeOptionalString(jsonCoreWriter, "type", "dictionary");

		JsonUtils.writeOptionalString(jsonCoreWriter, "description", description);
		JsonUtils.writeOptionalString(jsonCoreWriter, "dictionaryType", dictionaryType);
		JsonUtils.writeOptionalString(jsonCoreWriter, "field", attributeField);
		JsonUtils.writeDoubleWithPrecision(jsonCoreWriter, "symbolScaleFactor", symbolScaleFactor, 2);
		JsonUtils.writeBoolean(jsonCoreWriter, "labelsVisible", labelsVisible);
		JsonUtils.writeDoubleWithPrecision(jsonCoreWriter, "minLabelScale", minLabelScale, 2);
		JsonUtils.writeDoubleWithPrecision(jsonCoreWriter, "maxLabelScale", maxLabelScale, 2);
		jsonCoreWriter.writeEndObject();
		jsonCoreWriter.close();

		return outputWriter.toString();
	}

	/**
	 * Paired with maxLabelScale, which toJson writes under the "maxLabelScale" key.
	 */
	public double getLabelMaxScale() {
		return this.maxLabelScale;
	}

	public void setLabelMaxScale(double maxScale) {
		this.maxLabelScale = maxScale;
	}

	public double getLabelMinScale() {
		return this.minLabelScale;
	}

	public void setLabelMinScale(double minScale) {
		this.minLabelScale = minScale;
	}

	public boolean getLabelsVisible() {
		return this.labelsVisible;
	}

	public void setLabelsVisible(boolean labelsVisible) {
		this.labelsVisible = labelsVisible;
	}

	public double getSymbolScaleFactor() {
		return this.symbolScaleFactor;
	}
}
