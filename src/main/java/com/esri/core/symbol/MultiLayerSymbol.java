/*
 * Keeps a symbol's JSON as text without interpreting it. toJson returns that text unchanged, and
 * copies share the same string.
 */
package com.esri.core.symbol;

import org.codehaus.jackson.JsonNode;

/**
 * Represents a multi layer symbol.
 */
public class MultiLayerSymbol implements Symbol {

	/** serial version identifier */
	private static final long serialVersionUID = 1L;

	private String json;
	
	MultiLayerSymbol() {
	}

	/**
	 * A null node leaves json null, so toJson then returns null.
	 */
	public MultiLayerSymbol(final JsonNode symbolJson) {
		if (symbolJson != null)			
			 json = symbolJson.toString();			
	}

	@Override
	public String toJson() throws Exception {
		return json;
	}

	@Override
	public MultiLayerSymbol copy() throws Exception {
		MultiLayerSymbol symbol = new MultiLayerSymbol();
		symbol.json = json;
		return symbol;
	}

}
