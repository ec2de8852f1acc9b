/*
 * Holds one user folder's id, title, owner user name and creation time, set either by the public
 * constructor or by fromJson, which reads a JSON object field by field. fromJson returns null
 * unless the parser is at the start of an object, skips fields it does not know, and leaves any
 * field missing from the JSON at null or 0. Equality and hashing use all four fields.
 */
package com.esri.core.portal;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The portal folder representing a selected user folder in ArcGIS online.
 */
public class PortalFolder {


	private String folderId;
	private String title;
	private String username;
	private long created;

	PortalFolder() {
	}

	public PortalFolder(String folderId, String title, String username, long created) {

		this.folderId = folderId;
		this.title = title;
		this.username = username;
		this.created = created;

	}

	/**
	 * @exclude
	 */
	public static PortalFolder fromJson(JsonParser jp) throws Exception {

		if (!JsonUtils.isStartObject(jp)) {
			return null;
		}

		PortalFolder folder = new PortalFolder();
		//ALLOW_UNQUOTED_CONTROL_CHARS
		jp.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
		// Enabling the feature changes the parser itself, so it stays on for whatever the caller
		// reads with this parser afterwards.
		while (jp.nextToken() != JsonToken.END_OBJECT) {

			// Each pass starts on a field name; the following nextToken moves onto its value, so
			// the getters below read the value and not the name.
			String fieldname = jp.getCurrentName();
			jp.nextToken();

			if (fieldname.equals("id")) {
				folder.folderId = jp.getText();
			}
			else if (fieldname.equals("title")) {
				folder.title = jp.getText();
			}
			else if (fieldname.equals("username")) {
				folder.username = jp.getText();
			}
            else if (fieldname.equals("created")) {
				// A created value that is not a number makes getLongValue throw, and the exception
				// leaves fromJson.
				folder.created = jp.getLongValue();
			}
			else {
				// For a nested object or array this skips the whole value; for a plain value it
				// does nothing, and the loop's next nextToken moves past it.
				jp.skipChildren(); //unknow or not care field
			}

		}

		return folder;

	}

	/**
	 * Selected user folder id.
	 *
	 * @return folderId
	 */
	public String getFolderId() {
		return folderId;
	}

	/**
	 * Selected user folder title.
	 *
	 * @return title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Selected user folder username. 
	 *
	 * @return username
	 */
	public String getUsername(){
		return username;		
	}

	/**
	 * The date and time when the user folder was created.
	 *
	 * @return created date
	 */
    public long getCreated(){
		return created;
	}

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit time into an int by XORing its high and low halves; created =
        // 4294967301 (2^32 + 5) gives 1 ^ 5 = 4.
        result = prime * result + (int) (created ^ (created >>> 32));
        result = prime * result + ((folderId == null) ? 0 : folderId.hashCode());
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        result = prime * result + ((username == null) ? 0 : username.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // instanceof rather than a class check, so a subclass instance with the same four fields
        // also compares equal.
        if (!(obj instanceof PortalFolder)) {
            return false;
        }
        PortalFolder other = (PortalFolder) obj;
        if (created != other.created) {
            return false;
        }
        // A null field matches only a null field on the other folder.
        if (folderId == null) {
            if (other.folderId != null) {
                return false;
            }
        }
        else if (!folderId.equals(other.folderId)) {
            return false;
        }
        if (title == null) {
            if (other.title != null) {
                return false;
            }
        } else if (!title.equals(other.title)) {
            return false;
        }
        if (username == null) {
            if (other.username != null) {
                return false;
            }
        } else if (!username.equals(other.username)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PortalFolder [folderId=");
        builder.append(folderId);
        builder.append(", title=");
        builder.append(title);
        builder.append(", username=");
        builder.append(username);
        builder.append(", created=");
        builder.append(created);
        builder.append("]");
        return builder.toString();
    }

}
