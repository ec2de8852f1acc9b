package com.esri.core.tasks.ags.identify;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

/**
 * This class represents the set of parameters that can be specified for a
 * {@link IdentifyTask} execution.
 */
public class IdentifyParameters {
	/**
	 * Every public setter and getter delegates to this set, so this wrapper holds no state of its
	 * own; the request is built from this object alone.
	 */
	IdentifyParameterSet params;

	/**
	 * These values must match the constants in IdentifyParameterSet, because setLayerMode passes
	 * the int through unchanged and the set switches on its own copies.
	 */
	public static final int ALL_LAYERS = 0;
	public static final int VISIBLE_LAYERS = 1;
	public static final int TOP_MOST_LAYER = 2;

	/**
	 * Default constructor without any parameters.
	 * 
	 */
	public IdentifyParameters() {
		// A new set starts with layer mode ALL_LAYERS, tolerance 5, returnGeometry true, no Z or
		// M, and zero width, height and DPI, which fail validation until they are set.
		this.params = new IdentifyParameterSet();
	}

	/**
	 * Package-private so that IdentifyTask can hand the set to IdentifyRequest without exposing it
	 * to callers.
	 */
	IdentifyParameterSet getParams() {
		return params;
	}

	/**
	 * An integer value representing the state of the layers visibility within
	 * the map. This option defines the layers that are to be identified. The
	 * following values are allowed:
	 * 
	 * <br>
	 * <br>
	 * {@link #VISIBLE_LAYERS} -- no need to set an array of layer IDs
	 * <li>The {@link #VISIBLE_LAYERS} constant represents only the layers that
	 * are visible with the map.</li> <br>
	 * {@link #TOP_MOST_LAYER} -- no need to set an array of layer IDs
	 * <li>The {@link #TOP_MOST_LAYER} constant represents only the visible
	 * layers that are on the top of the list within the map.</li>
	 * <br>
	 * {@link #ALL_LAYERS} -- You need to set an array of layer IDs
	 * <li>The {@link #ALL_LAYERS} constant represents all layers within the
	 * map.</li>
	 * 
	 * <br>
	 * 
	 * <li>The default is {@link #ALL_LAYERS}.</li>
	 * 
	 * @param layerMode
	 *            Default is {@link #ALL_LAYERS}.
	 */
	public void setLayerMode(int layerMode) {
		// Any value other than 0, 1 or 2 is stored as given, and the request then sends it as
		// "all".
		params.setLayerMode(layerMode);
	}

	/**
	 * Return the layer mode.
	 * 
	 * @return int This could be {@link #VISIBLE_LAYERS},
	 *         {@link #TOP_MOST_LAYER} or {@link #ALL_LAYERS}. The default is
	 *         {@link #ALL_LAYERS}.
	 */
	public int getLayerMode() {
		return params.getLayerMode();

	}

	/**
	 * A list of layer identifiers {layerId1, layerId2, ...} that if used,
	 * identifies the layers to be identified based on the criteria specified by
	 * the {@link #ALL_LAYERS} or {@link #VISIBLE_LAYERS} or
	 * {@link #TOP_MOST_LAYER}.
	 * 
	 * @param layers
	 *            One or more integers specifying the ID(s) of layer(s) in the
	 *            set, with each ID separated by a comma.
	 */
	public void setLayers(int[] layers) {
		// The array is kept by reference, so changing it after this call changes the next request.
		// A null or empty array sends only the mode word, while {3,5} with ALL_LAYERS sends
		// "all:3,5".
		params.setLayers(layers);
	}

	/**
	 * Return the identifiers of layers.
	 * 
	 * @return int[] One or more integers specifying the ID(s) of layer(s) in
	 *         the set, with each ID separated by a comma.
	 */
	public int[] getLayers() {
		return params.getLayers();
	}

	/**
	 * An integer value representing the width of the map image in pixels.
	 * 
	 * @param width
	 *            An integer
	 */
	public void setMapWidth(int width) {
		// Width, height and DPI must each be above 0 before execute, or validation throws.
		params.setMapWidth(width);
	}

