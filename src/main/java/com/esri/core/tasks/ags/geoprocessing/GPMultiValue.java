/*
 * Groups several GPParameter values of one element type under a single parameter name with data
 * type GPMultiValue. It reads them from a JSON array of full parameter objects and writes them
 * back out as a JSON array.
 */
package com.esri.core.tasks.ags.geoprocessing;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GPMultiValue<T extends GPParameter> extends GPParameter {

	private static final long serialVersionUID = 1L;
	/**
	 * Package-visible and starts empty. setValues replaces it with the caller's list, which must
	 * be an ArrayList or the cast there throws ClassCastException.
	 */
	ArrayList<T> values = new ArrayList<T>();

	public GPMultiValue(String name) {
		this.setParamName(name);
		this.dataType = DATATYPE_GPMULTIVALUE;
	}

	public List<T> getValues() {
		return values;
	}

	public void setValues(List<T> values) {
		this.values = (ArrayList<T>) values;
	}

	public void addValue(T t) {
		this.values.add(t);
	}

	@Override
	public void fromJson(JsonParser jsonParser) throws Exception {

		// Expects the parser on the array's START_ARRAY and stops at END_ARRAY. Each element must
		// be a complete parameter object with a dataType, which GPParameter.createFromJson
		// decodes. Elements are appended, so values already held are kept.
		while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
			GPParameter parameter = GPParameter.createFromJson(jsonParser);

			this.values.add((T) parameter);
		}
	}

	@Override
	public String generateValueParams() throws Exception {

		StringWriter jsonWriter = new StringWriter();
		JsonGenerator jsonGenerator = JsonUtils.createGenerator(jsonWriter);

		jsonGenerator.writeStartArray();

		// Each element contributes the text from its own generateValueParams, so element types
		// decide what goes into the array; only GPString text is quoted.
		for (GPParameter parameter : values) {
			if (parameter instanceof GPString) {
				jsonGenerator.writeString(parameter.generateValueParams());
			} else {
				jsonGenerator.writeRawValue(parameter.generateValueParams());
			}
		}

		jsonGenerator.writeEndArray();
		jsonGenerator.close();

		return jsonWriter.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((values == null) ? 0 : values.hashCode());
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

		GPMultiValue other = (GPMultiValue) obj;

		if (values == null) {
			if (other.values != null) {
				return false;
			}
		} else if (!values.equals(other.values)) {
			return false;
		}
		return true;
	}
}
