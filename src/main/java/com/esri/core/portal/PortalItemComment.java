/*
 * Holds one portal item comment built from a JSON object. fromJson is the only code here that sets
 * fields: it walks the object key by key, copying owner, id, comment and created, and skips every
 * other key. The getters expose those four values, and equals and hashCode both compare all four,
 * so two comments parsed from the same JSON are equal.
 */
package com.esri.core.portal;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents a comment on a PortalItem.
 * <br> 
 * An instance of PortalItemComment is typically created from the {@link PortalItem#fetchComments()} method.
 */
public class PortalItemComment {

	private String owner;
	private String commentId;
	private String comment;
	private long created;

	PortalItemComment() {
	}
	
	public static PortalItemComment fromJson(JsonParser jp) throws Exception {
		
		// Gives null, not an exception, when JsonUtils.isStartObject rejects the current token.
		if (!JsonUtils.isStartObject(jp)) {
			return null;
		}
		
		PortalItemComment portalItemComment = new PortalItemComment();
		// Lets string values such as comment text hold raw control characters, for example line
		// breaks, without a parse error.
		jp.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);

		// Each pass reads one key and its value, and the loop ends at the object's closing brace.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String key = jp.getCurrentName();
			jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
			if (key.equals("owner")) {
				portalItemComment.owner = jp.getText();
			} else if (key.equals("id")) {
				portalItemComment.commentId = jp.getText();
			} else if (key.equals("comment")) {
				portalItemComment.comment = jp.getText();
			} else if (key.equals("created")) {
				portalItemComment.created = jp.getLongValue();
			} else {
				// Moves past a nested object or array so the next loop step lands on the following
				// key; on a plain value it does nothing.
				jp.skipChildren();
			}
		}

		return portalItemComment;
	}	

	public String getOwner() {
		return owner;
	}

	public String getCommentId() {
		return commentId;
	}

	public String getComment() {
		return comment;
	}

	public long getCreated() {
		return created;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((comment == null) ? 0 : comment.hashCode());
		result = prime * result
				+ ((commentId == null) ? 0 : commentId.hashCode());
		// Folds the 64-bit created value into an int by XORing its high and low halves.
		result = prime * result + (int) (created ^ (created >>> 32));
		result = prime * result + ((owner == null) ? 0 : owner.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PortalItemComment))
			return false;
		PortalItemComment other = (PortalItemComment) obj;
		if (comment == null) {
			if (other.comment != null)
				return false;
		} else if (!comment.equals(other.comment))
			return false;
		if (commentId == null) {
			if (other.commentId != null)
				return false;
		} else if (!commentId.equals(other.commentId))
			return false;
		if (created != other.created)
			return false;
		if (owner == null) {
			if (other.owner != null)
				return false;
		} else if (!owner.equals(other.owner))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PortalItemComment [owner=");
		builder.append(owner);
		builder.append(", commentId=");
		builder.append(commentId);
		builder.append(", comment=");
		builder.append(comment);
		builder.append(", created=");
		builder.append(created);
		builder.append("]");
		return builder.toString();
	}


}
