/*
 * Turns a list of address records, each a map of field name to value, into request parameters.
 * generateRequestParams serializes the whole list into one JSON string under "addresses" and adds
 * the output spatial reference id when one is set. Each record becomes an object whose
 * "attributes" always begin with an OBJECTID field, followed by the record's other fields.
 */
package com.esri.core.internal.tasks.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskInput;
import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

public class BatchGeocodeParams extends TaskInput {

	private static final long serialVersionUID = 1L;

	/**
	 * Each map is one address, and its keys become attribute names in the map's iteration order; a
	 * null list leaves the addresses value null.
	 */
	public List<Map<String, String>> records;

	public SpatialReference outSR = null;

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();

		// buildRecordsJson returns null when records is null, and the key is still put with that
		// null value.
		params.put("addresses", buildRecordsJson());

		if (outSR != null) {
			params.put("outSR", String.valueOf(outSR.getID()));
		}

		return params;
	}

	@Override
	public boolean validate() {
		return true;
	}

	/**
	 * Writes the records as a JSON "records" array; records without an
	 * OBJECTID get a sequential one.
	 */
	private String buildRecordsJson() throws JsonGenerationException,
			IOException {
		if (records == null) {
			return null;
		}

		// Counter for records with no OBJECTID key; it starts at 0 and rises only when used, so
		// records [no id, id "7", no id] get ids 0, 7, 1.
		int oid = 0;
		StringWriter sw = new StringWriter();
		JsonGenerator g = JsonUtils.createGenerator(sw);
		g.writeStartObject();
		{
			g.writeArrayFieldStart("records");
			{
				for (Map<String, String> record : records) {
					g.writeStartObject();
					{
						g.writeFieldName("attributes");
						g.writeStartObject();
						{
							g.writeFieldName("OBJECTID");
							// The key match here ignores case, like the skip below, so a key
							// "objectid" supplies the id.
							String oidKey = findObjectIdKey(record);
							if (oidKey == null) {
								g.writeNumber(oid++);
							} else {
								// A non-numeric value makes Integer.parseInt throw
								// NumberFormatException, which escapes generateRequestParams.
								g.writeNumber(Integer
										.parseInt(record
												.get(oidKey)));
							}

							Set<String> keys = record.keySet();
							for (String key : keys) {
								// The id was already written first, so every OBJECTID-like key is
								// skipped here to keep the field from appearing twice.
								if (!"OBJECTID".equalsIgnoreCase(key)) {
									g.writeFieldName(key);
									g.writeString(record.get(key));
								}

							}

						}
						g.writeEndObject();
					}
					g.writeEndObject();
				}
			}
			g.writeEndArray();
		}
		g.writeEndObject();
		// Closing the generator flushes its output into the StringWriter before the text is read.
		g.close();

		return sw.toString();
	}

	/**
	 * Returns the first key, in the map's iteration order, equal to OBJECTID ignoring case, or
	 * null; if several match, only that first one supplies the id.
	 */
	private static String findObjectIdKey(Map<String, String> record) {
		for (String key : record.keySet()) {
			if ("OBJECTID".equalsIgnoreCase(key)) {
				return key;
			}
		}
		return null;
	}
}
