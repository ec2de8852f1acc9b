/*
 * Loads an ArcGIS tiled map service in the background and then fetches individual tiles
 * asynchronously. internalInit submits a job that reads the service info, records per-level
 * resolutions, sets extents and spatial reference, marks the layer INITIALIZED, hands the tile
 * scheme to the native layer and finally learns the ETag of the service's no-data tile.
 * getTileAsynch later runs one TileTask per tile on the pool, keyed in the shared pending map so
 * the same tile is not requested twice while in flight. etagListener compares each tile response's
 * etag with the stored no-data etag when no-data tiles are hidden.
 */
package com.esri.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.ResponseListener;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.service.TileInput;
import com.esri.core.internal.tasks.service.TileTask;
import com.esri.core.internal.value.LayerLegendInfoCollection;
import com.esri.core.internal.value.LevelOfDetail;
import com.esri.core.internal.value.TileInfo;
import com.esri.core.io.UserCredentials;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * A tiled map service layer based on an ArcGIS Server service.
 */
public class ArcGISTiledMapServiceLayer extends TiledMapServiceLayer {

	public ArcGISTiledMapServiceLayer() {
		super();
	}

	public ArcGISTiledMapServiceLayer(String url) {
		super(url);
	}

	public ArcGISTiledMapServiceLayer(String url, UserCredentials userCredentials) {
		super(url,userCredentials);
	}


	protected boolean isDirty=true;
	private Envelope initialExtent=null;
	boolean enabled=true;
	/**
	 * Set by retrieveNoDataTileETag from the no-data tile's response and read by etagListener; it
	 * becomes null when that retrieval fails, so no tile etag can match it.
	 */
	String noDataTileETag="";
	Rectangle screenBounds;
	static final int defaultCacheDepth=4;

	@Override
	protected void internalInit() {
		// A zero handle means no native layer exists yet; it must be created before
		// initializeNativeLayer passes the handle to nativeInitialize.
		if (getLayerHandle() == 0) {
			createNativeLayer();
		}

		// Only an UNINITIALIZED layer may start the background load; calling again after that
		// throws instead of loading twice.
		if (getStatus() != LayerStatus.UNINITIALIZED) {
			throw new RuntimeException("Layer already initialized");
		}
		else {
			// initialize the layer on a different thread
			TaskExecutors.requestExecutor.submit(
					new Runnable() {
						public void run() {
							try {
								getMapServerInfo(getUrl(), getCredentialsInternal());

								// A service without tile info cannot be drawn as a tiled layer, so
								// this aborts into the catch below, which marks the layer ERRORED
								// and fires the error event.
								TileInfo tileInfo = getMapServer().getTileInfo();
								if (tileInfo == null) {
									throw new RuntimeException("Layer "+getUrl()+" does not contain tiles.");
								}
								initialExtent=getMapServer().getInitialExtent();
								//create resolution array
								createResolutionList(tileInfo);

								// set the initial extent
								setInitialExtent(getMapServer().getInitialExtent());
								setFullExtent(getMapServer().getFullExtent());
								// set default spatial reference
								setDefaultSpatialReference(getMapServer().getSpatialReference());

								// Status becomes INITIALIZED before the native setup and the
								// no-data probe; a failure in either still lands in the catch and
								// switches the status to ERRORED.
								setStatus(LayerStatus.INITIALIZED);

								initializeNativeLayer();
								retrieveNoDataTileETag();
								fireLayerCreateCompleteEvent();
							} catch (Exception exc) {
								exc.printStackTrace();
								setStatus(LayerStatus.ERRORED);
								fireLayerCreateErrorEvent(exc);
							}
						}
					}
					);
		}
	}

	/**
	 * Appends one resolution per level of detail, so the list follows the same level order as
	 * tileInfo.lods.
	 */
	protected void createResolutionList(TileInfo tileInfo) {
		// collect the resolutions for each level in the cache
		for (LevelOfDetail level : tileInfo.lods) {
			_resolutionList.add(level.getResolution());
		}
	}

	@Override
	public LayerLegendInfoCollection getLegend() {
		return internalGetLayerLegendInfos(getUrl(), null);
	}

	@Override
	public double getResolution() {
		// Before the layer is ready there is no map to ask, so 0.0 is returned; after that the
		// map's current resolution is used, not a level from the cache.
		if (isReady()) {
			return getMap().getResolution();
		}
		return 0.0;
	}

	@Override
	public SpatialReference getDefaultSpatialReference() {
		if (isReady()) {
			return getMapServer().getSpatialReference();
		}
		return null;
	}

	@Override
	public ArcGISPopupInfo getPopupInfo(int i) {
		ArcGISPopupInfo popupInfo = super.getPopupInfo(i);
		// Service layer info is fetched lazily on first request; any error is ignored and the
		// popup info is returned without it.
		if (popupInfo != null && popupInfo.serviceLayerInfo == null) {
			try {
				popupInfo.fetchLayerInfo(popupInfo.webMapLayerUrl, getCredentialsInternal());
			} catch (Exception e) {
			}
		}
		return popupInfo;
	}

