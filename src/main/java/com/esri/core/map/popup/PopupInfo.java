/*
 * Holds a popup definition: title, description, an ordered map of field infos keyed by field name,
 * scale limits, media entries and an attachments flag. It can be built from a Graphic's attribute
 * names, copied from another PopupInfo, or parsed from JSON. During parsing, the field and media
 * arrays are passed element by element to PopupFieldInfo.fromJson and PopupMediaInfo.fromJson. A
 * LinkedHashMap backs the field infos, so they keep insertion order, and the map itself is only
 * handed out as a copy.
 */
package com.esri.core.map.popup;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Defines the content and layout of the popup window for displaying
 * information.
 */
public class PopupInfo {

	/**
	 * Specifies whether to show attachments in the popup. Default false.
	 * 
	 * @return whether attachments are shown
	 */
	public boolean isShowAttachments() {
		return showAttachments;
	}

	public void setShowAttachments(boolean showAttachments) {
		this.showAttachments = showAttachments;
	}

	public double getMinScale() {
		return minScale;
	}

	public void setMinScale(double minScale) {
		this.minScale = minScale;
	}

	public double getMaxScale() {
		return maxScale;
	}

	public void setMaxScale(double maxScale) {
		this.maxScale = maxScale;
	}

	protected String title;
	protected String description;
	/**
	 * Keyed by field name; a later entry with the same name replaces the earlier value but keeps
	 * the original position.
	 */
	protected LinkedHashMap<String, PopupFieldInfo> fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();
	protected double minScale;
	double maxScale;
	boolean showAttachments;
	private PopupMediaInfo[] mediaInfos;
	
	/**
	 * Arcgis server's attachmentInfo
	 */
	AttachmentInfo[] attachmentInfos;

	/**
	 * Creates popup data for the given graphic. Attributes are automatically
	 * treated as strings and shown only.
	 * 
	 * @param g
	 *            Graphic
	 */
	public PopupInfo(Graphic g) {
		// A null graphic yields an empty popup. Otherwise each attribute name becomes a visible,
		// non-editable field labelled with its own name, in the order getAttributeNames returns.
		if (g != null) {
			LinkedHashMap<String, PopupFieldInfo> fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();
			for (String key : g.getAttributeNames()) {
				PopupFieldInfo f = new PopupFieldInfo();
				f.setFieldName(key);
				f.setLabel(key);
				fieldInfos.put(key, f);
			}
			setFieldInfos(fieldInfos);
		}
	}

	/**
	 * Create from a popup info
	 * 
	 * @param popupInfo
	 */
	public PopupInfo(PopupInfo popupInfo) {
		this.title = popupInfo.title;
		this.description = popupInfo.description;
		// Copies the map entries but shares the PopupFieldInfo objects, the mediaInfos array and
		// the attachmentInfos array with the source, so a change to one of those objects shows in
		// both.
		this.fieldInfos.putAll(popupInfo.getFieldInfos());
		this.minScale = popupInfo.minScale;
		this.maxScale = popupInfo.maxScale;
		this.showAttachments = popupInfo.showAttachments;
		this.mediaInfos = popupInfo.mediaInfos;
		this.attachmentInfos = popupInfo.attachmentInfos;
	}

	public PopupInfo() {
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the fieldInfos
	 */

	public Map<String, PopupFieldInfo> getFieldInfos() {
		// defensive copy
		return new LinkedHashMap<String, PopupFieldInfo>(this.fieldInfos);
	}

	public PopupFieldInfo getFieldInfo(String fieldName) {
		// Looks up the backing map directly and returns null for a name with no entry.
		return fieldInfos.get(fieldName);
	}

	/**
	 * @param fieldInfos
	 *            the fieldInfos to set
	 */
	public void setFieldInfos(Map<String, PopupFieldInfo> fieldInfos) {
		// Merges into the existing map rather than replacing it: entries missing from the argument
		// remain, and matching names are overwritten.
		this.fieldInfos.putAll(fieldInfos);
	}

	/**
	 * Returns an array of media fields associated with the popup.
	 * 
	 * @return the mediaInfos
	 */
	public PopupMediaInfo[] getMediaInfos() {
		return mediaInfos;
	}

	/**
	 * An array of media fields associated with the popup.
	 * 
	 * @param mediaInfos
	 *            the mediaInfos to set
	 */
	public void setMediaInfos(PopupMediaInfo[] mediaInfos) {
		this.mediaInfos = mediaInfos;
	}

	public static PopupInfo fromJson(JsonParser parser) throws Exception {
		if (!JsonUtils.isStartObject(parser)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}
		PopupInfo value = new PopupInfo();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = parser.getCurrentName();
			JsonToken token = parser.nextToken();
			if ("title".equals(fieldname)) {
				value.setTitle(parser.getText());
			} else if ("description".equals(fieldname)) {
				value.setDescription(parser.getText());
			} else if ("fieldInfos".equals(fieldname)
					&& !token.equals(JsonToken.VALUE_NULL)) {
				// Each step lands on one field info's START_OBJECT. Entries are keyed by their
				// fieldName, so a field info without a name is stored under the null key.
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					PopupFieldInfo fieldInfo = PopupFieldInfo.fromJson(parser);
					value.fieldInfos.put(fieldInfo.getFieldName(), fieldInfo);
				}
			} else if ("showAttachments".equals(fieldname)) {
				value.setShowAttachments(parser.getBooleanValue());
			} else if ("mediaInfos".equals(fieldname)
					&& !token.equals(JsonToken.VALUE_NULL)) {
				List<PopupMediaInfo> mediaInfos = new ArrayList<PopupMediaInfo>();
				// Each step lands on one media object's START_OBJECT; an empty JSON array gives an
				// empty, non-null array.
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					mediaInfos.add(PopupMediaInfo.fromJson(parser));
				}
				value.setMediaInfos(mediaInfos
						.toArray(new PopupMediaInfo[] {}));
			} else {
				// Any other key, including a null fieldInfos, is skipped without changing the
				// result.
				parser.skipChildren();
			}

		}

		return value;
	}

}
