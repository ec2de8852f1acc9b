/*
 * Runs a find request against a map service and reads the results array of the JSON reply into
 * FindResult objects. execute sends the input's parameters to the service URL with /find appended
 * and hands the parser to parseResults. It closes the parser afterwards whether parsing succeeds
 * or throws.
 */
package com.esri.core.internal.tasks.service.find;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.find.FindResult;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FindTask extends ServiceTask<List<FindResult>> {

	private static final long serialVersionUID = 1L;

	public FindTask(FindParameters actionInput, String mapServiceUrl,
			UserCredentials credential, TaskListener<List<FindResult>> listener) {
		super(actionInput, mapServiceUrl, credential, listener);
	}

	public FindTask(FindParameters actionInput, String mapServiceUrl,
			UserCredentials credential) {
		super(actionInput, mapServiceUrl, credential);
	}

	@Override
	public List<FindResult> execute() throws Exception {
		JsonParser jp = null;

		try {
			jp = JsonRequestHandler.requestJsonDefault(getServiceURL()
					+ "/find", actionInput.generateRequestParams(),
					getServiceCredentials());
			return parseResults(jp);
		} finally {
			// The parser stays null if the request itself throws, so it is closed only when one
			// was opened.
			if (jp != null) {
				jp.close();
			}
		}
	}

	private final List<FindResult> parseResults(JsonParser jp) throws Exception {
		// The list is created only when a first result is read. A reply that is not an object,
		// lacks results, or has an empty results array therefore returns null rather than an empty
		// list.
		List<FindResult> findResults = null;
		if (!JsonUtils.isStartObject(jp))
			return findResults;

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken();
			if ("results".equals(name)) {
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						if (findResults == null) {
							findResults = new ArrayList<FindResult>();
						}
						findResults.add(FindResult.fromJson(jp));
					}
				}
			} else {
				jp.skipChildren();
			}
		}
		return findResults;
	}
}
