package com.esri.core.internal.value;

/**
 * An entry kept per map service layer id in a {@link KeyedInfoCollection}, written to JSON by
 * itself.
 */
public interface LayerInfoItem {

	/**
	 * @return the id of the map service layer this entry belongs to.
	 */
	int getId();

	/**
	 * @param id
	 *            the id of the map service layer this entry belongs to.
	 */
	void setId(int id);

	/**
	 * @return the JSON text of this entry.
	 * @throws Exception
	 *             when the entry cannot be written.
	 */
	String toJson() throws Exception;
}
