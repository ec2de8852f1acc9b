/*
 * Holds one map layer's settings read from JSON and hands them out through getters. parse fills
 * the fields from a Jackson stream, and the int-array getters turn the stored Integer lists into
 * new primitive arrays. mode starts at 1 and keeps that value unless the JSON has a "mode" key.
 * getServiceName derives a title from url when none was parsed and keeps it in the title field.
 */
package com.esri.core.internal.webmap;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class Layer2 {
	String url;
	boolean visibility;
	float opacity;
	String title;
	String itemId;
	boolean selectable;
	List<Integer> visibleLayers;
	List<Integer> displayLevels;
	List<Integer> bandIds;
	String type;
	int mode = 1;

	public String getUrl() {
		return url;
	}

	public boolean getVisibility() {
		return visibility;
	}

	public float getOpacity() {
		return opacity;
	}

	/**
	 * Takes the text after the first "services/" in url and turns its slashes into underscores, so
	 * a path ending "rest/services/World/Street/MapServer" gives "World_Street_MapServer". The
	 * result is stored in title, so later calls return it without splitting again. url must be
	 * non-null and contain "services/".
	 */
	public String getServiceName() {
		if (title == null) {
			// replace slashes with underscores
			title = url.split("services/")[1].replace("/", "_");
		}
		return title;
	}

	public String getItemId() {
		return itemId;
	}

	public boolean isSelectable() {
		return selectable;
	}

	/**
	 * Returns null when the key was absent, otherwise a new array, so callers cannot change the
	 * list through it. For example, [0, 2, 5] gives int[]{0, 2, 5}.
	 */
	public int[] getVisibleLayers() {
		if (visibleLayers == null)
			return null;
		Integer[] lids = visibleLayers.toArray(new Integer[visibleLayers
				.size()]);
		int[] layerIds = new int[lids.length];
		for (int i = 0; i < layerIds.length; i++)
			layerIds[i] = lids[i];
		return layerIds;
	}

	public int[] getDisplayLevels() {
		if (displayLevels == null)
			return null;
		Integer[] levels = displayLevels.toArray(new Integer[displayLevels
				.size()]);
		int[] levelIds = new int[levels.length];
		for (int i = 0; i < levelIds.length; i++)
			levelIds[i] = levels[i];
		return levelIds;
	}

	public int[] getBandIds() {
		if (bandIds == null)
			return null;
		Integer[] imageBandIds = bandIds.toArray(new Integer[bandIds.size()]);
		int[] bandIds = new int[imageBandIds.length];
		for (int i = 0; i < bandIds.length; i++)
			bandIds[i] = imageBandIds[i];
		return bandIds;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * The parser must be on the layer's START_OBJECT; any other token gives null, which callers
	 * add to their lists as is. On return the parser is on the layer's END_OBJECT, so an enclosing
	 * array loop continues with the next element.
	 */
	public static Layer2 parse(JsonParser jp) throws Exception {

		if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
			return null;
		}

		Layer2 l = new Layer2();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();

			jp.nextToken();

			if ("url".equals(name)) {
				l.url = jp.getText();
				continue;
			}
			if ("visibility".equals(name)) {
				l.visibility = jp.getBooleanValue();
				continue;
			}
			if ("opacity".equals(name)) {
				l.opacity = jp.getFloatValue();
				continue;
			}

			if ("title".equals(name)) {
				l.title = jp.getText();
				continue;
			}

			if ("itemId".equals(name)) {
				l.itemId = jp.getText();
				continue;
			}

			if ("type".equals(name)) {
				l.type = jp.getText();
				continue;
			}

			if ("mode".equals(name)) {
				l.mode = jp.getIntValue();
				continue;
			}

			// Each element is read as an int until END_ARRAY; visibleLayers and bandIds below are
			// filled the same way.
			if ("displayLevels".equals(name)) {
				l.displayLevels = new ArrayList<Integer>();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					l.displayLevels.add(jp.getIntValue());
				}
				continue;
			}

			if ("visibleLayers".equals(name)) {
				l.visibleLayers = new ArrayList<Integer>();
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					l.visibleLayers.add(jp.getIntValue());
				}
				continue;
			}

			if ("bandIds".equals(name)) {
				l.bandIds = new ArrayList<Integer>();

				while (jp.nextToken() != JsonToken.END_ARRAY) {
					l.bandIds.add(jp.getIntValue());
				}
				continue;
			}
			
			// Consumes an unknown object or array value whole, so its inner keys are not read as
			// layer fields.
			jp.skipChildren();            	
		}
		return l;
	}
}
