package com.esri.core.geometry;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

final class JsonHelper {
	/**
	 * Returns true if the parser stands on the start of an object; a parser
	 * with no current token is first moved to its first token.
	 */
	static boolean startObject(JsonParser parser) throws IOException {
		return (parser.getCurrentToken() == null ? parser.nextToken() : parser.getCurrentToken()) == JsonToken.START_OBJECT;
	}
}
