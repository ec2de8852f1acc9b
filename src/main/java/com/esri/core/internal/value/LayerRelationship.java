/*
 * Holds one relationship of a layer: its id, its name and the id of the related table. It is read
 * from JSON and printed as a bracketed string.
 */
package com.esri.core.internal.value;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class LayerRelationship {

	private int id;
	
	private String name;
	
	private int relatedTableId;
	
	public int getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public int getRelatedTableId() {
		return relatedTableId;
	}

	/**
	 * Checks the current token directly and returns null unless the parser is at the start of an
	 * object. Fields it does not recognize are skipped.
	 */
	static LayerRelationship fromJson(JsonParser jp) throws Exception {
		if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
			return null;
		} 
		
		LayerRelationship lr = new LayerRelationship();
		while(jp.nextToken() != JsonToken.END_OBJECT) {
			String t = jp.getCurrentName();
			jp.nextToken();
			
			if ("id".equals(t)) {
				lr.id = jp.getIntValue();
			} else if ("name".equals(t)) {
				lr.name = jp.getText();
			} else if ("relatedTableId".equals(t)) {
				lr.relatedTableId = jp.getIntValue();
			} else {
				jp.skipChildren();
			}
		}
		return lr;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("Id: ").append(id);
		sb.append(", Name: ").append(name);
		sb.append(", RelatedTableId: ").append(relatedTableId);
		sb.append("]");
		return sb.toString();
	}
}
