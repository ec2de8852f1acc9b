package com.esri.map;

import java.awt.Color;
import java.awt.Font;
import java.util.LinkedHashMap;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * MapTip enables the display of popups used to inform the users of the fields having non-null values
 * for a specific layer. When the users hover the mouse over a Layer, a map tip is 
 * displayed for the Layer listing all the fields and values present in the corresponding feature.
 * The map tips could be configured for each Layer independently, by creating a <code>MapTip</code>
 * for it.
 * 
 * Each layer can have just one map tip. The default configuration includes these properties:
 * <ul>
 * <li> An empty list of display fields</li>
 * <li> Color.WHITE as the foreground </li>
 * <li> An empty border </li>
 * <li> The map tip will be enabled by default </li>
 * <li> Color for the background of the map tip </li>
 * <li> No font is set by default</li>
 * </ul>
 */
public class MapTip {
	/** Linked hash map for display fields, allowing to both have an order and have unique keys **/
    private LinkedHashMap<String, String> displayFields;
    
    /** Background color the of a MapTip **/
    private Color background = new Color(60, 60, 60);
    
    /** Border of map tip content **/
    private Border border = new EmptyBorder(4, 4, 4, 4);
    
    /** The foreground color of a map tip entry **/
    private Color foreground = Color.WHITE;
    
    /** The font that should be used to draw the string of each entry of a map tip **/
    private Font font;
    
    /** Flag describing whether the map tip is enabled or not **/
    private boolean enabled = true;
    
    /**
     * Constructs a map tip from a set of fields.
     * The keys of the map represent the names of the attributes.
     * Their values are design by their user-friendly meaning.
     * 
     * @param displayFields The list of fields displayed in the MapTip
     */
    public MapTip(LinkedHashMap<String, String> displayFields) {
    	// Goes through setDisplayFields, so a null map throws IllegalArgumentException and the
    	// argument is copied.
    	this.setDisplayFields(displayFields);
    }
    
    public MapTip() {
    	// By default the tip has no display fields.
    	displayFields = new LinkedHashMap<String, String>();
    }
    
    /**
     * 
     * Sets which fields will be displayed in the map tip
     * 
     * @param displayFields The fields that will be displayed in the MapTip
     */
    public void setDisplayFields(LinkedHashMap<String, String> displayFields) {
    	if(displayFields == null) {
    		throw new IllegalArgumentException("Input display fields should not be null.");
    	}
    	
        // A copy keeps later changes to the caller's map out of this tip. Insertion order is
        // preserved.
        this.displayFields = new LinkedHashMap<String, String>(displayFields);
	}
	
    /**
     * Gets which fields will be displayed in the map tip
     * 
     * @return The fields that are displayed in the MapTip
     */
	public LinkedHashMap<String, String> getDisplayFields() {
		// Returns the held map itself, so changes made through it alter this tip's fields.
		return displayFields;
	}
    
	/**
	 * Gets the background color that is used to paint the background of the map tip
	 * 
	 * @return The background color that is used to paint the background of the map tip
	 */
    public Color getBackground() {
		return background;
	}
    
    /**
     * Sets the background color that is used to paint the background of the map tip
     * 
     * @param background The background color of the map tip
     */
	public void setBackground(Color background) {
		// Like the other setters, null is rejected, so background is never null.
		if(background == null) {
			throw new IllegalArgumentException("Input background should not be null.");
		}
		
		this.background = background;
	}
	
	/**
	 * Gets the border that will be drawn around the map tip.
	 * This function returns a default border if none has been set before.
	 * The default border is: 4 pixels thick and transparent
	 * 
	 * @return The border that will be drawn around the map tip
	 */
	public Border getBorder() {
		// The default is EmptyBorder(4, 4, 4, 4), which adds 8 pixels to both the width and the
		// height of the content.
		return border;
	}
	
	/**
	 * Sets the border that will be drawn around of the map tip
	 * 
	 * @param border The border that will be drawn around of the map tip
	 */
	public void setBorder(Border border) {
		if(border == null) {
			throw new IllegalArgumentException("Input border should not be null.");
		}
		
		this.border = border;
	}
	
	/**
	 * Gets the color that will be used to write the text of the map tip.
	 * The color is white by default.
	 * 
	 * @return The color that will be used to write the text of the map tip
	 */
	public Color getForeground() {
		return foreground;
	}
	
	/**
	 * Sets the color that will used to write the text of the map tip.
	 * 
	 * @param foregound The color that will used to write the text of the map tip
	 */
	public void setForeground(Color foregound) {
		if(foregound == null) {
			throw new IllegalArgumentException("Input foreground should not be null.");
		}
		
		this.foreground = foregound;
	}
	
	/**
	 * Gets the font that will be used while displaying text of the map tip
	 * 
	 * @return The font that will be used while displaying text of the map tip
	 */
	public Font getFont() {
		return font;
	}
	
	/**
	 * Sets the font that will be used while displaying text of the map tip
	 * 
	 * Using <code>null</code> as a parameter will lead to an <code>IllegalArgumentException</code>.
	 * 
	 * @param font The font that will be used while displaying text of the map tip
	 */
	public void setFont(Font font) {
		// font starts null. Because null is rejected here, it cannot be reset to null once set.
		if(font == null) {
			throw new IllegalArgumentException("Input font should not be null.");
		}
		
		this.font = font;
	}

    /**
     * @return whether the map tip is enabled or not.
     */
    public boolean isEnabled() {
    	return enabled;
    }

    /**
     * Configures if the map tip is enabled. A map tip is enabled by default.
     * 
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
    	// Setting the current value again returns early and changes nothing.
    	if (this.enabled == enabled) {
    		return;
    	}
    	
    	this.enabled = enabled;
    }
}
