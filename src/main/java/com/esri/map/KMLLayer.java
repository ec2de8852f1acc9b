package com.esri.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.action.kml.KMLFetchLayerInfo;
import com.esri.core.internal.action.kml.KMLFetchLayerInfoParameters;
import com.esri.core.internal.action.kml.KMLLayerInfo;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.value.FolderInfo;
import com.esri.core.internal.value.KMLFeatureInfo;
import com.esri.core.internal.value.LinkInfo;
import com.esri.core.map.CallbackListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * GroupLayer subclass to represent KML/KMZ File Layer and/or KML Network
 * Link Layer.
 */
public class KMLLayer extends GroupLayer {

	KMLLayerInfo layerInfo = null;
	AtomicBoolean infoLoaded = new AtomicBoolean(false);

	ArcGISFeatureLayer pointLayer;
	ArcGISFeatureLayer lineLayer;
	ArcGISFeatureLayer polygonLayer;

	LinkInfo linkInfo = null;

	Timer refreshTimer;
	String refreshMode;
	int refreshTimeout;

	List<LinkInfo> pendingLinks = new ArrayList<LinkInfo>();
	List<KMLLayer> childLayers = new ArrayList<KMLLayer>();
	KMLLayer parentLayer = null;

	final AtomicInteger loadState = new AtomicInteger(NOT_INITIALIZED);
	static final private int NOT_INITIALIZED = 0;
	static final private int INITIALIZING = 1;
	static final private int INITIALIZED = 2;

	final AtomicBoolean busy = new AtomicBoolean(false);

	/**
	 * Constructor implicitly using SpatialReference 4326(WGS84 projection)
	 * 
	 * @param kmlFileUrl
	 *            URL to the layer. The path can be a local resource using
	 *            absolute path for example: c:\layers\mylayer.kml or
	 *            file:///c:/layers/mylayer.kml or sdcard\\layers\\mylayer.kml
	 */
	public KMLLayer(String kmlFileUrl) {
		this(kmlFileUrl, SpatialReference.create(4326));
	}

	/**
	 * Constructor
	 * 
	 * @param kmlFileUrl
	 *            URL to the file. The path can be a local resource using
	 *            absolute path for example: c:\layers\mylayer.kml or
	 *            file:///c:/layers/mylayer.kml or sdcard\\layers\\mylayer.kml
	 * @param sr
	 *            projection of the destination coordinate space.
	 */
	public KMLLayer(String kmlFileUrl, SpatialReference sr) {
		this(kmlFileUrl, sr, null);
	}

	KMLLayer(String kmlFileUrl, SpatialReference sr, LinkInfo linkInfo) {
		super();
		setUrl(kmlFileUrl);
		setDefaultSpatialReference(sr);
		this.linkInfo = linkInfo;
		if (linkInfo != null) {
			setName(linkInfo.getName());
		}
	}

	/*
	 * Continues initialization once the spatial reference status is positive.
	 */
	@Override
	protected void updateSpatialReferenceStatus(int SRStatus) {
		super.updateSpatialReferenceStatus(SRStatus);
		if (SRStatus > 0) {
			initNetworkLinks();
		}
	}

	/**
	 * Each call moves loadState one step: the first turns NOT_INITIALIZED into INITIALIZING, the
	 * next turns INITIALIZING into INITIALIZED and builds link layers and the refresh timer. Once
	 * INITIALIZED, every call builds pending ones. internalInit and a positive spatial reference
	 * status both reach here, so link layers wait until both have happened.
	 */
	void initNetworkLinks() {
		synchronized (this) {

			if (loadState.get() != INITIALIZED) {
				if (loadState.compareAndSet(INITIALIZING, INITIALIZED)) {

					createNetworkLinkLayers();
					updateRefreshTimer();
				} else {
					loadState.compareAndSet(NOT_INITIALIZED, INITIALIZING);
				}
				return;
			}

			createNetworkLinkLayers();
			updateRefreshTimer();
		}
	}

