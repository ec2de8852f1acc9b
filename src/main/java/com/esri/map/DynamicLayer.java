package com.esri.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.util.WrapAroundUtil;
import com.esri.core.internal.value.MapServiceInfo;
import com.esri.core.io.UserCredentials;

import java.io.InterruptedIOException;
import java.security.InvalidParameterException;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;

/**
 * <p>Abstract layer base class for layers that request a single image for the current extent.
 */
public abstract class DynamicLayer extends Layer {

	/* SpatialRef that was used to create the map */
	protected SpatialReference _nativeCreateSpatialRef;
	
	/* Future/Task for asyc request of image */
	private Future<?> imageTask;
	
	/* Flag that is true if layer needs image wrapping and extent crossses date line */
	private boolean crossesDateline;
	/**
	 * Longitude of the extent's center, set only when a wrapped extent crosses the date line.
	 */
	private double centerMeridian;
	
	/* The last requested image task */
	ServiceTask<byte[]> lastRequest;

	/**
	 * setUrl throws once the layer has left UNINITIALIZED; in the constructor the layer has not
	 * yet left that state.
	 */
	public DynamicLayer(String url, UserCredentials credentials) {
		setUrl(url);
		_credentials = credentials;
	}

	public DynamicLayer() {
	}
	
	/**
	 * Returns the resolution of the map, or 0 if the layer is not ready.
	 */
	@Override
	public double getResolution() {
		if(this.isReady()) {
			return getMap().getResolution();
		}
		return 0;
	}
	
	/**
	 * Returns the spatial reference of the map service if it's available,
	 * otherwise the default of the base class.
	 * @return A handle to a spatial reference or null if the layer is not ready.
	 */
	@Override
	public SpatialReference getDefaultSpatialReference() {
		if(this.isReady()) {
			//If the service knows its spatial reference, we will use this as the
			//defaultSpatialReference.
			MapServiceInfo mapServer = getMapServer();
			if(mapServer != null)
				return mapServer.getSpatialReference();
			return super.getDefaultSpatialReference();
		}		
		return null;
	}
	
	/**
	 * Creates the request for the image
	 * @param width width of the image to request
	 * @param height height of the image to request
	 * @param mapExtent The current map extent
	 * @param mapSR Spatial reference for the mapExtent
	 * @return An instance of a ServiceTask<byte[]> which represents the request for an image.
	 */
	abstract ServiceTask<byte[]> createImageRequest(int width, int height, Envelope 
			mapExtent, SpatialReference mapSR);

	/**
	 * Runs the image request and passes the image to the native layer.
	 */
	class ImageFetchTask implements Runnable {
		ServiceTask<byte[]> task = null;
		double minX, minY, maxX, maxY;
		
		/**
		 * Creates a new instance of ImageFetchTask
		 * @param task The ServiceTask for the request for map image
		 * @param minX Xmin of the envelope for the image request
		 * @param minY Ymin of the envelope for the image request
		 * @param maxX Xmax of the envelope for the image request
		 * @param maxY Ymax of the envelope for the image request
		 */
		public ImageFetchTask(ServiceTask<byte[]> task, double minX, double minY, double maxX, double maxY){
			this.task = task;
			this.minX = minX;
			this.minY = minY;
			this.maxX = maxX;
			this.maxY = maxY;
		}
		
