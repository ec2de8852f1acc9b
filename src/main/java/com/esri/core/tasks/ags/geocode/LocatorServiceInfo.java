/*
 * Describes a locator service as returned by Locator.getInfo: its description, the address,
 * candidate and intersection-candidate field lists, the single-line address field, the spatial
 * reference and the locator properties. fromJson walks the top-level JSON object once. It hands
 * each array element to LocatorFieldInfo.fromJson, hands the spatial reference to
 * SpatialReference.fromJson and skips unknown keys whole.
 */
package com.esri.core.tasks.ags.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Information about your Locator service.
 * 
 */
public class LocatorServiceInfo {

	private String serviceDescription;

	private List<LocatorFieldInfo> addressFields;

	private List<LocatorFieldInfo> candidateFields;

	private List<LocatorFieldInfo> intersectionCandidateFields;
	
	private LocatorFieldInfo singleLineAddressField;

	private SpatialReference spatialReference;

	private Map<String, String> locatorProperties;

	/**
	 * Lists and map start empty, so absent keys give empty collections rather than null; the
	 * description, single-line field and spatial reference stay null when absent.
	 */
	public LocatorServiceInfo() {
		addressFields = new ArrayList<LocatorFieldInfo>();
		candidateFields = new ArrayList<LocatorFieldInfo>();
		intersectionCandidateFields = new ArrayList<LocatorFieldInfo>();
		singleLineAddressField = null;
		locatorProperties=new HashMap<String, String>();
	}

	/**
	 * Returns a description of the Locator service.
	 * 
	 * @return a description of the Locator service.
	 */
	public String getServiceDescription() {
		return serviceDescription;
	}

	/**
	 * Returns the fields used store address information from a geocoder.
	 * 
	 * @return Returns the list of {@link LocatorFieldInfo}.
	 */
	public List<LocatorFieldInfo> getAddressFields() {
		// Returns the live list that fromJson filled; changes made by callers alter this object.
		return addressFields;
	}
	
	/**
	 * Returns the singleLineAddressField from the locator service.
	 * @return the single line address field
	 */
	public LocatorFieldInfo getSingleLineAddressField() {
		return singleLineAddressField;
	}

	/**
	 * Returns the candidate fields of the locator service.
	 * 
	 * @return A list of {@link LocatorFieldInfo}.
	 */
	public List<LocatorFieldInfo> getCandidateFields() {
		return candidateFields;
	}

	/**
	 * Returns the candidate fields of the locator service for intersection
	 * locations.
	 * 
	 * @return A list of {@link LocatorFieldInfo} for intersection locations.
	 */
	public List<LocatorFieldInfo> getIntersectionCandidateFields() {
		return intersectionCandidateFields;
	}

	/**
	 * Returns a spatial reference for geometry results from a geocode service.
	 * 
	 * @return the spatial reference of the geometry results.
	 */
	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	/**
	 * Returns the key and value pairs of the locator properties.
	 * 
	 * @return the locator properties.
	 */
	public Map<String, String> getLocatorProperties() {
		return locatorProperties;
	}

	/**
	 * Needs the parser on the object's start, else EsriServiceException; each pass reads a key,
	 * steps to its value, and consumes that value fully before the next key.
	 */
	public static LocatorServiceInfo fromJson(JsonParser jsonParser) throws Exception {
		if (!JsonUtils.isStartObject(jsonParser)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}

		LocatorServiceInfo serviceInfo = new LocatorServiceInfo();
		for (JsonToken jToken = jsonParser.nextToken(); jToken != JsonToken.END_OBJECT; jToken = jsonParser
				.nextToken()) {
			String jFieldName = jsonParser.getCurrentName();
			jToken = jsonParser.nextToken();
			if ("addressFields".equals(jFieldName)) {
				// Steps from START_ARRAY to each element's START_OBJECT; LocatorFieldInfo.fromJson
				// ends on that element's END_OBJECT, so the next step reaches the following
				// element or END_ARRAY. Example: [{"name":"Street"},{"name":"City"}] adds two
				// entries in that order.
				for (jToken = jsonParser.nextToken(); jToken != JsonToken.END_ARRAY; jToken = jsonParser
						.nextToken()) {
					serviceInfo.addressFields.add(LocatorFieldInfo
							.fromJson(jsonParser));
				}
			} else if ("singleLineAddressField".equals(jFieldName)) {
				// A single object, not an array; read the same way as one array element.
				serviceInfo.singleLineAddressField = LocatorFieldInfo.fromJson(jsonParser);
			} else if ("candidateFields".equals(jFieldName)) {
				for (jToken = jsonParser.nextToken(); jToken != JsonToken.END_ARRAY; jToken = jsonParser
						.nextToken()) {
					serviceInfo.candidateFields.add(LocatorFieldInfo
							.fromJson(jsonParser));
				}
			} else if ("intersectionCandidateFields".equals(jFieldName)) {
				for (jToken = jsonParser.nextToken(); jToken != JsonToken.END_ARRAY; jToken = jsonParser
						.nextToken()) {
					serviceInfo.intersectionCandidateFields.add(LocatorFieldInfo
							.fromJson(jsonParser));
				}
			} else if ("serviceDescription".equals(jFieldName)) {
				serviceInfo.serviceDescription = jsonParser.getText();
			} else if ("spatialReference".equals(jFieldName)) {
				// SpatialReference.fromJson consumes the whole object so the outer loop resumes on
				// the next key.
				serviceInfo.spatialReference = SpatialReference
						.fromJson(jsonParser);
			} else if ("locatorProperties".equals(jFieldName)) {
				for (jToken = jsonParser.nextToken(); jToken != JsonToken.END_OBJECT; jToken = jsonParser
						.nextToken()) {
					String fieldName = jsonParser.getCurrentName();
					jToken = jsonParser.nextToken();
					// Each property value is stored as the text of its token; a repeated key keeps
					// its last value.
					serviceInfo.locatorProperties.put(fieldName,
							jsonParser.getText());
				}
			} else
				jsonParser.skipChildren();
		}

		return serviceInfo;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("GeocodeServiceInfo [addressFields=");
		builder.append(addressFields);
		builder.append(", candidateFields=");
		builder.append(candidateFields);
		builder.append(", intersectionCandidateFields=");
		builder.append(intersectionCandidateFields);
		builder.append(", locatorProperties=");
		builder.append(locatorProperties);
		builder.append(", serviceDescription=");
		builder.append(serviceDescription);
		builder.append(", spatialReference=");
		builder.append(spatialReference);
		builder.append("]");
		return builder.toString();
	}
}
