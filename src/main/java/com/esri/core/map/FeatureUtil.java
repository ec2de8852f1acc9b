/*
 * Gives code outside this package access to the package-private geometry type setter on
 * FeatureSet, and forwards to Graphic constructors with the given values.
 */
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.symbol.Symbol;

import java.util.Map;

/**
 * Class provides static helper functions.
 */
public class FeatureUtil
{
    /**
     * Sets geometry type of feature set.
     *
     * @param fs            The feature set.
     * @param geometryType  The geometry type.
     */
    public static final void updateFeatureSetGeometryType(FeatureSet fs, Geometry.Type geometryType)
	{
		// A null feature set is ignored instead of throwing.
		if (fs != null)
			fs.setGeometryType(geometryType);
	}

	/**
     * Construct a graphic with information passed in
     *
     * @param uid           The ID of the graphic.
     * @param geometry      The geometry of the graphic.
     * @param symbol        The symbol.
     * @param attributes    The attributes.
     * @param infoTemp      The info template.
     * @return The graphic object.
	 */
    public static final Graphic newGraphic(int uid, Geometry geometry, Symbol symbol, Map<String, Object> attributes,
			InfoTemplate infoTemp)
	{
		// Passes all arguments straight to the Graphic constructor without checking them.
		return new Graphic(uid, geometry, symbol, attributes, infoTemp);
	}
	
	/**
     * Construct graphic with information passed in.
     *
     * @param uid           The ID of the graphic.
     * @param geometry      The geometry of the graphic.
     * @param symbol        The symbol.
     * @param attributes    The attributes.
     * @param infoTemp      The info template.
     * @param drawOrder     The order of drawing.
     * @return The graphic object.
     */
    public static final Graphic newGraphic(int uid, Geometry geometry, Symbol symbol, Map<String, Object> attributes,
			InfoTemplate infoTemp, int drawOrder)
	{
		// Same as the overload above, but also passes the draw order.
		return new Graphic(uid, geometry, symbol, attributes, infoTemp, drawOrder);
	}
	
}
