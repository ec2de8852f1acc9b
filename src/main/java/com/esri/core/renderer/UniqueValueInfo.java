package com.esri.core.renderer;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.symbol.Symbol;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Represents one or more attribute values and the symbol used to draw any
 * graphic that has those values.
 */
public final class UniqueValueInfo {

	private Symbol symbol;
	private String label;
	private String description;
	private Object[] values;

	/**
	 * Sets the value.
	 *
	 * @param value
	 *            the new value
	 */
	public void setValue(Object[] value) {
		// The array is stored as given, not copied. The renderer replaces it this way after
		// splitting.
		this.values = value;
	}

	/**
	 * Gets the value.
	 *
	 * @return the value
	 */
	public Object[] getValue() {
		return this.values;
	}

	/**
	 * Instantiates a new unique value info.
	 *
	 * @param uniqueValue
	 *            the unique value
	 * @param symbol
	 *            the symbol used for the unique value
	 */
	public UniqueValueInfo(Object[] uniqueValue, Symbol symbol) {
		this.values = uniqueValue;
		this.symbol = symbol;
	}

	/**
	 * Gets the symbol.
	 *
	 * @return the symbol
	 */
	public Symbol getSymbol() {
		return this.symbol;
	}

	/**
	 * Gets the label.
	 *
	 * @return the label
	 */
	public String getLabel() {
		return this.label;
	}

	/**
	 * Gets the desription.
	 *
	 * @return the desription
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * Keeps value as one text string in a single-element array. UniqueValueRenderer later splits
	 * it by its fieldDelimiter. A null node leaves every field null.
	 */
	public UniqueValueInfo(JsonNode node) throws Exception {
		if (node == null) {
			return;
		}
		JsonNode nd = node.get("symbol");
		if (nd != null) {
			symbol = SymbolFactory.createSymbol(nd);
		}
		nd = node.get("label");
		if (nd != null) {
			label = nd.getTextValue();
		}
		nd = node.get("description");
		if (nd != null) {
			description = nd.getTextValue();
		}
		nd = node.get("value");
		if (nd != null) {
			this.values = new Object[1];
			this.values[0] = nd.isNumber() ? nd.asText() : nd.getTextValue();
		}
	}

	/**
	 * delim must be the delimiter the renderer splits on when reading, so that the joined value
	 * reads back into the same parts.
	 */
	public String toJson(String delim) throws Exception {
		StringWriter outputWriter = new StringWriter();
		JsonGenerator jsonCoreWriter = JsonUtils.createGenerator(outputWriter);
		jsonCoreWriter.writeStartObject();
		jsonCoreWriter.writeStringField("label",label);
		jsonCoreWriter.writeStringField("description",description);
		jsonCoreWriter.writeStringField("value",joinValues (delim));
		if (symbol != null) {
			jsonCoreWriter.writeFieldName("symbol");
			jsonCoreWriter.writeRawValue(symbol.toJson());
		}
		jsonCoreWriter.writeEndObject();
		jsonCoreWriter.close();
		return outputWriter.toString();
	}

	/**
	 * Example: values {"A", "B"} with delim "," give "A,B". A single value is written without
	 * delim.
	 */
	private String joinValues(String delim) {
		if (this.values == null)
			return null;
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for(Object v : this.values){
			if(first == false)
				sb.append(delim);
			else
				first = false;
			if (v != null)
				sb.append(v.toString());
		}
		return sb.toString();
	}

}
