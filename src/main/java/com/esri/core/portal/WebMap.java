/*
 * Builds a web map model from the JSON data of a portal item: base map, operational layers, their
 * sublayers, bookmarks, predefined queries, version, application properties and map options. The
 * newInstance factories fetch the item, either on the response executor with a callback or
 * synchronously, and hand it to a constructor that runs the private parse. parse walks the
 * top-level object with a streaming Jackson parser. When the item has a portal, parse then loads
 * the web maps named by the operational layers' item ids and copies their sublayers, popup info
 * and layer definitions onto the matching layers. Fields are package-visible and are filled only
 * by parse or by the basemap factory.
 */
package com.esri.core.portal;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Bookmark;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.WebMapQuery;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.RejectedExecutionException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

public class WebMap {
	PortalItem portalItem;
	BaseMap baseMap;
	List<WebMapLayer> operationalLayers;
	List<Bookmark> bookmarks;
	/**
	 * The web map's own "layers" array; when it is non-empty, the item-id resolution step in parse
	 * fetches nothing.
	 */
	List<WebMapSubLayer> layers;
	List<WebMapQuery> predefinedQueries;
	String version;	
	String applicationPropertiesJson;
	/**
	 * Stays null unless the JSON has a mapOptions key.
	 */
	MapOptions mapOptions;

	/**
	 * Holds the values read from mapOptions; a key that is absent leaves 0, or null for time.
	 */
	private final class MapOptions {
		double[] time = null;
		double utcOffset = 0;
		double minScale = 0;
		double maxScale = 0;
		
		public double[] getTime() {
			return time;
		}

		public double getUtcOffset() {
			return utcOffset;
		}

		private double getMinScale() {
			return minScale;
		}

		private double getMaxScale() {
			return maxScale;
		}
	}

	/**
	 * Used by the basemap factory, which sets fields directly; all lists stay null.
	 */
	WebMap() {
	}

	/**
	 * The parser must sit on the web map's START_OBJECT, because parse advances first and expects
	 * a field name next.
	 */
	protected WebMap(JsonParser jp, PortalItem portalitem) throws Exception {
		portalItem = portalitem;
		parse(jp);
	}

	protected WebMap(PortalItem portalitem) throws Exception {
		portalItem = portalitem;
		
	  // The single nextToken moves onto the root START_OBJECT, which is the position parse
	  // requires.
	  JsonParser jp = JsonUtils.createParser(portalitem.fetchData());
	  try {
	  jp.nextToken();
	  parse(jp);	
	  } finally {
	  // Closing the parser closes the data stream, which gives its connection back.
	  jp.close();
	  }
	}
	

	
	public PortalItem getInfo() {
		return portalItem;
	}

	public BaseMap getBaseMap() {
		return baseMap;
	}

	public List<WebMapLayer> getOperationalLayers() {
		return operationalLayers;
	}

	public List<Bookmark> getBookmarks() {
		return bookmarks;
	}

	public List<WebMapQuery> getPredefinedQueries() {
		return predefinedQueries;
	}

	public String getVersion() {
		return version;
	}

	public String getApplicationPropertiesJson() {
		return applicationPropertiesJson;
	}

	private MapOptions getMapOptions() {
		return mapOptions;
	}

