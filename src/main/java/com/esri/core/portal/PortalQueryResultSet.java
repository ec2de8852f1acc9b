package com.esri.core.portal;

import java.util.List;

/**
 * Represents the result set from a portal query.
 * 
 * @param <T> the generic type being returned as the result set.
 */
public class PortalQueryResultSet<T> {
	/**
	 * Holds the params that produced this page, and nextQueryParams holds the params for the next
	 * page, or null if there is none.
	 */
	PortalQueryParams queryParams;
	PortalQueryParams nextQueryParams;
	int totalResults;
	List<T> results;
	
	/**
	 * Stores the given params and list by reference, so later changes made through them show up
	 * here.
	 */
	public PortalQueryResultSet(PortalQueryParams currentQuery,PortalQueryParams nextQuery, int totalResults,List<T> results) {
		this.queryParams = currentQuery;
		this.nextQueryParams = nextQuery;
		this.totalResults = totalResults;
		this.results = results;
	}
	
	/**
	 * Returns the query parameters for this current set of results.
	 * @return the query parameters for this current set of results.
	 */
	public PortalQueryParams getQueryParams() {
		return queryParams;
	}

	/**
	 * Package-private setters let the populating code adjust the set after construction, while
	 * outside callers can only read it.
	 */
	void setQueryParams(PortalQueryParams parameters) {
		this.queryParams = parameters;
	}

	/**
	 * Returns the query parameters for the next set of results
	 * @return query parameters for the next set of results
	 */
	public PortalQueryParams getNextQueryParams() {
		return nextQueryParams;
	}

	void setNextQueryParams(PortalQueryParams nextQueryParams) {
		this.nextQueryParams = nextQueryParams;
	}

	/**
	 * Returns the total number of results from the query
	 * @return the total number of results returned from the query
	 */
	public int getTotalResults() {
		return totalResults;
	}

	void setTotalResults(int totalResults) {
		this.totalResults = totalResults;
	}

	/**
	 * Returns the result set, which is generically typed
	 * @return - the result set, which is a listing of the generic type
	 */
	public List<T> getResults() {
		return results;
	}

	void setResults(List<T> results) {
		this.results = results;
	}
	
    /**
     * Gets the hash code for this object
     * @return the hash code for this object
     */
    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same four fields as equals, so equal result sets hash alike, provided the
		// params and list elements have consistent hashCode.
		result = prime * result
				+ ((nextQueryParams == null) ? 0 : nextQueryParams.hashCode());
		result = prime * result
				+ ((queryParams == null) ? 0 : queryParams.hashCode());
		result = prime * result + ((results == null) ? 0 : results.hashCode());
		result = prime * result + totalResults;
		return result;
	}

    /**
     * Determine if the object that is passed in have the same properties as this object
     * @param obj - the other object to compare
     * @return true if objects are the same, false otherwise
     */
    @Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The check uses the raw type, so sets with different type arguments but equal contents
		// compare equal.
		if (!(obj instanceof PortalQueryResultSet))
			return false;
		PortalQueryResultSet other = (PortalQueryResultSet) obj;
		if (nextQueryParams == null) {
			if (other.nextQueryParams != null)
				return false;
		} else if (!nextQueryParams.equals(other.nextQueryParams))
			return false;
		if (queryParams == null) {
			if (other.queryParams != null)
				return false;
		} else if (!queryParams.equals(other.queryParams))
			return false;
		if (results == null) {
			if (other.results != null)
				return false;
		} else if (!results.equals(other.results))
			return false;
		if (totalResults != other.totalResults)
			return false;
		return true;
	}

    /**
     * Gets the object as a string
     * @return the object as a string
     */
    @Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PortalQueryResultSet [queryParams=");
		builder.append(queryParams);
		builder.append(", nextQueryParams=");
		builder.append(nextQueryParams);
		builder.append(", totalResults=");
		builder.append(totalResults);
		builder.append(", results=");
		builder.append(results);
		builder.append("]");
		return builder.toString();
	}

}
