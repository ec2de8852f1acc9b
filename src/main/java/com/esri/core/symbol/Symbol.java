package com.esri.core.symbol;

import java.io.Serializable;

/**
 * Represents the base symbol class.
 * 
 */
public interface Symbol extends Serializable {
	/**
	 * Gets json representation of this symbol.
	 * 
	 * @return json representation of this symbol.
	 */
	public String toJson()  throws Exception;
	
	public Symbol copy()  throws Exception;

}
