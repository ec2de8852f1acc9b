package com.esri.core.geometry;

import java.io.Serializable;

	/**
	 * The MapGeometry class contains a map Geometry and its spatial reference.
	 * 
	 */
public final class MapGeometry implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Either argument may be null. The fields are assigned as given, with no check.
	 */
	public MapGeometry(Geometry geom, SpatialReference ref)
	{
		geometry = geom;
		spatialReference = ref;
	}
	
	/**
	 * Get the contained geometry object
	 * @return the contained geometry
	 */
	public Geometry getGeometry()
	{
		return geometry;
	}

	/**
	 * Set the contained geometry object
	 * @param geom the geometry to set
	 */
	public void setGeometry(Geometry geom)
	{
		geometry = geom;
	}

	/**
	 * Set the contained spatial reference.
	 * @param sr the spatial reference to set.
	 */
	public void setSpatialReference(SpatialReference sr)
	{
		spatialReference = sr;
	}
	
	/**
	 * Get the contained spatial reference.
	 * @return the contained spatial reference.
	 */
	public SpatialReference getSpatialReference()
	{
		return spatialReference;
	}
	
	/**
	 * Both fields default to null, so the getters can return null until they are set.
	 */
	Geometry geometry = null;
	SpatialReference spatialReference = null;
}
