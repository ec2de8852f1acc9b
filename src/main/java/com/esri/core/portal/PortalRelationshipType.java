package com.esri.core.portal;

/**
 * Represents the type of a relationship between two portal items. toString returns the value the
 * portal uses for the relationshipType request parameter.
 */
public enum PortalRelationshipType {

	/**
	 * A web map and a map service it uses.
	 */
	MAP2SERVICE("Map2Service"),
	/**
	 * A web mapping application and its code.
	 */
	WMA2CODE("WMA2Code"),
	/**
	 * A web map and a feature collection it uses.
	 */
	MAP2FEATURECOLLECTION("Map2FeatureCollection"),
	/**
	 * A mobile application and its code.
	 */
	MOBILEAPP2CODE("MobileApp2Code"),
	/**
	 * A service and the data it was published from.
	 */
	SERVICE2DATA("Service2Data"),
	/**
	 * A service and a service built on it.
	 */
	SERVICE2SERVICE("Service2Service"),
	/**
	 * A featured items list and one of its items.
	 */
	FEATUREDITEMS2ITEM("FeaturedItems2Item");

	String label;

	private PortalRelationshipType(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
