package com.esri.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.TokenRequest;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.service.ExportMapServiceTask;
import com.esri.core.internal.tasks.service.ExportMapTask;
import com.esri.core.internal.tasks.service.MapImageParams;
import com.esri.core.internal.value.DynamicLayerInfoCollection;
import com.esri.core.internal.value.LayerLegendInfoCollection;
import com.esri.core.internal.value.DynamicLayerList;
import com.esri.core.internal.value.LayerInfo2;
import com.esri.core.internal.value.LayerTimeOptions;
import com.esri.core.internal.value.LevelOfDetail;
import com.esri.core.internal.value.MapServiceInfo;
import com.esri.core.internal.value.ResolutionInfo;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;
import com.esri.core.map.TimeOptions;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;
import com.esri.core.tasks.ags.geoprocessing.GPMapImage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Map service layer that draws server-exported images for an extent. It reads sub-layer metadata
 * from the service, or from a geoprocessing job result when jobBased is set, and builds export
 * requests carrying layer visibility, time options and dynamic layer sets.
 */
public class ArcGISDynamicMapServiceLayer extends DynamicLayer implements
		TimeAwareLayer {

	/**
	 * Requested export format. Initialization resets it to png32 when the service's supported
	 * format list is null or does not contain it, with a case-insensitive substring match.
	 */
	String imageFormat = "png32";
	/**
	 * True only for the three-argument geoprocessing constructor. It switches initialization to
	 * parsing a job's mapImage, makes export requests go through ExportMapServiceTask, and makes the
	 * dynamic-layer and time checks report false.
	 */
	boolean jobBased = false;
	Envelope initialExtent = null;
	/**
	 * Top-level layers keyed by a name made unique with a ":n" suffix. It stays null until
	 * createLayerInfos runs and when the service returns no layers.
	 */
	HashMap<String, LayerInfo> layersByUniqueName = null;

	private DynamicLayerInfoCollection dynamicLayerInfos;
	private DynamicLayerList timeOptions;
	private TimeExtent timeInterval;
	private Set<Integer> visibleLayerIds;

	HashMap<Integer, LayerInfo> layersById;
	HashMap<String, LayerInfo> layersByName;

	/**
	 * Creates an instance of an ArcGISDynamicMapServiceLayer from a URL.
	 * 
	 * @param url
	 *            A {@link String} The REST end point of the
	 *            {@link ArcGISDynamicMapServiceLayer}.
	 */
	public ArcGISDynamicMapServiceLayer(String url) {
		super(url, null);

	}

	/**
	 * Creates an instance of an ArcGISDynamicMapServiceLayer from a URL.
	 * 
	 * @param url
	 *            A {@link String} The REST end point of the
	 *            {@link ArcGISDynamicMapServiceLayer}.
	 * 
	 * @param credentials
	 *            The {@link UserCredentials} used to access the service.
	 */
	public ArcGISDynamicMapServiceLayer(String url, UserCredentials credentials) {
		super(url, credentials);

	}

	/**
	 * Creates an instance of an ArcGISDynamicMapServiceLayer.
	 */
	public ArcGISDynamicMapServiceLayer() {

	}

	/**
	 * Creates an instance of an ArcGISDynamicMapServiceLayer from an output
	 * parameter URL from a geo-processing task.
	 * 
	 * @param gpServiceUrl
	 * 
	 *            A {@link String} The Geoprocessing Service url
	 * 
	 * @param resource
	 *            {@link GPJobResource} Job resource from the getJobResults
	 *            method of {@link Geoprocessor}
	 * 
	 * @param outputIndex
	 *            int Index of the output map resource in GPJobResource
	 *            {@link GPParameters} array
	 */
	public ArcGISDynamicMapServiceLayer(String gpServiceUrl,
			GPJobResource resource, int outputIndex) {
		// Builds "<gpServiceUrl>/jobs/<jobId>/<paramURL>". outputIndex must be a valid index into
		// the job's output parameters, or the array access throws.
		String url = gpServiceUrl;
		String finalUrl = String.format("%s/jobs/%s/%s", url,
				resource.getJobID(), resource.getOutputParameters()[outputIndex]
						.getParamURL());

		setUrl(finalUrl);

		jobBased = true;

	}

	/**
	 * Creates an instance of an ArcGISDynamicMapServiceLayer from a
	 * {@linkplain GPJobResource}.
	 * 
	 * @param gpServiceUrl
	 * 
	 *            A {@link String} The Geoprocessing Service url
	 * 
	 * @param resource
	 *            {@link GPJobResource} Job resource from the getJobResults
	 *            method of {@link Geoprocessor}
	 */
	public ArcGISDynamicMapServiceLayer(String gpServiceUrl,
			GPJobResource resource) {
		// Takes the text before the first "GPServer" and appends "MapServer/jobs/<jobId>". For
		// example, ".../Task/GPServer/x" becomes ".../Task/MapServer/jobs/<jobId>". This
		// constructor leaves jobBased false, so the layer initializes as a regular map service.
		String url = gpServiceUrl.split("GPServer")[0];
		String finalUrl = String.format("%sMapServer/jobs/%s", url,
				resource.getJobID());

		setUrl(finalUrl);
	}

	/**
	 * @param visibleLayerIds
	 *            {@link Set<Integer>} visible layer Ids to be set.
	 */
	void setVisibleLayerIds(Set<Integer> visibleLayerIds) {
		// Only takes effect if set before createLayerInfos runs. When non-null, it replaces each
		// layer's server default visibility, and ids not in the set become hidden.
		this.visibleLayerIds = visibleLayerIds;
	}

	@Override
	protected void internalInit() {

		// A handle of 0 means the native layer does not exist yet. It must be created before the
		// asynchronous init calls initializeNativeLayer.
		if (getLayerHandle() == 0) {
			createNativeLayer();
		}

		// Service metadata is fetched on the request executor thread, so this method returns
		// before the status becomes INITIALIZED or ERRORED. A second call on a layer that is no
		// longer UNINITIALIZED throws.
		if (getStatus() == LayerStatus.UNINITIALIZED) {
			// get information about this layer from the server
			TaskExecutors.requestExecutor.submit(new Runnable() {

				@Override
				public void run() {
					try {
						
						Envelope initialExtent = null;
						Envelope fullExtent = null;
						SpatialReference spatialReference = null;
						
						if (!jobBased) {
							// regular connection
							//Get map server info from service
							getMapServerInfo(getUrl(), getCredentialsInternal());
							MapServiceInfo mapService = getMapServer();
							
							if(mapService!=null){
							    //initial extent
								initialExtent = mapService.getInitialExtent();
								
								String format = mapService.getSupportedImageFormatTypes();
							
								// A service that lists no formats also falls back to png32.
								if (format == null || !format.toLowerCase().contains(imageFormat)) {
									// fall back to png32 when the server does not list the current format
									imageFormat = "png32";
								}
								
								createResolutionList(mapService.getResolutionInfo()); 
								
								createLayerInfos(mapService.getLayers());
								
								//full extent
								fullExtent = mapService.getFullExtent();
								//get spatial reference
								spatialReference = mapService.getSpatialReference();
								
							}						
							
						} else {
							//get map image from job-based service
							GPMapImage mapImage = parseMapImage(getUrl());
							// A job result uses the map image's extent for both the initial and
							// full extent.
							initialExtent = mapImage.getExtent();
							fullExtent = mapImage.getExtent();
							spatialReference = mapImage.getSpatialReference();
						}


						// check SR and extent value
						if (spatialReference == null) {

							setStatus(LayerStatus.ERRORED);
							fireLayerCreateErrorEvent("Layer does not have a valid spatial reference.");
							return;
						}

						if (fullExtent == null) {
							setStatus(LayerStatus.ERRORED);
							fireLayerCreateErrorEvent("Layer does not have a valid full extent.");
							return;
						}

						ArcGISDynamicMapServiceLayer.this.initialExtent = initialExtent;
						setInitialExtent(initialExtent);
						setFullExtent(fullExtent);
						setDefaultSpatialReference(spatialReference);
						_nativeCreateSpatialRef = spatialReference;
						
						//set status to success
						
						setStatus(LayerStatus.INITIALIZED);						
						// initializeNativeLayer runs only after the extents and spatial reference
						// are set and the status is INITIALIZED.
						initializeNativeLayer();
						// Job-based layers load no map server info, so they keep no scale range.
						if (!jobBased)
							applyScaleOverrides(
									getMapServer().getMinScale(),
									getMapServer().getMaxScale());
						fireLayerCreateCompleteEvent();
						
					} catch (Exception e) {
						e.printStackTrace();
						setStatus(LayerStatus.ERRORED);
						fireLayerCreateErrorEvent(e);
					}
				}
			});
		} else {
			throw new RuntimeException("Layer already initialized");
		}
	}

	/**
	 * Scans the job output JSON for a "value" member whose first nested field is "mapImage", and
	 * reads that member into a GPMapImage. Other top-level members are skipped whole. If
	 * "mapImage" is absent, an empty GPMapImage is returned.
	 */
	private GPMapImage parseMapImage(String parseUrl) throws Exception{
		GPMapImage mapImage = new GPMapImage();
		
		JsonParser jsonParser = JsonRequestHandler.requestJsonWithCredentials(parseUrl,
	    		null, TokenRequest.create(parseUrl, getCredentialsInternal()));
		  //parse json
		try {
			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {

				String name = jsonParser.getCurrentName();
								
				// Moves onto the member's value, so skipChildren skips exactly that value.
				jsonParser.nextToken();

			
					if ("value".equals(name)) {
						jsonParser.nextToken();
						if("mapImage".equals(jsonParser.getCurrentName())){
							jsonParser.nextToken();
							mapImage.fromJson(jsonParser);
						}
						
					} 	else {
						jsonParser.skipChildren();
					}						
			}
			
			return mapImage;		
		} finally {
			jsonParser.close();
		}
	}
	/**
	 * Adds the resolutions of the service to the resolution list.
	 * 
	 * @param resolutionInfo
	 *            resolution information of the service
	 */
	protected void createResolutionList(ResolutionInfo resolutionInfo) {
		if (resolutionInfo != null) {
			// Appends the service's level-of-detail resolutions to the inherited list without
			// clearing it.
			for (LevelOfDetail reso : resolutionInfo.levels) {
				_resolutionList.add(reso.getResolution());
			}
		}

	}

	/**
	 * Assemble LayerInfo objects and add them only to the parent layers
	 * 
	 * @param layerInfos
	 *            layer information from the service
	 */
	void createLayerInfos(LayerInfo2[] layerInfos) {

		layersById = new HashMap<Integer, LayerInfo>();
		layersByName = new HashMap<String, LayerInfo>();
		if (layerInfos != null) {

			// create layers on the client
			// but show what's on the server
			for (LayerInfo2 layer : layerInfos) {
				// show what's on the server
				boolean visible = layer.isDefaultVisibility();

				// override by the visible layer ids if set
				if (visibleLayerIds != null) {
					visible = visibleLayerIds.contains(layer.getId());
				}

				// create client LayerInfo object
				final LayerInfo layerInfo = new LayerInfo(layer.getName(),
						layer.getId(), visible);

				// A visibility change on any sub-layer re-exports the image, but only once the
				// layer has been added to a map.
				layerInfo.addPropertyChangeListener(new PropertyChangeListener() {

					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						// Compares by reference, so it depends on the event carrying the literal
						// "visible" string instance.
						if (evt.getPropertyName() == "visible") {
							if (getMap() != null) {
								refresh();
							}
						}
					}

				});

				layersById.put(layer.getId(), layerInfo);
				// A duplicate name overwrites the earlier entry, so getSubLayer(String) returns
				// the last layer with that name.
				layersByName.put(layer.getName(), layerInfo);

			}

			layersByUniqueName = new HashMap<String, LayerInfo>();
			for (LayerInfo2 layer : layerInfos) {
				LayerInfo layerInfo = layersById.get(layer.getId());
				// get the sub-layers and add them

				List<Integer> subIds;
				if ((subIds = layer.getSubLayerIds()) != null) {
					for (Integer subId : subIds) {
						// A sub-layer id missing from layersById adds null to the parent.
						layerInfo.addLayer(layersById.get(subId));
					}
				}

				// add the top-level layers to the layersByUniqueName map

				if (layer.getParentLayerId() == -1) {
					// add layerInfo to layersByUniqueName, make sure there
					// is no duplicate
					String layerInfoName = layerInfo.getName();
					// Duplicate top-level names get ":1", then ":2", and so on. For example, three
					// layers named "Roads" become "Roads", "Roads:1" and "Roads:2". The text after
					// the first colon must parse as an int, or parseInt throws.
					while (layersByUniqueName.containsKey(layerInfoName)) {
						String[] names = layerInfoName.split(":");
						if (names.length == 1) {
							layerInfoName = layerInfoName + ":1";
						} else {
							layerInfoName = names[0] + ":"
									+ (Integer.parseInt(names[1]) + 1);
						}
					}

					layersByUniqueName.put(layerInfoName, layerInfo);
				}
			}

		}
	}

	/**
	 * Get map server's layers.
	 * 
	 * @return HashMap<String, LayerInfo> map layers
	 */
	public HashMap<String, LayerInfo> getLayers() {
		return layersByUniqueName;
	}

	/**
	 * Gets all layers.
	 * 
	 * @return the unmodifiable collection of LayerInfo objects or null if not found
	 */
	public Collection<LayerInfo> getLayersList() {
		Collection<LayerInfo> layers = null;
		if (layersById != null && layersById.values() != null)
			layers = Collections.unmodifiableCollection(layersById.values());
		return layers;
	}

	/**
	 * Get a sub-layer on the map by name.
	 * 
	 * @param layerName
	 *            A String that represents the layer name.
	 * 
	 * @return LayerInfo A {@link LayerInfo} object.
	 */
	public LayerInfo getSubLayer(String layerName) {
		// Throws NullPointerException before createLayerInfos has run, because layersByName is
		// still null.
		return layersByName.get(layerName);
	}

	/**
	 * Get a sub-layer on the map by id.
	 * 
	 * @param layerId
	 *            An int that represents the layer id.
	 * 
	 * @return LayerInfo A {@link LayerInfo} object.
	 */
	public LayerInfo getSubLayer(int layerId) {
		return layersById.get(layerId);
	}

	/**
	 * Indicates if the ArcGISDynamicLayer supports dynamic layers or not. It is
	 * determined by check the "supportsDynamicLayers" property at the service.
	 * 
	 * @return A boolean indicating if the map service supports dynamic layers
	 *         or not.
	 */
	public boolean isDynamicLayersSupported() {
		boolean rc = false;
		if (isReady() && !jobBased) {
			rc = getMapServer().isSupportsDynamicLayers();
		}
		return rc;
	}

	/**
	 * Indicates if the ArcGISDynamicMapService supports time. The layer has to
	 * be ready, must not be job based and the service has to provide time
	 * information. If so, isTimeAware() returns true, otherwise it returns
	 * false.
	 * 
	 * @return A boolean indicating if the map service supports time or not.
	 */
	@Override
	public boolean isTimeAware() {
		boolean rc = false;
		if (isReady() && !jobBased) {
			rc = (getMapServer().getTimeInfo() != null);
		}
		return rc;
	}

	/**
	 * To work with dynamic layers or to see what's currently on the server or
	 * client get the Collection of {@linkplain DynamicLayerInfoCollection}
	 * object. If current dynamic layer set and map service layer info are
	 * different a refresh with the new layer set can happen.
	 * 
	 * @return Collection of {@linkplain DynamicLayerInfoCollection}
	 */
	public DynamicLayerInfoCollection getDynamicLayerInfos() {
		// The server's layer list is created lazily on first access and is not built while the
		// layer is not ready.
		if (dynamicLayerInfos == null && isDynamicLayersSupported()) {
			// show what's on the server
			dynamicLayerInfos = new DynamicLayerInfoCollection(getLayersList(),
					true);
		}
		return dynamicLayerInfos;
	}

	/**
	 * Use to set a dynamic layer set to override what is being seen from the
	 * service information. Setting to null will remove dynamic layer support.
	 * 
	 * @param dynamicLayerInfos
	 *            Set of {@linkplain DynamicLayerInfoCollection}
	 */
	public void setDynamicLayerInfos(
			DynamicLayerInfoCollection dynamicLayerInfos) {
		// When dynamic layers are unsupported, the call is ignored and no refresh happens.
		if (isDynamicLayersSupported()) {
			this.dynamicLayerInfos = dynamicLayerInfos;
			refresh();
		}
	}

	/**
	 * Get the legend from the service.
	 * 
	 * @return A {@link LayerLegendInfoCollection}.
	 */
	@Override
	public LayerLegendInfoCollection getLegend() {
		return internalGetLayerLegendInfos(
				getUrl(),
				isDynamicLayersSupported() && dynamicLayerInfos != null ? dynamicLayerInfos
						.getVisibleList() : null);
	}

	/**
	 * Use to get the time options to set the time properties of the layer.
	 * 
	 * @return {@link DynamicLayerList} containing selected time options.
	 */
	public DynamicLayerList getTimeOptions() {
		if (timeOptions == null) {
			timeOptions = new DynamicLayerList(getLayersList(), true);
		}
		return timeOptions;
	}

	/**
	 * Use to set the time options for display with the layer.
	 * 
	 * @param timeOptions
	 *            {@link DynamicLayerList} containing selected time options.
	 */
	public void setTimeOptions(DynamicLayerList timeOptions) {
		this.timeOptions = timeOptions;
	}

	/**
	 * Get the time extent from the service.
	 * 
	 * @return {@link TimeExtent} service.
	 */
	@Override
	public TimeExtent getTimeExtent() {
		return (isTimeAware() ? getMapServer().getTimeInfo()
				.getTimeExtent() : null);
	}

	/**
	 * Property method for getting the timeInterval property.
	 * timeInterval accepts a TimeExtent object representing the
	 * begin and end date/time of the time slice. 
	 * 
	 * @return The {@link TimeExtent} timeInterval.
	 */
	@Override
	public TimeExtent getTimeInterval() {
		return timeInterval;
	}

	/**
	 * Property method for setting the timeInterval property.
	 * The timeInterval accepts a TimeExtent object representing the
	 * begin and end date/time of the time slice. 
	 * 
	 * @param interval
	 *            The {@link TimeExtent} timeInterval to set.
	 */
	@Override
	public void setTimeInterval(TimeExtent interval) {
		timeInterval = interval;
		refresh();
	}
	
	/**
	 * Gets {@link TimeInfo} from the service.
	 * 
	 * @return the {@link TimeInfo}.
	 */
	@Override
	public TimeInfo getTimeInfo() {
		return isTimeAware() ? getMapServer().getTimeInfo() : null;
	}
	
	@Override
	public ArcGISPopupInfo getPopupInfo(int id) {
		ArcGISPopupInfo popupInfo = super.getPopupInfo(id);
		// fetch the service layer info if it has not been loaded yet
		if (popupInfo != null && popupInfo.serviceLayerInfo == null) {
			try {
				popupInfo.fetchLayerInfo(popupInfo.webMapLayerUrl, getCredentialsInternal());
			} catch (Exception e) {
			}
		}
		return popupInfo;
	}
	
	protected boolean isReadyToDraw() {
		return isReady();
	}
	
	@Override
	ExportMapTask createImageRequest(
			int width, int height, Envelope envelope, SpatialReference sr) {
		MapImageParams params;
		ExportMapTask query;

		// A dynamic layer set replaces the service's own layer definitions in the export, and only
		// its visible entries are sent.
		if (isDynamicLayersSupported() && dynamicLayerInfos != null) {
			params = new MapImageParams(envelope, sr, width, height, dynamicLayerInfos.getVisibleList());
		} else {
			params = new MapImageParams(envelope, sr, width, height);
		}
		
		if (isTimeAware()) {
			DynamicLayerList timeOptions = getTimeOptions();

			Map<Integer, TimeOptions> mapLayerTimes = new HashMap<Integer, TimeOptions>();
			// Sends per-layer time options as an id-to-value map. The layer time interval is added
			// only when one is set.
			for (LayerTimeOptions lto : timeOptions.getLayerItems()) {

				mapLayerTimes.put(lto.getId(), lto.getTimeOptions());
			}

			params.setLayerTimeOptions(mapLayerTimes);
			// export request for all layers and use layer specific time options
			TimeExtent te = getTimeInterval();
			if (te != null) {
				params.setTimeExtent(te);
			}
		}

		// An explicit visible-layer list from init takes precedence and is sent as the layers to
		// show. Otherwise the export lists the ids of every hidden layer found by walking the
		// unique top-level layers.
		if (visibleLayerList == null && layersByUniqueName != null
				&& layersByUniqueName.size() > 0) {
			StringBuilder builder = new StringBuilder();
			getSubLayersVisibility(
					builder, false, layersByUniqueName.values());

			params.setHideLayers(builder.toString());
		} else if (visibleLayerList != null) {
			params.setShowLayers(visibleLayerList.replace(" ", ""));
		}

		params.setImageSpatialReference(sr);
		params.setFormat(imageFormat);

		if (jobBased) {
			query = new ExportMapServiceTask(params, getUrl(), getCredentialsInternal());
		} else {
			query = new ExportMapTask(params, getUrl(), getCredentialsInternal());
		}
		return query;
	}
	
	/**
	 * Appends the ids of non-visible layers, in depth-first order, comma-separated. The returned
	 * flag records whether anything has been written yet, so the first id gets no leading comma.
	 * For example, hidden layers 2 and 5 produce "2,5".
	 */
	protected boolean getSubLayersVisibility(StringBuilder builder,
			boolean hasInvisible, Collection<LayerInfo> layers) {
		for (LayerInfo subLayer : layers) {
			if (!subLayer.visible) {
				if (hasInvisible)
					builder.append(",");
				else
					hasInvisible = true;

				builder.append(subLayer._id);
			}

			// if it's a group layer, query its sublayers
			HashMap<String, LayerInfo> subLayers = subLayer
					.getSubLayerInfos();

			if (subLayers != null)
				hasInvisible = getSubLayersVisibility(builder,
						hasInvisible, subLayers.values());

		}
		return hasInvisible;
	}

	String visibleLayerList = null;

	@Override
	protected void init(boolean visible, int[] visibleLayers, String name,
			float opacity) {
		nativeVisible = visible;

		if (visibleLayers != null) {
			// Arrays.toString gives "[1, 2]", and stripping the brackets leaves "1, 2". An empty
			// array gives "".
			visibleLayerList = Arrays.toString(visibleLayers);
			// strip the surrounding brackets
			visibleLayerList = visibleLayerList.substring(1,
					visibleLayerList.length() - 1);
		}
		setName(name);
		
	}
}