	/**
	 * The callback runs on the executor thread with the WebMap, or with null when the item is not
	 * found; any Throwable, including a rejected submission, goes to onError.
	 */
	public static void newInstance(final URL url, final String userName,
			final String password, final CallbackListener<WebMap> callback) {
		try {
			TaskExecutors.responseExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						UserCredentials userCred = null;
						String[] itemId = new String[1];
						String webmapUrl = url.toString();

						// Only %3D and %3F are decoded, so that getQueryParameter can split on "?"
						// and "="; the upper-case form wins if both cases are present. For
						// example, "viewer.html%3Fwebmap%3Dabc" becomes "viewer.html?webmap=abc".
						if (webmapUrl.contains("%3D")) // if special character "%3D" than replace by "="
							webmapUrl = webmapUrl.replace("%3D", "=");
						else if (webmapUrl.contains("%3d")) // if special character"%3d" than replace by "="
							webmapUrl = webmapUrl.replace("%3d", "=");

						if (webmapUrl.contains("%3F")) // if special character "%3F" than replace by "?"
							webmapUrl = webmapUrl.replace("%3F", "?");
						else if (webmapUrl.contains("%3f")) // if special character "%3f" than replace by "?"
							webmapUrl = webmapUrl.replace("%3f", "?");

						String token = null;
						
						if (webmapUrl.contains("token=")) // if private map
							token = getQueryParameter(webmapUrl, "token=");// extract token from url
	
						// Account credentials are built only when both name and password are
						// non-empty; otherwise userCred stays null and the portal is used without
						// credentials.
						if (token == null) {
							if (userName != null && !userName.equals("")
									&& password != null && !password.equals("")) {
								userCred = new UserCredentials();
								userCred.setUserAccount(userName, password);
							}
						} else {
							userCred = new UserCredentials();
							userCred.setUserToken(token, getQueryParameter(
									webmapUrl, "referer="));// set token and referer
						}

						// The id is taken from the first pattern that matches, in this order; if
						// none matches, itemId[0] stays null and is passed as null to fetchItem.
						if (webmapUrl.contains("?id=")) //extract webmap id
							itemId[0] = getQueryParameter(webmapUrl, "id=");
						else if (webmapUrl.contains("?webmap="))
							itemId[0] = getQueryParameter(webmapUrl, "webmap=");
						else if (webmapUrl.contains("?services="))
							itemId[0] = getQueryParameter(webmapUrl, "services=");
						else if (webmapUrl.contains("/sharing/content/items/")) {
							String searchFor = "/sharing/content/items/";
							// Everything after the prefix up to any "?" is the id, so
							// ".../sharing/content/items/abc?f=json" gives "abc".
							itemId[0] = webmapUrl.substring(webmapUrl.indexOf(searchFor) + searchFor.length());
							if (itemId[0] != null && itemId[0].contains("?"))
								itemId[0] = itemId[0].substring(0, itemId[0].indexOf("?"));
						} else if (webmapUrl.contains("/sharing/rest/content/items/")) {
							String searchFor = "/sharing/rest/content/items/";
							itemId[0] = webmapUrl.substring(webmapUrl.indexOf(searchFor) + searchFor.length());
							if (itemId[0] != null && itemId[0].contains("?"))
								itemId[0] = itemId[0].substring(0, itemId[0].indexOf("?"));
						}
	
						// The portal address is rebuilt from protocol, host and port; any path in
						// the URL is dropped.
						String host = url.getProtocol() + "://" + url.getAuthority();
						
						
						PortalItem item = PortalItem.fetchItem(new Portal(host,
								userCred), itemId[0]);
						WebMap webmap = item == null ? null : new WebMap(item);
						callback.onCallback(webmap);
					} catch (Throwable e) {
						callback.onError(e);
					}
				}
			});
		} catch (RejectedExecutionException ex) {
			callback.onError(ex);
		}
	}

	public static void newInstance(final String id, final Portal portal, final CallbackListener<WebMap> callback) {
		try {
			TaskExecutors.responseExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						PortalItem item = PortalItem.fetchItem(portal, id);
						WebMap webmap = item == null ? null : new WebMap(item);
						callback.onCallback(webmap);
					} catch (Throwable e) {
						callback.onError(e);
					}
				}
			});
		} catch (RejectedExecutionException ex) {
			callback.onError(ex);
		}
	}

	/**
	 * Blocks the calling thread while the item and its data are fetched.
	 */
	public static WebMap newInstance(String id, Portal portal)
			throws Exception {
		return newInstance(PortalItem.fetchItem(portal, id));
	}

	public static WebMap newInstance(PortalItem portalitem) 
			throws Exception {
		return portalitem == null ? null : new WebMap(portalitem);
	}

	public static WebMap newInstance(JsonParser jp, Envelope extent, SpatialReference sr) throws Exception {
		if (jp == null)
			return null;
		
		PortalItem item = new PortalItem(null);
		Envelope env = extent;
		// If sr is null, the extent is stored unprojected.
		if (extent != null && sr != null && sr.getID() != SpatialReference.WKID_WGS84)
			env = (Envelope) GeometryEngine.project(extent, sr, SpatialReference.create(SpatialReference.WKID_WGS84));
		
		item.extent = env;
		return new WebMap(jp,item);
	}
	
	public static WebMap newInstance(BaseMap basemap, Envelope extent, SpatialReference sr)  {
		if (basemap == null)
			return null;
		
		WebMap map  =new WebMap();
		map.baseMap = basemap;
		Envelope env = extent;
		
		// Unlike the JSON factory, this one also skips projection for an empty extent.
		if (extent != null && !extent.isEmpty() && sr != null && sr.getID() != SpatialReference.WKID_WGS84)
			env = (Envelope)GeometryEngine.project(extent, sr, SpatialReference.create(SpatialReference.WKID_WGS84));
			
		PortalItem item = new PortalItem(null);
		item.extent = env;
		map.portalItem = item;
		return map;
	}
	
	/**
	 * Returns the value of the first query parameter whose text contains parameterName, or null if
	 * no parameter does.
	 */
	static String getQueryParameter(String url , String parameterName){
		 String value = null;

				StringTokenizer tokenizer = new StringTokenizer(url, "?");
				// StringTokenizer drops empty tokens, so only a URL with exactly one "?" and text
				// on both sides is searched; a URL with two "?" yields null.
				if (tokenizer.countTokens() == 2) {
					tokenizer.nextToken();
					String webmapStr = tokenizer.nextToken();
					if (webmapStr.contains("%26")) //if special character "%26" replace by "&"
						webmapStr = webmapStr.replace("%26", "&");

					if (webmapStr.contains("&")) {
						tokenizer = new StringTokenizer(webmapStr, "&");
						while (tokenizer.hasMoreTokens()) {
							String param = tokenizer.nextToken();
							// The match is by substring and the last match wins. With
							// "a?id=1&webmapid=2" and "id=", both parameters match and the result
							// is "2". The value starts after the first "=".
							if (param.contains(parameterName)) {
								value = param.substring(param.indexOf("=") + 1, param.length());
							}
						}
					} else if (webmapStr.contains(parameterName))
						value = webmapStr.substring(webmapStr.indexOf("=") + 1, webmapStr.length());
				}
				return value;
	}
	
	/**
	 * Each branch must leave the parser on the last token of its value, so that the next nextToken
	 * lands on the following field name.
	 */
	private void parse(JsonParser jp) throws Exception {
		if (null== jp)
			return;

		jp.enable(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER);
		String field = null;
		while ( jp.nextToken() != JsonToken.END_OBJECT ) {
			field = jp.getCurrentName();
			jp.nextToken();

			// A missing or blank field name ends the whole loop, so any fields after it are not
			// read.
			if (null == field || field.trim().equals("")){
				break;}

			if ("applicationProperties".equals(field)) {
			  	// readTree consumes the whole value; it is kept only as re-serialised JSON text.
			  	JsonNode node = new ObjectMapper().readTree(jp);
				applicationPropertiesJson = node.toString();
			} else if ("operationalLayers".equals(field)){
				// The list is created whenever the key is present, so a value that is not an array
				// gives an empty list rather than null; the same holds for layers, bookmarks and
				// queryTasks.
				operationalLayers = new ArrayList<WebMapLayer>();

				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jp.nextToken() != JsonToken.END_ARRAY)
						operationalLayers.add(WebMapLayer.fromJson(jp));
				}
			}else if("layers".equals(field)){
				this.layers = new ArrayList<WebMapSubLayer>();

				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jp.nextToken() != JsonToken.END_ARRAY) 
						this.layers.add(WebMapSubLayer.fromJson(jp));
				}
			} else if ("baseMap".equals(field))
				baseMap = BaseMap.fromJson(jp);
			else if ("version".equals(field))
				version = jp.getText();
			else if ("tasks".equals(field)) {
		
				// Only queryTasks is read from tasks; the values of other task entries are skipped.
				if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						field = jp.getCurrentName();
						jp.nextToken();
						if ("queryTasks".equals(field)) {
							predefinedQueries = new ArrayList<WebMapQuery>();

							if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
								while (jp.nextToken() != JsonToken.END_ARRAY)
									predefinedQueries.add(WebMapQuery
											.fromJson(jp));
							}
						} else
							jp.skipChildren();
					}
				}
				
			} else if ("bookmarks".equals(field)) {
				bookmarks = new ArrayList<Bookmark>();

				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						bookmarks.add(Bookmark.fromJson(jp));
					}
				}
			} else if ("mapOptions".equals(field)) {
				mapOptions = new MapOptions();

				// There is no START_OBJECT check here, unlike the tasks branch; the value is read
				// as an object.
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					field = jp.getCurrentName();
					jp.nextToken();

					if ("time".equals(field)) {
						List<Double> time = new ArrayList<Double>();

						if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
							while (jp.nextToken() != JsonToken.END_ARRAY) {
								time.add(jp.getDoubleValue());
							}
						}
						// A time value that is not an array yields a zero-length array rather than
						// null.
						mapOptions.time = new double[time.size()];
						for (int i = 0; i < time.size(); i++)
							mapOptions.time[i] = time.get(i).doubleValue();
					} else if ("utcOffset".equals(field))
						mapOptions.utcOffset = jp.getDoubleValue();
					else if ("minScale".equals(field))
						mapOptions.minScale = jp.getDoubleValue();
					else if ("maxScale".equals(field))
						mapOptions.maxScale = jp.getDoubleValue();
					else {
						jp.skipChildren();
					}
				}
			} else 
				jp.skipChildren();
		}
		
		// The second phase needs a portal, because it fetches the web maps named by the layers'
		// item ids.
		if(this.operationalLayers!= null && this.portalItem != null && this.portalItem.portal != null) {
			HashMap<String, WebMap> itemToWebMap = new HashMap<String, WebMap>();
			
			for (WebMapLayer webMapLayer : operationalLayers) {
				// This condition does not depend on the layer, so a non-empty own layers list
				// makes every iteration skip.
				if(this.layers != null && ! this.layers.isEmpty() )
					continue;
				
				// KML layers and blank ids are excluded. The map ensures that each item id is
				// fetched once, even when several layers share it.
				if(webMapLayer != null && webMapLayer.itemId != null 
						&& !(webMapLayer.getType() == WebMapLayer.Type.KML) 
						&& webMapLayer.itemId.trim().length() > 0 
						&& ! itemToWebMap.containsKey(webMapLayer.itemId) ){
					WebMap itemNe = null;
					try {
						// A synchronous fetch whose own parse may recurse the same way. On failure
						// the trace is printed and the layer is left unchanged.
						itemNe = WebMap.newInstance(webMapLayer.itemId, this.portalItem.portal);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if(itemNe != null){
							itemToWebMap.put(webMapLayer.itemId, itemNe);
					}
				}
			}
			
			if(! itemToWebMap.isEmpty()){
				for (WebMapLayer webMapLayer : operationalLayers) {
					if(webMapLayer.itemId != null && webMapLayer.itemId.trim().length() > 0){
						WebMap sublayerWebMap = itemToWebMap.get(webMapLayer.itemId);
						
						if(sublayerWebMap != null){
							String layerUrl = webMapLayer.getUrl(); 
							if( sublayerWebMap.layers != null && layerUrl!= null){
								// A URL that names a whole map service takes all sublayers of the
								// referenced map. ".../MapServer" matches, while ".../MapServer/3"
								// falls through to the per-layer match below.
								if(layerUrl.contains("/MapServer") && (!layerUrl.matches(".+/MapServer/\\d+.*"))){
									webMapLayer.subLayers = sublayerWebMap.layers;
									
									if(webMapLayer.subLayers != null && webMapLayer.subLayers.size() > 0){
										webMapLayer.invisibleLegendLayerIds = new ArrayList<Integer>();
										
										for (WebMapSubLayer subLayer : webMapLayer.subLayers) {
											if(subLayer.getLayerId() > -1){
								
													
													if(subLayer.getWebMapPopupInfo() != null){
														// Without its own URL, a sublayer popup points at
														// the service URL plus its id: ".../MapServer" with
														// id 2 gives ".../MapServer/2".
														if(subLayer.getLayerURL() != null && subLayer.getLayerURL().trim().length() > 0 )
															subLayer.getWebMapPopupInfo().setLayerUrl(subLayer.getLayerURL());
														else
															subLayer.getWebMapPopupInfo().setLayerUrl(webMapLayer.getUrl()+ "/" + subLayer.getLayerId());
													}
											
												// Sublayers that have no explicit showLegend take
												// the layer's setting; those that end up hidden are
												// listed in invisibleLegendLayerIds.
												if( !subLayer.hasShowLegendSet())
													subLayer.showLegend = webMapLayer.isShowLegend();
												
												if(subLayer.layerId != -1 && !subLayer.isShowLegend())
													webMapLayer.invisibleLegendLayerIds.add(subLayer.getLayerId());
											}
										}
									}
									
									// Skips the single-layer matching, which applies only to URLs
									// ending in a layer id.
									continue;
								}
								
								// The first sublayer whose id ends the URL wins: ".../MapServer/3"
								// matches id 3 but not id 13, because "/3" must follow the
								// preceding path.
								for (WebMapSubLayer subLayer : sublayerWebMap.layers) {
									if( subLayer != null && subLayer.layerId > -1 && layerUrl.endsWith("/" + subLayer.layerId)){
										//set layerDefination
										if(subLayer.layerDefinition != null)
											webMapLayer.layerDefinitionOverride = subLayer.layerDefinition;
										
										//set popupInfo
										if(subLayer.popupInfo != null){
											webMapLayer.webMapPopupInfo = subLayer.popupInfo;
											
											if(subLayer.getLayerURL() != null && subLayer.getLayerURL().trim().length() > 0 )
												subLayer.getWebMapPopupInfo().setLayerUrl(subLayer.getLayerURL());
											else
												subLayer.getWebMapPopupInfo().setLayerUrl(webMapLayer.getUrl()+ "/" + subLayer.getLayerId());
										}
										break;
									}
								}
							}
						}
					}
					
				}
			}
		}
	}

	/**
	 * Gets the Credentials associated with the WebMap instance.
	 */
	public UserCredentials getCredentials() {
		if (portalItem != null && portalItem.portal != null)
			return portalItem.portal.getCredentials();
		else
			return null;
	}
	/**
	 * For the JSON and basemap factories, this is the extent they stored, projected to WGS84 when
	 * a non-WGS84 reference was given.
	 */
	public Envelope getInitExtent() {
		return portalItem == null ? null :portalItem.getExtent();
	}
}
