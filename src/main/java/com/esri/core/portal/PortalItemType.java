package com.esri.core.portal;

import java.util.EnumSet;
import java.util.Set;

/**
 * Represents an enumeration of the resource types of portal items that the
 * {@link PortalItem} represents or manages in the system.
 */
public enum PortalItemType {
	/**
	 * Label giving the resource type "Map Document".
	 */
	MAP_DOCUMENT("Map Document"),
	/**
	 * Label giving the resource type "Explorer Map".
	 */
	EXPLORER_MAP("Explorer Map"),
	/**
	 * Label giving the resource type "Globe Document".
	 */
	GLOBE_DOCUMENT("Globe Document"),
	/**
	 * Label giving the resource type "Scene Document".
	 */
	SCENE_DOCUMENT("Scene Document"),
	/**
	 * Label giving the resource type "Published Map".
	 */
	PUBLISHED_MAP("Published Map"),
	/**
	 * Label giving the resource type "Map Package".
	 */
	MAP_PACKAGE("Map Package"),
	/**
	 * Label giving the resource type "Geoprocessing Package".
	 */
	GEOPROCESSING_PACKAGE("Geoprocessing Package"),
	/**
	 * Label giving the resource type "Locator Package".
	 */
	LOCATOR_PACKAGE("Locator Package"),
	/**
	 * Label giving the resource type "Tile Package".
	 */
	TILE_PACKAGE("Tile Package"),
	/**
	 * Label giving the resource type "Windows Mobile Package".
	 */
	WINDOWS_MOBILE_PACKAGE("Windows Mobile Package"),
	/**
	 * Label giving the resource type "Desktop Application Template".
	 */
	DESKTOP_APPLICATION_TEMPLATE("Desktop Application Template"),
	/**
	 * Label giving the resource type "Map Template".
	 */
	MAP_TEMPLATE("Map Template"),
	/**
	 * Label giving the resource type "Code Sample".
	 */
	CODE_SAMPLE("Code Sample"),
	/**
	 * Label giving the resource type "Geoprocessing Sample".
	 */
	GEOPROCESSING_SAMPLE("Geoprocessing Sample"),
	/**
	 * Label giving the resource type "Layer".
	 */
	LAYER("Layer"),
	/**
	 * Label giving the resource type "Layer Package".
	 */
	LAYER_PACKAGE("Layer Package"),
	/**
	 * Label giving the resource type "Explorer Layer".
	 */
	EXPLORER_LAYER("Explorer Layer"),
	/**
	 * Label giving the resource type "Desktop Add In".
	 */
	DESKTOP_ADD_IN("Desktop Add In"),
	/**
	 * Label giving the resource type "Explorer Add In".
	 */
	EXPLORER_ADD_IN("Explorer Add In"),
	/**
	 * Label giving the resource type "Map Service".
	 */
	MAP_SERVICE("Map Service"),
	/**
	 * Label giving the resource type "Geocoding Service".
	 */
	GEOCODING_SERVICE("Geocoding Service"),
	/**
	 * Label giving the resource type "Network Analysis Service".
	 */
	NETWORK_ANALYSIS_SERVICE("Network Analysis Service"),
	/**
	 * Label giving the resource type "Globe Service".
	 */
	GLOBE_SERVICE("Globe Service"),
	/**
	 * Label giving the resource type "Geoprocessing Service".
	 */
	GEOPROCESSING_SERVICE("Geoprocessing Service"),
	/**
	 * Label giving the resource type "Geodata Service".
	 */
	GEODATA_SERVICE("Geodata Service"),
	/**
	 * Label giving the resource type "Image Service".
	 */
	IMAGE_SERVICE("Image Service"),
	/**
	 * Label giving the resource type "Geometry Service".
	 */
	GEOMETRY_SERVICE("Geometry Service"),
	/**
	 * Label giving the resource type "Feature Service".
	 */
	FEATURE_SERVICE("Feature Service"),
	/**
	 * Label giving the resource type "KML".
	 */
	KML("KML"),
	/**
	 * Label giving the resource type "WMS".
	 */
	WMS("WMS"),
	/**
	 * Label giving the resource type "WMTS".
	 */
	WMTS("WMTS"),
	/**
	 * Label giving the resource type "Web Map".
	 */
	WEBMAP("Web Map"),	
	/**
	 * Label giving the resource type "Web Mapping Application".
	 */
	WEB_MAPPING_APPLICATION("Web Mapping Application"),
	/**
	 * Label giving the resource type "Mobile Application".
	 */
	MOBILE_APPLICATION("Mobile Application"),
	/**
	 * Label giving the resource type "Code Attachment".
	 */
	CODE_ATTACHMENT("Code Attachment"),
	/**
	 * Label giving the resource type "Featured Items".
	 */
	FEATURED_ITEMS("Featured Items"),
	/**
	 * Label giving the resource type "Feature Collection".
	 */
	FEATURE_COLLECTION("Feature Collection"),
	/**
	 * Label giving the resource type "Feature Collection Template".
	 */
	FEATURE_COLLECTION_TEMPLATE("Feature Collection Template"),
	/**
	 * Label giving the resource type "Symbol Set".
	 */
	SYMBOL_SET("Symbol Set"),
	/**
	 * Label giving the resource type "Color Set".
	 */
	COLOR_SET("Color Set"),
	/**
	 * Label giving the resource type "Collection Definition".
	 */
	COLLECTION_DEFINITION("Collection Definition"),
	/**
	 * Label giving the resource type "Other".
	 */
	OTHER("Other"),
	/**
	 * Label giving the resource type "Template".
	 */
	TEMPLATE("Template"),
	/**
	 * Label giving the resource type "Project".
	 */
	PROJECT("Project"),
	/**
	 * Label giving the resource type "Operation View".
	 */
	OPERATION_VIEW("Operation View"),
	/**
	 * Label giving the resource type "Operations Dashboard Add-in".
	 */
	OPERATIONS_DASHBOARD_ADDIN("Operations Dashboard Add-in");
	

	String label;

	PortalItemType(String label) {
		this.label = label;
	}
	
	/**
	 * Matching is exact and case-sensitive against the label; an unknown label returns null rather
	 * than OTHER. The "Web Map" check is a shortcut, since the loop would find WEBMAP as well.
	 */
	static PortalItemType fromString(String label) {
		if ("Web Map".equals(label)) {
			return WEBMAP;
		}
		Set<PortalItemType> set = EnumSet.allOf(PortalItemType.class);
		for (PortalItemType pit : set) {
			if (pit.toString().equals(label)) {
				return pit;
			}
		}
		return null;		
	}
	
	/**
	 * Returns the server label, such as "Web Map", not the constant name; fromString relies on
	 * this.
	 */
	public String toString() {
		return label;
	}

}
