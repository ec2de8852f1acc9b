/*
 * Contract for results parsed from streamed JSON, filtered as they are read, and ordered by
 * compare.
 */
package com.esri.core.internal.catalog;

import org.codehaus.jackson.JsonParser;

public interface PageableResultType {
		public boolean fromJson(JsonParser parser,Filter filter, Catalog catalog)throws Exception ;
		public <T extends PageableResultType> int compare(T element); 
	}
