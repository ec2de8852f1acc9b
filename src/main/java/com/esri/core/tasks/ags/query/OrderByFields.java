package com.esri.core.tasks.ags.query;

/**
 * The sort order of a field in {@link Query#setOrderByFields(java.util.Map)}.
 */
public enum OrderByFields {

	/**
	 * Ascending.
	 */
	ASC,

	/**
	 * Descending.
	 */
	DESC;

	/**
	 * @return "asc" or "desc".
	 */
	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