	/**
	 * Reloads KML Layer with latest data from its source.
	 * <p>
	 * If the layer is not initialized yet, then reload will have no effect.
	 * <p>
	 * If the layer has been refresh in the previous call and still running,
	 * then reload will just be ignored, otherwise, it will reload the layer.
	 */
	public void refresh() {
		try {
			// The reload runs on the shared executor so the caller does not block. A task the
			// executor rejects is dropped.
			TaskExecutors.requestExecutor.submit(new Runnable() {

				@Override
				public void run() {
					reloadLayer();
				}
			});
		} catch (RejectedExecutionException e) {
			// the executor rejected the task; ignore
		}
	}

	void reloadLayer() {

		// If the layer has been initialized
		if (loadState.get() == INITIALIZED) {

			// busy is also set for the whole of internalInit, so a refresh during first load is
			// skipped.
			if (busy.compareAndSet(false, true)) { // Skip if a reload is
													// already running

				// clear cached copies
				pointLayer = null;
				lineLayer = null;
				polygonLayer = null;
				childLayers = new ArrayList<KMLLayer>();
				pendingLinks = new ArrayList<LinkInfo>();
				clear();

				// Initialize if it is a network link with params
				if (linkInfo != null) {
					// A link with a view format gets a new URL built from the current extent, so
					// each reload queries the area currently shown.
					String refreshUrlParams = linkInfo.getViewFormat();
					if (refreshUrlParams != null) {
						String url = buildUrl(linkInfo);
						setUrl(url);
					}
				}

				try {
					fetchLayerInfo();
				} catch (Exception e) {
				}
				busy.set(false);
			}
		}
	}

	@Override
	protected void internalInit() {

		busy.set(true);
		try {
			clear();
			fetchLayerInfo();

			setStatus(LayerStatus.INITIALIZED);
			loadState.set(INITIALIZING); // Remaining setup is done in
											// initNetworkLinks
			fireLayerCreateCompleteEvent();

			initNetworkLinks();
		} catch (Exception e) {
			loadState.set(NOT_INITIALIZED);
			setStatus(LayerStatus.ERRORED);
			fireLayerCreateErrorEvent(e.getMessage());
		}
		busy.set(false);
	}

	void fetchLayerInfo() throws Exception {

		KMLFetchLayerInfoParameters params = new KMLFetchLayerInfoParameters(
				getUrl(), null, getDefaultSpatialReference());
		KMLFetchLayerInfo action = new KMLFetchLayerInfo(params,
				new LayerCallback());

		layerInfo = action.execute();
		// This is set before the visibility pass because applyVisibility returns early until
		// isInitialized is true.
		infoLoaded.set(true);
		if (layerInfo.getFolders() != null && layerInfo.getFolders().size() > 0) {
			// Every folder is marked visible on each fetch, so a reload drops visibility changes
			// made earlier.
			for (FolderInfo fi : layerInfo.getFolders())
				fi.setVisible(true);
		}

		applyInitialVisibility();

		// update geometry layer visibility
		if (pointLayer != null) {
			pointLayer.setVisible(true);
		}
		if (lineLayer != null) {
			lineLayer.setVisible(true);
		}
		if (polygonLayer != null) {
			polygonLayer.setVisible(true);
		}
		// Initialize network links... if required
		initNetworkLinks();
	}

	private void createNetworkLinkLayers() {

		if (pendingLinks != null && pendingLinks.size() > 0) {
			try {
				// Pending links stay queued until the map's spatial reference matches the default
				// one, because their view query needs the map extent in that reference.
				if (getSpatialReference().getLatestID() != getDefaultSpatialReference()
						.getLatestID()) {
					return;
				}

				for (Iterator<LinkInfo> it = pendingLinks.iterator(); it.hasNext();) {
					LinkInfo linkInfo = it.next();
					// buildUrl returns null when no map is attached, so that link is skipped.
					String url = buildUrl(linkInfo);
					if (url != null) {
						KMLLayer networkLinkLayer = new KMLLayer(url,
								getDefaultSpatialReference(), linkInfo);
						networkLinkLayer.initializeAsync();
						networkLinkLayer.parentLayer = KMLLayer.this;
						add(networkLinkLayer);
						childLayers.add(networkLinkLayer);
						it.remove();
					}
				}

			} catch (Exception e) {

			}
		}
	}

