package com.esri.core.portal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents query parameters for performing queries against the portal.
 */
public class PortalQueryParams {
    /**
     * Holds the raw query text; setters rebuild it from criteria, and generateRequestParams
     * appends the organization filter only at request time.
     */
    String query;
	String sortField;
	PortalQuerySortOrder sortOrder;
	/**
	 * Start index is 1-based: with a limit of 10, the first page starts at 1 and the second at 11.
	 */
	int startIndex = 1;
	int limit = 10;
    /**
     * Copied by withNextStart but left out of equals, hashCode and toString, so two params
     * differing only here compare equal.
     */
    boolean canSearchPublic = true;
    
	/**
	 * toString gives the lowercase form sent as the "sortOrder" request value.
	 */
	public enum PortalQuerySortOrder {
		ASCENDING {
            @Override
            public String toString() {
                return "asc";
            }
        },
		DESCENDING {
            @Override
            public String toString() {
                return "desc";
            }
        }
	}

	/**
	 * Every instance starts with ascending order, so generateRequestParams can call
	 * sortOrder.toString() unless setSortOrder(null) is called later.
	 */
	public PortalQueryParams() {
		sortOrder = PortalQuerySortOrder.ASCENDING;
	}

	/**
	 * A null or empty q still passes through setQuery, which then builds the default "uploaded"
	 * query rather than leaving query null.
	 */
	public PortalQueryParams(String q) {
		this();
		this.setQuery(q);
	}
	
	public PortalQueryParams(String q, int limit) {
		this(q);
		this.limit = limit;
	}
	
	/**
	 * Returns null for a negative start, which callers can use as "no next page". Otherwise it
	 * copies every field except that the start index is replaced, and this instance is left
	 * unchanged.
	 */
	public PortalQueryParams withNextStart(int nextStart) {
		if (nextStart < 0)
			return null;
		
		PortalQueryParams nextParams = new PortalQueryParams();
		nextParams.query = this.query;
		nextParams.limit = this.limit;
		nextParams.sortField = this.sortField;
		nextParams.sortOrder = this.sortOrder;
		nextParams.startIndex = nextStart;
		nextParams.canSearchPublic = this.canSearchPublic;
		
		return nextParams;
	}
	
	/**
	 * Sets the query used to search the portal for items in a group.
	 * @param groupId - the group ID to query for.
	 * @return the {@link PortalQueryParams} instance.
	 */
	public PortalQueryParams setQueryForItemsInGroup(String groupId){
		// Only the group criterion is set, so the result is "group:<id>". A null or empty id falls
		// through to the default "uploaded" query.
		return setQuery(null, groupId, null); 
	}

	/**
	 * Sets the query used to search the portal for groups by the title or owner.
	 * @param username - the username to query by.
	 * @param groupTitle - the group title to query by.
	 * @return the {@link PortalQueryParams} instance.
	 */
	public PortalQueryParams setQueryForGroups(String username, String groupTitle){
		
		//If both parameters are empty no query is set
		StringBuilder query = new StringBuilder();
		// Null and empty values are skipped, and the name is quoted so values with spaces stay one
		// term, e.g. owner:"jdoe".
		if(username == null || "".equals(username)){
			//Do nothing
		}else{
			query.append("owner:\"").append(username).append("\"");
		}
		if(groupTitle == null || "".equals(groupTitle)){
			//Do nothing
		}else{
			// " AND " is added only when an owner term already exists, e.g. owner:"a" AND
			// title:"b".
			if(query.length()>0){
				query.append(" AND ");
			}
			query.append("title:\"").append(groupTitle).append("\"");
		}
		// With no criteria the previous query is kept rather than cleared.
		if(query.length()>0){
			this.query=query.toString();
		}
		return this;
	}
	
