package com.esri.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.TokenAwareRequestHandler;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.value.LayerLegendInfoCollection;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * A web tiled map layer that displays OpenStreetMap tiles from the default
 * openstreetmap.org servers or from user specified tile server URLs.
 * 
 * The layer uses Web Mercator and 24 predefined levels of detail (0-23), whose
 * scales and resolutions are listed in {@code SCALES} and {@code RESOLUTIONS}.
 * 
 * <h4>Copyright/Attribution</h4>
 * OpenStreetMap tiles are subject to the OpenStreetMap license,
 * creativecommons.org/licenses/by-sa/2.0, which requires
 * "OpenStreetMap and contributors" to be declared as copyright attribution.
 * <br>
 * <br>
 * The default constructor sets this attribution, so no further attribution is
 * needed when using the default tile servers.<br>
 * <br>
 * However, if users choose to use other tile servers,
 * <strong>the matching copyright attribution has to be passed</strong> to the
 * corresponding OpenStreetMapLayer object to make sure the legal requirement
 * for using such tile servers is met.
 */
public class OpenStreetMapLayer extends TiledMapServiceLayer
{
	/** Initial extent minX coordinate */
	public final static double XMIN = -20037508.34278D;;
	/** Initial extent minY coordinate */
	public final static double YMIN = -20037508.34278D;

	/** Initial extent maxX coordinate */
	public final static double XMAX = 20037508.34278D;

	/** Initial extent maxY coordinate */
	public final static double YMAX = 20037508.34278D;

	/** Screen dots-per-inch */
	public final static int DPI = 96;

	private JMap.LogoOverlay logoInfo;

	/**
	 * The spatial reference of this layer, Web Mercator (WKID 102100).
	 */
	private SpatialReference spatialReference = SpatialReference
			.create(102100);

	private final static int TILE_WIDTH = 256;
	private final static int TILE_HEIGHT = 256;

	// resolutions
	private final static double[] RESOLUTIONS = {
			156543.03392799980000, 78271.51696399990000, 39135.75848200010000,
			19567.87924099990000, 9783.93962049996000, 4891.96981024998000,
			2445.98490512499000, 1222.99245256249000, 611.49622628138000,
			305.74811314055800, 152.87405657041100, 76.437028285073200,
			38.218514142536600, 19.109257071268300, 9.554628535634150,
			4.777314267949370, 2.388657133974680, 1.194328566855050,
			0.597164283559817, 0.298582141647617, 0.149291070823808,
			0.074645535411904, 0.037322767705952, 0.018661383985268 };
	// scales
	private final static double[] SCALES = {
			591657527.59155500000000, 295828763.79577700000000, 147914381.89788900000000,
			73957190.94894400000000, 36978595.47447200000000, 18489297.73723600000000,
			9244648.86861800000000, 4622324.43430900000000, 2311162.21715500000000,
			1155581.10857700000000, 577790.55428900000000, 288895.27714400000000,
			144447.63857200000000, 72223.81928600000000, 36111.90964300000000,
			18055.95482200000000, 9027.97741100000000, 4513.98870500000000,
			2256.99435300000000, 1128.49717600000000, 564.24858800000000,
			282.12429400000000, 141.06214700000000, 70.53107400000000 };

	private ArrayList<String> tileServerUrls;
	private int minZoomLevel;
	private int maxZoomLevel;
	private int serverIndex = -1;
	private Rectangle extentBounds;

	/**
	 * Constructs a new OpenStreetMap layer with default parameters. By default,
	 * the zoom range is [0-18] and the OpenStreetMap "http://a.tile.openstreetmap.org",
	 * "http://b.tile.openstreetmap.org", and "http://c.tile.openstreetmap.org"
	 * servers are used.
	 */
	public OpenStreetMapLayer() {
		ArrayList<String> list = new ArrayList<String>();
		list.add("http://a.tile.openstreetmap.org");
		list.add("http://b.tile.openstreetmap.org");
		list.add("http://c.tile.openstreetmap.org");

		int minZoomLevel = 0;
		int maxZoomLevel = 18;
		String attributionText = "&#169; <a href=\"http://www.openstreetmap.org\">OpenStreetMap.org</a>"
				+ " contributors, <a href=\"http://creativecommons.org/licenses/by-sa/2.0/\">CCBYSA</a>";

		initLayer(list, minZoomLevel, maxZoomLevel, attributionText);
	}

