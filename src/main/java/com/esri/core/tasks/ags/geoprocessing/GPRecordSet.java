/*
 * Parameter of type GPRecordSet holding a list of graphics plus the exceededTransferLimit flag.
 * Its value is written as an object whose features array holds each graphic's JSON, and it is read
 * back from the same shape, so writing and reading share the features and exceededTransferLimit
 * keys.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.Graphic;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;

/**
 * Defines a Geoprocessing Task Record Set object.
 */
public class GPRecordSet extends GPParameter {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Same key for reading the flag from a response and for adding it to the request fields.
	 */
	private static final String EXCEEDED_TRANSFER_LIMIT_KEY = "exceededTransferLimit";
	
	private ArrayList<Graphic> graphics =  new ArrayList<Graphic>();
	private boolean exceededTransferLimit;	

	/**
	 * Returns the live list, so changes made through it affect what is later serialised and
	 * compared.
	 */
	public ArrayList<Graphic> getGraphics() {
		return graphics;
	}

	public void setGraphics(ArrayList<Graphic> graphics) {
		this.graphics = graphics;
	}

	public void addGraphic(Graphic graphic) {
		if (graphics == null) {
			graphics = new ArrayList<Graphic>();
		}

		graphics.add(graphic);
	}

    public GPRecordSet(String name) {
		this.setParamName(name);
		this.dataType = DATATYPE_GPRECORDSET;
	}

	public GPRecordSet() {
		this("");
	}
	
	/**
	 * The cast holds because the base method builds a LinkedHashMap, which is a HashMap. The flag
	 * is added after paramName, dataType and value, for example "false" when it was never set.
	 */
	@Override
	public Map<String, String> generateRequestParams() {
		HashMap<String, String> result = (HashMap<String, String>)super.generateRequestParams();
		
		result.put(EXCEEDED_TRANSFER_LIMIT_KEY, String.valueOf(exceededTransferLimit));
		
		return result;
	}
	
	@Override
	public String generateValueParams() throws Exception {
		final JsonGenerator jsonGenerator;

		StringWriter jsonWriter = new StringWriter();
		JsonFactory jsonFactory = new MappingJsonFactory();

		jsonGenerator = jsonFactory.createJsonGenerator(jsonWriter);
		
		jsonGenerator.writeStartObject();

		// A null list leaves out the features key entirely and gives {}, while an empty list gives
		// {"features":[]}.
		if (graphics != null) {
            jsonGenerator.writeFieldName("features");
			
			jsonGenerator.writeStartArray();
			
			for (Graphic graphic : graphics) {
				// Each graphic is turned into a JSON string and inserted raw, so the text is not
				// quoted or escaped a second time.
				jsonGenerator.writeRawValue(JsonUtils.graphicToJson(graphic, null));
			}
			
			jsonGenerator.writeEndArray();
		}
       
		jsonGenerator.writeEndObject();

		jsonGenerator.close();

		return jsonWriter.getBuffer().toString();
	}

	@Override
	public void fromJson(JsonParser jsonParser) throws Exception {
		if (!JsonUtils.isStartObject(jsonParser)) {
			throw new EsriServiceException(
					"Unable to parse the Response for this GPRecordSet.");
		}

		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			final String fieldName = jsonParser.getCurrentName();

			jsonParser.nextToken(); // Move to value

			// Graphics read here are appended to the list already held, not written over it.
			if ("features".equals(fieldName)) {
				while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
					
					Graphic graphic = JsonUtils.readGraphic(jsonParser);

					graphics.add(graphic);
				}
			} else if (EXCEEDED_TRANSFER_LIMIT_KEY.equals((fieldName))) {
				this.exceededTransferLimit = jsonParser.getBooleanValue();
			} else {
				jsonParser.skipChildren();
			}
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ (exceededTransferLimit ? 1231 : 1237);
		result = prime * result
				+ ((graphics == null) ? 0 : graphics.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		GPRecordSet other = (GPRecordSet) obj;

		// Graphics are compared by size and then element by element, so the same graphics in a
		// different order do not count as equal.
		if (exceededTransferLimit != other.exceededTransferLimit) {
			return false;
		}

		if (graphics == null) {
			if (other.graphics != null) {
				return false;
			}
		} else if (other.graphics == null || graphics.size() != other.graphics.size()) {
			return false;
		} else if (!graphics.equals(other.graphics)) {
			return false;
		}
		
		return true;
	}
}