	private String buildUrl(LinkInfo linkInfo) {

		// Ensure the layer is attached to a map
		if (getMap() == null) {
			return null;
		}

		String serviceUrl = linkInfo.getHref();
		String requestParams = null;
		String queryStr = null;

		if (linkInfo.getHref() != null && linkInfo.getViewFormat() != null
				&& linkInfo.getViewFormat().length() > 0) {

			String query = linkInfo.getViewFormat();
			int viewBoundScale = linkInfo.getViewBoundScale();

			Envelope env = getExtent();

			Envelope wgs84Env = null;

			if (getSpatialReference().getLatestID() == 4326) {
				wgs84Env = env;
			} else {
				wgs84Env = (Envelope) GeometryEngine.project(env,
						getSpatialReference(), SpatialReference.create(4326));
			}

			Envelope mercatorEnv = null;
			Point midPt = wgs84Env.getCenter();

			if (getSpatialReference().getLatestID() == 3857) {
				mercatorEnv = env;
			} else {
				mercatorEnv = (Envelope) GeometryEngine.project(env,
						getSpatialReference(), SpatialReference.create(3857));
			}

			// The larger side of the Web Mercator extent, in meters, serves as both lookatRange
			// and cameraAlt.
			double envMax = Math.max(mercatorEnv.getWidth(),
					mercatorEnv.getHeight());

			// -1 means no scaling. With a width of 10 and a scale of 2, newSpanX is (20 - 10) / 2
			// = 5, and inflating by 5 on each side gives a width of 20.
			if (viewBoundScale != -1) {
				double newSpanX = ((wgs84Env.getWidth() * viewBoundScale) - wgs84Env
						.getWidth()) / 2;
				double newSpanY = ((wgs84Env.getHeight() * viewBoundScale) - wgs84Env
						.getHeight()) / 2;

				wgs84Env.inflate(newSpanX, newSpanY);
			}

			// fill queryStr with content from layer Info
			String minx = (wgs84Env.getXMin() < -180) ? "-180" : Double
					.toString(wgs84Env.getXMin());
			String maxx = (wgs84Env.getXMax() > 180) ? "180" : Double
					.toString(wgs84Env.getXMax());
			String miny = (wgs84Env.getYMin() < -90) ? "-90" : Double
					.toString(wgs84Env.getYMin());
			String maxy = (wgs84Env.getYMax() > 90) ? "90" : Double
					.toString(wgs84Env.getYMax());

			 queryStr = query.replace("[bboxWest]", minx)
					.replace("[bboxEast]", maxx).replace("[bboxSouth]", miny)
					.replace("[bboxNorth]", maxy)
					.replace("[lookatLon]", Double.toString(midPt.getX()))
					.replace("[lookatLat]", Double.toString(midPt.getY()))
					.replace("[lookatRange]", Double.toString(envMax))
					.replace("[lookatTilt]", "0").replace("[lookatHeading]", "0")
					.replace("[lookatTerrainLon]",
							Double.toString(midPt.getX()))
					.replace("[lookatTerrainLat]",
							Double.toString(midPt.getY()))
					.replace("[lookatTerrainAlt]", "0")
					.replace("[cameraLon]", Double.toString(midPt.getX()))
					.replace("[cameraLat]", Double.toString(midPt.getY()))
					.replace("[cameraAlt]", Double.toString(envMax))
					.replace("[horizFov]", "60").replace("[vertFov]", "60")
					.replace("[horizPixels]",
							Integer.toString(getMap().getWidth()))
					.replace("[vertPixels]",
							Integer.toString(getMap().getHeight()))
					.replace("[terrainEnabled]", "0");
		}

		if (linkInfo.getHttpQuery() != null) {
			requestParams = linkInfo.getHttpQuery();
		}

		if (requestParams != null) {
			requestParams = requestParams.replace("[clientVersion]", "3.0")
					.replace("[kmlVersion]", "2.3")
					.replace("[clientName]", "ArcGIS_for_Android")
					.replace("[language]", "en-us");
		}

		 
		StringBuilder sb = new StringBuilder();
		// A missing href gives an empty base, so the result is never null once a map is attached.
		sb.append((serviceUrl == null) ? "" : serviceUrl);
		if (queryStr != null) {
			sb.append("?").append(queryStr);
		}
		if (requestParams != null) {
			sb.append("&").append(requestParams);
		}

		return sb.toString();
	}