	/**
	 * Sets the query for this {@link PortalQueryParams} instance.
	 * This will query for content based on a combination of the parameters.
	 * @param itemType - the type of item to be queried for.
	 * @param groupId - the groupId to query within.
	 * @param query - the query to be searched with in the portal.
	 * @return the {@link PortalQueryParams} instance.
	 */
	public PortalQueryParams setQuery(PortalItemType itemType, String groupId, String query){
		StringBuilder sb = new StringBuilder();
		if(itemType != null) {
			// Web maps and feature collections use +type for the wanted type and -type to drop a
			// related type that would otherwise match too. Other types use a plain type:"..."
			// term.
			if (itemType.equals(PortalItemType.WEBMAP)) {
				sb.append("+type:\"").append(itemType.toString()).append("\" -type:\"").append(PortalItemType.WEB_MAPPING_APPLICATION)
						.append("\"");
			}else if(itemType.equals(PortalItemType.FEATURE_COLLECTION)){
				//strip out feature collection templates from the query
				sb.append("+type:\"").append(itemType.toString()).append("\" -type:\"").append(PortalItemType.FEATURE_COLLECTION_TEMPLATE)
				.append("\"");
			}else {
				sb.append("type:\"").append(itemType.toString()).append("\"");
			}
		}
		if(groupId == null || "".equals(groupId)){
			//Do nothing
		}else{
			if(sb.length()>0){
				sb.append(" AND ");
			}
			// The group id is not quoted, unlike owner and title.
			sb.append("group:").append(groupId);
		}
		if(query == null || "".equals(query)){
			//Do nothing
		}else{
			if(sb.length()>0){
				sb.append(" AND ");
			}
			sb.append(query);
		}

		//Without any criteria, query everything uploaded up to now, excluding some item types
		if(sb.length()<=0){
			// The range runs from zero to the current epoch milliseconds padded with zeros on both
			// sides, so the default query matches everything uploaded so far. Several item types
			// are then excluded.
			sb.append("uploaded: [0000000000000000000 TO 000000" + System.currentTimeMillis() +"000]"
                        +" -type:\"Code Attachment\""
                        +" -type:\"Service Definition\""
                        +" -type:\"Featured Items\""
                        +" -type:\"Symbol Set\""
                        +" -type:\"Color Set\""
                        +" -type:\"Feature Collection\""
					);
		}
		
		// Always true here because the default branch fills an empty builder. Escaped quotes (\")
		// in the result are turned into plain quotes.
		if(sb.length()>0){
			this.query=sb.toString().replace("\\\"", "\"");
		}
		return this;
	}
    
    /**
     * Sets the query used to search the portal for an item by ID.
     * @param itemId - the item ID to query for.
     * @return the {@link PortalQueryParams} instance.
     */
    public PortalQueryParams setQueryForItemWithId(String itemId){

        //If the item id is empty no query is set
        StringBuilder query = new StringBuilder();
        if(itemId == null || "".equals(itemId)){
            //Do nothing
        }else{
            // The id is appended unquoted, e.g. id:abc123. A null or empty id keeps the previous
            // query.
            query.append("id:").append(itemId);
        }

        if(query.length()>0){
            this.query=query.toString();
        }
        return this;
    }

	public Map<String, String> generateRequestParams() {
		return generateRequestParams(null, false);
	}

    /**
     * LinkedHashMap keeps parameters in insertion order. The organization filter is added only
     * when there is a query: "accountid" when isPre162 is true, "orgid" otherwise, e.g. "x AND
     * orgid:42".
     */
    public Map<String, String> generateRequestParams(String organizationId, boolean isPre162) {
        Map<String, String> params = new LinkedHashMap<String, String>();

        if (query != null && !"".equals(query)) {
            if(organizationId!= null && organizationId.trim().length()>0) {
                params.put("q", new StringBuilder(query).append(isPre162 ? " AND accountid:" : " AND orgid:").append(organizationId).toString());
            } else {
                params.put("q", query);
            }
        }

        // Throws NullPointerException if the sort order was set to null.
        params.put("sortOrder", sortOrder.toString());
        params.put("num", String.valueOf(limit));
        params.put("start", String.valueOf(startIndex));

        // sortField is sent only when set, while sortOrder, num and start are always sent.
        if (sortField != null)
            params.put("sortField", sortField);

        return params;
    }

    /**
     * Get the query value for the {@link PortalQueryParams}
     * @return the query string value
     */
    public String getQuery() {
		return query;
	}

    /**
     * Set the query value for the {@link PortalQueryParams}
     * @param query - the query string value
     * @return the {@link PortalQueryParams} object for chaining other calls
     */
    public PortalQueryParams setQuery(String query) {
		// Goes through the combined builder, so an empty string yields the default "uploaded"
		// query, and escaped quotes are unescaped.
		return setQuery(null, null, query);
	}

