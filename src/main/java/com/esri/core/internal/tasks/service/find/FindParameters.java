/*
 * Holds the options of a map-service find request and turns them into the ordered string
 * parameters the request sends. Callers fill the fields through the setters and then call
 * generateRequestParams. That method checks that search text is present, joins arrays and maps
 * into delimited strings, and leaves out optional values still at their unset markers. equals and
 * hashCode compare the search options field by field, so two inputs with the same settings match.
 */
package com.esri.core.internal.tasks.service.find;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskInput;
import com.esri.core.internal.value.LayerInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class FindParameters extends TaskInput {
	private static final long serialVersionUID = 1L;
	private String searchText;
	/**
	 * Sent as the text true or false on every request; starts as true.
	 */
	private boolean contains = true;
	private String[] searchFields;
	private SpatialReference spatialReference;
	private Map<Integer, String> layerDefs;
	private int[] layerIds;
	private boolean returnGeometry = true;
	/**
	 * NaN marks the offset as unset; only a real number is sent.
	 */
	private double maxAllowableOffset = Double.NaN;
	/**
	 * -1 marks the precision as unset; 0 and above are sent.
	 */
	private int geometryPrecision = -1;
	private LayerInfo[] dynamicLayers;
	private boolean returnZ = false;
	private boolean returnM = false;
	private String gdbVersion;

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public boolean getContains() {
		return contains;
	}

	public void setContains(boolean contains) {
		this.contains = contains;
	}

	public String[] getSearchFields() {
		return searchFields;
	}

	public void setSearchFields(String[] searchFields) {
		this.searchFields = searchFields;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

	public Map<Integer, String> getLayerDefs() {
		return layerDefs;
	}

	public void setLayerDefs(Map<Integer, String> layerDefs) {
		this.layerDefs = layerDefs;
	}

	public int[] getLayerIds() {
		return layerIds;
	}

	public void setLayerIds(int[] layerIds) {
		this.layerIds = layerIds;
	}

	public boolean getReturnGeometry() {
		return returnGeometry;
	}

	public void setReturnGeometry(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
	}

	public double getMaxAllowableOffset() {
		return maxAllowableOffset;
	}

	public void setMaxAllowableOffset(double maxAllowableOffset) {
		this.maxAllowableOffset = maxAllowableOffset;
	}

	public int getGeometryPrecision() {
		return geometryPrecision;
	}

	public void setGeometryPrecision(int geometryPrecision) {
		this.geometryPrecision = geometryPrecision;
	}

	public LayerInfo[] getDynamicLayers() {
		return dynamicLayers;
	}

	public void setDynamicLayers(LayerInfo[] dynamicLayers) {
		this.dynamicLayers = dynamicLayers;
	}

	public boolean getReturnZ() {
		return returnZ;
	}

	public void setReturnZ(boolean returnZ) {
		this.returnZ = returnZ;
	}

	public boolean getReturnM() {
		return returnM;
	}

	public void setReturnM(boolean returnM) {
		this.returnM = returnM;
	}

	public String getGdbVersion() {
		return gdbVersion;
	}

	public void setGdbVersion(String gdbVersion) {
		this.gdbVersion = gdbVersion;
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		// A LinkedHashMap keeps parameters in insertion order, so they are sent in the order they
		// are added here.
		HashMap<String, String> params = new LinkedHashMap<String, String>();
		// Null or empty search text is rejected before any other parameter is built, so no
		// parameter map is ever produced without it.
		if (searchText == null || searchText.length() == 0)
			throw new RuntimeException(
					"Search text is required for the Find task");
		params.put("searchText", searchText);
		params.put("contains", contains ? "true" : "false");

		if (searchFields != null && searchFields.length > 0) {
			// Example: fields NAME and CITY become NAME,CITY; the first flag keeps a comma off the
			// front.
			StringBuilder fields = new StringBuilder();
			boolean first = true;
			for (String field : searchFields) {
				if (!first)
					fields.append(",");
				else
					first = false;

				fields.append(field);
			}
			params.put("searchFields", fields.toString());
		}
		if (spatialReference != null)
			params.put("sr", new Integer(spatialReference.getID()).toString());

		if (layerDefs != null && !layerDefs.isEmpty()) {
			StringBuilder layerDefsstr = new StringBuilder();
			boolean first = true;

			Iterator<Map.Entry<Integer, String>> iter = layerDefs.entrySet()
					.iterator();
			while (iter.hasNext()) {
				if (!first)
					layerDefsstr.append(";");
				else
					first = false;
				Map.Entry<Integer, String> ld = iter.next();
				// Example: entries 0 to POP > 100 and 2 to TYPE = 1 give 0:POP > 100;2:TYPE = 1,
				// in the map's iteration order.
				layerDefsstr.append(ld.getKey().toString() + ":" + ld.getValue());
			}

			params.put("layerDefs", layerDefsstr.toString());
		}

		if (layerIds != null && layerIds.length > 0) {
			StringBuilder strbuilder = new StringBuilder();
			boolean first = true;
			for (int layerId : layerIds) {
				if (!first)
					strbuilder.append(",");
				else
					first = false;
				strbuilder.append(layerId);
			}
			// Example: ids 0, 2 and 5 give 0,2,5.
			params.put("layers", strbuilder.toString());
		} else
			// search all layers
			params.put("layers", "");
		params.put("returnGeometry", returnGeometry ? "true" : "false");
		// Double's toString formats the value, so 2.5 is sent as 2.5 and 10 as 10.0.
		if (!Double.isNaN(maxAllowableOffset))
			params.put("maxAllowableOffset", new Double(maxAllowableOffset)
					.toString());

		// The default -1 leaves the parameter out, while 0 is sent.
		if (geometryPrecision > -1)
			params.put("geometryPrecision", new Integer(geometryPrecision)
					.toString());

		if (dynamicLayers != null && dynamicLayers.length > 0) {
			// Each layer's own JSON is joined with commas inside brackets, forming a JSON array
			// such as [a,b] for two layers.
			StringBuilder strbuilder = new StringBuilder("[");

			boolean first = true;
			for (LayerInfo layer : dynamicLayers) {
				if (!first)
					strbuilder.append(",");
				else
					first = false;
				strbuilder.append(layer.toJson());
			}
			strbuilder.append(']');
			params.put("dynamicLayers", strbuilder.toString());
		}
		params.put("returnZ", returnZ ? "true" : "false");
		params.put("returnM", returnM ? "true" : "false");
		// This key is always present in the map, holding null when no version is set.
		params.put("gdbVersion", gdbVersion);
		return params;
	}

	@Override
	public boolean validate() {
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the superclass hash and folds in each option with the usual multiply-by-31
		// pattern; booleans add 1231 for true and 1237 for false, as Boolean.hashCode does.
		int result = super.hashCode();
		result = prime * result + (contains ? 1231 : 1237);
		result = prime * result + ((gdbVersion == null) ? 0 : gdbVersion.hashCode());
		result = prime * result + geometryPrecision;
		result = prime * result + ((layerDefs == null) ? 0 : layerDefs.hashCode());
		result = prime * result + Arrays.hashCode(layerIds);
		long temp;
		temp = Double.doubleToLongBits(maxAllowableOffset);
		// The double is hashed by folding its 64 bits into 32, matching Double.hashCode, so all
		// NaN offsets hash alike.
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime
				* result
				+ ((spatialReference == null) ? 0 : spatialReference.getID());
		result = prime * result + (returnGeometry ? 1231 : 1237);
		result = prime * result + (returnM ? 1231 : 1237);
		result = prime * result + (returnZ ? 1231 : 1237);
		result = prime * result + Arrays.hashCode(searchFields);
		result = prime * result
				+ ((searchText == null) ? 0 : searchText.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The superclass comparison must pass before any field here is compared.
		if (!super.equals(obj))
			return false;
		// Requires an exact class match, not instanceof, so a subclass instance never equals a
		// FindParameters.
		if (getClass() != obj.getClass())
			return false;
		FindParameters other = (FindParameters) obj;
		if (contains != other.contains)
			return false;
		if (gdbVersion == null) {
			if (other.gdbVersion != null)
				return false;
		} else if (!gdbVersion.equals(other.gdbVersion))
			return false;
		if (geometryPrecision != other.geometryPrecision)
			return false;
		if (layerDefs == null) {
			if (other.layerDefs != null)
				return false;
		} else if (!layerDefs.equals(other.layerDefs))
			return false;
		if (!Arrays.equals(layerIds, other.layerIds))
			return false;
		// Comparing bit patterns makes two NaN offsets equal, which == on doubles would not.
		if (Double.doubleToLongBits(maxAllowableOffset) != Double
				.doubleToLongBits(other.maxAllowableOffset))
			return false;
		if (spatialReference == null) {
			if (other.spatialReference != null)
				return false;
		} else if (!spatialReference.equals(other.spatialReference))
			return false;
		if (returnGeometry != other.returnGeometry)
			return false;
		if (returnM != other.returnM)
			return false;
		if (returnZ != other.returnZ)
			return false;
		if (!Arrays.equals(searchFields, other.searchFields))
			return false;
		if (searchText == null) {
			if (other.searchText != null)
				return false;
		} else if (!searchText.equals(other.searchText))
			return false;
		return true;
	}
}
