/*
 * Holds a name and URL pair that points to one input or output of a geoprocessing job. The static
 * fromJson turns a JSON object into an array of these pairs, accepting two value shapes per
 * member.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GPJobParameter {

	private String paramName;
	private String paramURL;

	public GPJobParameter() {
		super();
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public void setParamURL(String paramURL) {
		this.paramURL = paramURL;
	}

	public String getParamName() {
		return paramName;
	}

	public String getParamURL() {
		return paramURL;
	}

	/**
	 * Accepts {"out": {"paramUrl": "u"}} and {"out": "u"}; both give a parameter named "out" with
	 * URL "u".
	 */
	public static GPJobParameter[] fromJson(JsonParser jp) throws Exception {
		if (!JsonUtils.isStartObject(jp))
			throw new EsriServiceException(
					"Unable to parse the Response for this GPJobParameter.");

		ArrayList<GPJobParameter> params = new ArrayList<GPJobParameter>();

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			GPJobParameter jobparam = new GPJobParameter();

			jobparam.paramName = jp.getCurrentName();
			jp.nextToken();

			if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
				jp.nextToken();

				// After the URL is read, the extra nextToken moves onto the inner object's closing
				// brace, so the outer loop lands on the next name. An inner object whose first
				// member is not paramUrl is skipped and adds no entry.
				if ("paramUrl".equals(jp.getCurrentName())) {
					jp.nextToken();
					jobparam.paramURL = jp.getText();
					params.add(jobparam);
					jp.nextToken();
				} else {
					while (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
						jp.nextToken();
						jp.skipChildren();
						jp.nextToken();
					}
				}
			} else {
				jobparam.paramURL = jp.getText();
				params.add(jobparam);
			}
		}

		// An empty object yields an empty array, never null.
		return params.toArray(new GPJobParameter[0]);
	}

}
