/*
 * Holds the settings for one identify call and turns them into the string key/value map sent to
 * the service. Callers fill fields through the setters or the seven-argument constructor. validate
 * rejects a missing geometry or extent and a non-positive width, height or DPI.
 * generateRequestParams then builds the map, encoding the layer selection, geometries, image size,
 * layer definitions and return flags as text.
 */
package com.esri.core.tasks.ags.identify;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskInput;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

/**
 * This class represents the set of parameters that can be specified for a
 * {@link IdentifyTask} execution.
 * 
 */
class IdentifyParameterSet extends TaskInput {

	private static final long serialVersionUID = 1L;

	/**
	 * Layer-mode codes: generateRequestParams maps 0, 1 and 2 to "all", "visible" and "top", and
	 * maps any other value to "all" as well.
	 */
	public static final int ALL_LAYERS = 0;
	public static final int VISIBLE_LAYERS = 1;
	public static final int TOP_MOST_LAYER = 2;

	private static final String KEY_TOLERANCE = "tolerance";
	private static final String KEY_MAP_EXTENT = "mapExtent";
	private static final String KEY_SR = "sr";
	private static final String KEY_GEOMETRY = "geometry";
	private static final String KEY_GEOMETRY_TYPE = "geometryType";
	private static final String KEY_RETURN_GEOMETRY = "returnGeometry";
	private static final String KEY_LAYER_DEFS = "layerDefs";
	private static final String KEY_RETURN_Z = "returnZ";
	private static final String KEY_RETURN_M = "returnM";

	/**
	 * Sent as the "f" parameter; IdentifyRequest reads the reply with a JSON parser.
	 */
	String format = "json";

	Geometry geometry;
	Envelope mapExtent;
	SpatialReference spatialReference;
	int layerMode = ALL_LAYERS;
	int[] layers;
	/**
	 * Width, height and DPI start at 0, which validate rejects, so all three must be set before a
	 * request is built.
	 */
	int mapWidth = 0;
	int mapHeight = 0;
	int dpi = 0;
	int tolerance = 5;
	boolean returnGeometry = true;
	/**
	 * The parameter is sent only when this is greater than 0, so the 0.0 default leaves it out of
	 * the request.
	 */
	double maxAllowableOffset=0.0;
	
	/**
	 * true: z info should be returned if present in the source data.
	 * <br>false: z info will not be returned by the identify result.
	 * This is the default.
	 */
	boolean returnZ = false;
	/**
	 * true: M info should be returned if present in the source data.
	 * <br>false: M info will not be returned by the identify result.
	 * This is the default.
	 */
	boolean returnM = false;
	
	
	/**
	 * Starts empty rather than null; setLayerDefs can still store null, which
	 * generateRequestParams treats the same as an empty map.
	 */
	HashMap<String, String> layerDefs = new HashMap<String, String>();

	public IdentifyParameterSet() {
	}

