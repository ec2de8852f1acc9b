package com.esri.map;

import java.awt.Point;

/**
 * <code>LocationOnMap</code> may be used to specify a relative location on the map for widgets (such
 * as <code>Legend</code>, <code>JNavigator</code> and <code>JScaleBar</code>). 
 * 
 *  Predefined locations are BOTTOM_LEFT, TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT. 
 *  
 *  Custom (absolute) locations may be created by instantiating a new LocationOnMap object, e.g. LocationOnMap(5, 5).
 *  The (0,0) of the coordinate system is on the top left corner of the map, with increasing x-values to the right
 *  and increasing y-values to the bottom, i.e. (1,1) is on the top-left of the map, (1,2) one pixel to the lower.
 *  Custom locations are of type {@link com.esri.map.LocationOnMap#ABSOLUTE_POSITION_ID}. 
 */
public class LocationOnMap extends Point {
		
	/** LocationOnMap Id for setting an absolute position */ 
	public static final int ABSOLUTE_POSITION_ID = 1;
	
	 /** LocationOnMap Id for setting a position on the bottom left of the map */
	public static final int BOTTOM_LEFT_ID = 2;
	
    /** LocationOnMap Id for setting a position on the top left of the map */
	public static final int TOP_LEFT_ID = 4;
	
    /** LocationOnMap Id for setting a position on the top right of the map */
	public static final int TOP_RIGHT_ID = 8;
	
    /** LocationOnMap Id for setting a position on the bottom right of the map */
	public static final int BOTTOM_RIGHT_ID = 16;
	
	/** LocationOnMap object specifying a position on the bottom left of the map */
	public static final LocationOnMap BOTTOM_LEFT = new LocationOnMap(BOTTOM_LEFT_ID);
	
	/** LocationOnMap object specifying a position on the top left of the map */
	public static final LocationOnMap TOP_LEFT = new LocationOnMap(TOP_LEFT_ID);

	/** LocationOnMap object specifying a position on the top right of the map */
	public static final LocationOnMap TOP_RIGHT = new LocationOnMap(TOP_RIGHT_ID);
	
	/** LocationOnMap object specifying a position on the bottom right of the map */
	public static final LocationOnMap BOTTOM_RIGHT = new LocationOnMap(BOTTOM_RIGHT_ID);
	
	/** The LocationOnMap Id indicating the position is absolute (custom) position */
	private int id = ABSOLUTE_POSITION_ID;
	
	/**
	 * Used only for the four predefined locations. The point stays at (0, 0) and only the id tells
	 * them apart, e.g. TOP_RIGHT is (0, 0) with id 8.
	 */
	private LocationOnMap(int id) {
		this.id = id;
	}			
	
	/**
	 * Creates a new <code>LocationOnMap</code> from the provided input x and y coordinates.
	 * 
	 * @param x the absolute x coordinate
	 * @param y the absolute y coordinate
	 */
	public LocationOnMap(int x, int y) {
		// Leaves id at ABSOLUTE_POSITION_ID, so every public constructor yields a custom position.
		super(x, y);
	}
	
	/**
	 * Creates a new <code>LocationOnMap</code> that is an absolute (custom) position
	 * on the map. The default id is {@link com.esri.map.LocationOnMap#ABSOLUTE_POSITION_ID} 
	 * for a custom position.
	 * 
	 * @param point the custom position
	 */
	public LocationOnMap(Point point) {
		// Copies the coordinates of point. The id stays ABSOLUTE_POSITION_ID.
		super(point);
	}
	
	/**
	 * Gets the id of this <code>LocationOnMap</code>. Predefined identifiers are
     * {@link com.esri.map.LocationOnMap#BOTTOM_LEFT_ID}, {@link com.esri.map.LocationOnMap#TOP_LEFT_ID}, 
     * {@link com.esri.map.LocationOnMap#TOP_RIGHT_ID}, {@link com.esri.map.LocationOnMap#BOTTOM_RIGHT_ID}.
     * Custom (absolute) locations are {@link com.esri.map.LocationOnMap#ABSOLUTE_POSITION_ID}. 
	 * 
	 * @return the id
	 */
	public int getId() {
		// The predefined constants all sit at (0, 0). Callers must check the id, not the
		// coordinates, to tell them from a custom location at (0, 0).
		return id;
	}	
}
