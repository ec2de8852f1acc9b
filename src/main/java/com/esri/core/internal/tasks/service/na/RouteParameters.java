/*
 * Holds the inputs of a route solve and turns them into a flat map of request parameters. Its own
 * stop and direction settings are added to the base map that createBaseParams builds from the
 * inherited fields. generateRequestParams first checks the stops through hasValidStops and throws
 * before any further key is added if they fail. fromJson fills a new instance from a JSON object,
 * reading only a fixed set of keys and leaving every other field at its declared default. hashCode
 * and equals cover both the fields declared here and the inherited ones, so two instances match
 * only when every setting matches.
 */
package com.esri.core.internal.tasks.service.na;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Graphic;
import com.esri.core.tasks.ags.na.AttributeParameterValue;
import com.esri.core.tasks.ags.na.DirectionsLengthUnit;
import com.esri.core.tasks.ags.na.DirectionsOutputType;
import com.esri.core.tasks.ags.na.NAFeatures;
import com.esri.core.tasks.ags.na.NAFeaturesAsFeature;
import com.esri.core.tasks.ags.na.NAFeaturesAsLayer;
import com.esri.core.tasks.ags.na.NAOutputLine;
import com.esri.core.tasks.ags.na.UTurnRestriction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The input argument class for RouteTask class
 */
public class RouteParameters extends RouteTaskParameters{
	private static final long serialVersionUID = 1L;

	/**
	 * Required before generateRequestParams runs. Only instances whose exact class is
	 * NAFeaturesAsFeature or NAFeaturesAsLayer pass hasValidStops, and the value is sent through
	 * its own toJson.
	 */
	private NAFeatures stops = null;
	/**
	 * The three primitive return flags are always written to the request, so these initial values
	 * are what the service receives when no setter is called.
	 */
	private boolean returnDirections = true;
	private boolean returnRoutes = true;
	private boolean returnStops = false;
	/**
	 * The boxed Boolean and Long fields use null to mean unset: generateRequestParams leaves their
	 * keys out, and fromJson stores null for a JSON null.
	 */
	private Boolean ignoreInvalidLocations = null;
	private Boolean findBestSequence = null;
	private Boolean preserveFirstStop = null;
	private Boolean preserveLastStop = null;
	private Boolean useTimeWindows = null;
	private Long startTime = null;
	/**
	 * The three string settings are sent only when non-null and non-empty, so an empty string is
	 * treated the same as null.
	 */
	private String directionsLanguage = null;
	/**
	 * Always sent, so it must not be null when generateRequestParams runs, because toString is
	 * called on it without a check.
	 */
	private DirectionsOutputType directionsOutputType = DirectionsOutputType.STANDARD;
	private String directionsStyleName = null;
	/**
	 * SERVER_DEFAULT marks the key as left out of the request; any other unit is sent in its
	 * toString form.
	 */
	private DirectionsLengthUnit directionsLengthUnits = DirectionsLengthUnit.SERVER_DEFAULT;
	private String directionsTimeAttributeName = null;

	
	/**
	 * Get the stops parameter of RouteParameters.
	 * 
	 * @return NAFeatures
	 * @see NAFeatures
	 */
	public NAFeatures getStops() {
		return stops;
	}

	/**
	 * Set the stops parameter of RouteParameters.
	 * 
	 * @param stops NAFeatures
	 * @see NAFeatures
	 */
	public void setStops(NAFeatures stops) {
		// Nothing is checked here; the stops are validated only when generateRequestParams calls
		// hasValidStops.
		this.stops = stops;
	}

	/**
	 * Get the returnDirections parameter of RouteParameters. 
	 * 
	 * @return boolean  
	 */
	public boolean getReturnDirections() {
		return returnDirections;
	}

	/**
	 * Set the returnDirections parameter of RouteParameters. This value
	 * is optional, default is true.
	 * 
	 * @param returnDirections boolean 
	 */
	public void setReturnDirections(boolean returnDirections) {
		this.returnDirections = returnDirections;
	}

