/*
 * Decodes a geoprocessing result response into arrays of output parameters and messages. It walks
 * the top-level object once, passes each results element to GPParameter.createFromJson and each
 * messages element to GPMessage.fromJson, and skips every other key.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GPResultResource {
    /**
     * Stays null when the response has no results array, while an empty array gives a zero-length
     * array.
     */
    private GPParameter[] outputParameters;
    private GPMessage[] messages;

    public GPParameter[] getOutputParameters() {
        return outputParameters;
    }

    public GPMessage[] getMessages() {
        return messages;
    }

    public static GPResultResource fromJson(

			JsonParser jsonParser) throws Exception
	{
		if (!JsonUtils.isStartObject(jsonParser))
		{
			throw new EsriServiceException("Unable to parse the Response for this GPJobResource.");
		}
		
		GPResultResource resource = new GPResultResource();

	    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
	    	final String fieldName = jsonParser.getCurrentName();

            jsonParser.nextToken(); // Move to value

            if ("results".equals(fieldName))
            {
                // A results value that is not an array, such as null, is skipped and leaves
                // outputParameters null.
                if (jsonParser.getCurrentToken() != JsonToken.START_ARRAY)
                    jsonParser.skipChildren();
                else
                {
                    ArrayList<GPParameter> outputParameters = new ArrayList<GPParameter>();

                    while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                        GPParameter parameter = GPParameter.createFromJson(jsonParser);
                        // An entry can be null when its element carried no dataType, because
                        // createFromJson returns null in that case.
                        outputParameters.add(parameter);
                    }

                    resource.outputParameters =   outputParameters.toArray(new GPParameter[0]);
                }
            }
            else if ("messages".equals(fieldName))
            {
                // Same shape check as for results: anything other than an array is skipped and
                // leaves messages null.
                if (jsonParser.getCurrentToken() != JsonToken.START_ARRAY)
                    jsonParser.skipChildren();
                else
                {
                    ArrayList<GPMessage> messages = new ArrayList<GPMessage>();

                    while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                        messages.add(GPMessage.fromJson(jsonParser));
                    }
                    resource.messages = messages.toArray(new GPMessage[0]);
                }
            }
            else
            {	
	        	jsonParser.skipChildren();
	        }
	    }
	    
	    return resource;
	}
	
}
