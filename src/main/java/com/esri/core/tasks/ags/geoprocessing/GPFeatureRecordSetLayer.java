/*
 * Carries a feature set: a list of Graphics with their geometry type and spatial reference, plus a
 * map image and a transfer-limit flag that are read from responses. generateValueParams builds the
 * feature-set JSON by hand with a Jackson generator. generateRequestParams adds the transfer-limit
 * flag to the base parameter map. fromJson fills every field from a response object, and equality
 * and hashing cover all of these fields but not the name.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.Graphic;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * GPParameter subclass that encapsulates a set of Graphics.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GPFeatureRecordSetLayer extends GPParameter {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until graphics are set, added or parsed; while null, generateValueParams leaves
	 * out the "features" member entirely.
	 */
	private ArrayList<Graphic> graphics = null;
	private Geometry.Type geometryType;
	private SpatialReference spatialReference;
	private GPMapImage mapImage = null;
	/**
	 * Only fromJson sets this flag, but generateRequestParams sends it with every request, as
	 * "false" when it was never read.
	 */
	private boolean exceededTransferLimit;
	
	private final static String exceededTransferLimitKey = "exceededTransferLimit";
	
	public GPMapImage getMapImage() {
		return mapImage;
	}

	public void setMapImage(GPMapImage mapImage) {
		this.mapImage = mapImage;
	}

	public ArrayList<Graphic> getGraphics() {
		return graphics;
	}
	
	public void setGraphics(ArrayList<Graphic> graphics) {
		this.graphics = graphics;
	}
	
	public Geometry.Type getGeometryType() {
		return geometryType;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}
	
	public void setGeometryType(Geometry.Type geometryType) {
		this.geometryType = geometryType;
	}

	public void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}
	
	/**
	 * The list is created on the first add, so a layer with no graphics is written without a
	 * "features" member instead of with an empty array.
	 */
	public void addGraphic(Graphic g) {
		if (graphics == null)
			graphics = new ArrayList<Graphic>();
		
		graphics.add(g);
	}
	
	public GPFeatureRecordSetLayer(String name) {
		super();
		setParamName(name);
		dataType = "GPFeatureRecordSetLayer";
	}

	public GPFeatureRecordSetLayer() {
		this("");
	}
	
	// Overrides
	@Override
	public Map<String, String> generateRequestParams() {
		// The cast needs the base class to return a HashMap; the flag goes in as the text "true"
		// or "false".
		Map<String, String> params = (HashMap<String, String>) super.generateRequestParams();
		params.put(exceededTransferLimitKey, String.valueOf(exceededTransferLimit));
		return params;
	}
	
	@Override
	public String generateValueParams() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator generator = new MappingJsonFactory().createJsonGenerator(writer);
		
		generator.writeStartObject();

		// geometryType is always written, after JsonUtils converts the enum to its service name.
		generator.writeFieldName("geometryType");
		generator.writeObject(JsonUtils.geometryTypeToName(geometryType));
		
		// Only the wkid is sent, as {"wkid": id}, so the result has the form
		// {"geometryType":…,"spatialReference":{"wkid":…},"features":[…]}.
		if (spatialReference != null) {
			generator.writeFieldName("spatialReference");
			generator.writeStartObject();
			generator.writeFieldName("wkid");
			generator.writeNumber(spatialReference.getID());
			generator.writeEndObject();
		}
		
		if (graphics != null) {
			generator.writeFieldName("features");
			generator.writeStartArray();
			
			// Each graphic is already JSON text from JsonUtils, so it is inserted raw and not
			// quoted again; every graphic is converted with the layer's own spatial reference.
			for (Graphic g : graphics)
				generator.writeRawValue(JsonUtils.graphicToJson(g, spatialReference));
			
			generator.writeEndArray();
		}

		generator.writeEndObject();
		
		// Closing the generator flushes its buffered output into the writer; if the buffer were
		// read before this, the end of the JSON could be missing.
		generator.close();
		
		return writer.getBuffer().toString();
	}
	
	@Override
	public void fromJson(JsonParser jp) throws Exception {
		// The parser must already be at the opening of the object; otherwise an
		// EsriServiceException is thrown.
		if (!JsonUtils.isStartObject(jp))
			throw new EsriServiceException(
					"Unable to parse the Response for this GPRecordSet.");
		
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken();
			
			if ("features".equals(name)) {
				// Any earlier graphics are replaced, and the inner loop reads one graphic per
				// array element until the closing bracket.
				graphics = new ArrayList<Graphic>();
				
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					Graphic g = JsonUtils.readGraphic(jp);
					graphics.add(g);
				}
			} else if ("spatialReference".equals(name)) {
				spatialReference = SpatialReference.fromJson(jp);
			} else if ("geometryType".equals(name)) {
				geometryType = JsonUtils.geometryTypeFromName(jp.getText());
			} else if ("mapImage".equals(name)) {
				// The map image parses its own nested object from the current token.
				mapImage = new GPMapImage();
				mapImage.fromJson(jp);
			} else if (exceededTransferLimitKey.equals(name)) {
				JsonToken t = jp.getCurrentToken();
				// The flag may come as a JSON boolean or as a string; Boolean.parseBoolean gives
				// true only for "true" in any case and false for anything else.
				if (t == JsonToken.VALUE_TRUE || t == JsonToken.VALUE_FALSE)
					exceededTransferLimit = jp.getBooleanValue();
				else
					exceededTransferLimit = Boolean.parseBoolean(jp.getText());	
			} else {
				// Unknown members are skipped whole, so their nested objects or arrays cannot be
				// mistaken for member names.
				jp.skipChildren();
			}
		}
	}
	
	// Other overrides
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((exceededTransferLimit) ? 1231 : 1237);
		result = prime * result + ((graphics == null) ? 0 : graphics.hashCode());
		result = prime * result + ((geometryType == null) ? 0 : geometryType.hashCode());
		result = prime * result
				+ ((mapImage == null) ? 0 : mapImage.hashCode());
		result = prime * result
				+ ((spatialReference == null) ? 0 : spatialReference.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GPFeatureRecordSetLayer other = (GPFeatureRecordSetLayer) obj;
		if (exceededTransferLimit != other.exceededTransferLimit)
			return false;
		if (graphics == null) {
			if (other.graphics != null)
				return false;
		} else if (!graphics.equals(other.graphics))
			return false;
		if (geometryType == null) {
			if (other.geometryType != null)
				return false;
		} else if (!geometryType.equals(other.geometryType))
			return false;
		if (mapImage == null) {
			if (other.mapImage != null)
				return false;
		} else if (!mapImage.equals(other.mapImage))
			return false;
		if (spatialReference == null) {
			if (other.spatialReference != null)
				return false;
		} else if (!spatialReference.equals(other.spatialReference))
			return false;
		return true;
	}

}