	/**
	 * Get the returnRoutes parameter of RouteParameters. 
	 * 
	 * @return boolean 
	 */
	public boolean getReturnRoutes() {
		return returnRoutes;
	}

	/**
	 * Set the returnRoutes parameter of RouteParameters. This value
	 * is optional, default is true.
	 * 
	 * @param returnRoutes boolean 
	 */
	public void setReturnRoutes(boolean returnRoutes) {
		this.returnRoutes = returnRoutes;
	}

	/**
	 * Get the returnStops parameter of RouteParameters. 
	 * 
	 * @return boolean 
	 */
	public boolean getReturnStops() {
		return returnStops;
	}

	/**
	 * Set the returnStops parameter of RouteParameters. This value
	 * is optional, default is false.
	 * 
	 * @param returnStops boolean 
	 */
	public void setReturnStops(boolean returnStops) {
		this.returnStops = returnStops;
	}

	/**
	 * Get the ignoreInvalidLocations parameter of RouteParameters. 
	 * 
	 * @return Boolean 
	 */
	public Boolean getIgnoreInvalidLocations() {
		return ignoreInvalidLocations;
	}

	/**
	 * Set the ignoreInvalidLocations parameter of RouteParameters.
	 * 
	 * @param ignoreInvalidLocations Boolean 
	 */
	public void setIgnoreInvalidLocations(Boolean ignoreInvalidLocations) {
		this.ignoreInvalidLocations = ignoreInvalidLocations;
	}

	/**
	 * Get the findBestSequence parameter of RouteParameters.
	 * 
	 * @return findBestSequence Boolean 
	 */
	public Boolean getFindBestSequence() {
		return findBestSequence;
	}

	/**
	 * Set the findBestSequence parameter of RouteParameters.
	 * 
	 * @param findBestSequence Boolean  
	 */
	public void setFindBestSequence(Boolean findBestSequence) {
		this.findBestSequence = findBestSequence;
	}

	/**
	 * Get the preserveFirstStop of RouteParameters. 
	 * 
	 * @return preserveFirstStop Boolean 
	 */
	public Boolean getPreserveFirstStop() {
		return preserveFirstStop;
	}

	/**
	 * Set the preserveFirstStop parameter of RouteParameters.
	 * 
	 * @param preserveFirstStop Boolean
	 */
	public void setPreserveFirstStop(Boolean preserveFirstStop) {
		this.preserveFirstStop = preserveFirstStop;
	}

	/**
	 * Get the preserveLastStop of RouteParameters. 
	 * 
	 * @return preserveLastStop Boolean 
	 */
	public Boolean getPreserveLastStop() {
		return preserveLastStop;
	}

	/**
	 * Set the preserveLastStop parameter of RouteParameters.
	 * 
	 * @param preserveLastStop Boolean
	 */
	public void setPreserveLastStop(Boolean preserveLastStop) {
		this.preserveLastStop = preserveLastStop;
	}

	/**
	 * Get the useTimeWindows parameter of RouteParameters. 
	 * 
	 * @return useTimeWindows Boolean 
	 */
	public Boolean getUseTimeWindows() {
		return useTimeWindows;
	}
	
	/**
	 * Set the useTimeWindows parameter of RouteParameters. 
	 * 
	 * @param useTimeWindows Boolean
	 */
	public void setUseTimeWindows(Boolean useTimeWindows) {
		this.useTimeWindows = useTimeWindows;
	}
	
	/**
	 * Get the startTime parameter of RouteParameters. 
	 * 
	 * @return startTime Long 
	 */
	public Long getStartTime() {
		return startTime;
	}
	
	/**
	 * Set the startTime parameter of RouteParameters. 
	 * 
	 * @param startTime Long 
	 */
	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Get the directionsLanguage parameter of RouteParameters. 
	 * 
	 * @return directionsLanguage String 
	 */
	public String getDirectionsLanguage() {
		return directionsLanguage;
	}

	/**
	 * Set the directionsLanguage parameter of RouteParameters.
	 * 
	 * @param directionsLanguage String
	 */
	public void setDirectionsLanguage(String directionsLanguage) {
		this.directionsLanguage = directionsLanguage;
	}

