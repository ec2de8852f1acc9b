package com.esri.core.map.bing;

import org.codehaus.jackson.JsonParser;

/**
 * This class represents a generic, abstract result. 
 * 
 * @exclude
 */
public interface Result {
    
    /**
     * Populate this result object (callee) from the given JsonParser.
     * @param parser The raw input stream.  
     * @param outSR The out spatial reference of the geometry
     * @throws Exception
     */
    void fromJson(JsonParser parser, int outSR) throws Exception;

}