	protected Rectangle getExtentBoundsOnScreen() {
		return screenBounds;
	}

	ResponseListener etagListener = 	new ResponseListener() {

		@Override
		public boolean onResponseInterception(HttpResponse response) {
			// Only the first etag header is compared; with no header, or when no-data tiles are
			// not being hidden, the response is never treated as a no-data tile.
			Header[] etag = response.getHeaders("etag");
			if (etag != null && etag.length > 0 && isHidingNoDataTiles()) {
				return noDataTileETag!=null && noDataTileETag.equals(etag[0].getValue());
			} else {
				return false;
			}				
		}
	};

	@Override
	protected void getTileAsynch(int level, int row, int col, TileCallback callback) {
		if (!isReady()) return;

		// The key joins service URL, level, row and column, e.g. level 3, row 5, column 7 gives
		// U,3.5.7 where U is the URL; it identifies the request in pending.
		final String key = getUrl() + "," + level + "." + row + "." +col;

		if (pending.containsKey(key))
			return;

		final int lod = level;
		final int mrow = row;
		final int mcol = col;

		final TileCallback cb = callback;

		synchronized (pending) {
		pending.put(key,
				pool.submit(new Runnable() {
					public void run() {
						byte[] bytes = null;
						try {
							TileTask task = new TileTask(
									new TileInput(lod,mrow,mcol),getUrl(),getCredentialsInternal());
							task.setResponseListener(etagListener);
							bytes = task.execute();
							cb.onCallback(bytes);

						} catch (Throwable t) {
							cb.onError(t);
						} finally {
							// Removing the key in finally, on success or error, lets the same tile
							// be requested again later.
							synchronized (pending) {
								pending.remove(key);
							}
						}
					}
				}
						)
				);
		}
	}

	@Override
	protected void initializeNativeLayer() {
		int length;
		double scales[], resolutions[];
		String wkt_str;
		Envelope fullExtent;


		TileInfo tileInfo = getMapServer().getTileInfo();
		// scales and resolutions are filled in one loop, so index i in both arrays comes from the
		// same level.
		length = tileInfo.lods.size();
		scales = new double[length];
		resolutions = new double[length];

		int res_count = 0;
		for (LevelOfDetail level : tileInfo.lods) {
			scales[res_count] = level.getScale();
			resolutions[res_count] = level.getResolution();
			res_count++;
		}

		SpatialReference sr = getMapServer().getSpatialReference();
		int crs = sr.getID();
		wkt_str = sr.getText();
		fullExtent = getMapServer().getFullExtent();

		nativeInitialize(getLayerHandle(), crs,
				wkt_str, tileInfo.tileOrigin.getX(), tileInfo.tileOrigin.getY(),
				fullExtent.getXMin(), fullExtent.getYMin(),
				fullExtent.getXMax(), fullExtent.getYMax(),
				scales, resolutions, length,
				(int) tileInfo.dpi, tileInfo.tileCols, tileInfo.tileRows);

		applyScaleOverrides(getMapServer().getMinScale(),getMapServer().getMaxScale());

		// Each initialization gets a new randomly named cache database in the system temp
		// directory, so layers do not share a tile cache file.
		nativeSetCachePath(getLayerHandle(), System.getProperty("java.io.tmpdir") + "/" + UUID.randomUUID() + ".db");

	}


	protected void retrieveNoDataTileETag() {
		// requests the no-data tile (-1/0/0); if it has any non-transparent pixel,
		// its etag is stored so that tiles with a matching etag can be hidden
		TileTask task = new TileTask(
				new TileInput(-1,0,0),getUrl(),getCredentialsInternal());
		try {
			byte[] bytes = task.execute();
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
			boolean isEmpty=true;
			// getRGB returns ARGB, so the top byte is alpha; any pixel with non-zero alpha makes
			// the tile count as not empty.
			for (int x = 0; x != img.getWidth(); x++) {
				for (int y = 0; y != img.getHeight(); y++) {
					if ((img.getRGB(x, y) & 0xFF000000) != 0) {
						// pixel is not empty
						isEmpty=false;
						break;
					}
				}
			}
			if (!isEmpty) {
				task.setResponseListener(new ResponseListener() {
					@Override
					public boolean onResponseInterception(HttpResponse response) {
						Header[] etag = response.getHeaders("etag");
						if (etag != null && etag.length > 0) {
							noDataTileETag=etag[0].getValue();
						}
						return true;

					}
				});
			}
			// The tile is requested a second time; only when a listener was set above does this
			// run capture the etag. Any failure in either request sets the etag to null.
			bytes = task.execute();
		} catch (Exception e) {
			noDataTileETag=null;
		} 
	}
}
