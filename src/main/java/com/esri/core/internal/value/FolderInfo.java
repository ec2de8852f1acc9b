package com.esri.core.internal.value;

import com.esri.core.internal.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * One KML folder as returned by the KML conversion service: its id, its visibility and the
 * features ({@link KMLFeatureInfo}) it holds, which may be other folders or network links.
 */
public class FolderInfo {

	int id;
	boolean visible;
	List<KMLFeatureInfo> featureInfos;

	/**
	 * An id of -1 marks a folder whose JSON had no "id" field; a folder is visible unless its
	 * JSON says otherwise.
	 */
	private FolderInfo() {
		id = -1;
		visible = true;
	}

	public int getId() {
		return id;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Returns null when the folder's JSON had no "featureInfos" array.
	 */
	public List<KMLFeatureInfo> getFeatureInfos() {
		return featureInfos;
	}

	/**
	 * Reads {"id":n, "visibility":0|1|true|false, "featureInfos":[{id,type}]}. Returns null unless
	 * positioned on an object; unknown fields are skipped whole.
	 */
	public static FolderInfo fromJson(JsonParser jp) throws Exception {
		if (!JsonUtils.isStartObject(jp)) {
			return null;
		}

		FolderInfo folder = new FolderInfo();

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String t = jp.getCurrentName();
			jp.nextToken();

			if ("id".equals(t)) {
				folder.id = jp.getIntValue();
			} else if ("visibility".equals(t)) {
				JsonToken token = jp.getCurrentToken();
				if (token == JsonToken.VALUE_TRUE || token == JsonToken.VALUE_FALSE) {
					folder.visible = jp.getBooleanValue();
				} else {
					folder.visible = jp.getIntValue() != 0;
				}
			} else if ("featureInfos".equals(t)) {
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					folder.featureInfos = new ArrayList<KMLFeatureInfo>();
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						folder.featureInfos.add(KMLFeatureInfo.fromJson(jp));
					}
				} else {
					jp.skipChildren();
				}
			} else {
				jp.skipChildren();
			}
		}

		return folder;
	}
}