	/**
	 * Layer mode, tolerance, layerDefs and the return flags keep their field defaults here.
	 */
	public IdentifyParameterSet(Geometry geometry, Envelope mapExtent,
			SpatialReference spatialReference, int[] layers, int mapWidth,
			int mapHeight, int dpi) {
		super();
		this.geometry = geometry;
		this.mapExtent = mapExtent;
		this.layers = layers;
		this.mapWidth = mapWidth;
		this.mapHeight = mapHeight;
		this.dpi = dpi;
		this.spatialReference = spatialReference;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public Envelope getMapExtent() {
		return mapExtent;
	}

	public int[] getLayers() {
		return layers;
	}

	public int getMapWidth() {
		return mapWidth;
	}

	public int getMapHeight() {
		return mapHeight;
	}

	public int getDPI() {
		return dpi;
	}

	public int getLayerMode() {
		return layerMode;
	}

	public int getTolerance() {
		return tolerance;
	}

	public boolean isReturnGeometry() {
		return returnGeometry;
	}


	public HashMap<String, String> getLayerDefs() {
		return layerDefs;
	}

	public void setLayerDefs(HashMap<String, String> layerDefs) {
		this.layerDefs = layerDefs;
	}

	public void setReturnGeometry(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
	}

	public void setLayerMode(int layerMode) {
		this.layerMode = layerMode;
	}

	public void setTolerance(int tolerance) {
		this.tolerance = tolerance;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public void setMapExtent(Envelope mapExtent) {
		this.mapExtent = mapExtent;
	}

	public void setLayers(int[] layers) {
		this.layers = layers;
	}

	public void setMapWidth(int mapWidth) {
		this.mapWidth = mapWidth;
	}

	public void setMapHeight(int mapHeight) {
		this.mapHeight = mapHeight;
	}

	public void setDPI(int dpi) {
		this.dpi = dpi;
	}

	/**
	 * Checks geometry, then extent, then sizes, and throws on the first failure instead of
	 * returning false. IdentifyRequest calls it in its constructor, which keeps
	 * generateRequestParams from reaching geometry.getType with a null geometry.
	 */
	@Override
	public boolean validate() {
		if (getGeometry() == null)
			throw new EsriServiceException(
					"A geometry must be provided to the identify task.");
		else if (getMapExtent() == null)
			throw new EsriServiceException(
					"An extent must be provided to the identify task.");
		else if ((getMapHeight() <= 0) || (getMapWidth() <= 0)
				|| (getDPI() <= 0))
			throw new EsriServiceException(
					"Height, width and Dot-per-inch (DPI) values must be greater than 0.");
		return true;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public double getMaxAllowableOffset() {
		return maxAllowableOffset;
	}

	public void setMaxAllowableOffset(double maxAllowableOffset) {
		this.maxAllowableOffset = maxAllowableOffset;
	}

	public void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

    /**
     * Indicate if Z info is returned if present.
     * @param returnZ
     *            If false, z info is removed from returned geometry.
     */
    public void setReturnZ(boolean returnZ) {
        this.returnZ = returnZ;
    }

    /**
     * Indicate if z info should be returned if present.
     * <p>
     * 
     * @see {@link #setReturnZ}
     */
    public boolean isReturnZ() {
        return returnZ;
    }


    /**
     * Indicate if M info is returned if present.
     * @param returnM
     *            If false, M info is removed from returned geometry.
     */
    public void setReturnM(boolean returnM) {
        this.returnM = returnM;
    }

    /**
     * Indicate if M info should be returned if present.
     * <p>
     * 
     * @see {@link #setReturnM}
     */
    public boolean isReturnM() {
        return returnM;
    }    

	
	@Override
	public Map<String, String> generateRequestParams() {
		// LinkedHashMap keeps parameters in insertion order; putting a key again replaces the
		// value but keeps its first position.
		Map<String, String> requestParams = new LinkedHashMap<String, String>();
		String oString;
		requestParams.put("f", format);
		switch (getLayerMode()) {
		case ALL_LAYERS:
			oString = "all";
			break;
		case VISIBLE_LAYERS:
			oString = "visible";
			break;
		case TOP_MOST_LAYER:
			oString = "top";
			break;
		default:
			oString = "all";
			break;
		}
		{
			int[] layerIds = getLayers();
			// Example: VISIBLE_LAYERS with {1, 3} gives "[1, 3]" from Arrays.toString, then
			// "[1,3]" once spaces are removed, then "1,3" once the brackets are stripped, so
			// layers becomes "visible:1,3". A null or empty array sends only the mode word.
			if (layerIds != null && layerIds.length > 0) {
				String temp = Arrays.toString(layerIds).replaceAll(" ", "");
				temp = temp.substring(1, temp.length() - 1);
				requestParams
						.put("layers", String.format("%1$s:%2$s", oString, temp));

			} else
				requestParams.put("layers", oString);
		}

		// geometry is dereferenced outside the try, so it must be non-null at this point.
		requestParams.put(KEY_GEOMETRY_TYPE,
				JsonUtils.geometryTypeToName(geometry.getType()));
		// If JSON conversion throws, the trace is printed and the map is returned without these
		// keys; a failure on geometry also skips mapExtent.
		try {
			requestParams.put(KEY_GEOMETRY, GeometryEngine.geometryToJson(spatialReference, geometry));
			requestParams.put(KEY_MAP_EXTENT, GeometryEngine.geometryToJson(spatialReference, getMapExtent()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// sr is added only for a positive ID; otherwise the key is left out.
		if (spatialReference != null && spatialReference.getID() > 0)
			requestParams.put(KEY_SR,
					Integer.toString(spatialReference.getID()));
		requestParams.put(KEY_TOLERANCE, Integer.toString(getTolerance()));
		// Packs the three sizes into one value: 800, 600 and 96 give "800,600,96".
		requestParams.put("imageDisplay", String.format("%1$d,%2$d,%3$d",
				getMapWidth(), getMapHeight(), getDPI()));

		// Each entry becomes a string field of one JSON object, such as {"0":"POP > 1000"}, in the
		// HashMap's iteration order.
		if (layerDefs != null && layerDefs.size() > 0) {
			StringWriter writerLayerDef = new StringWriter();
			JsonGenerator jsonGeneratorLayerDef;
			try {
				jsonGeneratorLayerDef = JsonUtils
						.createGenerator(writerLayerDef);

				jsonGeneratorLayerDef.writeStartObject();

				for (String i : layerDefs.keySet()) {
					jsonGeneratorLayerDef.writeStringField(i,
							layerDefs.get(i));
				}

				jsonGeneratorLayerDef.writeEndObject();

				// Closing flushes the generator into the StringWriter before its text is read.
				jsonGeneratorLayerDef.close();
				requestParams.put(KEY_LAYER_DEFS, writerLayerDef.toString());
			} catch (JsonGenerationException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		requestParams
				.put(KEY_RETURN_GEOMETRY, Boolean.toString(isReturnGeometry()));
		if(maxAllowableOffset>0){
			requestParams.put("maxAllowableOffset", Double.toString(maxAllowableOffset));
		}
        requestParams.put(KEY_RETURN_GEOMETRY, Boolean.toString(returnGeometry));
        // returnZ and returnM are always sent, as "true" or "false".
        requestParams.put(KEY_RETURN_Z, Boolean.toString(returnZ));
        requestParams.put(KEY_RETURN_M, Boolean.toString(returnM));
		
		return requestParams;
	}

}
