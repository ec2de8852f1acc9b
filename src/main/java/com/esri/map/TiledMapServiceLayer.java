package com.esri.map;

import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

import java.io.InterruptedIOException;
import java.security.InvalidParameterException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Abstract class extending {@link Layer} to provide support for tiled layers.
 * Subclasses fetch the tiles asynchronously and hand them to the native layer.
 * {@link OpenStreetMapLayer} is one such subclass.
 */
abstract class TiledMapServiceLayer extends Layer
{
	class TileCallback implements CallbackListener<byte[]>
	{
		int lod;
		int row;
		int col;
		

		public TileCallback(int level, int col, int row)
		{
			this.lod = level;
			this.row = row;
			this.col = col;
		}
		
		@Override
		public void onCallback(byte[] objs)
		{
			//if the thread was interrupted, what it got, may be uninteresting
			if (!Thread.currentThread().isInterrupted()) {
				nativeSetTile(getLayerHandle(), lod, col, row, objs, objs == null ? 0 : objs.length);
				updateProgress();
			}
		}

		@Override
		public void onError(Throwable arg1)
		{
			// An interrupted fetch still sends an empty tile so the native layer is not left
			// waiting; any other error is printed, an empty tile is sent and progress is updated.
			if (arg1 instanceof InterruptedException || arg1 instanceof InterruptedIOException) {
				nativeSetTile(getLayerHandle(), lod, col, row, new byte[0], 0);
			} else {
				arg1.printStackTrace();
				nativeSetTile(getLayerHandle(), lod, col, row, new byte[0], 0);
				updateProgress();
			}
		}
		
	}
	
  /**
   * Counts the tile request for progress reporting and requests the tile
   * asynchronously; the callback passes the result to the native layer.
   */
  protected void requestTile(final int level, final int col, final int row)
  {
  	// The counter is raised under the lock used in updateProgress.
  	synchronized (this) {
  		totalCount++;
  	}
  	getTileAsynch(level, col, row, new TileCallback(level, col, row));
  }

	protected abstract void getTileAsynch(int lod, int col, int row, TileCallback callback);

	protected void cancelRequest(int level, int col, int row)
	{
		updateProgress();
		// Keys here are "url,level.col.row"; a subclass that builds keys another way must override
		// this method too.
		String requestID = getUrl()+","+level + "." + col + "." + row;
		Future<?> future = this.pending.get(requestID);

		try {
			if (future != null)
			{
				future.cancel(true);
			}
		} catch(NullPointerException npe) {
        // it is a race condition so ok to ignore it
		}
		// And send empty array to native to prevent deadlock.
		nativeSetTile(getLayerHandle(), level, col, row, new byte[0], 0);
		this.pending.remove(getUrl()+","+level + "." + col + "." + row);
	}

	/**
	 * The display levels for this tiled map service layer.
	 */
	protected int[] displayLevels = null;

	/**
	 * A map that keeps the currently pending tile requests, so they can be
	 * canceled.
	 */
	protected final ConcurrentHashMap<String, Future<?>> pending = new ConcurrentHashMap<String, Future<?>>();

	/**
	 * One fixed pool of 10 threads is shared by every tiled layer.
	 */
	protected final static ExecutorService pool = Executors.newFixedThreadPool(10);
	
	private double progressCount = 0;
	private double totalCount;

	public TiledMapServiceLayer(String url)
	{
		this();
		setUrl(url);
	}

	public TiledMapServiceLayer(String url, UserCredentials cred)
	{
		this(url);
		_credentials = cred;
	}

	public TiledMapServiceLayer()
	{
		super();
	}

	/**
	 * Set the full URL for this tiled layer. The URL can only be set while the
	 * layer is uninitialized.
	 * 
	 * @param value
	 *            The full URL.
	 * @exception InvalidParameterException
	 *                if the layer is already initialized.
	 */
	@Override
	public void setUrl(String value)
	{
		if (getStatus() == LayerStatus.UNINITIALIZED)
			super.setUrl(value);
		else
			throw new InvalidParameterException(
					"Layer already initialized");
	}

	/**
	 * Clear cached tiles.
	 * 
	 */
	public void clearTiles()
	{
		if (layerHandle != 0)
			clearTiles(layerHandle);
	}

	/**
	 * Applies the initial visibility, display levels, name and opacity.
	 */
	@Override
	protected void init(boolean initialVisible, int[] initialDisplayLevels,
			String initialName, float initialOpacity)
	{
		nativeVisible = initialVisible;
		this.displayLevels = initialDisplayLevels;
		setName(initialName);
		setOpacity(initialOpacity);
	}

	/**
	 * Layers internal initialization is done here. Must be
	 * overridden by subclasses.
	 */
	@Override
	protected abstract void internalInit();

	/**
	 * Create native.
	 */
	@Override
	protected void createNativeLayer()
	{
		setLayerHandle(nativeCreateLayer());
	}


	protected void updateProgress()
	{
		synchronized (this) {
			progressCount++;
		// Example: 3 of 4 tiles done fires 75; when all are done, 100 fires and both counters
		// reset for the next batch.
		if (totalCount > 0) {
			fireProgress((int)((progressCount / totalCount) * 100));
		}
		if (progressCount == totalCount) {
			fireProgress(100);
			progressCount = 0;
			totalCount = 0;
		}
		}
	}

	protected native long nativeCreateLayer();

	protected native boolean nativeInitialize(long nativeHandle, int srRef,
			String srText, double xMin, double yMin, double fullXMin,
			double fullYMin, double fullXMax, double fullYMax, double[] scales,
			double[] resolutions, int rowCount, int dpi, int tileWidth,
			int tileHeight);

	protected native void nativeSetTile(long nativeHandle, int level, int col,
			int row, byte[] data, int length);

  protected native void nativeSetCachePath(long nativeHandle, String cachePath);
	
	native void clearTiles(long nativeHandle);

}