	class LayerCallback implements CallbackListener<Object> {

		@Override
		public void onCallback(Object obj) {

			if (obj instanceof ArcGISFeatureLayer) {
				ArcGISFeatureLayer dynamicLayer = (ArcGISFeatureLayer) obj;
				// KMLLayer manages visibility of its child layers...manage them
				// from outside may cause conflict..so default them as false
				// initially.
				// later the layer will be properly set. e.g. apply the foldInfo
				// visibility.
				dynamicLayer.setVisible(false);
				// A second feature layer of the same geometry type replaces the stored reference
				// but stays in the group.
				add(dynamicLayer);

				if (dynamicLayer.getGeometryType() == Geometry.Type.POINT) {
					pointLayer = dynamicLayer;
				} else if (dynamicLayer.getGeometryType() == Geometry.Type.POLYLINE) {
					lineLayer = dynamicLayer;
				} else if (dynamicLayer.getGeometryType() == Geometry.Type.POLYGON) {
					polygonLayer = dynamicLayer;
				} else {
					throw new RuntimeException(
							"No Geometry type is defined for the feature layer");
				}
			} else if (obj instanceof LinkInfo) {
				LinkInfo linkInfo = (LinkInfo) obj;
				String serviceUrl = linkInfo.getHref();

				// Links without a view format are loaded right away, the
				// others once the map extent is known
				if (linkInfo.getViewFormat() == null) {
					KMLLayer networkLinkLayer = new KMLLayer(serviceUrl,
							getDefaultSpatialReference(), linkInfo);
					networkLinkLayer.initializeAsync();
					networkLinkLayer.parentLayer = KMLLayer.this;
					add(networkLinkLayer);
					childLayers.add(networkLinkLayer);
				} else {
					pendingLinks.add(linkInfo);
				}

			}
		}

		@Override
		public void onError(Throwable e) {

		}
	}

	@Override
	public boolean isInitialized() {
		// This is true after the first successful fetch, even before loadState reaches
		// INITIALIZED.
		return infoLoaded.get();
	}

	/*
	 * Sets up the refresh timer for the layer
	 */
	private void updateRefreshTimer() {

		if (linkInfo != null) {
			if (isVisible()) {
				if (loadState.get() == INITIALIZED) {
					// This local holds the link's refresh mode. The refreshMode field stores the
					// view refresh mode instead.
					String refreshMode = linkInfo.getRefreshModeValue();
					int time = linkInfo.getRefreshInterval();

					this.refreshMode = linkInfo.getViewRefreshMode();
					refreshTimeout = linkInfo.getViewRefreshTime();

					if (refreshMode != null
							&& refreshMode.toLowerCase().indexOf("oninterval") != -1
							&& time > 0) {

						// Only one timer runs per layer. The old one is cancelled before a new one
						// is scheduled.
						if (refreshTimer != null) {
							refreshTimer.cancel();
						}

						// This is a non-daemon timer thread, so it runs until it is cancelled by
						// hiding the layer or by recycle.
						refreshTimer = new Timer(false);
						refreshTimer.scheduleAtFixedRate(new TimerTask() {

							@Override
							public void run() {
								reloadLayer();
							}
						}, time * 1000, time * 1000);
					}
				}
			} else {
				if (refreshTimer != null) {
					refreshTimer.cancel();
				}
			}
		}
	}

