/*
 * Represents a feature subtype with an id, a name, per-field domains and a list of templates.
 * fromJson reads a JSON object key by key; domains are parsed into a map from field name to
 * Domain, and each template element is handed to FeatureTemplate.fromJson. Unknown keys are
 * skipped so parsing stays in step.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A feature type (subtype) of a feature layer, with an id, a name, attribute
 * domains and feature templates.
 * 
 */
public class FeatureType implements Serializable
{

	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	/**
	 * Keys are the JSON keys inside the domains object, each mapped to the Domain parsed from its
	 * value.
	 */
	private HashMap<String, Domain> domains;
	/**
	 * Null until set by a constructor, setTemplates or a templates key in the JSON.
	 */
	private List<FeatureTemplate> templates;

	/**
	 * Parameterless constructor.
	 */
	public FeatureType()
	{
	}

	/**
	 * Create a type with name, and domains.
	 * 
	 * @param id
	 *            the id
	 * @param name
	 *            the name
	 * @param domains
	 *            the domains
	 */
	public FeatureType(String id, String name, HashMap<String, Domain> domains)
	{
		// This constructor leaves templates null.
		this.id = id;
		this.name = name;
		this.domains = domains;
	}

	/**
	 * Create a type with name, and drawing templates.
	 * 
	 * @param id
	 *            The id.
	 * @param name
	 *            The name.
	 * @param templates
	 *            A list of feature templates.
	 */
	public FeatureType(String id, String name, List<FeatureTemplate> templates)
	{
		// This constructor leaves domains null.
		this.id = id;
		this.name = name;
		this.templates = templates;
	}

	/**
	 * Returns a map of domains.
	 * 
	 * @return the domains
	 */
	public HashMap<String, Domain> getDomains()
	{
		return domains;
	}

	/**
	 * Returns the id.
	 * 
	 * @return The id.
	 */
	public String getId()
	{
		return id;
	}

	/**
	 * Returns the name.
	 * 
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

    /**
     * Returns an array of feature templates.
     * @return An array of feature templates.
     */
    public FeatureTemplate[] getTemplates()
	{
        // Each call builds a new array from the list, or returns null when there is no list.
        return templates == null ? null : templates.toArray(new FeatureTemplate[0]);
	}

    /**
     * Sets a list of feature templates.
     * @param ts A list of feature templates.
     */
    void setTemplates(List<FeatureTemplate> ts)
	{
        templates = ts;
	}

	@Override
    public String toString()
	{
		return "Type: [ id: " + id + ", name: " + name + ", domains: " + domains + "]";
	}

    /*
     * Deserializes an object from JSON.
     */
	public static FeatureType fromJson(JsonParser jsonParser) throws Exception
	{
		// A value that is not an object yields null instead of an empty type.
		if (!JsonUtils.isStartObject(jsonParser))
		{
			return null;
		}
		FeatureType type = new FeatureType();
		while (jsonParser.nextToken() != JsonToken.END_OBJECT)
		{
			String fieldname = jsonParser.getCurrentName();
			jsonParser.nextToken();
			if ("id".equals(fieldname))
			{
				type.id = jsonParser.getText();
			}
			else if ("name".equals(fieldname))
			{
				type.name = jsonParser.getText();
			}
			else if ("domains".equals(fieldname))
			{
				// parseDomains consumes the whole domains object, so the loop continues on the
				// next key.
				type.domains = parseDomains(jsonParser);
			}
            else if ("templates".equals(fieldname))
            {
                // A templates value that is not an array is ignored, leaving templates null.
                JsonToken token = jsonParser.getCurrentToken();
                if (token == JsonToken.START_ARRAY)
                {
                    type.templates = new ArrayList<FeatureTemplate>();
                    while (jsonParser.nextToken() != JsonToken.END_ARRAY)
                    {
                        // FeatureTemplate.fromJson returns null for an element that is not an
                        // object, and that null is still added to the list.
                        type.templates.add(FeatureTemplate.fromJson(jsonParser));
                    }
                }
            }
			else
			{
				jsonParser.skipChildren();
			}
		}
		return type;
	}

    /*
     * Deserializes domains objects from JSON
     */
	private static HashMap<String, Domain> parseDomains(JsonParser jsonParser) throws Exception
	{
		HashMap<String, Domain> domains = new HashMap<String, Domain>();
		// Returns null when the value is not an object, so a domains key with a non-object value
		// leaves domains null.
		if (!JsonUtils.isStartObject(jsonParser))
		{
			return null;
		}
		while (jsonParser.nextToken() != JsonToken.END_OBJECT)
		{
			String fieldname = jsonParser.getCurrentName();
			jsonParser.nextToken();
			// Advances to the value first, so Domain.fromJson starts on it. A repeated key
			// replaces the earlier domain.
			domains.put(fieldname, Domain.fromJson(jsonParser));
		}
		return domains;
	}
}
