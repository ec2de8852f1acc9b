package com.esri.map;

import com.esri.core.internal.tasks.service.LayerInfoTask;
import com.esri.core.internal.value.LayerInfo2;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.portal.WebMapPopupInfo;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;

/**
 * Popup configuration that also answers field, type and renderer questions from the service layer
 * metadata. Every such query returns null, or -1 for the id, until fetchLayerInfo has loaded that
 * metadata.
 */
public class ArcGISPopupInfo extends PopupInfo {

	boolean webMapFeatureCollection = false;
	
	LayerInfo2 serviceLayerInfo;
	/**
	 * Set only by the web map constructor. It is the URL getPopupInfo passes to fetchLayerInfo.
	 */
	String webMapLayerUrl;
	
	public ArcGISPopupInfo(WebMapPopupInfo webMapPopupInfo) {
		super(webMapPopupInfo.getPopupInfo());
		webMapLayerUrl = webMapPopupInfo.getLayerUrl();
	}
	
	public ArcGISPopupInfo(PopupInfo popupInfo) {
		super(popupInfo);
	}
	
	/**
	 * This method gets the field from service info.
	 * 
	 * @param fieldName
	 *            name of the field
	 * @return {@link Field} type of the field
	 */
	public Field getField(String fieldName) {
		if (serviceLayerInfo == null)
			return null;
		else
			return serviceLayerInfo.getField(fieldName
					.toLowerCase());

	}

	/**
	 * This method gets the feature type from service info.
	 * 
	 * @param subType
	 *            code of the feature type
	 * @return {@link FeatureType} the feature type
	 */
	public FeatureType getType(String subType) {

		if (serviceLayerInfo == null)
			return null;
		else
			return serviceLayerInfo
					.getFeatureType(subType);
	}

	/**
	 * This method gets the name of the type ID field.
	 * 
	 * @return {@link String} name of the type ID field
	 */
	public String getTypeIdField() {

		if (serviceLayerInfo == null)
			return null;
		else
			return serviceLayerInfo.getTypeIdField();
	}
	
	/**
	 * This method gets layer name.
	 * 
	 * @return {@link String} layer name
	 */
	public String getLayerName() {

		if (serviceLayerInfo == null)
			return null;
		else
			return serviceLayerInfo.getName();
	}
	
	/**
	 * This method gets layer id.
	 * 
	 * @return int layer id, or -1 if not available
	 */
	public int getLayerId() {
		if(serviceLayerInfo == null)
			return -1;
		else
			return serviceLayerInfo.getId();
	}
	
	/**
	 * This method gets layer URL.
	 * 
	 * @return {@link String} layer URL
	 */
	public String getLayerUrl() {
		if(serviceLayerInfo == null)
			return null;
		else
			return serviceLayerInfo.getUrl();
	}
	
	/**
	 * This method gets the name of the object ID field.
	 * 
	 * @return {@linkplain String} object ID field name
	 */
	public String getObjectIdField() {

		if (serviceLayerInfo == null)
			return null;
		else
			return serviceLayerInfo.getObjectIdField();
	}

	/**
	 * Get editing fields info.
	 * 
	 * @return EditFieldsInfo the fields information for editing
	 */
	public EditFieldsInfo getEditFieldsInfo() {
		return serviceLayerInfo == null? null : serviceLayerInfo.getEditFieldsInfo();
	}
	
	/**
	 * Indicates if a PopupInfo is part of a Feature Collection.
	 * 
	 * @return A boolean indicating if the PopupInfo for a layer is part of a
	 *         Feature Collection or not.
	 */
	public boolean isWebMapFeatureCollection() {
		return webMapFeatureCollection;
	}
	
	/**
	 * Sets a PopupInfo to be part of Feature Collection or not.
	 * 
	 * @param webMapFeatureCollection
	 *            boolean to be set as to whether a PopupInfo for a layer to be
	 *            part of a Feature Collection or not.
	 */
	public void setWebMapFeatureCollection(boolean webMapFeatureCollection) {
		this.webMapFeatureCollection = webMapFeatureCollection;
	}

	/**
	 * This method returns all feature types.
	 * 
	 * @return {@link FeatureType[]} types array of FeatureType
	 * 
	 */
	public FeatureType[] getTypes() {
		FeatureType[] types = null;
		
		if(serviceLayerInfo != null && serviceLayerInfo.getFeatureTypes() != null){
			// Returns a copy of the array, so callers can reorder or clear it without changing the
			// service metadata.
			types = new FeatureType[serviceLayerInfo.getFeatureTypes().length];
			System.arraycopy(serviceLayerInfo.getFeatureTypes(), 0, types, 0, serviceLayerInfo.getFeatureTypes().length);
		}
		
		return types;
	}
	
	public Symbol createSymbolFromTemplate(FeatureTemplate template) {
		Symbol symbol = null;
		
		if(serviceLayerInfo != null && serviceLayerInfo.getDrawingInfo() != null && serviceLayerInfo.getDrawingInfo().getRenderer() != null) {
			Graphic graphic = null;
			Renderer renderer = null;
			
			// A template whose prototype cannot be used to build a Graphic yields a null symbol
			// instead of an exception.
			try {
				graphic = new Graphic(null, null, template.getPrototype(), null);
				renderer = serviceLayerInfo.getDrawingInfo().getRenderer();

			} catch (ClassCastException javaIsAwesome) {
			}
			
			if(renderer != null && graphic != null) {
				symbol = renderer.getSymbol(graphic);
			}
		}
		
		return symbol;
	}
	
	/**
	 * Runs synchronously on the calling thread. Scale limits are copied from the loaded metadata,
	 * and a failure leaves the previous metadata and scales in place.
	 */
	public void fetchLayerInfo(String url, UserCredentials userCredentials) throws Exception {
		LayerInfoTask layerInfoQuery = new LayerInfoTask(url, userCredentials);
		serviceLayerInfo = layerInfoQuery.execute();
		
		setMinScale(serviceLayerInfo.getMinScale());
		setMaxScale(serviceLayerInfo.getMaxScale());
	}

}
