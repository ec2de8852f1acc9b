/*
 * Holds one field description read from a locator service's JSON: name, alias, required flag and
 * type. LocatorServiceInfo.fromJson calls fromJson once for each element of its field arrays and
 * once for its single-line address field.
 */
package com.esri.core.tasks.ags.geocode;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class LocatorFieldInfo {

	private String name;
	private String alias;
	private boolean required;
	private String type;

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the alias
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * @return the required
	 */
	public boolean isRequired() {
		return required;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}
	
    /**
     * Needs the parser on the object's start and reads key by key until END_OBJECT, leaving the
     * parser on that END_OBJECT so the caller's array loop can step to the next element; absent
     * keys leave null strings and required false.
     */
    static LocatorFieldInfo fromJson(JsonParser jsonParser) throws Exception
    {
        if (!JsonUtils.isStartObject(jsonParser))
        {
            throw new EsriServiceException("This response cannot be parsed.");
        }
        
        LocatorFieldInfo locatorFieldInfo = new LocatorFieldInfo();
        for (JsonToken jToken = jsonParser.nextToken(); 
        	 jToken != JsonToken.END_OBJECT; 
        	 jToken = jsonParser.nextToken())
        {
        	String jFieldName = jsonParser.getCurrentName();
    		// Steps from the key to its value before the value is read.
    		jToken = jsonParser.nextToken();
    		
        	// Unknown keys go to skipChildren, which consumes a nested object or array whole so
        	// the loop stays aligned on keys.
        	if ("name".equals(jFieldName))
        	{
        		locatorFieldInfo.name = jsonParser.getText();
        	}
        	else if ("alias".equals(jFieldName))
        	{
        		locatorFieldInfo.alias = jsonParser.getText();
        	}
        	else if ("required".equals(jFieldName))
        	{
        		locatorFieldInfo.required = jsonParser.getBooleanValue();
        	}
        	else if ("type".equals(jFieldName))
        	{
        		locatorFieldInfo.type = jsonParser.getText();
        	}
        	else
        		jsonParser.skipChildren();
        }
        
        return locatorFieldInfo;
    }
    
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("LocatorFieldInfo [alias="); builder.append(alias); builder.append(", name="); builder.append(name); builder.append(", required="); builder.append(required); builder.append(", type="); builder.append(type); builder.append("]");
		return builder.toString();
	}
}
