/*
 * Reads the value of an "error" field into a code, a message and a list of detail strings.
 * ProcessInfo.parse calls it with the parser on that value, and it returns once the error object's
 * END_OBJECT is consumed.
 */
package com.esri.client.local;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

class ServiceError {

	public static ServiceError parse(JsonParser parser) throws Exception {
		// Guards against being called on any field other than "error"; such a call returns null
		// and consumes nothing.
		if (!"error".equals(parser.getCurrentName()))
			return null;
		ServiceError error = new ServiceError();

		// The code starts as the current token's text and is replaced if a "code" field follows.
		error.setCode(parser.getText());
		
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String currentName = parser.getCurrentName();
			parser.nextToken();
			if ("message".equals(currentName))
				error.setMessage(parser.getText());
			else if ("details".equals(currentName)) {
				if (parser.getCurrentToken() == JsonToken.START_ARRAY)
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						error.addDetail(parser.getText());
					}

				// True only when at least one detail string was read; a missing "details" field
				// leaves it false.
				error.setDetailed(error.getDetails().size() > 0);
			} else if ("code".equals(currentName)) {
				error.setCode(parser.getText());
			} else {
				parser.skipChildren();
			}
		}
		return error;
	}

	boolean isDetailed() {
		return detailed;
	}

	String getCode() {
		return code;
	}

	String getMessage() {
		return message;
	}

	List<String> getDetails() {
		// A read-only view, so callers cannot change the list that parse built.
		return Collections.unmodifiableList(details);
	}

	private ServiceError() {
	}

	private void addDetail(String detail) {
		details.add(detail);
	}

	private void setMessage(String message) {
		this.message = message;
	}

	private void setCode(String code) {
		this.code = code;
	}

	private void setDetailed(boolean detailed) {
		this.detailed = detailed;
	}

	private String code = null;
	private String message = null;
	private ArrayList<String> details = new ArrayList<String>();
	private boolean detailed;
}
