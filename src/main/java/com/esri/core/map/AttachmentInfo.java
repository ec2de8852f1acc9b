package com.esri.core.map;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The class provides attachments information of a feature in a layer.
 */
public class AttachmentInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	int id;
	String contentType;
	long size;
	String name;

	/**
	 * Returns the Id of the attachment.
	 * 
	 * @return the Id of the attachment.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Return the content type of the attachment. An example would be
	 * "image/jpeg".
	 * 
	 * @return the content type.
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * Returns the size of the attachment in bytes.
	 * 
	 * @return the size of the attachment.
	 */
	public long getSize() {
		return size;
	}

	/**
	 * Return the name of the attachment.
	 * 
	 * @return the name of the attachment.
	 */
	public String getName() {
		return name;
	}

	public static AttachmentInfo fromJson(JsonParser jp) throws Exception {
		if (jp.getCurrentToken() != JsonToken.START_OBJECT)
			return null;

		AttachmentInfo result = new AttachmentInfo();

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
			if ("id".equals(name)) {
				result.id = jp.getIntValue();
			} else if ("contentType".equals(name)) {
				result.contentType = jp.getText();
			} else if ("size".equals(name)) {
				result.size = jp.getLongValue();
			} else if ("name".equals(name)) {
				result.name = jp.getText();
			} else {
				jp.skipChildren();
			}
		}

		return result;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AttachmentInfo [id=");
		builder.append(id);
		builder.append(", contentType=");
		builder.append(contentType);
		builder.append(", size=");
		builder.append(size);
		builder.append(", name=");
		builder.append(name);
		builder.append("]");
		return builder.toString();
	}
}
