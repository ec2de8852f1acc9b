package com.esri.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.catalog.CatalogException;
import com.esri.core.internal.io.handler.CredentialsManager;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.TokenRequest;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.b.WmsCrs;
import com.esri.core.internal.tasks.b.WmsLayer;
import com.esri.core.internal.tasks.b.WmsService;
import com.esri.core.internal.tasks.service.ServiceMetadataTask;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.value.DrawingInfo;
import com.esri.core.internal.value.MapServiceInfo;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Bookmark;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.WebMapQuery;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.WebMapLayer;
import com.esri.core.portal.WebMapPopupInfo;
import com.esri.core.portal.WebMapSubLayer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents a web map within an application. The web map can be instantiated using a web map item id, a portal
 * item or the URL of a web map.
 */
public class WebMap implements WebMapLayerLoader {
	/**
	 * Holds the layer definition values parsed from JSON.
	 */
	class LayerDefinition {
		private int id;
		private String definitionExpression;
		private double minScale = Double.NaN;
		private double maxScale = Double.NaN;
		private DrawingInfo drawingInfo;

		/**
		 * Expects the parser on a START_OBJECT. Parse failures are printed and leave the remaining
		 * fields at their defaults: id 0, NaN scales, null expression and drawing info.
		 */
		public LayerDefinition(JsonParser parser) {
			try {
				if (JsonUtils.isStartObject(parser)) {
					while (parser.nextToken() != JsonToken.END_OBJECT) {
						String name = parser.getCurrentName();
						// Moves from the field name to its value.
						parser.nextToken();
						if ("id".equals(name))
							id = parser.getIntValue();
						else if ("definitionExpression".equals(name))
							definitionExpression = parser.getText();
						else if ("minScale".equals(name))
							minScale = parser.getDoubleValue();
						else if ("maxScale".equals(name))
							maxScale = parser.getDoubleValue();
						else if ("drawingInfo".equals(name)) {
							drawingInfo = DrawingInfo.fromJson(parser);
						} else {
							// Unknown fields are skipped whole, including nested objects and
							// arrays.
							parser.skipChildren();
						}
					}
				}
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Get the layer id.
		 * 
		 * @return int
		 */
		public int getId() {
			return id;
		}

		/**
		 * Get the definition expression.
		 * 
		 * @return String
		 */
		public String getDefinitionExpression() {
			return definitionExpression;
		}

		/**
		 * Get the minimum scale.
		 * 
		 * @return double
		 */
		public double getMinScale() {
			return minScale;
		}

		/**
		 * Get the max scale.
		 * 
		 * @return double
		 */
		public double getMaxScale() {
			return maxScale;
		}

		/**
		 * Get the drawing info.
		 * 
		 * @return DrawingInfo
		 */
		public DrawingInfo getDrawingInfo() {
			return drawingInfo;
		}
	}

	/**
	 * Used internally to set the initial extent to the loaded webmap.
	 */
	private class MapReadyListener extends MapEventListenerAdapter {
		@Override
		public void mapReady(final MapEvent event) {
			applyInitialExtent((JMap) event.getSource());

			for (Layer layer : layers) {
				if (layer instanceof KMLLayer) {
					// KML layers get the map's spatial reference as their default, which is only
					// known once the map is ready.
					layer.setDefaultSpatialReference(((JMap) event.getSource()).getSpatialReference());
				}
			}

			// Queued on the Swing event thread so the remaining layers are added after mapReady
			// returns. The sublist skips index 0 because that layer is already in the map.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					((JMap) event.getSource()).getLayers().addAll(layers.subList(Math.min(1, layers.size()), layers.size()));
				}
			});
		}
	};

	private boolean initialized = false;
	private LayerList layers = new LayerList();
	private com.esri.core.portal.WebMap portalWebMap;
	private MapReadyListener mapListener = new MapReadyListener();
	private URL url;
	private SpatialReference spatialReference;
	private Envelope fullExtent;
	private String portalHost;
	private HashMap<Integer, LayerDefinition> layerDefinitions;
	private String itemId;
	private Portal portal;
	private final OnWebMapLoadListener loadListener;
	private String bingKey;
	private CredentialsManager identityManager;

	/**
	 * Constructs an instance of the WebMap class from a PortalItem. The PortalItem will be associated with the
	 * parent portal.
	 *
	 * @param item
	 *            Item representing the web map.
	 */
	public WebMap(PortalItem item) {
		this(item, (OnWebMapLoadListener) null);
	}

	/**
	 * Construct an instance of the web map from the item id on the given parent portal.
	 *
	 * @param itemId
	 *            The id of the web map
	 * @param portal
	 *            The parent portal which contains the web map
	 */
	public WebMap(String itemId, Portal portal) {
		this(itemId, portal, (OnWebMapLoadListener) null);
	}

	/**
	 * @param url
	 *            Url of the WebMap Service
	 */
	public WebMap(URL url) {
		this(url, (OnWebMapLoadListener) null);
	}

	/**
	 * Construct an instance of the web map from the item id of a web map on ArcGIS Online.
	 * 
	 * @param webMapId
	 *            The id of the web map
	 * @throws MalformedURLException
	 *             If the URL is incorrect
	 */
	public WebMap(String webMapId) throws MalformedURLException {
		// The id is appended to the ArcGIS Online item page URL as given.
		this(new URL("https://www.arcgis.com/home/item.html?id=" + webMapId), (OnWebMapLoadListener) null);
	}

	/**
	 * Constructs an instance of the WebMap class from a PortalItem. The PortalItem will be associated with the
	 * parent portal.
	 *
	 * @param item
	 *            Item representing the web map.
	 * @param listener
	 *            The result listener to call back on when there is an error
	 */
	public WebMap(PortalItem item, OnWebMapLoadListener listener) {
		if (item != null) {
			this.itemId = item.getItemId();
			this.portal = item.getPortal();
			this.portalHost = portal.getUrl().substring(portal.getUrl().indexOf("//") + 2);
		}
		this.loadListener = listener;
	}

	/**
	 * Construct an instance of the web map from the item id on the given parent portal.
	 *
	 * @param webMapId
	 *            The id of the web map
	 * @param portal
	 *            The parent portal which contains the web map
	 * @param listener
	 *            The result listener to call back on when there is an error
	 */
	public WebMap(String webMapId, Portal portal, OnWebMapLoadListener listener) {
		this.itemId = webMapId;
		this.portal = portal;
		this.portalHost = this.portal.getUrl().substring(this.portal.getUrl().indexOf("//") + 2);
		this.loadListener = listener;

		try {
			// Item URL under the portal's sharing endpoint.
			this.url = new URL(this.portal.findSharingUrl() + "/content/items/" + webMapId);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param url
	 *            Url of the WebMap Service
	 * @param listener
	 *            The result listener to call back on when there is an error
	 */
	public WebMap(URL url, OnWebMapLoadListener listener) {
		this.url = url;
		this.portalHost = this.url.getHost();

		int port = this.url.getPort();
		// getPort returns -1 when the URL names no port. An explicit port is kept, e.g. host:8080.
		if (port > -1)
			portalHost += ":" + port;

		this.loadListener = listener;
	}

	/**
	 * Construct an instance of the web map from the item id of a web map on ArcGIS Online.
	 *
	 * @param webMapId
	 *            The id of the web map
	 * @param listener
	 *            The result listener to call back on when there is an error
	 * @throws MalformedURLException
	 *             If the URL is incorrect
	 */
	public WebMap(String webMapId, OnWebMapLoadListener listener) throws MalformedURLException {
		this(new URL("https://www.arcgis.com/home/item.html?id=" + webMapId), listener);
	}

	/**
	 * Returns The Bing API Key used for loading the web map.
	 *
	 * @return Bing API Key
	 */
	public String getBingKey() {
		return bingKey;
	}

	/**
	 * The Bing API Key used for loading the web map.
	 *
	 * @param bingKey
	 *            The Bing API Key
	 */
	public void setBingKey(String bingKey) {
		this.bingKey = bingKey;
	}

	/**
	 * Populate the JMap with the web map.
	 * 
	 * @param map
	 *            the JMap to load the web map into
	 * @throws Exception
	 *             If loading the web map fails
	 */
	public void initializeMap(JMap map) throws Exception {
		loadMap(map);
	}

	/**
	 * Populate the JMap with the web map providing web map with credentials to use when loading layers
	 *
	 * @param map
	 *            the JMap to load the web map into
	 * @param uname
	 *            the username to use
	 * @param pwd
	 *            the password to use
	 * @throws Exception
	 *             If loading the web map fails
	 */
	public void initializeMap(JMap map, String uname, String pwd) throws Exception {
		// Does nothing if already initialized or the map is null.
		if (!this.initialized && map != null)
			loadMapWithCredentials(map, uname, pwd);
	}

	/**
	 * Asynchronously populate the JMap with the web map.
	 *
	 * @param map
	 *            the JMap to load the web map into
	 */
	public void initializeMapAsync(final JMap map) {
		// Runs on the shared request executor. Failures are only printed, and the caller gets no
		// notice.
		TaskExecutors.requestExecutor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					initializeMap(map);
				} catch (CatalogException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Asynchronously populate the JMap with the web map using provided credentials.
	 *
	 * @param map
	 *            The JMap to load the web map into
	 * @param uname
	 *            the username to use
	 * @param pwd
	 *            the password to use
	 */
	public void initializeMapAsync(final JMap map, final String uname, final String pwd) {
		TaskExecutors.requestExecutor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					initializeMap(map, uname, pwd);
				} catch (CatalogException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	LayerList getLayerList() {
		return this.layers;
	}

	/**
	 * Get the credentials specified to log into the ArcGIS server to access the web map.
	 *
	 * @return The login credentials.
	 */
	public UserCredentials getCredentials() {
		UserCredentials credentials = null;
		if (this.portalWebMap != null)
			credentials = this.portalWebMap.getCredentials();
		
		return credentials;
	}

	/**
	 * Get the initial extent specified in the web map.
	 *
	 * @return the initial extent
	 */
	public Envelope getInitExtent() {
		// Before loading this is an empty Envelope, not null.
		Envelope initlExtent = new Envelope();
		if (this.portalWebMap != null) {
			initlExtent = this.portalWebMap.getInitExtent();
		}
		return initlExtent;
	}

	/**
	 * Get the PortalItem
	 *
	 * @return the PortalItem.
	 */
	public PortalItem getInfo() {
		PortalItem portalItem = null;
		if (this.portalWebMap != null) {
			portalItem = this.portalWebMap.getInfo();
		}
		return portalItem;
	}

	/**
	 * Get the predefined bookmarks.
	 *
	 * @return A list of predefined bookmarks.
	 */
	public List<Bookmark> getBookmarks() {
		List<Bookmark> bookmarks = new ArrayList<Bookmark>();
		if ((this.portalWebMap != null) && (this.portalWebMap.getBookmarks() != null)) {
			bookmarks.addAll(this.portalWebMap.getBookmarks());
		}
		return bookmarks;
	}

	/**
	 * Get the predefined queries.
	 *
	 * @return A list of predefined queries.
	 */
	public List<WebMapQuery> getPredifinedQueries() {
		List<WebMapQuery> queries = new ArrayList<WebMapQuery>();
		if (this.portalWebMap != null) {
			queries.addAll(this.portalWebMap.getPredefinedQueries());
		}
		return queries;
	}

	/**
	 * Get the WebMap version string.
	 *
	 * @return Version of web map.
	 */
	public String getVersion() {
		// Before loading this is an empty string.
		String version = "";
		if (this.portalWebMap != null) {
			version = this.portalWebMap.getVersion();
		}
		return version;
	}

	void loadMapWithCredentials(final JMap targetMap, String uname, String pwd) throws Exception {
		if (!initialized) {
			if (portal != null) {
				UserCredentials credentials = portal.getCredentials();
				if (credentials == null)
					credentials = new UserCredentials();
				if (credentials != null) {
					credentials.setUserAccount(uname, pwd);
					// The portal hands out copies of its credentials, so the account goes to a
					// portal made with them.
					portal = new Portal(portal.getUrl(), portal.findSharingUrl(), credentials);
					loadMap(targetMap);
				}
			} else if (url != null) {
				// Loading continues on the callback. The failed flag keeps layers from being built
				// after an error was reported.
				com.esri.core.portal.WebMap.newInstance(url, uname, pwd, new CallbackListener<com.esri.core.portal.WebMap>() {
					private boolean failed = false;

					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
						failed = true;
					}

					@Override
					public void onCallback(com.esri.core.portal.WebMap webMap) {
						if (!failed)
							initializeLayers(targetMap, webMap);
					}
				});
			}
		}
	}

	void loadMap(final JMap map) throws Exception {
		if (!initialized) {
			if (itemId != null && portal != null) {
				CredentialsManager iManager = this.getIdentityManager();

				// Portal credentials are registered only if the identity manager has none for the
				// portal URL yet.
				if (!iManager.hasCredentials(portal.getUrl())) {
					iManager.putCredentials(portal.getUrl(), portal.getCredentials());
				}

				com.esri.core.portal.WebMap portalWebMap = com.esri.core.portal.WebMap.newInstance(itemId, portal);
				initializeLayers(map, portalWebMap);
			} else if (url != null) {
				com.esri.core.portal.WebMap.newInstance(url, null, null, new CallbackListener<com.esri.core.portal.WebMap>() {
					private boolean failed = false;

					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
						failed = true;
					}

					@Override
					public void onCallback(com.esri.core.portal.WebMap webMap) {
						if (!failed)
							initializeLayers(map, webMap);
					}
				});
			}
		}
	}

	private void addLayer(WebMapLayer l) {
		switch (l.getType()) {
		case ARCGIS:
			addArcGISLayer(l);
			break;
		case WMS:
			addWmsLayer(l);
			break;
		case BING_MAPS_AERIAL:
			addBingMapsLayer(l, BingMapsLayer.MapStyle.AERIAL);
			break;
		case BING_MAPS_AERIAL_WITH_LABELS:
			addBingMapsLayer(l, BingMapsLayer.MapStyle.AERIAL_WITH_LABELS);
			break;
		case BING_MAPS_ROAD:
			addBingMapsLayer(l, BingMapsLayer.MapStyle.ROAD);
			break;
		case OPEN_STREET_MAP:
			addOpenStreetMapLayer(l);
			break;
 		case KML:
			addKmlLayer(l);
			break;
		case CSV:
			addCsvLayer(l);
			break;
		default:
			break;
		}

		// The web map's spatial reference and full extent come from the first layer in the list.
		// They are set once and never replaced by later layers.
		if (spatialReference == null && !layers.isEmpty()) {
			spatialReference = layers.get(0).getDefaultSpatialReference();
		}
		if (fullExtent == null && !layers.isEmpty()) {
			fullExtent = layers.get(0).getFullExtent();
		}
	}

	private void addCsvLayer(final WebMapLayer l) {
		final String layerDefinitionOverride = l.getLayerDefinitionOverride();
		
		CSVLayer.CSVConfig config = new 	CSVLayer.CSVConfig();
		config.columnDelimiter	= 	l.getColumnDelimiter();
		config.url				= 	l.getUrl();
		config.latitudeField	= 	l.getLatitudeFieldName();
		config.longitudeField	= 	l.getLongitudeFieldName();
		
		// A CSV layer that fails to build is skipped, and loading continues.
		try {
			CSVLayer csvLayer = new CSVLayer(layerDefinitionOverride, config);
			this.layers.add(csvLayer);
		} catch	(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void addKmlLayer(final WebMapLayer l) {
		KMLLayer kmlLayer = new KMLLayer (l.getUrl());
		this.layers.add(kmlLayer);
	}
	
	private void addArcGISLayer(final WebMapLayer l) {
		if (l.getFeatureCollection() != null) {
			addFeatureCollectionLayers(l);
		} else {
			try {
				getIdentityManager().loadLayerCredentials(portal, l);
               
				String url = l.getUrl();
                String lowercaseUrl = url.toLowerCase();
                
				// A URL ending in MapServer becomes a tiled or dynamic layer. A MapServer URL with
				// anything after it, such as .../MapServer/3, is loaded as a feature layer.
				// Matching is case-insensitive.
				if (lowercaseUrl.contains("mapserver")) {
                	if (lowercaseUrl.endsWith("mapserver")) {
                		handleMapServerLayer(l, url);
                	} else {
                		addArcGISFeatureLayer(l, url); 
                	}
                } else if ((lowercaseUrl.contains("featureserver") ||
                		// a layer id in the path; the host is left out, as a numeric host such as
                		// 127.0.0.1 would match too
                		lowercaseUrl.matches("[^/]*//[^/]+.*/\\d+.*"))) {
                	addArcGISFeatureLayer(l, url);
                } else if (lowercaseUrl.endsWith("imageserver")) {
                	addImageServiceLayer(l, url);
                }
            } catch (Exception e) {
            	e.printStackTrace();
            }
		}
	}
	
	private void addWmsLayer(final WebMapLayer l) {
		WmsService wmsService = new WmsService();
		wmsService.setVersion(l.getWmsVersion());
        wmsService.setServiceUrl(l.getMapUrl());

        WmsCrs crs = new WmsCrs();
        // WMS 1.3.0 gives EPSG:4326 latitude-first axis order, so CRS:84 (longitude first) is used
        // to keep the envelope's x/y order. Older versions use EPSG:4326, which is longitude first
        // there.
        if (l.getWmsVersion().equals("1.3.0")) {
            crs.setSrs(WmsCrs.CRS_84);
        } else {
            crs.setSrs(WmsCrs.EPSG_4326);
        }
        crs.setEnvelope(l.getExtent());
        
		wmsService.setBoundingBox(crs);

        if (l.getSpatialRefs() != null && l.getSpatialRefs().size() > 0) {
            List<String> crsList = new ArrayList<String>();
            for (SpatialReference srs : l.getSpatialRefs()) {
                // Each spatial reference becomes an EPSG code string, e.g. wkid 3857 gives
                // "EPSG:3857".
                crsList.add("EPSG:" + srs.getID());
            }
            wmsService.setCrsList(crsList);
        }

        if (l.getLayers() != null && l.getLayers().size() > 0) {
            List<WmsLayer> wmsLayers = new ArrayList<WmsLayer>();
            for (WebMapSubLayer layer : l.getLayers()) {
                WmsLayer wmsLayer = new WmsLayer();
                wmsLayer.setName(layer.getName());
                wmsLayer.setTitle(layer.getTitle());
                wmsLayer.setLegendUrl(layer.getLegendURL());
                wmsLayers.add(wmsLayer);
            }
            wmsService.setLayers(wmsLayers);
        }
        
        Layer wmsLayer = new WmsDynamicMapServiceLayer(l.getUrl(), null, true, l.getWmsVisibleLayers() != null ? l.getWmsVisibleLayers().toArray(new String[0]) : null, null);
        wmsLayer.setServiceInfo(wmsService);
        this.layers.add(wmsLayer);
	}
	private void addBingMapsLayer(final WebMapLayer l, final BingMapsLayer.MapStyle style) {
		// A missing or blank key throws out of addLayer and initializeLayers, so no further layers
		// are added and the map is not marked initialized.
		if (bingKey != null && !bingKey.trim().isEmpty()) {
			BingMapsLayer bingMapsLayer = new BingMapsLayer(bingKey, style);
			applyLayerProperties(bingMapsLayer, l);
			this.layers.add(bingMapsLayer);
		} else {
			throw new RuntimeException(
					"The WebMap contains a BingMapsLayer which requires a key. Please set the key using the WebMap API.");
		}
	}

	private void addOpenStreetMapLayer(final WebMapLayer l) {
		OpenStreetMapLayer openStreetMapLayer;
		openStreetMapLayer = new OpenStreetMapLayer();
		applyLayerProperties(openStreetMapLayer, l);
		this.layers.add(openStreetMapLayer);
	}
	
    private void addArcGISFeatureLayer(final WebMapLayer l, String url)
    {
    	String itemId = l.getItemId();
    	String layerDefinitionOverride = l.getLayerDefinitionOverride();
    	
    	UserCredentials credentials = null;
    	ArcGISFeatureLayer arcGISFeatureLayer = null;
	
		try {
			credentials = this.getIdentityManager().getCredentials(l.getUrl());
		
			// A non-empty override JSON takes precedence over the item's data. On this path no
			// definition expression is passed.
			if (layerDefinitionOverride != null && layerDefinitionOverride.length() > 0) { 
    			try {
    				LayerDefinition layerDefinition = new LayerDefinition(JsonUtils.createParser(layerDefinitionOverride));
    				arcGISFeatureLayer = new ArcGISFeatureLayer(url, layerDefinition.getMinScale(), 
    							layerDefinition.getMaxScale(), layerDefinition.getDrawingInfo(), 
    							null, credentials);
    			} catch (IOException e1) {
    				e1.printStackTrace();
    			}
    		} else if (itemId != null && itemId.length() > 0) {
    			try { 
    				JsonParser parser = JsonRequestHandler.requestJsonWithCredentials
    						(getPortalScheme() + portalHost+"/sharing/content/items/"+itemId+"/data",
    								null, TokenRequest.create (url, portal.getCredentials()));
    				parseLayerDefinitions (parser);
    				String[] urlComponents = url.split("/");
    				if (layerDefinitions != null) {
    					// The sublayer id is the last URL segment, so .../FeatureServer/2 looks up
    					// id 2. A non-numeric segment throws and is handled by the catch below.
    					LayerDefinition layerDef = layerDefinitions.get ( Integer.parseInt (urlComponents[urlComponents.length-1]));
    					if (layerDef != null) {
    						arcGISFeatureLayer = new ArcGISFeatureLayer(url, layerDef.getMinScale(), layerDef.getMaxScale(),
    								layerDef.getDrawingInfo(), layerDef.getDefinitionExpression(), credentials);
    					} else {
    						arcGISFeatureLayer = new ArcGISFeatureLayer(url, credentials);
    					}
    				} else {
    					arcGISFeatureLayer = new ArcGISFeatureLayer(url, credentials);
    				}
    			} catch (Exception e1) {
    				// If the item no longer exists, the layer is still created, but without the
    				// item's scale, drawing or definition overrides.
    				if (e1.getMessage() != null && e1.getMessage().contains ("Item '"+itemId.toString()+"' does not exist")) {
    					arcGISFeatureLayer = new ArcGISFeatureLayer(url, credentials);
    				} else {
    					e1.printStackTrace();
    				}
    			}
    		} else {
    			arcGISFeatureLayer = new ArcGISFeatureLayer(url, credentials);
    		}
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		arcGISFeatureLayer.setServiceName(l.getCapabilitiesOverride());
		arcGISFeatureLayer.setOperationMode(toQueryMode(l.getMode()));

		applyLayerProperties(arcGISFeatureLayer, l);
 		this.layers.add(arcGISFeatureLayer);
 		
 		WebMapPopupInfo webMapPopupInfo = l.getWebMapPopupInfo();
		if (webMapPopupInfo != null) {
			HashMap popupInfos = new HashMap();
			ArcGISPopupInfo popupInfo = new ArcGISPopupInfo(webMapPopupInfo);
			// The popup is stored under key 0.
			popupInfos.put(0,  popupInfo);
			arcGISFeatureLayer.setPopupInfos(popupInfos);
		}
    }   
        
    private void addImageServiceLayer(final WebMapLayer l, String url) {
    	try {
			ArcGISImageServiceLayer imageServiceLayer = new ArcGISImageServiceLayer(url, getIdentityManager().getCredentials(l.getUrl()));
			// Band ids and image format are set only when the web map specifies them.
			if (l.getBandIds() != null) {
				imageServiceLayer.setBandIds(l.getBandIds());
			}
			if (l.getFormat() != null) {
				ImageServiceParameters.IMAGE_FORMAT imageFormat = ImageServiceParameters.IMAGE_FORMAT.fromString(l.getFormat());
				imageServiceLayer.setImageFormat(imageFormat);
			}
			applyLayerProperties(imageServiceLayer, l);
			this.layers.add(imageServiceLayer);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
	private String getPortalScheme() {
		String portalUrl = portal != null ? portal.getUrl() : null;
		// https is used if either the portal URL or the web map URL uses it. Otherwise plain http
		// is used.
		if (portalUrl != null && portalUrl.toLowerCase().startsWith("https:")) {
			return "https://";
		}
		if (url != null && "https".equalsIgnoreCase(url.getProtocol())) {
			return "https://";
		}
		return "http://";
	}

	private void parseLayerDefinitions(JsonParser parser) {
		// The parser must already be positioned on the root object.
		if (parser != null && parser.getCurrentToken() == JsonToken.START_OBJECT) {
			try {
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String name = parser.getCurrentName();
					parser.nextToken();
					if ("layers".endsWith(name)) {
						layerDefinitions = new HashMap<Integer, LayerDefinition>();
						
						int layerId = -1;
						LayerDefinition l = null;
						
						// Each array element is an object whose id and layerDefinition are stored
						// as one map entry.
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							layerId = -1;
							l = null;
							while (parser.nextToken() != JsonToken.END_OBJECT) {
								name = parser.getCurrentName();
								parser.nextToken();
								if ("id".equals(name))
									layerId = parser.getIntValue();
								else if ("layerDefinition".equals(name)) {
									l = new LayerDefinition(parser);
								} else {
									parser.skipChildren();
								}
							}
							if (l != null) {
								layerDefinitions.put(layerId, l);
							}
						}
					} else {
						parser.skipChildren();
					}
				}
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}
	
	private QueryMode toQueryMode(WebMapLayer.Mode mode) {
		// Any mode not listed below maps to ON_DEMAND.
		QueryMode queryMode = QueryMode.ON_DEMAND;
		
		switch (mode) {
		case ONDEMAND:
			queryMode = QueryMode.ON_DEMAND;
			break;
		
		case SELECTION:
			queryMode = QueryMode.SELECTION_ONLY;
			break;
			
		case SNAPSHOT:
			queryMode = QueryMode.SNAPSHOT;
			break;
		}
		return queryMode;
 	}

    protected void handleMapServerLayer(final WebMapLayer l, String url)
    {
        try {
			ServiceMetadataTask layerInfoTask = new ServiceMetadataTask(url, null);
			WebMapLoadTask.LoadResult<MapServiceInfo> result = loadServiceInfo(layerInfoTask, l);
			MapServiceInfo value = result.value;			
			UserCredentials credentials = getIdentityManager().getCredentials(l.getUrl());
			// Credentials from the identity manager win over the ones that loadServiceInfo ended
			// up using.
			if (credentials == null) {
				credentials = result.credentials;
			}
			// A service with tile info becomes a tiled layer. Otherwise it becomes a dynamic
			// layer.
			if (value != null && value.getTileInfo() != null)
	        {
	        	ArcGISTiledMapServiceLayer arcGISTiledMapServiceLayer = new ArcGISTiledMapServiceLayer(url, credentials);
	        	applyLayerProperties(arcGISTiledMapServiceLayer, l);
				this.layers.add (arcGISTiledMapServiceLayer);						
	        }
	        else 
	        {
	        	ArcGISDynamicMapServiceLayer arcGISDynamicMapServiceLayer = new ArcGISDynamicMapServiceLayer(url, credentials);
	        	applyLayerProperties(arcGISDynamicMapServiceLayer, l);

	        	// Visible sublayer ids apply only to dynamic layers. A null or empty list leaves
	        	// the service default.
	        	int[] visableLayers = l.getVisibleLayers();
				if (visableLayers != null && visableLayers.length >0)
				{
					Set<Integer> visableLayerSet = new HashSet<Integer>();
					for (int id: visableLayers)
					{
						visableLayerSet.add(id);
					}
					arcGISDynamicMapServiceLayer.setVisibleLayerIds(visableLayerSet);
				}
				this.layers.add (arcGISDynamicMapServiceLayer);
	        }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /* Handle applying the properties from the webMapLayer to the mapServiceLayer.
     * This function will apply: opacity, visibility, name, webmap owners, min scale, max scale
     * 
     * @param mapServiceLayer the layer to apply the properties to
     * @param webMapLayer the 'source' of the properties
     */
    private void applyLayerProperties(Layer mapServiceLayer, WebMapLayer webMapLayer) {
    	mapServiceLayer.setOpacity(webMapLayer.getOpacity());
    	mapServiceLayer.setVisible(webMapLayer.isVisible());
    	mapServiceLayer.setName(webMapLayer.getTitle());
    	mapServiceLayer.setWebMapOwners(this, webMapLayer);
    	// Scale values from the web map only fill gaps. An override already set on the layer (NaN
    	// means unset) is kept.
    	if (Double.isNaN(mapServiceLayer.getMinScaleOverride())) {
    		mapServiceLayer.setMinScaleOverride(webMapLayer.getMinScale());
    	}
    	if (Double.isNaN(mapServiceLayer.getMaxScaleOverride())) {
    		mapServiceLayer.setMaxScaleOverride(webMapLayer.getMaxScale());
    	}
    }
    
    private void addFeatureCollectionLayers(final WebMapLayer l) {
		// Each sublayer becomes its own feature layer built from inline definition and features. A
		// failure skips only that sublayer.
		for (WebMapSubLayer subLayer : l.getFeatureCollection().getLayers()) {
			try {
				ArcGISFeatureLayer featureLayer = new ArcGISFeatureLayer(subLayer.getLayerDefinition(), subLayer.getFeatureSet());

                // Get popupinfo if any
				WebMapPopupInfo webMapPopupInfo = subLayer.getWebMapPopupInfo();
            	if (webMapPopupInfo != null) {
            		Map popupInfos = new HashMap();
            		ArcGISPopupInfo popupInfo = new ArcGISPopupInfo(webMapPopupInfo);
					popupInfos.put(0,  popupInfo);
					featureLayer.setPopupInfos(popupInfos);
            	}
				this.layers.add(featureLayer);
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    
    private void applyInitialExtent(final JMap map) {
        // The listener removes itself, so the extent is applied once per load and later mapReady
        // events leave the user's extent alone.
        map.removeMapEventListener(mapListener);
        // The item extent is treated as WGS84 (wkid 4326) and projected into the map's spatial
        // reference, whatever that turned out to be.
        map.setExtent((Envelope) GeometryEngine.project(portalWebMap.getInfo().getExtent(), SpatialReference
                .create(4326), map.getSpatialReference()));
    }

    private void initializeLayers(final JMap map, com.esri.core.portal.WebMap portalWebMap) {
    	// ensure the map is empty. if the map contains layers, throw a RuntimeException.
    	LayerList mapLayers = map.getLayers();
		if (!mapLayers.isEmpty()) {
			// Precondition: the map must be empty. Layer 0 of this web map is assumed to be the
			// map's first layer.
			throw new RuntimeException("Cannot intialize a map that already contains layers.");
		}

		this.portalWebMap = portalWebMap;
		// When the web map is built from a URL, the portal is taken from the loaded item.
		if (this.portal == null) {
			this.portal = this.portalWebMap.getInfo().getPortal();
		}
          
		// Basemap layers are added before operational layers, so layer 0, and with it the spatial
		// reference and extent, comes from the basemap when there is one.
		if (this.portalWebMap.getBaseMap() != null) {
			for (WebMapLayer webMapLayer : this.portalWebMap.getBaseMap().getBaseMapLayers()) {
				addLayer(webMapLayer);
			}
		}
		
		List<WebMapLayer> layers = this.portalWebMap.getOperationalLayers();
		if (layers != null) {
			for (WebMapLayer l : layers) {
				addLayer(l);
			}
		}
		
		// Only the first layer is added now. The remaining layers are added by MapReadyListener
		// once the map is ready, when it has a spatial reference to project the initial extent
		// into and to hand to KML layers.
		if (!this.layers.isEmpty()) {
			mapLayers.add(this.layers.get(0));
		}
		map.addMapEventListener(mapListener);	
		
		this.initialized = true;
    }

	/**
	 * Helper function to process the task while respecting previously cached credentials or retrying to login if
	 * applicable.
	 *
	 * @param task
	 *            The task pending execution
	 * @param layer
	 *            The web map layer the task belongs to
	 * @return Value and Credentials used
	 * @throws Exception
	 *             If any other error occurs
	 */
	@Override
	public <T> WebMapLoadTask.LoadResult<T> loadServiceInfo(ServiceTask<T> task, WebMapLayer layer) throws Exception {
		// A new error handler per call keeps the credential fallback state separate for each
		// layer.
		return new WebMapLoadTask<T>(task, portalWebMap, layer, new LoadErrorHandler()).call();
	}

	/*
	 * Internal use only. Responsible for reacting to errors on loading a layer from a webmap.
	 */
	class LoadErrorHandler implements OnWebMapLoadListener {

		/**
		 * These flags make each fallback run at most once for the layer this handler serves.
		 * loadServiceInfo creates a new handler per call.
		 */
		boolean identityChecked = false;
		boolean portalChecked = false;
		boolean owningUrlChecked = false;
		boolean owningSystemFound = false;
		UserCredentials lastCredentials = null; 

		@Override
		public MapLoadAction<UserCredentials> onWebMapLoadError(com.esri.core.portal.WebMap webMap,
				WebMapLayer webMapLayer, Layer l, Throwable throwable, UserCredentials credentials) {

			// This identity manager belongs to this WebMap.
			CredentialsManager iManager = getIdentityManager();

			String url = webMapLayer.getUrl();
			// Check if there is a credential for this layer's server.
			if (!identityChecked) {
				identityChecked = true;
				try {
					UserCredentials iManagerCredentials = iManager.getCredentials(url);

					if (iManagerCredentials != null) {

						// we have a credential for this
						return new MapLoadAction<UserCredentials>(
								MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER, iManagerCredentials);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				} catch (ExecutionException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			PortalItem info = portalWebMap.getInfo();
			Portal portal = info.getPortal();
			// Second fallback: the web map's own credentials, only when the layer is on the same
			// host as the portal.
			if (portalWebMap != null && info != null && portal != null
					&& CredentialsManager.isSameHost(webMap.getInfo().getPortal().getUrl(), url)) {
				// this is on the same server as the portal
				if (!portalChecked) {
					portalChecked = true;
					// we have a credential for this
					UserCredentials portalCredential = webMap.getCredentials();
					if (portalCredential != null) {
						return new MapLoadAction<UserCredentials>(
								MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER, portalCredential);
					}
				}
			}

			// Third check: if the layer reports an owning system URL, the user's listener is never
			// asked and null is returned.
			if (!owningUrlChecked) {
				String owningSystemUrl = null;
				try {
					owningSystemUrl = webMapLayer.fetchOwningSystemURL();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				owningUrlChecked = true;
				if (owningSystemUrl != null) {
					owningSystemFound = true;
				}
			}

			if (loadListener != null && !owningSystemFound) {
				// ok we have hit some error loading this item
				// have the api user attempt to handle the error.
				MapLoadAction<UserCredentials> parameters = null;

				// The cache key is the service root. For example, .../services/Roads/MapServer/3
				// becomes .../services/Roads/MapServer, so all sublayers of a service share one
				// entry. A URL without MapServer, FeatureServer or ImageServer is used as is.
				String serviceUrl = url;

				StringBuilder other = new StringBuilder();
				String string2Check = "MapServer";
				int index = -1;

				// check if there was of the strings to check in the string.
				if ((index = serviceUrl.indexOf(string2Check)) > 0) {
					// there was, truncate the rest and include in string to be returned
					other.append(serviceUrl.substring(0, index));
					other.append(string2Check);
					serviceUrl = other.toString();
				} else {
					string2Check = "FeatureServer";
					// now check for this one
					if ((index = serviceUrl.indexOf(string2Check)) > 0) {
						// there was, truncate the rest and include in string to be returned
						other.append(serviceUrl.substring(0, index));
						other.append(string2Check);
						serviceUrl = other.toString();
					}
					else
					{
						string2Check = "ImageServer";
						// now check for this one
						if ((index = serviceUrl.indexOf(string2Check)) > 0) {
							// there was, truncate the rest and include in string to be returned
							other.append(serviceUrl.substring(0, index));
							other.append(string2Check);
							serviceUrl = other.toString();
						}
					}
					
				}

				if (serviceUrl != null) {
					// TokenRequest.credentialsCache is static and shared across web maps, so
					// lookup and update are done under its lock.
					synchronized (TokenRequest.credentialsCache) {
						// check if there are already credentials for the server
						UserCredentials credentialsFromCache = TokenRequest.credentialsCache.get(serviceUrl);
						// Cached credentials are offered only if they differ from the ones offered
						// last time. If the same ones come back after a failure, the user's
						// listener is asked instead.
						if (credentialsFromCache != null && credentialsFromCache != lastCredentials) {
							lastCredentials = credentialsFromCache;
							parameters = new MapLoadAction<UserCredentials>(
									MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER, credentialsFromCache);
						} else {
							// invoke the event handler, so that it can return credentials.
							parameters = loadListener.onWebMapLoadError(webMap, webMapLayer, l, throwable, credentials);
							
							// Only credentials the listener asks to continue with are remembered
							// and cached under the service root.
							if (parameters != null && parameters.getAction() == MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER) {
								lastCredentials = parameters.getParameter();
								// if credentials were set, put them into the credential cache using the real service URL.
								TokenRequest.credentialsCache.put(serviceUrl, parameters.getParameter());
							}
						}

					}
				}

				return parameters;
			}
			return null;
		}

		@Override
		public void onWebMapLayerAdd(com.esri.core.portal.WebMap webMap, WebMapLayer webMapLayer, Layer l,
				UserCredentials credentials) {
			// Check if the credentials need to be stored in the identity manager.
			CredentialsManager iManager = getIdentityManager();
			// The first credentials that load a URL are kept. Later ones for the same URL do not
			// replace them.
			if (!iManager.hasCredentials(webMapLayer.getUrl())) {
				iManager.putCredentials(webMapLayer.getUrl(), credentials);
			}

			if (loadListener != null) {
				loadListener.onWebMapLayerAdd(webMap, webMapLayer, l, credentials);
			}
		}
	}

	/**
	 * Returns the identity manager.
	 *
	 * @return The identity manager.
	 */
	public CredentialsManager getIdentityManager() {
		// Created on first use and kept for this web map.
		if (identityManager == null)
			identityManager = new CredentialsManager();
		return identityManager;
	}

	/**
	 * Invokes the load listener's onWebMapLayerAdd event handler.
	 */
	void notifyLayerAdded(WebMapLayer webMapLayer, Layer l, UserCredentials credentials) {
		if (loadListener != null) {
			loadListener.onWebMapLayerAdd(portalWebMap, webMapLayer, l, credentials);
		}

	}

}
