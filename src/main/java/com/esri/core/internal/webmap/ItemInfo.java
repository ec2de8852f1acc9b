/*
 * Reads a portal item's description from a Jackson stream into package-visible fields, one per
 * known JSON key. Each value is stored as text, int, float, a list of strings or an Envelope,
 * depending on the key. Keys that are absent keep Java defaults: null, 0 or 0.0.
 */
package com.esri.core.internal.webmap;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ItemInfo {
	String id;
	String item;
	String itemType;
	String owner;
	String uploaded;
	String guid;
	String name;
	String title;
	String type;
	List<String> typeKeywords;
	String description;
	List<String> tags;
	String snippet;
	String thumbnail;
	String documentation;
	Envelope extent;	
	SpatialReference spatialReference;
	int lastModified;
	String licenseInfo;
	String url;
	String access;
	int numComments;
	int numRatings;
	int size;
	float avgRatings;
	int numViews;
	

	/**
	 * The parser must already sit on the item's START_OBJECT token. The loop stops on the matching
	 * END_OBJECT and leaves the parser there for the caller.
	 */
	public static ItemInfo parse(JsonParser jp) throws Exception{
		ItemInfo ii = new ItemInfo();
		
		// Each loop reads a field name and then moves to its value. A value that is an unlisted
		// object or array is skipped whole at the end of the loop.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			
			jp.nextToken();
			
			if(name.equals("id")){
				ii.id=jp.getText();
				continue;
			}
			
			if(name.equals("item")){
				ii.item = jp.getText();
				continue;
			}
			
			if (name.equals("itemType")) {
				ii.itemType = jp.getText();				
				continue;
			}
			
			if (name.equals("owner")) {
				ii.owner = jp.getText();				
				continue;
			}	

			if (name.equals("uploaded")) {
				ii.uploaded = jp.getText();				
				continue;
			}
			
			if (name.equals("guid")) {
				ii.guid = jp.getText();
				continue;
			}			
			

			if (name.equals("name")) {
				ii.name = jp.getText();
				continue;
			}
			if (name.equals("title")) {
				ii.title = jp.getText();
				continue;
			}
			
			if (name.equals("type")) {
				ii.type = jp.getText();
				continue;
			}
			
			if (name.equals("typeKeywords")) {
				// The current token is the array's START_ARRAY, so the inner loop appends each
				// element's text until END_ARRAY. An empty array gives an empty list, not null.
				ii.typeKeywords = new ArrayList<String>();

				while (jp.nextToken() != JsonToken.END_ARRAY) {
					ii.typeKeywords.add(jp.getText());
				}
				continue;
			}
			
			if (name.equals("description")) {
				ii.description = jp.getText();
				continue;
			}
			
			// Filled the same way as typeKeywords: one string per element until END_ARRAY.
			if (name.equals("tags")) {
				ii.tags = new ArrayList<String>();

				while (jp.nextToken() != JsonToken.END_ARRAY) {
					ii.tags.add(jp.getText());
				}
				continue;
			}

			if (name.equals("snippet")) {
				ii.snippet = jp.getText();
				continue;
			}
			
			if (name.equals("thumbnail")) {
				ii.thumbnail = jp.getText();
				continue;
			}
			
			if (name.equals("documentation")) {
				ii.documentation = jp.getText();
				continue;
			}
			
			// Expects the extent as two arrays of two numbers, [[xmin, ymin], [xmax, ymax]]. Each
			// nextToken steps over exactly one bracket or number, so any other layout misreads the
			// values. After the last step the parser sits on the outer END_ARRAY, which lets the
			// loop go on to the next key.
			if (name.equals("extent")) {
				
				jp.nextToken();
				
				jp.nextToken();
				double xmin =jp.getDoubleValue();
				
				jp.nextToken();
				
				double ymin =jp.getDoubleValue();
				
				jp.nextToken();
				jp.nextToken();
				
				jp.nextToken();
				
				double xmax =jp.getDoubleValue();
				
				jp.nextToken();
				double ymax =jp.getDoubleValue();
				
				jp.nextToken();
				jp.nextToken();
				// For example, [[-120, 30], [-110, 40]] gives Envelope(-120, 30, -110, 40).
				ii.extent = new Envelope(xmin, ymin, xmax, ymax);
				continue;
			}

			if (name.equals("lastModified")) {
				ii.lastModified = jp.getIntValue();
				continue;
			}

			// The current token here is already the value, because the loop advanced past the
			// field name.
			if (name.equals("spatialReference")) {				
				// A number is read as the id passed to SpatialReference.create; any other value,
				// such as a name, leaves the spatial reference unset.
				if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
					ii.spatialReference = SpatialReference.create(jp.getIntValue());
				}
				continue;
			}	

			// Both "accessInformation" and "access" write the access field, so when both appear,
			// the key that comes later in the stream decides its value.
			if (name.equals("accessInformation")) {				
				ii.access = jp.getText();
				continue;
			}

			if (name.equals("licenseInfo")) {				
				ii.licenseInfo = jp.getText();
				continue;
			}			
			
			if (name.equals("url")) {				
				ii.url = jp.getText();
				continue;
			}			
			
			if (name.equals("access")) {
				ii.access = jp.getText();
				continue;
			}
			
			if (name.equals("size")) {				
				ii.size = jp.getIntValue();
				continue;
			}			
			
			if (name.equals("numComments")) {				
				ii.numComments = jp.getIntValue();
				continue;
			}			
			
			if (name.equals("numRatings")) {				
				ii.numRatings = jp.getIntValue();
				continue;
			}			
			
			if (name.equals("avgRatings")) {				
				ii.avgRatings = jp.getFloatValue();
				continue;
			}			
			
			if (name.equals("numViews")) {				
				ii.numViews = jp.getIntValue();
				continue;
			}			
			
			// For a scalar value skipChildren does nothing. An object or array value is consumed
			// up to its closing token, so the next pass starts at the following key.
			jp.skipChildren();
		}
		
		return ii;
	}

}
