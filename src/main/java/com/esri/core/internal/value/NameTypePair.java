/*
 * Reads a JSON object's "name" and "type" strings into a pair with read-only getters, skipping
 * every other field.
 */
package com.esri.core.internal.value;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class NameTypePair implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String type;
	
	public String getName() {
		return name;
	}
	
	public String getType() {
		return type;
	}
	
	/**
	 * Returns null unless the parser is on START_OBJECT, and leaves it on that object's
	 * END_OBJECT; a missing key leaves its field null.
	 */
	public static NameTypePair fromJson(JsonParser jsonParser) throws Exception {
		if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT)
			return null;
		
		NameTypePair nameTypePair = new NameTypePair();
		
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String name = jsonParser.getCurrentName();
			jsonParser.nextToken();
			if ("name".equals(name)) {
				nameTypePair.name = jsonParser.getText();
			} else if ("type".equals(name)) {
				nameTypePair.type = jsonParser.getText();
			} else {
				jsonParser.skipChildren();
				continue;
			}
		}
		
		return nameTypePair;
	}
}