	@Override
	public void setVisible(boolean isVisible) {
		super.setVisible(isVisible);
		// Hiding the layer stops periodic reloads, and showing it again reschedules them.
		updateRefreshTimer();

	}

	/**
	 * Recycle internal resources. Call this while releasing any KMLLayer
	 * objects. This is to ensure resources are properly reclaimed.
	 */
	@Override
	public void recycle() {
		super.recycle();
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}

	}

	Object findLinkedItem(KMLFeatureInfo feature) {
		if (feature == null) {
			return null;
		}

		int fId = feature.getId();

		switch (feature.getType()) {

		case FOLDER:
			List<FolderInfo> fList = layerInfo.getFolders();
			if (fList != null) {
				for (FolderInfo folder : fList) {
					if (folder.getId() == fId) {
						return folder;
					}
				}
			}

			break;

		case NETWORK_LINK:
			// Network links are matched by link id and folders by folder id. Other feature types
			// give null.
			if (childLayers != null) {
				for (KMLLayer layer : childLayers) {
					if (layer.linkInfo != null
							&& layer.linkInfo.getLinkId() == feature.getId()) {
						return layer;
					}
				}
			}
			break;

		default:
			return null;
		}
		return null;
	}

	FolderInfo[] getFolderArray() {
		return layerInfo.getFolders().toArray(new FolderInfo[0]);
	}

	void applyInitialVisibility() {

		FolderInfo[] foldArr = getFolderArray();

		// Set up initial visibility
		if (foldArr != null && foldArr.length > 0) {
			// The first folder is treated as the root of the visibility tree.
			FolderInfo rootFolder = foldArr[0];
			applyVisibility(rootFolder, rootFolder.isVisible());
		}
	}

	private void applyVisibility(FolderInfo folder, boolean fVisible) {

		if (!isInitialized()) {
			return;
		}

		if (folder == null || folder.getFeatureInfos() == null) {
			return;
		}

		// Each map takes a feature id to a graphic index in the matching geometry layer. An index
		// of -1 means there is no graphic to toggle.
		Map<Integer, Integer> pointMap = layerInfo
				.getLayerIdMaps().get(Geometry.Type.POINT);
		Map<Integer, Integer> lineMap = layerInfo
				.getLayerIdMaps().get(Geometry.Type.POLYLINE);
		Map<Integer, Integer> polygonMap = layerInfo
				.getLayerIdMaps().get(Geometry.Type.POLYGON);

		for (KMLFeatureInfo fInfo : folder.getFeatureInfos()) {
			switch (fInfo.getType()) {
			case FOLDER:

				/*
				 * Look for the folder with the same id as the current feature
				 */
				FolderInfo fldr = null;
				List<FolderInfo> fList = layerInfo.getFolders();

				if (fList != null) {
					for (FolderInfo f : fList) {
						if (f.getId() == fInfo.getId()) {
							fldr = f;
							break;
						}
					}
				}

				if (fldr != null) {
					// A child folder is shown only when its parent and its own flag are both
					// visible.
					applyVisibility(fldr, fVisible && fldr.isVisible());
				}

				break;

			case NETWORK_LINK:
				/*
				 * Match the network link KMLLayer by its link id
				 */
				KMLLayer nwLayer = (KMLLayer) findLinkedItem(fInfo);
				if (nwLayer != null) {
					// This can only hide a link layer, never show one that its own flag keeps
					// hidden.
					nwLayer.setVisible(fVisible && nwLayer.isVisible());
				}
				break;

			case POINT:
				int layerIdx = pointMap.get(fInfo.getId());
				if (layerIdx != -1) {
					pointLayer.setGraphicVisible(layerIdx, fVisible);
				}
				break;

			case LINE:
				layerIdx = lineMap.get(fInfo.getId());
				if (layerIdx != -1) {
					lineLayer.setGraphicVisible(layerIdx, fVisible);
				}
				break;

			case POLYGON:
				layerIdx = polygonMap.get(fInfo.getId());
				if (layerIdx != -1) {
					polygonLayer.setGraphicVisible(layerIdx, fVisible);
				}
				break;
			}
		}
	}

}
