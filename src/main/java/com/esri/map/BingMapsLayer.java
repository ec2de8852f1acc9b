package com.esri.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.ResponseListener;
import com.esri.core.internal.io.handler.TokenAwareRequestHandler;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.value.LayerLegendInfoCollection;
import com.esri.core.map.bing.Response;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

import javax.imageio.ImageIO;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.codehaus.jackson.JsonParser;

/**
 * A BingMapsLayer to display Bing maps as a layer in the map. The tiles
 * required to render the BingMapsLayer are cached locally to avoid repeated
 * requests to BingMaps everytime the BingMapsLayer is rendered.
 * <p>
 * A BingMapsLayer is defined by a URL, MapStyle, MapVersion and a Culture ID.
 * Based on any changes to these parameters the map can be refreshed to load the
 * latest tiles from Bing.
 */
public class BingMapsLayer extends TiledMapServiceLayer {
	/**
	 * Enumerations of available Bing Map Styles
	 */
	public enum MapStyle {
		/**
		 * Each constant's label is the style name used in the metadata URL path.
		 */
		AERIAL("Aerial"),

		AERIAL_WITH_LABELS("AerialWithLabels"),

		ROAD("Road");

		private String label = null;

		private MapStyle(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * The Bing tiling grid uses Web Mercator, WKID 102100. The X and Y bounds span about ±20037508
	 * m.
	 */
	public final static int BING_MAPS_SPATIAL_REFERENCE_WKID = 102100;
	public final static double BING_MAPS_XMIN = -20037508.34278d;
	public final static double BING_MAPS_YMIN = -20037508.34278d;
	public final static double BING_MAPS_XMAX = 20037508.34278d;
	public final static double BING_MAPS_YMAX = 20037508.342787d;
	public final static int initWithDpi=96;
	/**
	 * There are 23 levels. resolutions[i] pairs with scales[i], and each resolution is half the
	 * one before it.
	 */
	final private static double[] resolutions = { 78271.516963999893004,
		39135.758482000056765, 19567.879240999940131, 9783.9396204999601743,
		4891.9698102499800895, 2445.98490512499, 1222.99245256249,
		611.49622628137966499, 305.748113140558, 152.874056570411,
		76.437028285073193517, 38.218514142536596758,
		19.109257071268298379, 9.5546285356341491896, 4.7773142679493695948,
		2.38865713397468, 1.19432856685505, 0.59716428355981721,
		0.298582141647617, 0.149291070823808, 0.074645535411904,
		0.037322767705952, 0.018661383985268 };
	final private static double[] scales = { 295828763.79577702283859,
		147914381.897889, 73957190.948944002389145,
		36978595.4744720011944, 18489297.737236000597225,
		9244648.8686180002986125d, 4622324.4343090001493063,
		2311162.2171550000746531, 1155581.108577, 577790.554289,
		288895.277144, 144447.638572, 72223.819286, 36111.909643,
		18055.954822, 9027.977411, 4513.988705, 2256.994353,
		1128.497176, 564.248588, 282.124294, 141.062147, 70.531074 };
	private static String apiVersion = "V1";
	private static String metadataBaseUrl = System.getProperty("com.esri.map.BingMapsLayer.metadataBaseUrl", "https://dev.virtualearth.net/REST/"+apiVersion+"/Imagery/Metadata/");
	private MapStyle mapStyle = MapStyle.ROAD;
	private String mapVersion = "v1";
	private String culture = "en-US";
	private String appId = null;
	private BingMapsResult metadataResult;
	private URL logoUrl;
	private JMap.LogoOverlay logoOverlay;

	public URL getLogoUrl() {
		return logoUrl;
	}

	
	/**
	 * Creates a new instance of a BingMapsLayer to display Bing maps as a layer
	 * in a map.
	 * 
	 * @param appId Application ID obtained from Bing. A Bing Application ID is required to use the BingMapsLayer.
	 * @param mapStyle Map style for the layer to be displayed, example Bing Road or Bing Aerial
	 */
	public BingMapsLayer(String appId, MapStyle mapStyle) {
		// Sets initOnCreate to true. That value has no effect in this class.
		this(appId, mapStyle, true);
	}

	/**
	 * Creates a new instance of a BingMapsLayer to display Bing maps as a layer
	 * in a map.
	 * 
	 * @param appId Application ID obtained from Bing. A Bing Application ID is required to use the BingMapsLayer.
	 * @param mapStyle Map style for the layer to be displayed, example Bing Road or Bing Aerial
	 * @param initOnCreate not used by this layer
	 */
	public  BingMapsLayer(String appId, MapStyle mapStyle,
			boolean initOnCreate) {
		// The initial URL is the metadata endpoint. loadMetadata later replaces it with the tile
		// image URL.
		super(BingMapsLayer.metadataBaseUrl);
		this.appId=appId;
		this.mapStyle=mapStyle;//Road etc
	}

	@Override
	public void setUrl(String url) {
		// While initialized, the status drops to UNINITIALIZED for the duration of super.setUrl
		// and is then restored. Otherwise the URL is set directly.
		if (getStatus() == LayerStatus.INITIALIZED) {
			setStatus(LayerStatus.UNINITIALIZED);
			super.setUrl(url);			
			setStatus(LayerStatus.INITIALIZED);
		}
		else {
			super.setUrl(url);
		}
	}

	JMap.LogoOverlay getLogoOverlay()  {
		   return logoOverlay; 
		  }
	
	@Override
	protected void internalInit() {
		if (getLayerHandle() == 0) {
			createNativeLayer();
		}

		// An already initialized layer returns silently here, with no exception.
		if (getStatus() != LayerStatus.UNINITIALIZED) {
			return;
		} else {
			TaskExecutors.requestExecutor.submit(new Runnable() {
				public void run() {
					try {
						// This must run first, because initializeNativeLayer reads metadataResult
						// for the tile size.
						loadMetadata();
						setDefaultSpatialReference(SpatialReference
								.create(BING_MAPS_SPATIAL_REFERENCE_WKID));
						setFullExtent(new Envelope(BING_MAPS_XMIN,
								BING_MAPS_YMIN, BING_MAPS_XMAX, BING_MAPS_YMAX));
						setStatus(LayerStatus.INITIALIZED);						
						initializeNativeLayer();
						fireLayerCreateCompleteEvent();
					} catch (Exception exc) {
						exc.printStackTrace();
						setStatus(LayerStatus.ERRORED);
						fireLayerCreateErrorEvent(exc);
					}
				}
			});
		}
	}



	void loadMetadata() throws Exception {
		// The map style label forms the last path segment, for example ".../Metadata/Road".
		JsonParser imageryParser = JsonRequestHandler.requestJson(metadataBaseUrl + mapStyle.toString(),
				createQueryParams());

		Response<BingMapsResult> metadataResponse = new Response<BingMapsResult>(BingMapsResult.class);
		metadataResponse.fromJson(imageryParser);
		if (null!=metadataResponse.getResults() && !metadataResponse.getResults().isEmpty() ) {
			// Only the first result is used. An empty or missing result list fails the layer.
			metadataResult = metadataResponse.getResults().get(0); 

			setUrl(metadataResult.getImageUrl());
			setCopyrightText(metadataResponse.getCopyright());
			logoUrl=metadataResponse.getBrandLogoUri();
			JMap map=getMap();
			// A logo is built only if the layer is already in a map. If reading the logo fails,
			// logoOverlay keeps its previous value.
			if (map!=null) {
				try {
					logoOverlay=map.new LogoOverlay(ImageIO.read(logoUrl),JMap.LogoLocation.BOTTOM_LEFT);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		} else {
			throw new Exception(
					"No Bing Maps information retrieved, unable to create the layer.");
		}
	}

	@Override
	protected void initializeNativeLayer() {
		Envelope fullExtent = getFullExtent();
		// The tile origin is the top-left corner of the grid, (XMIN, YMAX).
		nativeInitialize(getLayerHandle(), getDefaultSpatialReference()
				.getID(), getDefaultSpatialReference().getText(),
				BING_MAPS_XMIN, BING_MAPS_YMAX, fullExtent.getXMin(),
				fullExtent.getYMin(), fullExtent.getXMax(),
				fullExtent.getYMax(), scales, resolutions, scales.length,
				initWithDpi,metadataResult.getImageWidth(),metadataResult.getImageHeight());
		nativeSetCachePath(getLayerHandle(), System.getProperty("java.io.tmpdir")
				+ "/" + UUID.randomUUID() + ".db");

	}

	/**
	 * Creates the query parameters for the Bing Maps imagery metadata request.
	 * 
	 * @return query parameters holding the map version and the application ID
	 * @throws Exception if no application ID is defined
	 */
	private Map<String, String> createQueryParams() throws Exception {
		// A null or blank appId fails the request before any network call is made.
		if (appId == null || appId.trim().length() == 0)
			throw new Exception(
					"No Bing Maps application ID defined, unable to create the layer.");
		// LinkedHashMap keeps the parameter order as mv first, then key.
		Map<String, String> queryParams = new LinkedHashMap<String, String>();
		queryParams.put("mv", mapVersion);
		queryParams.put("key", appId);
		return queryParams;
	}

	/**
	 * Returns true only when hiding no-data tiles is on and the X-VE-Tile-Info header equals
	 * "no-tile", compared case-insensitively.
	 */
	ResponseListener tileInfoListener = 
		new ResponseListener() {

		@Override
		public boolean onResponseInterception(HttpResponse response) {
			Header[] etag = response.getHeaders("X-VE-Tile-Info");
			if (etag != null && etag.length > 0 && isHidingNoDataTiles()) {
				return "no-tile".equalsIgnoreCase(etag[0].getValue());
			} else {
				return false;
			}				
		}
	};

	@Override
	protected void getTileAsynch(int lod, int col, int row, TileCallback callback) {
		String imageUrl = metadataResult.getImageUrl();
		// A null or blank culture is reset to "en-US" and stored back in the field.
		if (culture == null || culture.trim().length() == 0)
			culture = "en-US";
		String baseImageUrlWithCulture = imageUrl.replaceFirst("\\{culture\\}", culture);
		// With no subdomains, no tile request is made and the callback is never called.
		if (null == metadataResult.getImageUrlSubdomains()	|| metadataResult.getImageUrlSubdomains().length <= 0)
			return;

		// The subdomain is picked by row modulo the subdomain count, which spreads rows across
		// hosts.
		String baseImageUrl = baseImageUrlWithCulture.replaceFirst(
				"\\{subdomain\\}",
				metadataResult.getImageUrlSubdomains()[row
						% metadataResult.getImageUrlSubdomains().length]);
		// The quadkey has lod+1 digits, taken from the highest bit down. Each digit is 1 for a col
		// bit plus 2 for a row bit. For example, lod=2, col=3, row=1 gives "013".
		String quadKey = "";
		long currentMask = 0;
		for (int i = lod + 1; i > 0; i--) {
			currentMask = 1 << (i - 1);
			int digit = 0;
			if ((currentMask & col) != 0)
				digit += 1;
			if ((currentMask & row) != 0)
				digit += 2;
			quadKey += digit;
		}

		final String url = baseImageUrl.replaceFirst("\\{quadkey\\}", quadKey);
		final TileCallback cb = callback;

		// The filled-in URL is the dedupe key, so a tile already in flight is skipped.
		synchronized (pending) {
		if (pending.containsKey(url)) return;
		pending.put(url, pool
				.submit(new Runnable() {
					@Override
					public void run() {						
						byte[] bytes = null;
						try {
							bytes = TokenAwareRequestHandler.getBytes(url, null,null,tileInfoListener);
							cb.onCallback(bytes);
						} catch (Throwable t) {
							cb.onError(t);
						} finally {
							// The key is always removed, so a failed tile can be retried.
							synchronized (pending) {
								pending.remove(url);
							}
						}
					}
				}))
				;
		}
	}

	/**
	 * Returns the map style used by the BingMapsLayer to render Bing Maps.
	 * 
	 * @return Map Style
	 */
	public MapStyle getMapStyle() {
		return mapStyle;
	}

	/**
	 * Sets the map style used by BingMapsLayer to render Bing Maps. The map
	 * will need to be refreshed for the changes to take effect.
	 * 
	 * @param mapStyle
	 *            Bing Maps style
	 */
	public void setMapStyle(MapStyle mapStyle) {
		this.mapStyle = mapStyle;
	}

	/**
	 * Returns the Bing Maps REST API version used by the BingMapsLayer.
	 * 
	 * @return Bing Maps REST API version
	 */
	public String getMapVersion() {
		return mapVersion;
	}

	/**
	 * Sets the Bing Maps REST API version used by BingMapsLayer. The map will
	 * need to be refreshed for the changes to take effect.
	 * 
	 * @param mapVersion
	 *            Bing Maps REST API version
	 */
	public void setMapVersion(String mapVersion) {
		this.mapVersion = mapVersion;
	}

	/**
	 * Returns the Bing Maps Culture ID used by the BingMapsLayer to render Bing
	 * Maps. The default Culture ID is 'en-US'
	 * 
	 * @return Culture ID
	 */
	public String getCulture() {
		return culture;
	}

	/**
	 * Sets the Bing Maps Culture ID used by BingMapsLayer to render Bing Maps.
	 * The map will need to be refreshed for the changes to take effect.
	 * 
	 * @param culture
	 *            Bing Maps Culture ID
	 */
	public void setCulture(String culture) {
		this.culture = culture;
	}

	/**
	 * Returns the application ID used by the BingMapsLayer to access
	 * BingMapService.
	 * 
	 * @return Application ID
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * Sets the application ID that will be used by the BingMapsLayer to load
	 * the MapService. A valid application ID is required to connect to a
	 * Bing-hosted MapService. The map will need to be refreshed for the
	 * changes to take effect.
	 * 
	 * @param appId
	 *            Application ID
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * Refreshes the BingMapsLayer and triggers a call to the Bing Maps server.
	 * This can be used after changing one of the Bing Maps properties(map
	 * style, culture, etc) to ensure it is reflected in the visible map. This
	 * will also clear the locally cached Bing Maps tiles.
	 */
	public void refresh() {
		// This reloads metadata and then clears cached tiles, but only if the layer is
		// initialized. Failures and rejected submissions are ignored silently.
		try {
			TaskExecutors.requestExecutor.submit(new Runnable() {
				@Override
				public void run() {
					if (isInitialized()) {
						try {
							loadMetadata();
							clearTiles();
						} catch (Exception exc) {
						}
					}
				}
			});
		} catch (RejectedExecutionException e) {
		}
	}

	@Override
	public LayerLegendInfoCollection getLegend() {
		// This layer has no legend.
		throw new UnsupportedOperationException();
	}
}
