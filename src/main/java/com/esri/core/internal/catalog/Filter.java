package com.esri.core.internal.catalog;

/**
 * Keeps only the results of one {@link Item.ItemType} when a {@link ResultCursor} reads them.
 */
public class Filter {

	/** The type an item must have to be kept; null keeps the items whose type is not known. */
	Item.ItemType itemType;

	/**
	 * @param itemType the type an item must have to be kept.
	 */
	public Filter(Item.ItemType itemType) {
		this.itemType = itemType;
	}
}
