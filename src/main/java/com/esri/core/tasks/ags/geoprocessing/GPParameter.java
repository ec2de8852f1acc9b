/*
 * Base for geoprocessing input and output parameters. Each has a name and a data type string and
 * turns itself into request fields, while subclasses supply their own reading and writing of the
 * value. The static createFromJson reads a parameter object from a response, picks the concrete
 * subclass from its dataType and hands the value to that subclass's fromJson, so decoding needs
 * both abstract methods working together.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * a class that defines a input/output parameter
 */
public abstract class GPParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	protected final static String DATATYPE_GPBOOLEAN = "GPBoolean";
	protected final static String DATATYPE_GPDOUBLE = "GPDouble";
	protected final static String DATATYPE_GPLONG = "GPLong";
	protected final static String DATATYPE_GPSTRING = "GPString";
	protected final static String DATATYPE_GPDATE = "GPDate";
	protected final static String DATATYPE_GPLINEARUNIT = "GPLinearUnit";
	protected final static String DATATYPE_GPDATAFILE= "GPDataFile";
	protected final static String DATATYPE_GPRASTERDATA= "GPRasterData";
	protected final static String DATATYPE_GPRECORDSET= "GPRecordSet";
	protected final static String DATATYPE_GPRASTERDATALAYER= "GPRasterDataLayer";
	protected final static String DATATYPE_GPFEATURERECORDSETLAYER= "GPFeatureRecordSetLayer";
	protected final static String DATATYPE_GPMULTIVALUE= "GPMultiValue";

	private final static String PARAM_NAME_KEY = "paramName";
	private final static String DATA_TYPE_KEY = "dataType";
	private final static String VALUE_KEY = "value";

	private String paramName;
	/**
	 * Protected so each subclass constructor can set its fixed type string; nothing in this class
	 * changes it.
	 */
	protected String dataType;
	
	@JsonIgnore
	public String getDataType() {
		return dataType;
	}

	@JsonIgnore
	public String getParamName() {
		return paramName;
	}

	@JsonIgnore
	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	/**
	 * Returns paramName, dataType and value in that insertion order, using a LinkedHashMap. If the
	 * subclass cannot produce its value, the exception is printed and the map is returned without
	 * a value key.
	 */
	public Map<String, String> generateRequestParams() {

		Map<String, String> result = new LinkedHashMap<String, String>();

		result.put(PARAM_NAME_KEY, paramName);
		result.put(DATA_TYPE_KEY, dataType);

		try {
			result.put(VALUE_KEY, this.generateValueParams());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Fields may arrive in any order. A paramName seen before dataType is held in a local and
	 * passed to the constructor. A value seen before dataType is buffered as a tree and replayed
	 * once the subclass exists. Returns null when the object carries no dataType field, and
	 * finishes on the object's END_OBJECT.
	 */
	public static GPParameter createFromJson(JsonParser jsonParser) throws Exception
	{
		GPParameter result = null;
		JsonNode node = null;
		// Placeholder name used when dataType comes before paramName; the later paramName then
		// overwrites it on the created object.
		String paramName = "#temp#";
		
		if (!JsonUtils.isStartObject(jsonParser))
		{
			throw new EsriServiceException("Unable to parse the Response for this GPParameter.");
		}
		
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			final String fieldName = jsonParser.getCurrentName();

			jsonParser.nextToken(); // Move to value

			if ("paramName".equals(fieldName)) {
				if (result == null) {
					paramName = jsonParser.getText();
				} else {
					result.paramName = jsonParser.getText();
				}
			} else if ("dataType".equals(fieldName)) {
				if (DATATYPE_GPLONG.equals(jsonParser.getText())) {
					result = new GPLong(paramName);
				} else if (DATATYPE_GPBOOLEAN.equals(jsonParser.getText())) {
					result = new GPBoolean(paramName);
				} else if (DATATYPE_GPDOUBLE.equals(jsonParser.getText())) {
					result = new GPDouble(paramName);
				} else if (DATATYPE_GPSTRING.equals(jsonParser.getText())) {
					result = new GPString(paramName);
				} else if (DATATYPE_GPDATAFILE.equals(jsonParser.getText())) {
					result = new GPDataFile(paramName);
				} else if (DATATYPE_GPDATE.equals(jsonParser.getText())) {
					result = new GPDate(paramName);
				} else if (DATATYPE_GPFEATURERECORDSETLAYER.equals(jsonParser.getText())) {
					result = new GPFeatureRecordSetLayer(paramName);
				} else if (DATATYPE_GPLINEARUNIT.equals(jsonParser.getText())) {
					result = new GPLinearUnit(paramName);
				} else if (DATATYPE_GPRASTERDATA.equals(jsonParser.getText())) {
					result = new GPRasterData(paramName);
				} else if (DATATYPE_GPRASTERDATALAYER.equals(jsonParser.getText())) {
					result = new GPRasterDataLayer(paramName);
				} else if (DATATYPE_GPRECORDSET.equals(jsonParser.getText())) {
					result = new GPRecordSet(paramName);
				} else if (jsonParser.getText().startsWith(DATATYPE_GPMULTIVALUE)) {
					// Sent as "GPMultiValue:<element type>".
					result = new GPMultiValue<GPParameter>(paramName);
				}

				// Replays the buffered value through a fresh parser over the tree, then clears the
				// buffer so it is applied only once.
				if (node != null && result != null) {
					JsonParser jp = node.traverse();

					result.fromJson(jp);

					node = null;
				}
			} else if ("value".equals(fieldName)) {
				if (result == null) {
					// dataType has not been seen yet, so no subclass exists to decode the value;
					// it is kept as a tree until the type is known.
					node = JsonUtils.readTree(jsonParser);
				} else {
					result.fromJson(jsonParser);
				}
			} else {
				jsonParser.skipChildren();
			}
		}

		return result;
	}

	/**
	 * Implementations read the value part of a parameter starting at the parser's current
	 * position.
	 */
	public abstract void fromJson(JsonParser jsonParser) throws Exception;

	/**
	 * Produces the text stored under the value key by generateRequestParams.
	 */
	public abstract String generateValueParams() throws Exception;
}
