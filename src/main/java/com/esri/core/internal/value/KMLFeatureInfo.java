/*
 * Holds the id and feature type of one KML feature read from a service response. The parser reads
 * the fields of one object and maps the service's type name to an enum constant. It ignores all
 * other fields.
 */
package com.esri.core.internal.value;

import java.util.EnumSet;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class KMLFeatureInfo {

	public static enum FEATURETYPE {
		// feature types of a KML service, each mapped to the name the service uses
		FOLDER("Folder"),
		GROUND_OVERLAY("GroundOverlay"),
		LINE("esriGeometryPolyline"),
		NETWORK_LINK("NetworkLink"),
		POINT("esriGeometryPoint"),
		POLYGON("esriGeometryPolygon"),
		SCREEN_OVERLAY("ScreenOverlay");
		
		private String serviceName;
		
		private FEATURETYPE(String serviceName) {
			this.serviceName = serviceName;
		}
		
		/**
		 * Finds the constant whose service name matches exactly. An unknown or null name returns
		 * null, so a parsed type can be null.
		 */
		public static FEATURETYPE fromString(String s) {
			for(FEATURETYPE element : EnumSet.allOf(FEATURETYPE.class)) {
				if(element.serviceName.equals(s)) {
					return element;
				}
			}
			
			return null;
		}
	}
	
	int id;
	FEATURETYPE type;
	
	private KMLFeatureInfo(){
		// An id of -1 marks a feature whose JSON gave no id.
		id = -1;
	}
	
	public KMLFeatureInfo(FEATURETYPE type, int id) {
		this.type = type;
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
	
	public FEATURETYPE getType() {
		return type;
	}
	
	public static KMLFeatureInfo fromJson(JsonParser jp) throws Exception {
		if (!JsonUtils.isStartObject(jp)) {
			return null; 
		} 
		
		KMLFeatureInfo kmlfi = new KMLFeatureInfo();
		
		// Each loop step starts on a field name, and nextToken moves to its value. skipChildren
		// passes over the object or array value of an unknown field, so the next step lands on a
		// field name again.
		while(jp.nextToken() != JsonToken.END_OBJECT) {
			String t = jp.getCurrentName();
			jp.nextToken();
			
			if ("id".equals(t)) {
				kmlfi.id = jp.getIntValue();
			} else if ("type".equals(t)) {
				kmlfi.type = FEATURETYPE.fromString(jp.getText());
			} else {
				jp.skipChildren();
			}
		}
		
		return kmlfi;
	}
}
