package com.esri.core.io;

/**
 * An error that carries a numeric code and a description.
 */
public interface EsriErrorCode {

	/**
	 * @return the error code.
	 */
	int getCode();

	/**
	 * @return the description of the error.
	 */
	String getDescription();
}