	/**
	 * Constructs a new OpenStreetMap layer with a specified tile server url,
	 * zoom parameters and copyright annotation.
	 * 
	 * @param tileServerUrls
	 *            a list of URLs where tiles can be downloaded from.
	 * @param minZoomLevel
	 *            the minimal zoom level. Must not be negative
	 * @param maxZoomLevel
	 *            the maximal zoom level. Must not be negative
	 * @param attributionText
	 *            the copyright attribution text that must be published together
	 *            with the map and is set as the layer's copyright text.
	 *            <strong><em>Note: </em></strong>users
	 *            must make sure that the legal requirement of using the tile
	 *            server URLs is satisfied by providing the accurate copyright
	 *            attribution text when using non-default tile servers.
	 */
	public OpenStreetMapLayer(ArrayList<String> tileServerUrls,
			int minZoomLevel, int maxZoomLevel, String attributionText) {
		initLayer(tileServerUrls, minZoomLevel, maxZoomLevel, attributionText);
	}

	private void initLayer(ArrayList<String> tileServerUrls, int minZoomLevel,
			int maxZoomLevel, String attributionText) {
		setTileServerURLs(tileServerUrls, minZoomLevel, maxZoomLevel,
				attributionText);
		// The tile server settings are stored before the native layer exists; the native handle
		// only receives the tiling scheme later, in initializeNativeLayer.
		createNativeLayer();
		// annotate the layer.
		this.setShowingCopyright(true);
	}

	public JMap.LogoOverlay getLogoInfo() {
		return logoInfo;
	}

	public void setLogoInfo(JMap.LogoOverlay logoInfo) {
		this.logoInfo = logoInfo;
	}

	/**
	 * Returns an array list of urls where map tiles can be downloaded from.
	 * 
	 * @return Returns an array list of urls where map tiles can be downloaded
	 *         from.
	 */
	public ArrayList<String> getTileServerURLs() {
		return tileServerUrls;
	}

	/**
	 * Sets the tile server URLs from which the layer's tiles can be downloaded. For
	 * example, "http://a.tile.openstreetmap.org".
	 * 
	 * @param tileServerURLs
	 *            a list of URLs where tiles can be downloaded from.
	 * @param minZoomLevel
	 *            the minimal zoom level. Must not be negative
	 * @param maxZoomLevel
	 *            the maximal zoom level. Must not be negative
	 * @param attributionText
	 *            the copyright attribution text that must be published together
	 *            with the map and is set as the layer's copyright text.
	 *            <strong><em>Note: </em></strong>users
	 *            must make sure that the legal requirement of using the tile
	 *            server URLs is satisfied by providing the accurate copyright
	 *            attribution text when using non-default tile servers.
	 */
	public void setTileServerURLs(ArrayList<String> tileServerURLs,
			int minZoomLevel, int maxZoomLevel, String attributionText) {
		// Check input
		if (tileServerURLs == null || tileServerURLs.isEmpty()) {
			throw new IllegalArgumentException(
					"Tile server URLs should not be null or empty");
		}
		// A minimum above the maximum is not rejected here.
		if (minZoomLevel < 0 || maxZoomLevel < 0)
			throw new IllegalArgumentException(
					"Zoom levels should not be negative.");
		// The list is stored as given, not copied, so later changes by the caller affect which
		// servers are used.
		this.tileServerUrls = tileServerURLs;
		this.minZoomLevel = minZoomLevel;
		this.maxZoomLevel = maxZoomLevel;
		this.setCopyrightText(attributionText);
		// Set serverIndex to 0
		serverIndex = 0;
	}

	/**
	 * Returns the min zoom level set on this OpenStreetMapLayer.
	 * 
	 * @return The minimal zoom level for this layer.
	 */
	public int getMinZoomLevel() {
		return minZoomLevel;
	}

	/**
	 * Returns the max zoom level set on this OpenStreetMapLayer.
	 * 
	 * @return The maximal zoom level for this layer.
	 */
	public int getMaxZoomLevel() {
		return maxZoomLevel;
	}

