/*
 * Turns one JSON object describing a running process into a ProcessInfo, and parse is the only
 * code here that fills one, because the constructor and all setters are private. The parse method
 * walks the object's fields by name. It hands an "error" value to ServiceError.parse and each
 * element of an "endpoints" array to parseEndpoint, and it skips fields it does not know. Callers
 * then read the result through package-private getters, looking endpoints up by their type
 * caption.
 */
package com.esri.client.local;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

class ProcessInfo {

	/**
	 * The parser must already sit on the object's START_OBJECT, otherwise null comes back. The
	 * loop stops on the matching END_OBJECT, so the caller's parser is left on that token.
	 */
	public static ProcessInfo parse(JsonParser parser, String id)
			throws Exception {
		if (parser == null || parser.getCurrentToken() != JsonToken.START_OBJECT)
			return null;

		ProcessInfo info = new ProcessInfo(id);
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String currentName = parser.getCurrentName();
			// Steps from the field name to its value, so every branch below reads the value token
			// and not the name.
			parser.nextToken();
			if ("error".equals(currentName)) {
				info.setError(ServiceError.parse(parser));
				// The flag is set even when ServiceError.parse returns null, so it records that
				// the field appeared, not that it parsed.
				info.setErrorReported(true);
			} else if ("type".equals(currentName)) {
				info.setType(parser.getText());
			} else if ("name".equals(currentName)) {
				info.setName(parser.getText());
			} else if ("endpoints".equals(currentName)) {
				if (parser.getCurrentToken() == JsonToken.START_ARRAY)
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						// Each call starts with the parser on one array element and must consume
						// it up to its END_OBJECT, so the next nextToken reaches the following
						// element or END_ARRAY.
						parseEndpoint(info, parser);
					}
			} else if ("processId".equals(currentName)) {
				info.setProcessId(parser.getIntValue());
			} else
				parser.skipChildren();
		}
		return info;
	}

	String getId() {
		return id;
	}

	/**
	 * True only when every field still holds its default. Since parse always passes an id into the
	 * constructor, a parsed info with a non-null id is never empty.
	 */
	boolean isEmpty() {
		return processId <= -1 && name == null && type == null && id == null
				&& error == null && endpoints.size() <= 0;
	}

	int getProcessId() {
		return processId;
	}

	String getName() {
		return name;
	}

	String getType() {
		return type;
	}

	ServiceError getError() {
		return error;
	}

	Map<String, String> getEndpoints() {
		return endpoints;
	}

	String getEndpoint(String caption) {
		return endpoints.get(caption);
	}

	boolean isErrorReported() {
		return errorReported;
	}

	private ProcessInfo(String id) {
		this.id = id;
	}

	private void setProcessId(int processId) {
		this.processId = processId;
	}

	private void putEndpoint(String caption, String value) {
		endpoints.put(caption, value);
	}

	private void setName(String name) {
		this.name = name;
	}

	private void setType(String type) {
		this.type = type;
	}

	private void setError(ServiceError error) {
		this.error = error;
	}

	private void setErrorReported(boolean errorReported) {
		this.errorReported = errorReported;
	}

	/**
	 * The endpoint's "type" becomes the map key and the part of its "url" after the first split
	 * marker becomes the value. An element without "type" is dropped, and a repeated type
	 * overwrites the earlier entry in the HashMap.
	 */
	private static void parseEndpoint(ProcessInfo info, JsonParser parser)
			throws Exception {
		if (parser.getCurrentToken() != JsonToken.START_OBJECT)
			return;
		String name = null;
		String value = null;

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String currentName = parser.getCurrentName();
			parser.nextToken();
			if ("type".equals(currentName)) {
				name = parser.getText();
			} else if ("url".equals(currentName)) {
				// split takes a regex; if the marker occurs twice, index 1 is only the text
				// between the two occurrences.
				value = parser.getText().split("/arcgis/rest")[1];
			} else {
				parser.skipChildren();
			}
		}
		if (name != null) {
			info.putEndpoint(name, value);
		}
	}

	private String type = null;
	private String name = null;
	/**
	 * -1 means no processId field was read, which is what isEmpty tests for.
	 */
	private int processId = -1;
	private String id = null;
	private Map<String, String> endpoints = new HashMap<String, String>();
	private ServiceError error = null;
	private boolean errorReported = false;
}