	/**
	 * Get the directionsOutputType parameter of RouteParameters. 
	 * 
	 * @return directionsOutputType DirectionsOutputType 
	 * @see DirectionsOutputType
	 */
	public DirectionsOutputType getDirectionsOutputType() {
		return directionsOutputType;
	}

	/**
	 * Set the directionsOutputType parameter of RouteParameters.
	 * 
	 * @param directionsOutputType  DirectionsOutputType 
	 * @see DirectionsOutputType
	 */
	public void setDirectionsOutputType(DirectionsOutputType directionsOutputType) {
		this.directionsOutputType = directionsOutputType;
	}

	/**
	 * Get the directionsStyleName parameter of RouteParameters. 
	 * 
	 * @return directionsStyleName String 
	 */
	public String getDirectionsStyleName() {
		return directionsStyleName;
	}

	/**
	 * Set the directionsStyleName parameter of RouteParameters. 
	 * 
	 * @param directionsStyleName String 
	 */
	public void setDirectionsStyleName(String directionsStyleName) {
		this.directionsStyleName = directionsStyleName;
	}

	/**
	 * Get the directionsLengthUnits parameter of RouteParameters. 
	 * 
	 * @return directionsLengthUnits DirectionsLengthUnit 
	 * @see DirectionsLengthUnit
	 */
	public DirectionsLengthUnit getDirectionsLengthUnits() {
		return directionsLengthUnits;
	}
	
	/**
	 * Set the directionsLengthUnits parameter of RouteParameters.
	 * 
	 * @param directionsLengthUnits DirectionsLengthUnit
	 * @see DirectionsLengthUnit
	 */
	public void setDirectionsLengthUnits(DirectionsLengthUnit directionsLengthUnits) {
		this.directionsLengthUnits = directionsLengthUnits;
	}

	/**
	 * Get the directionsTimeAttributeName parameter of RouteParameters.
	 * 
	 * @return directionsTimeAttributeName String 
	 */
	public String getDirectionsTimeAttributeName() {
		return directionsTimeAttributeName;
	}
	
	/**
	 * Set the directionsTimeAttributeName parameter of RouteParameters.
	 * 
	 * @param directionsTimeAttributeName String
	 */
	public void setDirectionsTimeAttributeName(String directionsTimeAttributeName) {
		this.directionsTimeAttributeName = directionsTimeAttributeName;
	}
	
	/**
	 * To generate a map request parameter for RouteTask service.
	 * 
	 * @return Map<String, String>
	 */
	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		// The cast requires createBaseParams to return a LinkedHashMap, or a ClassCastException is
		// thrown. Insertion order is kept, so the keys iterate in the order they are put below,
		// after the base ones.
		LinkedHashMap<String,String> params = (LinkedHashMap<String,String>) createBaseParams();

		// The null test must come first because hasValidStops dereferences stops without checking.
		// Example: an NAFeaturesAsFeature with no URL and one graphic fails here, and the
		// exception is thrown before any stop or direction key is added.
		if(stops == null || !hasValidStops()) {
			throw new IllegalArgumentException("Invalid stops. Need at least two stops in order to perform route solving")
;		}

        // The whole stop set travels as one serialized string value under a single key.
        params.put("stops", stops.toJson());
        // Boolean.toString yields "true" or "false", so these flags are sent even when they hold
        // their initial values.
        params.put("returnDirections", Boolean.toString(returnDirections));
        params.put("returnRoutes", Boolean.toString(returnRoutes));
        params.put("returnStops", Boolean.toString(returnStops));
		if(ignoreInvalidLocations != null) {
			params.put("ignoreInvalidLocations", ignoreInvalidLocations.toString());
		}