    /**
     * Get the field used for sorting the results.
     * @return the sort field name
     */
    public String getSortField() {
		return sortField;
	}

    /**
     * Set the field used for sorting the results.
     * @param sortField - the sort field name
     * @return the {@link PortalQueryParams} object for chaining other calls
     */
    public PortalQueryParams setSortField(String sortField) {
		this.sortField = sortField;
		return this;
	}

    /**
     * Get the order in which the result set should be sorted.
     * @return the sort order of the result set
     */
    public PortalQuerySortOrder getSortOrder() {
		return sortOrder;
	}

    /**
     * Sets the sort order of the result set.
     * @param sortOrder - the sort order for the result set
     * @return the {@link PortalQueryParams} object for chaining other calls
     */
    public PortalQueryParams setSortOrder(PortalQuerySortOrder sortOrder) {
		this.sortOrder = sortOrder;
		return this;
	}

    /**
     * Get the index of the first item we should return. For example, with a limit of 10 the first page index (getStartIndex()) would be 1
     * to get the first 10 items in the result set, and for the next page the index would be set to 11 to get the next 10 items.
     * @return the index of the first item we should return
     */
    public int getStartIndex() {
		return startIndex;
	}

    /**
     * We default the first index to 1.
     * @param startIndex - the first index of the result set you want to get
     * @return the {@link PortalQueryParams} object for chaining other calls
     */
    public PortalQueryParams setStartIndex(int startIndex) {
		this.startIndex = startIndex;
		return this;
	}

    /**
     * Get the limit of the number of items we should return
     * @return number of items we want to be returned
     */
    public int getLimit() {
		return limit;
	}

    /**
     * Sets the number of items we want to be returned. Defaults to 10.
     * @param limit - the number of items we want to be returned
     * @return the {@link PortalQueryParams} object for chaining other calls
     */
    public PortalQueryParams setLimit(int limit) {
		this.limit = limit;
		return this;
	}

    /**
     * Get the hash code for this object.
     * @return the hash code for this {@link PortalQueryParams} object
     */
    @Override
	public int hashCode() {
		// Uses the same fields as equals. canSearchPublic is left out of both.
		final int prime = 31;
		int result = 1;
		result = prime * result + limit;
		result = prime * result
				+ ((query == null) ? 0 : query.hashCode());
		result = prime * result
				+ ((sortField == null) ? 0 : sortField.hashCode());
		result = prime * result
				+ ((sortOrder == null) ? 0 : sortOrder.hashCode());
		result = prime * result + startIndex;
		return result;
	}
    
    /**
     * Determine if the {@link PortalQueryParams} object that is passed in have the same properties as this object
     * @param obj - the other object to compare
     * @return true if objects are the same, false otherwise
     */
    @Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PortalQueryParams))
			return false;
		PortalQueryParams other = (PortalQueryParams) obj;
		if (limit != other.limit)
			return false;
		if (query == null) {
			if (other.query != null)
				return false;
		} else if (!query.equals(other.query))
			return false;
		if (sortField == null) {
			if (other.sortField != null)
				return false;
		} else if (!sortField.equals(other.sortField))
			return false;
		// Enum constants are singletons, so reference comparison is enough here.
		if (sortOrder != other.sortOrder)
			return false;
		if (startIndex != other.startIndex)
			return false;
		return true;
	}

    /**
     * Determines if we are allowed to search public items.
     * @return true if public searches are allowed, false otherwise.
     */
    public boolean isCanSearchPublic() {
        return canSearchPublic;
    }

    /**
     * Sets whether or not we are allowed to search for public items in the portal.
     *
     * @param canSearchPublic - flag indicating whether or not we are allowed to query public items.
     */
    public void setCanSearchPublic(final boolean canSearchPublic) {
        this.canSearchPublic = canSearchPublic;
    }
    
    @Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PortalQueryParams [query=");
		builder.append(query);
		builder.append(", sortField=");
		builder.append(sortField);
		builder.append(", sortOrder=");
		builder.append(sortOrder);
		builder.append(", startIndex=");
		builder.append(startIndex);
		builder.append(", limit=");
		builder.append(limit);
		builder.append("]");
		return builder.toString();
	}

}