		/*
		 * Implementation of the run method to execute the image request.
		 */
		@Override
		public void run() {
			// A task cancelled with interruption skips the fetch but still reports progress 100.
			if(!Thread.currentThread().isInterrupted()){
				// A request replaced before this task started is dropped without calling the
				// service.
				if (task != lastRequest) {
					fireProgress(100);
					return;
				}
				byte[] imageBytes;
				try {
					imageBytes = task.execute();
					// a newer request has replaced this one
					boolean current;
					synchronized (DynamicLayer.this) {
						current = task == lastRequest;
						// Only the current request clears imageTask, so the future of a newer
						// request is never lost.
						if (current) {
							imageTask = null;
						}
					}
					if (current) {
						nativeSetImage(getLayerHandle(), minX, minY, maxX, maxY,
								imageBytes, imageBytes.length);
					}
					
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				} catch (InterruptedIOException ioE) {
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
			// Reached on every path through run, so each fireProgress(0) from requestImage is
			// followed by 100.
			fireProgress(100);
		}
	}

	/**
	 * Updates internal URL for the layer using the service's URL.
	 * @param value The String representing the name of the URL for the service.
	 * @throws InvalidParameterException if the layer is already initialized
	 */
	@Override
	public void setUrl(String value) {
		if(getStatus() == Layer.LayerStatus.UNINITIALIZED){
			super.setUrl(value);
		}
		else{
			throw new InvalidParameterException("Layer already initialized");
		}
	}
	
	protected void startlisteningToMapEvents(JMap map) {
	}
	
	protected void stopListeningToMapEvents(JMap map) {
	}
	
	/**
	 * Reloads the image for the layer
	 */
	public void refresh() {
		// A handle of 0 means the native layer has not been created, and nothing is refreshed.
		if(getLayerHandle() != 0){
			nativeRefresh(getLayerHandle());
		}
	}
	
	/**
	 * helper method to request the image, cancelling a pending request
	 * @param width
	 * @param height
	 * @param minx
	 * @param miny
	 * @param maxx
	 * @param maxy
	 */
	protected synchronized void requestImage(int width, int height, double minx, double miny, double maxx,
			double maxy) {
		
		// lastRequest is replaced before the old future is cancelled and the new one submitted, so
		// a running older task sees that it is stale. cancel(true) interrupts the worker thread.
		fireProgress(0);
		lastRequest = createImageRequest(width, height, new Envelope( minx,  miny, maxx, maxy), 
				getSpatialReference());	
		if(imageTask != null){
			imageTask.cancel(true);
		}
		imageTask = TaskExecutors.requestExecutor.submit(new ImageFetchTask(lastRequest, minx, miny, maxx, maxy));
	}
	
	/**
	 * @exclude
	 * helper method to get the native layer handle
	 */
	long getNativeLayerHandle() {
		// Returns the native layer handle, the same value refresh tests against 0.
		return getLayerHandle();
	}

	@Override
	protected void createNativeLayer() {
		setLayerHandle(nativeCreateLayer());
	}

	/**
	 * Initializes the native layer with the full extent and refreshes it
	 */
	@Override
	protected void initializeNativeLayer() {
		// Nothing is initialized until a subclass has set _nativeCreateSpatialRef.
		if(_nativeCreateSpatialRef == null)
			return;
		
		Envelope initialExtent;
		SpatialReference sr;
		double xMin, xMax, yMin, yMax;
		initialExtent = getFullExtent();
		
		sr = _nativeCreateSpatialRef;
		// This local flag shadows the field and stays false, so the native layer is always
		// initialized without a date line wrap.
		boolean crossesDateline = false;
		xMin = initialExtent.getXMin();
		xMax = initialExtent.getXMax();
		yMin = initialExtent.getYMin();
		yMax = initialExtent.getYMax();
		
		nativeInitialize(this.getLayerHandle(), sr.getID(), sr.getText(), xMin, yMin, xMax, yMax, null, null, crossesDateline);
		
		// The first refresh runs later on the Swing event thread, after initialization has
		// returned.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				DynamicLayer.this.refresh();
			}
		});
	}
	
	/**
	 * Returns true if the layer is crossing the dateline or false otherwise.
	 * @exclude
	 */
	protected boolean isCrossesDateline() {
		return crossesDateline;
	}

	/**
	 * Returns the center meridian (longitude) of the extent, if there is a date line wrap around.
	 * @return The center meridian in longitude coordinates.
	 * @exclude
	 */
	protected double getCenterMeridian() {
		return centerMeridian;
	}
	
	/**
	 * Compute the extent based off of the map and dateline settings and the extent of the
	 * image that was requested/returned.
	 * @param minx requested image minimum x coordinate.
	 * @param miny requested image minimum y coordinate.
	 * @param maxx requested image maximum x coordinate.
	 * @param maxy requested image maximum y coordinate.
	 * @return The computed Envelope which represents the extent.
	 */
	private Envelope computeExtent(double minx, double miny, double maxx, double maxy) {
		// Wraps the extent only when the map has wrap-around enabled and the spatial reference is
		// WGS84 or Web Mercator; otherwise the envelope is returned unchanged.
		Envelope mapEnv = new Envelope(minx, miny, maxx, maxy);
	
		if(getMap().isWrapAroundEnabled()){
			if(getSpatialReference().isWGS84()) {
				return wrapExtent(mapEnv, WrapAroundUtil.WGS84_MAX_X, false);
			} else if(getSpatialReference().isAnyWebMercator()) {
				return wrapExtent(mapEnv, WrapAroundUtil.WEB_MERCATOR_MAX_X, true);
			}
		}
		return mapEnv;
	}
	
	private Envelope wrapExtent(Envelope env, double refLong, boolean projectCenter){
		double minX = env.getXMin();
		double maxX = env.getXMax();
		// An extent lying entirely within [-refLong, refLong] is returned as is, and the date line
		// flags keep their previous values.
		if(!(minX >= -refLong && minX <= refLong) || !(maxX >= -refLong && maxX <= refLong)){			
			
			// env is read after this call, so the normalization changes it in place.
			WrapAroundUtil.normalizeExtent(env, 0 - refLong, refLong, getSpatialReference()); 
			// The center is taken before the offset below, so centerMeridian keeps its real
			// position.
			Point center  = env.getCenter();
			if(WrapAroundUtil.crossesDateline(env.getXMin(), env.getXMax(), getSpatialReference())) {
				crossesDateline = true;
				// Moves the extent so its center is at x 0: xmin 150 and xmax 190 have center 170,
				// giving -20 to 20.
				env.offset(env.getCenterX() * -1, 0);				
				if(projectCenter){
					// A Web Mercator center is projected to WGS84 so that centerMeridian is in
					// degrees of longitude.
					Point p = (Point) GeometryEngine.project(center, getSpatialReference(), SpatialReference.create(SpatialReference.WKID_WGS84));
					centerMeridian = p.getX();
				}
				else{
					centerMeridian = center.getX();
				}
			}
			else
				crossesDateline = false;				
		}
		return env;
	}
	
	// Native routines
	native long nativeCreateLayer();
	native boolean nativeInitialize(long layerHandle, int wkid, String wkText, double xMin, double yMin, double xMax, double yMax, int[] subLayerIDs, String[] subLayerNames, boolean crossesDateline);
	native void nativeSetImage(long layerHandle, double xMin, double yMin, double xMax, double yMax, byte[] imageBytes, int length);
	native void nativeRefresh(long layerHandle);
}
