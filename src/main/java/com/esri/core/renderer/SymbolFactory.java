/*
 * Turns a JSON symbol description into a concrete symbol by reading its "type" field and passing
 * the whole node to the constructor of the matching symbol class.
 */
package com.esri.core.renderer;

import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;

import org.codehaus.jackson.JsonNode;

class SymbolFactory {
	static Symbol createSymbol(JsonNode node) {
		Symbol result = null;
		if (node != null) {
			String type =  node.get("type").getTextValue();
			
			// Type names match without regard to case. A null node, an unrecognised type, or a
			// constructor that throws (its stack trace is printed) each leave the result null.
			try {			
				if (type.equalsIgnoreCase("esriPMS")) {
					result = new PictureMarkerSymbol(node);
				}
				if (type.equalsIgnoreCase("esriSLS")) {
					result = new SimpleLineSymbol(node);
				}
				if (type.equalsIgnoreCase("esriSFS")) {
					result = new SimpleFillSymbol(node);
				}
				if (type.equalsIgnoreCase("esriSMS")) {
					result = new SimpleMarkerSymbol(node);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		return result;
	}
}