	/**
	 * Clears the currently cached tiles.
	 */
	public void refresh() {
		try {
			// Clearing runs off the calling thread and only once the layer is initialized.
			TaskExecutors.requestExecutor.submit(new Runnable() {
				@Override
				public void run() {
					if (isInitialized()) {
						try {
							clearTiles();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		} catch (RejectedExecutionException e) {
			// ignore if the executor is shut down
		}
	}

	/**
	 * Gets the collection of LayerLegendInfo associated with this layer.
	 * 
	 * @exception UnsupportedOperationException
	 *                always, legend information is not supported by this layer.
	 */
	@Override
	public LayerLegendInfoCollection getLegend() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Gets the map's current viewing resolution.
	 * <p/>
	 * If the OpenStreetMap layer is not ready, it will return 0.
	 * 
	 * @return The resolution of this layer at the current map resolution.
	 */
	@Override
	public double getResolution() {
		// Resolution comes from the map, not the layer, and is 0 until the layer is ready.
		return this.isReady() ? this.getMap().getResolution() : 0;
	}

	/**
	 * Gets the default spatial reference of this OpenStreetMap layer.
	 * 
	 * @return The Spatial Reference of this layer
	 */
	@Override
	public SpatialReference getDefaultSpatialReference() {
		return spatialReference;
	}

	/**
	 * Gets the URL for this OpenStreetMap layer.
	 * 
	 * @return The URL for this OpenStreetMap layer.
	 * 
	 * @exception UnsupportedOperationException
	 *                The URL is not applicable to OpenStreetMap layer.
	 */
	@Override
	public String getUrl() {
		throw new UnsupportedOperationException(
				"Not applicable in case of OpenStreetMap layer. "
						+ "Get the tile server URLs getTileServerURLs().");
	}

	/**
	 * Sets the URL for this OpenStreetMap layer.
	 * 
	 * @param url
	 *            The URL for this OpenStreetMap layer.
	 * 
	 * @exception UnsupportedOperationException
	 *                The URL is not applicable to OpenStreetMap layer.
	 */
	@Override
	public void setUrl(String url) {
		throw new UnsupportedOperationException(
				"Not applicable in case of OpenStreetMap layer. "
						+ "Set the tile server URLs using setTileServerURLs().");
	}

	/**
	 * Sets the key for this OpenStreetMap layer by replacing the "{KEY}"
	 * placeholder in each tile server URL.
	 * 
	 * @param key
	 *            The key information for this OpenStreetMap layer.
	 */
	public void setKey(String key) {
		// Without a key or URLs this does nothing; URLs with no "{KEY}" placeholder come out
		// unchanged.
		if (key == null || (tileServerUrls == null)) {
			return;
		}
		ArrayList<String> replaced = new ArrayList<String>(
				tileServerUrls.size());
		for (String str : tileServerUrls) {
			// replaceAll treats the key as a replacement string, so a '$' or '\' in the key is
			// taken as a group reference or escape rather than literally.
			replaced.add(str.replaceAll("\\{KEY\\}", key));
		}
		this.tileServerUrls = replaced;
		return;
	}

	/**
	 * Create and initialize the native layer object
	 */
	@Override
	protected void internalInit() {
		if (this.getLayerHandle() == 0) {
			createNativeLayer();
		}
		// Setup runs on the request executor; status is set to INITIALIZED before
		// initializeNativeLayer so any exception there is reported as ERRORED with an error event.
		if (getStatus() == LayerStatus.UNINITIALIZED) {
			TaskExecutors.requestExecutor.submit(new Runnable() {
				@Override
				public void run() {
					try {
						setDefaultSpatialReference(spatialReference);
						setFullExtent(new Envelope(XMIN, YMIN, XMAX, YMAX));
						setStatus(LayerStatus.INITIALIZED);
						initializeNativeLayer();
						fireLayerCreateCompleteEvent();
					} catch (Exception e) {
						e.printStackTrace();
						setStatus(LayerStatus.ERRORED);
						fireLayerCreateErrorEvent(e);
					}
				}
			});
		}
	}

	/**
	 * Gets the bounds of the extent on the screen.
	 */
	protected Rectangle getExtentBoundsOnScreen() {
		return extentBounds;
	}

	@Override
	protected void getTileAsynch(final int level, final int col, final int row,
			final TileCallback callback) {
		if (!isReady())
			return;
		// check if this level is within min/max zoom levels. If it is, get the
		// tile.
		if (level < minZoomLevel || level > maxZoomLevel) {
			// Levels outside the zoom range are answered at once with an empty tile, so the native
			// layer is not left waiting.
			nativeSetTile(getLayerHandle(), level, col, row, new byte[0], 0);
		} else {
			// The key "level/col/row" is also the tile's URL path, and the same string must be
			// built in cancelRequest to find the pending future.
			final String tileKey = level + "/" + col + "/" + row;
			// A tile already being fetched is not requested twice.
			if (pending.containsKey(tileKey)) {
				return;
			}
			synchronized (pending) {
			final Future<?> future = pool
					.submit(new Runnable() {
						@Override
						public void run() {
							try {
								byte[] bs = TokenAwareRequestHandler
										.getBytes(
												getNextTileServerUrl() + "/"
														+ tileKey + ".png",
												(Map<String, String>) null);
								callback.onCallback(bs);
							} catch (Throwable t) {
								callback.onError(t);
							} finally {
								// Removing in finally keeps a failed or cancelled tile from
								// blocking later requests for the same key.
								synchronized (pending) {
									pending.remove(tileKey);
								}
							}
						}
					});
			// The put runs while holding the lock on pending, so the task's removal waits until
			// the entry has been stored.
			pending.put(tileKey, future);
			}
		}
	}

	@Override
	protected void cancelRequest(int level, int col, int row) {
		// Cancelling counts as a finished request for progress, so progress can still reach 100.
		updateProgress();
		String requestID = level + "/" + col + "/" + row;
		Future<?> future = this.pending.get(requestID);

		try {
			if (future != null) {
				future.cancel(true);
			}
		} catch (NullPointerException npe) {
			// it is a race condition so ok to ignore it
		}
		// And send empty array to native to prevent deadlock.
		nativeSetTile(getLayerHandle(), level, col, row, new byte[0], 0);
		this.pending.remove(requestID);
	}

	/**
	 * Passes the tiling scheme of the configured zoom range to the native layer
	 * and sets its tile cache path.
	 */
	@Override
	protected void initializeNativeLayer() {
		Envelope fullExtent = getFullExtent();
		// Arrays.copyOfRange excludes its upper bound, so maxZoomLevel + 1 is passed and levels
		// minZoomLevel to maxZoomLevel are included; with the default 0 and 18 that is 19 entries,
		// level 0 to 18. A maxZoomLevel above 23 pads the copy with zeros, and a minZoomLevel
		// above 24 or above maxZoomLevel + 1 throws.
		double[] scales = Arrays.copyOfRange(SCALES, minZoomLevel,
				maxZoomLevel + 1);
		double[] resolutions = Arrays.copyOfRange(RESOLUTIONS,
				minZoomLevel, maxZoomLevel + 1);
		nativeInitialize(getLayerHandle(),
				getDefaultSpatialReference().getID(),
				getDefaultSpatialReference().getText(), XMIN, YMAX,
				fullExtent.getXMin(), fullExtent.getYMin(),
				fullExtent.getXMax(), fullExtent.getYMax(), scales,
				resolutions, scales.length, DPI, TILE_WIDTH, TILE_HEIGHT);
		// Each initialization gets a fresh cache file name from a random UUID in the temp
		// directory, so two layers never share one cache file.
		String cachePath = System.getProperty("java.io.tmpdir") + "/"
				+ UUID.randomUUID() + ".db";
		this.nativeSetCachePath(getLayerHandle(), cachePath);
	}

	/**
	 * Returns the next tile server URL, cycling through the configured servers.
	 * 
	 * @return The next tile server URL.
	 */
	private synchronized String getNextTileServerUrl() {
		// Round-robin over the servers; synchronized because pool threads call it at once. Example
		// with three URLs: the index goes 0, 1, 2, 0, starting at 1 on the first call after
		// setTileServerURLs sets it to 0.
		serverIndex++;
		// Check if server index is out of bounds.
		if (serverIndex >= tileServerUrls.size()) {
			serverIndex = 0;
		}
		return tileServerUrls.get(serverIndex);
	}
}
