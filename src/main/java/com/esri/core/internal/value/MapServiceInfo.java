/*
 * Holds a map service description read from the service's JSON. fromJson walks one JSON object
 * field by field into the package fields, delegating nested values to the parsers of
 * SpatialReference, LayerInfo2, TableInfo, TileInfo and TimeInfo. Most getters return stored
 * values, but getSpatialReference falls back to the tile info for image services and
 * getInitialExtent projects the stored extent into the service's spatial reference. equals and
 * hashCode cover the same set of fields, including the service URL.
 */
package com.esri.core.internal.value;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.TimeInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * <p>
 * MapServiceInfo class provides various information about a map service, read
 * from the service's JSON description.
 * 
 */

public class MapServiceInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	String serviceDescription;

	String mapName;

	String description;

	String copyrightText;

	/**
	 * Null when the JSON has no layers array; getLayers then returns null instead of an empty
	 * array.
	 */
	List<LayerInfo2> layers;

	List<TableInfo> tables;

	SpatialReference spatialReference;

	boolean singleFusedMapCache;

	TileInfo tileInfo;

	Envelope initialExtent;

	/**
	 * Spatial reference carried by the initialExtent JSON, which may differ from the service's
	 * own; getInitialExtent projects from it.
	 */
	SpatialReference extentSpatialReference;

	MapGeometry fullExtent;

	String units;

	String supportedImageFormatTypes;

	String serviceUrl;

	String capabilities;

	int maxRecordCount;

	boolean supportsDynamicLayers;

	TimeInfo timeInfo;

	/**
	 * NaN marks a scale that the JSON did not supply.
	 */
	double minScale = Double.NaN;
	double maxScale = Double.NaN;

	public MapServiceInfo(String url)
	{
		this.serviceUrl = url;
	}

	/**
	 * Gets the service description
	 * 
	 * @return service description
	 */
	public String getServiceDescription()
	{
		return serviceDescription;
	}

	/**
	 * Gets the name of the map service
	 * 
	 * @return name of the map service
	 */
	public String getMapName()
	{
		return mapName;
	}

	/**
	 * Gets the description of the map service
	 * 
	 * @return description of the map service
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Gets copyright text of the map service
	 * 
	 * @return copyright text
	 */
	public String getCopyrightText()
	{
		return copyrightText;
	}

	/**
	 * Gets an array of the layers in the map service
	 * 
	 * @return array of the layers in the map service
	 */
	public LayerInfo2[] getLayers()
	{
		// A new array is built on every call, so writes to it do not reach the stored list.
		return layers == null ? null : layers
				.toArray(new LayerInfo2[0]);
	}

	/**
	 * Gets an array of tables in the map service
	 * 
	 * @return array of tables in the map service
	 */
	public TableInfo[] getTables()
	{
		return tables == null ? null : tables
				.toArray(new TableInfo[0]);
	}

	/**
	 * Gets the spatial reference of the map service
	 * 
	 * @return spatial reference of the map service
	 */
	public SpatialReference getSpatialReference()
	{
		// The fallback applies only when no spatial reference was read and the URL ends in
		// "imageserver" in any case, e.g. ".../ImageServer"; serviceUrl must then be non-null.
		if (spatialReference == null && tileInfo != null && 
			serviceUrl.toLowerCase().endsWith("imageserver"))
		{
			return tileInfo.spatialReference;
		}
		return spatialReference;
	}

	/**
	 * Gets a value indicating whether the map service uses a single fused
	 * map cache
	 * 
	 * @return true if the map service uses a single fused map cache
	 */
	public boolean isSingleFusedMapCache()
	{
		return singleFusedMapCache;
	}

	/**
	 * Gets the tile information for the map service
	 * 
	 * @return tile information for the map service
	 */
	public TileInfo getTileInfo()
	{
		return tileInfo;
	}

	/**
	 * Gets the resolution levels of the map service, taken from its tile
	 * information
	 * 
	 * @return resolution levels, or null when the service has no tile levels
	 */
	public ResolutionInfo getResolutionInfo()
	{
		if (tileInfo == null || tileInfo.lods == null)
		{
			return null;
		}
		return new ResolutionInfo(tileInfo.lods);
	}

	/**
	 * Gets the initial extent of the map service, projected to the service's
	 * spatial reference when it differs from the extent's
	 * 
	 * @return initial extent of the map service
	 */
	public Envelope getInitialExtent()
	{
		Envelope env = initialExtent;
		if (initialExtent == null) {
			return null;
		}

		// Empty envelopes are returned as stored, without projection.
		if (initialExtent.isEmpty()) {
			return env;
		}

		// With a service spatial reference, the extent is projected from its own reference into
		// the service's only when JsonUtils.isSameSpatialReference reports them different.
		if (spatialReference != null)
		{
			if (extentSpatialReference != null &&
				!JsonUtils.isSameSpatialReference(spatialReference, extentSpatialReference))
			{
				// Projection returns a new envelope; the stored initialExtent stays in its
				// original reference, so each call projects again.
				env = (Envelope) GeometryEngine.project(initialExtent, extentSpatialReference, spatialReference);
			}
		}
		else
		{
			// Without a service spatial reference the full extent's reference is the target;
			// without a full extent the stored extent is returned.
			if (fullExtent != null && fullExtent.getSpatialReference() != null && extentSpatialReference != null &&
				!JsonUtils.isSameSpatialReference(fullExtent.getSpatialReference(), extentSpatialReference))
			{
				env = (Envelope) GeometryEngine.project(initialExtent, extentSpatialReference, fullExtent.getSpatialReference());
			}
		}
		
		return env;
	}

	/**
	 * Gets full extent of the map service
	 * 
	 * @return full extent of the map service
	 */
	public Envelope getFullExtent()
	{
		// The full extent's geometry is cast to Envelope, so the JSON's fullExtent must describe
		// an envelope.
		return fullExtent == null ? null : (Envelope) fullExtent.getGeometry();
	}

	/**
	 * Gets the spatial reference of the initial extent, or the service's
	 * spatial reference when none was read.
	 */
	public SpatialReference getEffectiveSpatialReference()
	{
		// The extent's reference is preferred; the service's reference is used only when the
		// extent carried none.
		return extentSpatialReference == null ? spatialReference
				: extentSpatialReference;
	}

	/**
	 * Sets the spatial reference of the initial extent.
	 */
	public void setExtentSpatialReference(SpatialReference extentSpatialReference)
	{
		this.extentSpatialReference = extentSpatialReference;
	}

	/**
	 * Gets the units of the map service
	 * 
	 * @return units of the map service
	 */
	public String getUnits()
	{
		return units;
	}

	/**
	 * Gets the map service endpoint URL
	 * 
	 * @return the map service endpoint URL
	 */
	public String getServiceUrl()
	{
		return serviceUrl;
	}

	void setServiceUrl(String serviceUrl)
	{
		this.serviceUrl = serviceUrl;
	}

	public String getSupportedImageFormatTypes()
	{
		return supportedImageFormatTypes;
	}

	public int getMaxRecordCount()
	{
		return maxRecordCount;
	}

	public boolean isSupportsDynamicLayers()
	{
		return supportsDynamicLayers;
	}

	public TimeInfo getTimeInfo()
	{
		return timeInfo;
	}

	public double getMinScale()
	{
		return minScale;
	}

	public double getMaxScale()
	{
		return maxScale;
	}

	public static MapServiceInfo fromJson(JsonParser jsonParser, String serviceUrl)
			throws Exception
	{
		// Precondition: the parser must sit on the object's START_OBJECT; otherwise null is
		// returned and no token is consumed.
		if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT)
			return null;

		MapServiceInfo mapServiceInfo = new MapServiceInfo(serviceUrl);

		while (jsonParser.nextToken() != JsonToken.END_OBJECT)
		{
			// Each pass reads the field name, then advances onto its value so every branch reads
			// the value token.
			String name = jsonParser.getCurrentName();
			jsonParser.nextToken();
			if ("serviceDescription".equals(name))
			{
				mapServiceInfo.serviceDescription = jsonParser.getText();
			} else if ("mapName".equals(name))
			{
				mapServiceInfo.mapName = jsonParser.getText();
			} else if ("description".equals(name))
			{
				mapServiceInfo.description = jsonParser.getText();
			} else if ("copyrightText".equals(name))
			{
				mapServiceInfo.copyrightText = jsonParser.getText();
			} else if ("spatialReference".equals(name))
			{
				// The nested parser consumes the whole spatialReference object.
				mapServiceInfo.spatialReference = SpatialReference
						.fromJson(jsonParser);
			} else if ("singleFusedMapCache".equals(name))
			{
				mapServiceInfo.singleFusedMapCache = jsonParser
						.getBooleanValue();
			} else if ("units".equals(name))
			{
				mapServiceInfo.units = jsonParser.getText();
			} else if ("supportedImageFormatTypes".equals(name))
			{
				mapServiceInfo.supportedImageFormatTypes = jsonParser.getText();
			} else if ("fullExtent".equals(name))
			{
				mapServiceInfo.fullExtent = JsonUtils.readMapGeometry(jsonParser);
			} else if ("initialExtent".equals(name))
			{
				// Both the extent and its spatial reference are set only when a geometry was read,
				// so they stay consistent with each other.
				MapGeometry mg = JsonUtils.readMapGeometry(jsonParser);
				if (mg != null)
				{
					mapServiceInfo.initialExtent = (Envelope) mg.getGeometry();
					mapServiceInfo.extentSpatialReference = mg.getSpatialReference();
				}
			} else if ("layers".equals(name))
			{
				// The list is created only for an array value; a JSON null leaves layers null.
				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY)
				{
					mapServiceInfo.layers = new ArrayList<LayerInfo2>();

					// Each element is handed over on its own START_OBJECT, and LayerInfo2.fromJson
					// must stop on that element's END_OBJECT for this loop to stay in step.
					while (jsonParser.nextToken() != JsonToken.END_ARRAY)
					{
						mapServiceInfo.layers.add(LayerInfo2
								.fromJson(jsonParser));
					}
				}
			} else if ("tables".equals(name))
			{
				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY)
				{
					mapServiceInfo.tables = new ArrayList<TableInfo>();

					while (jsonParser.nextToken() != JsonToken.END_ARRAY)
					{
						mapServiceInfo.tables
								.add(TableInfo.fromJson(jsonParser));
					}
				}
			} else if ("tileInfo".equals(name))
			{
				mapServiceInfo.tileInfo = TileInfo.fromJson(jsonParser);
			} else if ("capabilities".equals(name))
			{
				mapServiceInfo.capabilities = jsonParser.getText();
			} else if ("maxRecordCount".equals(name))
			{
				mapServiceInfo.maxRecordCount = jsonParser.getIntValue();
			} else if ("supportsDynamicLayers".equals(name))
			{
				mapServiceInfo.supportsDynamicLayers = jsonParser.getBooleanValue();
			} else if ("timeInfo".equals(name))
			{
				mapServiceInfo.timeInfo = TimeInfo.fromJson(jsonParser);
			} else if ("minScale".equals(name))
			{
				mapServiceInfo.minScale = jsonParser.getDoubleValue();
			} else if ("maxScale".equals(name))
			{
				mapServiceInfo.maxScale = jsonParser.getDoubleValue();
			} else
			{
				// Unknown fields are skipped together with any nested object or array.
				jsonParser.skipChildren();
				continue;
			}
		}

		// On return the parser sits on the object's END_OBJECT.
		return mapServiceInfo;
	}

	@Override
	public String toString()
	{
		// Layers and tables go through getLayers and getTables, so absent lists print as "null".
		return "MapServer [serviceDescription=" + serviceDescription
				+ ", mapName=" + mapName + ", description=" + description
				+ ", copyrightText=" + copyrightText + ", layers="
				+ Arrays.toString(getLayers()) + ", tables="
				+ Arrays.toString(getTables()) + ", spatialReference="
				+ spatialReference + ", singleFusedMapCache="
				+ singleFusedMapCache + ", tileInfo=" + tileInfo
				+ ", initialExtent=" + initialExtent + ", fullExtent="
				+ fullExtent + ", units=" + units
				+ ", supportedImageFormatTypes=" + supportedImageFormatTypes 
				+ ", timeInfo=" + timeInfo + "]";
	}

	/**
	 * Hashes the same fields that equals compares; capabilities, maxRecordCount,
	 * supportsDynamicLayers, the scales and extentSpatialReference take part in neither.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((copyrightText == null) ? 0 : copyrightText.hashCode());
		result = prime * result
				+ ((description == null) ? 0 : description.hashCode());
		result = prime * result
				+ ((fullExtent == null) ? 0 : fullExtent.hashCode());
		result = prime * result
				+ ((initialExtent == null) ? 0 : initialExtent.hashCode());
		result = prime * result + ((layers == null) ? 0 : layers.hashCode());
		result = prime * result + ((mapName == null) ? 0 : mapName.hashCode());
		result = prime
				* result
				+ ((serviceDescription == null) ? 0 : serviceDescription
						.hashCode());
		// True and false contribute the fixed primes 1231 and 1237.
		result = prime * result + (singleFusedMapCache ? 1231 : 1237);
		result = prime
				* result
				+ ((spatialReference == null) ? 0 : spatialReference.hashCode());
		result = prime
				* result
				+ ((supportedImageFormatTypes == null) ? 0
						: supportedImageFormatTypes.hashCode());
		result = prime * result + ((tables == null) ? 0 : tables.hashCode());
		result = prime * result
				+ ((tileInfo == null) ? 0 : tileInfo.hashCode());
		result = prime * result + ((units == null) ? 0 : units.hashCode());
		result = prime * result
				+ ((serviceUrl == null) ? 0 : serviceUrl.hashCode());
		result = prime * result + ((timeInfo == null) ? 0 : timeInfo.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so an instance of a subclass never equals a plain
		// MapServiceInfo.
		if (getClass() != obj.getClass())
			return false;
		MapServiceInfo other = (MapServiceInfo) obj;
		if (copyrightText == null)
		{
			if (other.copyrightText != null)
				return false;
		} else if (!copyrightText.equals(other.copyrightText))
			return false;
		if (description == null)
		{
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (fullExtent == null)
		{
			if (other.fullExtent != null)
				return false;
		} else if (!fullExtent.equals(other.fullExtent))
			return false;
		if (initialExtent == null)
		{
			if (other.initialExtent != null)
				return false;
		} else if (!initialExtent.equals(other.initialExtent))
			return false;
		if (layers == null)
		{
			if (other.layers != null)
				return false;
		} else if (!layers.equals(other.layers))
			return false;
		if (mapName == null)
		{
			if (other.mapName != null)
				return false;
		} else if (!mapName.equals(other.mapName))
			return false;
		if (serviceDescription == null)
		{
			if (other.serviceDescription != null)
				return false;
		} else if (!serviceDescription.equals(other.serviceDescription))
			return false;
		if (singleFusedMapCache != other.singleFusedMapCache)
			return false;
		if (spatialReference == null)
		{
			if (other.spatialReference != null)
				return false;
		} else if (!spatialReference.equals(other.spatialReference))
			return false;
		if (supportedImageFormatTypes == null)
		{
			if (other.supportedImageFormatTypes != null)
				return false;
		} else if (!supportedImageFormatTypes
				.equals(other.supportedImageFormatTypes))
			return false;
		if (tables == null)
		{
			if (other.tables != null)
				return false;
		} else if (!tables.equals(other.tables))
			return false;
		if (tileInfo == null)
		{
			if (other.tileInfo != null)
				return false;
		} else if (!tileInfo.equals(other.tileInfo))
			return false;
		if (units == null)
		{
			if (other.units != null)
				return false;
		} else if (!units.equals(other.units))
			return false;
		if (serviceUrl == null)
		{
			if (other.serviceUrl != null)
				return false;
		} else if (!serviceUrl.equals(other.serviceUrl))
			return false;
		if (timeInfo == null)
		{
			if (other.timeInfo != null)
				return false;
		} else if (!timeInfo.equals(other.timeInfo))
			return false;
		return true;
	}

	/**
	 * Raw capabilities text from the JSON, null when absent.
	 */
	public String getCapabilities() {
		return capabilities;
	}
}
