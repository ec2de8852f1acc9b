package com.esri.core.internal.catalog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A user of the {@link Catalog}, with the groups the user belongs to when the user is the one
 * signed in.
 *
 * @see Catalog#searchUsers(String, User.SortField, SortOrder)
 */
public class User implements PageableResultType {

	private String userName;
	private Date createdDate;
	private List<Group> groups;

	/**
	 * Enumeration of fields to sort users by.
	 */
	public static enum SortField {
		/** Sort by user name */
		USERNAME {
			@Override
			public String toString() {
				return "username";
			}
		},
		/** Sort by created */
		CREATED {
			@Override
			public String toString() {
				return "created";
			}
		}
	}

	/**
	 * Creates an empty user, filled by {@link #fromJson(JsonParser, Filter, Catalog)}.
	 */
	public User() {
	}

	/**
	 * Sets the fields from the user's JSON object; each group listed is told of this user, so the
	 * groups it owns know their owner.
	 *
	 * @param parser the parser positioned at the user's JSON object
	 * @param filter not used by users
	 * @param catalog the catalog the groups use for further requests
	 * @return <code>true</code> if the parser was positioned at an object; <code>false</code> otherwise.
	 */
	@Override
	public boolean fromJson(JsonParser parser, Filter filter, Catalog catalog) throws Exception {
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
			return false;
		}
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String key = parser.getCurrentName();
			parser.nextToken();
			if (key.equals("username")) {
				userName = parser.getText();
			} else if (key.equals("created")) {
				createdDate = new Date(parser.getLongValue());
			} else if (key.equals("groups")) {
				groups = new ArrayList<Group>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					Group group = new Group();
					group.fromJson(parser, null, catalog);
					groups.add(group);
				}
			} else {
				parser.skipChildren();
			}
		}
		if (groups != null) {
			for (Group group : groups) {
				group.testAndSetOwner(this);
			}
		}
		return true;
	}

	/** Orders users by created date, oldest first. */
	@Override
	public <T extends PageableResultType> int compare(T user) {
		return createdDate.compareTo(((User) user).createdDate);
	}

	/**
	 * @return the user name.
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @return the groups of the signed in user; null for other users.
	 */
	public List<Group> getGroups() {
		return groups;
	}
}
