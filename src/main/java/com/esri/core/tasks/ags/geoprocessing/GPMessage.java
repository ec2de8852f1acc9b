/*
 * Represents one message entry from a geoprocessing response, made of a type and a description,
 * and built by a static factory that reads one JSON object from a streaming parser.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GPMessage {
    private String type;
    private String description;

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDescription(String description) {
        this.description = description;
    }
	
	/**
	 * Requires the parser on START_OBJECT and leaves it on the matching END_OBJECT, so a caller
	 * looping over an array can step to the next element. Keys other than type and description are
	 * skipped along with their children, and absent keys stay null.
	 */
	public static GPMessage fromJson(JsonParser jsonParser) throws Exception
	{
		if (!JsonUtils.isStartObject(jsonParser))
		{
			throw new EsriServiceException("Unable to parse the Response for this GPJobParameter.");
		}
		
		GPMessage message = new GPMessage();

	    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
	    	final String fieldName = jsonParser.getCurrentName();
	    	
	    	jsonParser.nextToken(); // Move to value

        if ("type".equals(fieldName))
        {
        	message.type = jsonParser.getText();
        }
        else if ("description".equals(fieldName))
        {
        	message.description = jsonParser.getText();	        		        	
        }    
        else
        {	
        	jsonParser.skipChildren();
        }
	    }
	    
	    return message;
	}
	
}
