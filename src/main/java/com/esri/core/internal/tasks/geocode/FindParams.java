/*
 * Builds find request parameters by copying baseParams, then setting outFields and, when present,
 * outSR.
 */
package com.esri.core.internal.tasks.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskInput;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FindParams extends TaskInput {

	private static final long serialVersionUID = 1L;

	public Map<String, String> baseParams;

	public List<String> outFields;

	public SpatialReference outSR;

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();

		// baseParams must be non-null, as putAll throws on null; keys set below override base keys
		// of the same name.
		params.putAll(baseParams);

		if (outFields != null && outFields.size() > 0) {
			StringBuilder builder = new StringBuilder();
			for (String field : outFields) {
				builder.append(field);
				builder.append(",");
			}

			// Joins the fields with commas and drops the trailing one, so [Name, City] gives
			// "Name,City"; a null or empty list sends "*".
			params.put("outFields",
					builder.substring(0, builder.length() - 1));
		} else {
			params.put("outFields", "*");
		}

		if (outSR != null) {
			params.put("outSR", String.valueOf(outSR.getID()));
		}

		return params;
	}

	@Override
	public boolean validate() {
		return true;
	}
}