		// outputLineType is inherited; SERVER_DEFAULT or null leaves the key out. Any other value,
		// including one set by fromJson, is sent through toString.
		if(outputLineType != null && outputLineType != NAOutputLine.SERVER_DEFAULT) {
			params.put("outputLines", outputLineType.toString());
		}
		if(findBestSequence != null) {
			params.put("findBestSequence", findBestSequence.toString());
		}
		if(preserveFirstStop != null) {
			params.put("preserveFirstStop", preserveFirstStop.toString());
		}
		if(preserveLastStop != null) {
			params.put("preserveLastStop", preserveLastStop.toString());
		}
		if(useTimeWindows != null) {
			params.put("useTimeWindows", useTimeWindows.toString());
		}
		// Sent as the decimal text of the Long, for example 1000L becomes "1000", in whatever unit
		// the caller supplied.
		if(startTime != null) {
			params.put("startTime", startTime.toString());
		}
		// Null and the empty string both leave the key out.
		if(directionsLanguage != null && directionsLanguage.length() > 0) {
			params.put("directionsLanguage", directionsLanguage);
		}
		// Written unconditionally, unlike the other direction settings.
		params.put("directionsOutputType", directionsOutputType.toString());
		if(directionsStyleName != null && directionsStyleName.length() > 0) {
			params.put("directionsStyleName", directionsStyleName);
		}
		// Enum constants compare by reference, so only null or the SERVER_DEFAULT constant itself
		// suppresses the key.
		if(directionsLengthUnits != null && directionsLengthUnits != DirectionsLengthUnit.SERVER_DEFAULT) { 
			params.put("directionsLengthUnits", directionsLengthUnits.toString());
        }
		// Written under the key directionsTimeAttributeName, while fromJson reads this field from
		// the key directionsTimeAttribute.
		if(directionsTimeAttributeName != null && directionsTimeAttributeName.length() > 0) {
			params.put("directionsTimeAttributeName", directionsTimeAttributeName);
		}
		return params;
	}

	/**
	 * Validate if the stops are valid: a feature set needs a URL or at least
	 * two features, all of them points; a layer needs a non-empty name.
	 * 
	 * @return boolean 
	 */
	private boolean hasValidStops(){
		// Types are matched by the exact runtime class name, so a subclass of either NAFeatures
		// type falls through to the final else and is rejected.
		if(stops.getClass().toString().equals("class com.esri.core.tasks.ags.na.NAFeaturesAsFeature")){
			String url = ((NAFeaturesAsFeature)stops).getURL();
			List<Graphic> features = ((NAFeaturesAsFeature)stops).getFeatures();
			// A feature set passes this test when it has a non-empty URL or at least two graphics.
			// Example: a null URL with two point graphics passes; an empty URL with one graphic
			// fails; a non-empty URL with no graphics passes and skips the geometry loop.
			if((url == null || url.length() == 0)&&(features == null || features.size() < 2)){
				return false;
			}
			// When graphics are present, even alongside a URL, every one must have point geometry;
			// the first non-point geometry rejects the whole set.
			if(features != null && !features.isEmpty()){
				for(Graphic f:features){
					if(f.getGeometry().getType() != Geometry.Type.POINT){
						return false;
					}
				}		
			}			
		}else if(stops.getClass().toString().equals("class com.esri.core.tasks.ags.na.NAFeaturesAsLayer")){
			// A layer is judged on its name alone; its content is not examined here.
			String layerName = ((NAFeaturesAsLayer)stops).getLayerName();
			if((layerName == null || layerName.length() < 1)){
				return false;
			}
		}else{
			// Any other NAFeatures type is rejected.
			return false;
		}
		return true;
	}

	/**
	 * Create a RouteParameters object based on json data.
	 * 
	 * @param parser JsonParser
	 * @return RouteParameters
	 */
	@SuppressWarnings("boxing")
	public static RouteParameters fromJson( JsonParser parser ) throws Exception
	{
		// Returns null when JsonUtils.isStartObject reports that the parser is not at an object
		// start, so callers must handle a null result.
		if( !JsonUtils.isStartObject( parser ) )
			return null;

		RouteParameters res = new RouteParameters();
		// Each pass reads one field. The current token is the field name, and nextToken moves onto
		// its value. Each branch must leave the parser on the last token of that value, so the
		// next nextToken lands on the following field name or on END_OBJECT.
		while( parser.nextToken() != JsonToken.END_OBJECT )
		{
			String field = parser.getCurrentName();
			parser.nextToken();
			
			// Every known key accepts JSON null and stores null. Keys such as stops,
			// returnDirections, returnRoutes, directionsOutputType and directionsStyleName are not
			// read here and keep the defaults set by the constructor.
			if ("impedance".equals(field)) {
				
				res.impedance = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getText();
				
			} else if ("restrictions".equals(field)) {
				
				res.restrictions = (parser.getCurrentToken() == JsonToken.VALUE_NULL) ? null : readStringArray(parser);
				
			} else if ("ignoreInvalidLocations".equals(field)) {
				
				// getBooleanValue and getLongValue return primitives that are boxed into the
				// nullable fields, which is what the boxing warning suppression covers.
				res.ignoreInvalidLocations = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getBooleanValue();
				
			} else if ("restrictUTurns".equals(field)) {
				
				res.restrictUTurns = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : UTurnRestriction.get(parser.getText());
				
			} else if ("accumulateAttributeNames".equals(field)) {
				
				res.accumulateAttributeNames = (parser.getCurrentToken() == JsonToken.VALUE_NULL) ? null : readStringArray(parser);
				
			} else if("attributeParameterValues".equals(field)) {
				
				if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
					res.attributeParameterValues = null;
				} else {
					List<AttributeParameterValue> lst = new ArrayList<AttributeParameterValue>();
					// A missing or empty array both end with null stored rather than a zero-length
					// array. Example: [] gives an empty list and stores null; two objects give a
					// two-element array.
					if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							// Each element is parsed from its first token.
							// AttributeParameterValue.fromJson must leave the parser on that
							// element's last token so the loop test can see END_ARRAY.
							lst.add(AttributeParameterValue.fromJson(parser));
						}
					}
					// The pre-sized array lets toArray fill it in place instead of allocating
					// another.
					AttributeParameterValue[] ret = new AttributeParameterValue[lst.size()];
					res.attributeParameterValues = lst.isEmpty() ? null : lst.toArray(ret);
				}
				
			} else if ("outputSpatialReference".equals(field)) {
				
				// SpatialReference.fromJson is handed the parser positioned on the nested value's
				// first token.
				res.outputSpatialReference = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : SpatialReference.fromJson(parser);
				
			} else if ("useHierarchy".equals(field)) {
				
				res.useHierarchy = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getBooleanValue();
				
			} else if("findBestSequence".equals(field)) {
				
				res.findBestSequence = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getBooleanValue();
				
			} else if("startTime".equals(field)) {
				
				res.startTime = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getLongValue();
				
			} else if("useTimeWindows".equals(field)) {
				
				res.useTimeWindows = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getBooleanValue();
				
			} else if("preserveFirstStop".equals(field)) {
				
				res.preserveFirstStop = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getBooleanValue();
				
			} else if("preserveLastStop".equals(field)) {
				
				res.preserveLastStop = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getBooleanValue();
				
			} else if("outputLineType".equals(field)) {
				
				// A JSON null stores null here and for directionsLengthUnits, which
				// generateRequestParams leaves out like the SERVER_DEFAULT constant.
				res.outputLineType = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : NAOutputLine.get(parser.getText());
				
			}else if("directionsLanguage".equals(field)) {
				
				res.directionsLanguage = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getText();
				
			} else if("directionsLengthUnits".equals(field)) {
				
				res.directionsLengthUnits = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : DirectionsLengthUnit.get(parser.getText());
				
			} else if("directionsTimeAttribute".equals(field)) {
				
				res.directionsTimeAttributeName = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getText();
				
			} else {
				// Unknown keys are skipped: skipChildren jumps over a nested object or array and
				// does nothing for a scalar, so the loop stays aligned on field names.
				parser.skipChildren();
			}
		}
		
		
		return res;
	}

	/**
	 * Calculate the hashcode of an object.
	 * 
	 * @return int 
	 */
	@Override
	public int hashCode() {
		// Combines every field of this class and of the inherited parameters with the
		// multiply-by-31 scheme. It uses exactly the set of fields that equals compares, so equal
		// instances hash alike. Reordering the steps changes the hash values but not equality.
		final int prime = 31;
		int result = 1;
		// Arrays.hashCode hashes the string arrays by content and gives 0 for a null array,
		// matching the Arrays.equals comparison in equals.
		result = prime * result
				+ Arrays.hashCode(accumulateAttributeNames);
		result = prime
				* result
				+ Arrays.hashCode(attributeParameterValues);
		result = prime * result
				+ ((travelMode == null) ? 0 : travelMode.hashCode());
		result = prime
				* result
				+ ((directionsLanguage == null) ? 0 : directionsLanguage
						.hashCode());
		result = prime
				* result
				+ ((directionsLengthUnits == null) ? 0
						: directionsLengthUnits.hashCode());
		result = prime
				* result
				+ ((directionsOutputType == null) ? 0 : directionsOutputType
						.hashCode());
		result = prime
				* result
				+ ((directionsStyleName == null) ? 0 : directionsStyleName
						.hashCode());
		result = prime
				* result
				+ ((directionsTimeAttributeName == null) ? 0
						: directionsTimeAttributeName.hashCode());
		result = prime * result
				+ ((findBestSequence == null) ? 0 : findBestSequence.hashCode());
		result = prime
				* result
				+ ((ignoreInvalidLocations == null) ? 0
						: ignoreInvalidLocations.hashCode());
		result = prime * result
				+ ((impedance == null) ? 0 : impedance.hashCode());
		result = prime
				* result
				+ ((outputSpatialReference == null) ? 0 : outputSpatialReference
						.hashCode());
		result = prime * result
				+ ((outputType == null) ? 0 : outputType.hashCode());
		result = prime
				* result
				+ ((pointBarrierType == null) ? 0 : pointBarrierType.hashCode());
		result = prime * result
				+ ((outputLineType == null) ? 0 : outputLineType.hashCode());
		result = prime * result
				+ ((polylineBarriers == null) ? 0 : polylineBarriers.hashCode());
		result = prime * result
				+ ((pointBarriers == null) ? 0 : pointBarriers.hashCode());
		result = prime
				* result
				+ ((preserveFirstStop == null) ? 0 : preserveFirstStop.hashCode());
		result = prime
				* result
				+ ((preserveLastStop == null) ? 0 : preserveLastStop.hashCode());
		result = prime * result
				+ ((restrictUTurns == null) ? 0 : restrictUTurns.hashCode());
		result = prime * result + Arrays.hashCode(restrictions);
		// Primitive flags contribute 1231 for true and 1237 for false, the same constants
		// Boolean.hashCode uses; null object fields contribute 0.
		result = prime * result + (returnPointBarriers ? 1231 : 1237);
		result = prime * result + (returnDirections ? 1231 : 1237);
		result = prime * result + (returnLineBarriers ? 1231 : 1237);
		result = prime * result + (ignoreRestrictions ? 1231 : 1237);
		result = prime * result + (returnRoutes ? 1231 : 1237);
		result = prime * result + (returnStops ? 1231 : 1237);
		result = prime * result + (ignoreEmptyStops ? 1231 : 1237);
		result = prime * result
				+ ((startTime == null) ? 0 : startTime.hashCode());
		result = prime * result + ((stops == null) ? 0 : stops.hashCode());
		result = prime * result
				+ ((useHierarchy == null) ? 0 : useHierarchy.hashCode());
		result = prime * result
				+ ((useTimeWindows == null) ? 0 : useTimeWindows.hashCode());
		return result;
	}

	/**
	 * Judge whether two objects are equals. 
	 * 
	 * @return boolean
	 */
	@Override
	public boolean equals(Object obj) {
		// Identity and null checks come first as shortcuts. The exact getClass comparison means a
		// subclass instance never equals a RouteParameters, which keeps the relation symmetric.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Fields are compared in turn, and the first mismatch returns false. Nullable objects use
		// the null-then-equals pattern, so two nulls count as a match.
		RouteParameters other = (RouteParameters) obj;
		if (!Arrays.equals(accumulateAttributeNames,
				other.accumulateAttributeNames))
			return false;
		if (!Arrays.equals(attributeParameterValues, other.attributeParameterValues))
			return false;
		if (travelMode == null) {
			if (other.travelMode != null)
				return false;
		} else if (!travelMode.equals(other.travelMode))
			return false;
		if (directionsLanguage == null) {
			if (other.directionsLanguage != null)
				return false;
		} else if (!directionsLanguage.equals(other.directionsLanguage))
			return false;
		// Enum-typed fields are compared with != because each constant is a single instance.
		if (directionsLengthUnits != other.directionsLengthUnits)
			return false;
		if (directionsOutputType != other.directionsOutputType)
			return false;
		if (directionsStyleName == null) {
			if (other.directionsStyleName != null)
				return false;
		} else if (!directionsStyleName.equals(other.directionsStyleName))
			return false;
		if (directionsTimeAttributeName == null) {
			if (other.directionsTimeAttributeName != null)
				return false;
		} else if (!directionsTimeAttributeName
				.equals(other.directionsTimeAttributeName))
			return false;
		if (findBestSequence == null) {
			if (other.findBestSequence != null)
				return false;
		} else if (!findBestSequence.equals(other.findBestSequence))
			return false;
		if (ignoreInvalidLocations == null) {
			if (other.ignoreInvalidLocations != null)
				return false;
		} else if (!ignoreInvalidLocations.equals(other.ignoreInvalidLocations))
			return false;
		if (impedance == null) {
			if (other.impedance != null)
				return false;
		} else if (!impedance.equals(other.impedance))
			return false;
		if (outputSpatialReference == null) {
			if (other.outputSpatialReference != null)
				return false;
		} else if (!outputSpatialReference.equals(other.outputSpatialReference))
			return false;
		if (outputType == null) {
			if (other.outputType != null)
				return false;
		} else if (!outputType.equals(other.outputType))
			return false;
		if (pointBarrierType != other.pointBarrierType)
			return false;
		if (outputLineType != other.outputLineType)
			return false;
		if (polylineBarriers == null) {
			if (other.polylineBarriers != null)
				return false;
		} else if (!polylineBarriers.equals(other.polylineBarriers))
			return false;
		if (pointBarriers == null) {
			if (other.pointBarriers != null)
				return false;
		} else if (!pointBarriers.equals(other.pointBarriers))
			return false;
		if (preserveFirstStop == null) {
			if (other.preserveFirstStop != null)
				return false;
		} else if (!preserveFirstStop.equals(other.preserveFirstStop))
			return false;
		if (preserveLastStop == null) {
			if (other.preserveLastStop != null)
				return false;
		} else if (!preserveLastStop.equals(other.preserveLastStop))
			return false;
		if (restrictUTurns != other.restrictUTurns)
			return false;
		// Arrays.equals compares restriction names element by element in order, so the same names
		// in a different order do not match.
		if (!Arrays.equals(restrictions, other.restrictions))
			return false;
		if (returnPointBarriers != other.returnPointBarriers)
			return false;
		if (returnDirections != other.returnDirections)
			return false;
		if (returnLineBarriers != other.returnLineBarriers)
			return false;
		if (ignoreRestrictions != other.ignoreRestrictions)
			return false;
		if (returnRoutes != other.returnRoutes)
			return false;
		if (returnStops != other.returnStops)
			return false;
		if (ignoreEmptyStops != other.ignoreEmptyStops)
			return false;
		if (startTime == null) {
			if (other.startTime != null)
				return false;
		} else if (!startTime.equals(other.startTime))
			return false;
		if (stops == null) {
			if (other.stops != null)
				return false;
		} else if (!stops.equals(other.stops))
			return false;
		if (useHierarchy == null) {
			if (other.useHierarchy != null)
				return false;
		} else if (!useHierarchy.equals(other.useHierarchy))
			return false;
		if (useTimeWindows == null) {
			if (other.useTimeWindows != null)
				return false;
		} else if (!useTimeWindows.equals(other.useTimeWindows))
			return false;
		// Reached only when every field matched.
		return true;
	}
	
}