	/**
	 * An integer value representing the width of the map image in pixels.
	 * 
	 * @return int An integer
	 */
	public int getMapWidth() {
		return params.getMapWidth();
	}

	/**
	 * An integer value representing the height of the map image in pixels.
	 * 
	 * @param height
	 *            An integer
	 */
	public void setMapHeight(int height) {
		params.setMapHeight(height);
	}

	/**
	 * An integer value representing the height of the map image in pixels.
	 * 
	 * @return int An integer
	 */
	public int getMapHeight() {
		return params.getMapHeight();
	}

	/**
	 * An integer value representing the dots per inch (DPI) for the current map
	 * view.
	 * 
	 * @param dpi
	 *            An integer
	 */
	public void setDPI(int dpi) {
		params.setDPI(dpi);
	}

	/**
	 * An integer value representing the dots per inch (DPI) of the map in map
	 * view.
	 * 
	 * @return int An integer
	 */
	public int getDPI() {
		return params.getDPI();
	}

	/**
	 * An integer value representing the distance within which the geometry
	 * is to be used to identify features. The default value is 5. Valid screen
	 * pixel distance in integer is allowed.
	 * 
	 * @param tolerance
	 *            An integer
	 */
	public void setTolerance(int tolerance) {
		// The value is sent as-is, so a negative number is passed on without any check.
		params.setTolerance(tolerance);
	}

	/**
	 * Return an integer, representing the distance within which the geometry is
	 * to be used to identify features.
	 * 
	 * @return int An integer
	 */
	public int getTolerance() {
		return params.getTolerance();
	}
	
    /**
     * Set the geometry used as input to the identify task.
     *  
     */
    public void setGeometry(Geometry geometry) {
    	 // A null geometry is accepted here but makes execute throw during validation.
    	 params.setGeometry(geometry);
    }

    /**
     * Return the geometry used as input to the identify task.
     *  
     */
    public Geometry getGeometry() {
        return params.getGeometry();
    }

    /**
     * Set the extent of the map.
     * 
     */
    public void setMapExtent(Envelope extent) {
        // A null extent is accepted here but makes execute throw during validation.
        params.setMapExtent(extent);
    }

    /**
     * Return the extent of the map.
     * 
     */
    public Envelope getMapExtent() {
        return params.getMapExtent();
    }

    /**
     * Set the spatial reference of the map returned results in.
     * 
     */
    public void setSpatialReference(SpatialReference spatialReference) {
        // Used both to encode the geometry and extent JSON and, when its ID is above 0, as the
        // "sr" request parameter.
        params.setSpatialReference(spatialReference);
    }

    /**
     * Return the spatial reference of the map returned results in.
     * 
     */
    public SpatialReference getSpatialReference() {
        return params.getSpatialReference();
    }	
    
    /**
     * Indicate if Z info is returned if present.
     * <p>
     * true: z info is returned if present.
     * <br>false: z info is not returned.
     * <br>The default is false.
     * @param returnZ
     *            If false, z info is removed from returned geometry.
     */
    public void setReturnZ(boolean returnZ) {
        params.setReturnZ(returnZ);
    }

    /**
     * Indicate if z info should be returned if present.
     * <p>
     * 
     * @see {@link #setReturnZ}
     */
    public boolean isReturnZ() {
        return params.isReturnZ();
    }

    /**
     * Indicate if M info is returned if present.
     * <p>
     * true: M info is returned if present.
     * <br>false: M info is not returned.
     * <br>The default is false.
     * @param returnM
     *            If false, M info is removed from returned geometry.
     */
    public void setReturnM(boolean returnM) {
        params.setReturnM(returnM);
    }

    /**
     * Indicate if M info should be returned if present.
     * <p>
     * 
     * @see {@link #setReturnM}
     */
    public boolean isReturnM() {
        return params.isReturnM();
    }    
}
