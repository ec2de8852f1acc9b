package com.esri.core.renderer;

import com.esri.core.symbol.Symbol;

import java.io.Serializable;

/**
 * The base interface implemented by all renderer implementations.
 *
 */
public interface Renderer<V> extends Serializable {

	/**
	 * Returns representative symbol based on the data feature provided in
	 * parameter. For instance, {@link SimpleRenderer} will return the same
	 * symbol for all features.
	 *
	 * @param graphic
	 *            the feature whose attributes are analyzed to determine
	 *            representative
	 * @return symbol
	 */
	Symbol getSymbol(V graphic);

	/**
	 * Returns json representation of the renderer.
	 * @throws Exception 
	 */

	String toJson() throws Exception;

}
