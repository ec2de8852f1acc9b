package com.esri.core.internal.catalog;

/**
 * The order of search results; toString gives the value of the "sortOrder" request parameter.
 */
public enum SortOrder {
	/** Ascending order */
	ASCENDING {
		@Override
		public String toString() {
			return "asc";
		}
	},
	/** Descending order */
	DESCENDING {
		@Override
		public String toString() {
			return "desc";
		}
	}
}
