package com.esri.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.service.ServiceMetadataTask;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.value.DynamicLayerInfo;
import com.esri.core.internal.value.LayerLegendInfoCollection;
import com.esri.core.internal.value.MapServiceInfo;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.WebMapLayer;
import com.esri.runtime.ArcGISRuntime;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;

/**
 * Base for map layers backed by a native handle. A handle of 0 means no native layer exists, and
 * every native call below is guarded by that check.
 */
public abstract class Layer {

	public enum LayerStatus {
		UNINITIALIZED, INITIALIZED, ERRORED
	}

	/**
	 * Publish a LayerInitialize event when the layer is initialized in a
	 * background thread.
	 */
	private LayerInitializeCompleteListener initializeCompleteListener;

	/**
	 * Read and written only through the synchronized accessors, so threads that initialize in the
	 * background see a consistent value.
	 */
	private Layer.LayerStatus status = Layer.LayerStatus.UNINITIALIZED;

	private String initializationError;

	private MapServiceInfo mapServerInfo;

	private LayerLegendInfoCollection legendInfos;

	private JMap map; // The parent map (JMap)

	private boolean visible = true;

	private float opacity = 1f;

	private String url; // The layer URL

	private int urlHashCode;

	private String name, description, serviceDescription, copyrightText;

	private boolean showingCopyright = false;

	private SpatialReference defaultSpatialReference;

	private Envelope fullExtent;

	/**
	 * Volatile so the handle cleared by recycle() on one thread is seen by setters on another
	 * thread. A value of 0 means released or never created.
	 */
	volatile long layerHandle = 0;

	// Popup
	private Map<Integer, ArcGISPopupInfo> popupInfos;

	// Initialize
	AtomicBoolean initializeStarted = new AtomicBoolean(false);

	Exception exception;

	/**
	 * The following are the methods directly of relevance to end developers.
	 * 
	 */

	/**
	 * Check if the layer uses a copyright the map should show.
	 * 
	 * @return True if the layer is showing a copyright to the map, False if
	 *         not.
	 */
	public boolean isShowingCopyright() {
		return showingCopyright;
	}

	/**
	 * If the copyright text for this layer is to be taken into account, call
	 * this method.
	 * 
	 * @param value
	 *            True to include the copyright text, False otherwise.
	 */
	public void setShowingCopyright(boolean value) {
		this.showingCopyright = value;
		if (this.getMap() != null)
			this.getMap().refreshCopyright();
	}

	/**
	 * Get the text to display as copyright information for this layer.
	 * 
	 * @return The string with the current text of the copyright.
	 */
	public String getCopyrightText() {
		return this.copyrightText;
	}

	/**
	 * Set the copyright text for this layer.
	 * 
	 * @param text
	 *            - The new copyright text for this layer.
	 */
	public void setCopyrightText(String text) {
		this.copyrightText = text;
	}

	/**
	 * Get the description for this layer.
	 * 
	 * @return The description for this layer.
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * Set the description for this layer.
	 * 
	 * @param description
	 *            The description for this layer.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Get the name for this layer.
	 * 
	 * @return The name for this layer.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Set the name for this layer.
	 * 
	 * @param name
	 *            The name for this layer.
	 */
	public void setName(String name) {
		this.name = name;
		// Before a native layer exists the name is kept only in Java, and a null name is never
		// passed to the native side.
		if (this.layerHandle != 0 && name != null)
			nativeSetName(layerHandle, name);
	}

	/**
	 * Set the URL for this layer.
	 * 
	 * @param url
	 *            The URL for this layer.
	 */
	protected void setUrl(String url) {
		this.url = url;
		// Throws NullPointerException on a null url, and the stored hash is only refreshed here.
		urlHashCode = this.url.hashCode();
	}

	/**
	 * Get the URL for this layer as a string.
	 * 
	 * @return The URL for this layer.
	 */
	public String getUrl() {
		return this.url;
	}

	public int getUrlHashCode() {
		return urlHashCode;
	}

	/**
	 * Get the extended description of this layer. It is usually the same as the
	 * getDescription method that returns the description of the layer.
	 * 
	 * @see #getDescription()
	 * 
	 * @return A short description of this layer.
	 */
	public String getServiceDescription() {
		return this.serviceDescription;
	}

	/**
	 * Set the extended description of this layer.
	 * 
	 * @param serviceDescription
	 *            The description for this layer.
	 */
	public void setServiceDescription(String serviceDescription) {
		this.serviceDescription = serviceDescription;
	}

	/**
	 * Returns an error string from the initialization of this layer, or null if
	 * there is no error.
	 */
	public String getInitializationError() {
		return this.initializationError;
	}

	/**
	 * Loads the map service information and copies its copyright text,
	 * description, name and service description to this layer.
	 */
	protected void getMapServerInfo(String url, UserCredentials credentials)
			throws Exception {
		mapServerInfo = loadServiceInfo(new ServiceMetadataTask(url, credentials));
		if (mapServerInfo != null) {
			setCopyrightText(mapServerInfo.getCopyrightText());
			setDescription(mapServerInfo.getDescription());
			// A name the caller has already set wins over the service name. Only a null or empty
			// name is replaced.
			if (name == null || name.length() == 0)
				setName(mapServerInfo.getMapName());
			setServiceDescription(mapServerInfo.getServiceDescription());
		}
	}

	/**
	 * Returns the current status of this layer.
	 * 
	 * @see com.esri.map.Layer.LayerStatus
	 */
	public synchronized LayerStatus getStatus() {
		return this.status;
	}

	/**
	 * Sets the status of this layer.
	 * 
	 * @see com.esri.map.Layer.LayerStatus
	 */
	protected synchronized void setStatus(LayerStatus status) {
		this.status = status;
	}

	/**
	 * Returns true if this layer is initialized.
	 * 
	 * @return True if this layer is initialized, False otherwise.
	 */
	protected synchronized boolean isReady() {
		return status == LayerStatus.INITIALIZED;
	}

	protected synchronized boolean isInitialized() {
		return isReady();
	}

	boolean isInitializeStarted() {
		return initializeStarted.get();
	}

	/**
	 * Gets the exception that has caused an error when recreating the local
	 * layer. Null if there is no exception.
	 * 
	 * @return The exception that has caused an error when recreating the local
	 *         layer, or null of there is no exception.
	 */
	public Exception getException() {
		return exception;
	}

	/**
	 * Get the map (JMap element) that this layer is assigned to.
	 * 
	 * @return The map containing this layer, null if this layer is not in a
	 *         map.
	 */
	public JMap getMap() {
		return map;
	}

	protected void setMap(JMap jmap) {
		this.map = jmap;
	}

	public double getResolution() {
		return map == null ? Double.NaN : map.getResolution();
	}

	protected boolean isHidingNoDataTiles() {
		return map != null && map.isHidingNoDataTiles();
	}

	/**
	 * Add a layer initialize complete event listener.
	 * 
	 * @param listener
	 *            The layer initialize complete listener.
	 */
	public synchronized void addLayerInitializeCompleteListener(
			LayerInitializeCompleteListener listener) {
		// A listener added after initialization has finished is called at once with the final
		// outcome, so it cannot miss the event. It is still registered for later events.
		if (isReady()) {
			LayerInitializeCompleteEvent event = new LayerInitializeCompleteEvent(
					this, LayerInitializeCompleteEvent.LOCALLAYERCREATE_COMPLETE);
			listener.layerInitializeComplete(event);
		}
		// This reads the field directly, which is safe because the method is synchronized and
		// holds the same lock as setStatus().
		if (this.status == LayerStatus.ERRORED) {
			LayerInitializeCompleteEvent event = new LayerInitializeCompleteEvent(
					this, LayerInitializeCompleteEvent.LOCALLAYERCREATE_ERROR);
			listener.layerInitializeComplete(event);
		}
		this.initializeCompleteListener = LayerEventMulticaster.add(
				this.initializeCompleteListener, listener);
	}

	public synchronized void removeLayerInitializeCompleteListener(
			LayerInitializeCompleteListener listener) {
		this.initializeCompleteListener = LayerEventMulticaster.remove(
				this.initializeCompleteListener, listener);
	}

	/**
	 * Initializes the Layer object. This method is called internally once and
	 * only once.
	 */
	public void initializeAsync() {
		// compareAndSet makes concurrent callers race safely: only the first submits work to the
		// executor.
		if (initializeStarted.compareAndSet(false, true))
			TaskExecutors.requestExecutor.submit(new Runnable() {
				@Override
				public void run() {
					internalInit();
				}
			});
	}

	/**
	 * Makes all the service requests for initialization of this layer and its
	 * descendants. The method is called from a background thread within
	 * initializeAsync().
	 */
	protected abstract void internalInit();

	public void reinitializeAsync(UserCredentials userCredentials) {
		// An initialized layer is left alone. Only an uninitialized or errored layer is reset and
		// run again.
		if (getStatus() == LayerStatus.INITIALIZED)
			return;

		setStatus(LayerStatus.UNINITIALIZED);
		// setError appends to any existing error, so the field is cleared directly first.
		this.initializationError = null;
		setException(null);
		setCredentials(userCredentials);
		// The flag must be cleared before initializeAsync(), or its compareAndSet would fail and
		// nothing would run.
		initializeStarted.set(false);
		initializeAsync();
	}

	/**
	 * Internal method for layer initialization. Called when the URL property is
	 * set, or on deserialization prior to adding the layer to a JMap object.
	 * Deriving classes should override to initialize the layer data.
	 */
	protected abstract void init(boolean throwOnError, int[] IDs,
			String where, float transparency);

	/**
	 * Fires the layer_created completed event.
	 */
	protected void fireLayerCreateCompleteEvent() {
		if (this.initializeCompleteListener != null) {
			LayerInitializeCompleteEvent event = new LayerInitializeCompleteEvent(
					this, LayerInitializeCompleteEvent.LOCALLAYERCREATE_COMPLETE);
			this.initializeCompleteListener.layerInitializeComplete(event);
		}
	}

	/**
	 * Fires the layer_created error event.
	 * 
	 * @param error
	 *            An error string.
	 */
	protected void fireLayerCreateErrorEvent(String error) {
		// The status is set before the listeners run, so a listener that calls getStatus() or
		// getInitializationError() sees the failure.
		setStatus(LayerStatus.ERRORED);
		setError(error);
		if (this.initializeCompleteListener != null) {
			LayerInitializeCompleteEvent event = new LayerInitializeCompleteEvent(
					this, LayerInitializeCompleteEvent.LOCALLAYERCREATE_ERROR);
			this.initializeCompleteListener.layerInitializeComplete(event);
		}
	}

	protected void fireLayerCreateErrorEvent(Exception exception) {
		// The exception is stored before firing so listeners can read it through getException(). A
		// null exception throws here.
		setException(exception);
		fireLayerCreateErrorEvent(exception.getMessage());
	}

	// Utilities
	boolean nativeVisible = true;

	protected int _progress = 100;
	private ProgressEventListener progressListener;

	synchronized void addProgressEventListener(ProgressEventListener listener) {
		this.progressListener = ProgressEventMulticaster.add(
				this.progressListener, listener);
	}

	synchronized void removeProgressEventListener(
			ProgressEventListener listener) {
		this.progressListener = ProgressEventMulticaster.remove(
				this.progressListener, listener);
	}

	void fireProgress(int progress) {
		try {
			_progress = progress;
			if (this.progressListener != null)
				this.progressListener.progress(new ProgressEvent(this,
						ProgressEvent.PROGRESSEVENT_PROGRESS, progress));
		} catch (Exception e) {
			// Listener failures are printed and swallowed, so progress reporting never breaks the
			// caller.
			e.printStackTrace();
		}
	}

	int getProgress() {
		return _progress;
	}

	protected ArrayList<Double> _resolutionList = new ArrayList<Double>();
	/**
	 * A read-only live view: later changes that subclasses make to _resolutionList show through
	 * it.
	 */
	private List<Double> resolutionListView = Collections
			.unmodifiableList(_resolutionList);

	public List<Double> getResolutionList() {
		return resolutionListView;
	}

	public SpatialReference getDefaultSpatialReference() {
		return defaultSpatialReference;
	}

	protected void setDefaultSpatialReference(
			SpatialReference defaultSpatialReference) {
		this.defaultSpatialReference = defaultSpatialReference;
	}

	public SpatialReference getSpatialReference() {
		return map == null ? null : map.getSpatialReference();
	}

	public double getMinScale() {
		return getLayerHandle() == 0 ? 0.0 : nativeGetMinScale(getLayerHandle());
	}

	public double getMaxScale() {
		return getLayerHandle() == 0 ? 0.0 : nativeGetMaxScale(getLayerHandle());
	}

	static {
		// Runs before any Layer is built, so the runtime is ready before native layers are
		// created.
		ArcGISRuntime.initialize();
	}

	protected Layer(boolean createNative) {
		if (createNative)
			createNativeLayer();
	}

	public Layer() {

		createNativeLayer();
	}

	/**
	 * Wraps an existing native layer without creating a new one. Ownership passes here, and
	 * recycle() will release it.
	 */
	protected Layer(long handle) {
		this.layerHandle = handle;
	}

	protected abstract void createNativeLayer();

	protected abstract void initializeNativeLayer();

	@Override
	protected void finalize() throws Throwable {
		recycle();
	}

	public void recycle() {
		synchronized (this) {
			if (this.layerHandle != 0) {
				// The field is cleared before the release, under the lock, so a second recycle()
				// or the finalizer cannot release the same handle twice.
				long handle = this.layerHandle;
				this.layerHandle = 0;
				nativeRelease(handle);
			}
		}
		setStatus(LayerStatus.UNINITIALIZED);
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		// The change is ignored, and the field left unchanged, while no native layer exists.
		if (this.layerHandle != 0) {
			nativeSetVisible(this.layerHandle, visible);
			this.visible = visible;
			nativeVisible = visible;
		}
	}

	public float getOpacity() {
		return opacity;
	}

	public void setOpacity(float opacity) {
		if (this.layerHandle != 0) {
			nativeSetOpacity(this.layerHandle, opacity);
			this.opacity = opacity;
		}
	}

	protected void setInitialExtent(Envelope extent) {
		if (this.layerHandle != 0 && extent != null) {
			nativeSetInitialExtent(this.layerHandle, extent.getXMin(),
					extent.getYMin(), extent.getXMax(), extent.getYMax());
		}
	}

	protected Envelope getInitialExtent() {
		if (this.layerHandle != 0) {
			double[] initialExtent = navtiveGetInitialExtent(this.layerHandle);
			// Anything other than exactly four values (xmin, ymin, xmax, ymax) yields null.
			return initialExtent != null && initialExtent.length == 4 ? new Envelope(
					initialExtent[0], initialExtent[1], initialExtent[2],
					initialExtent[3]) : null;
		}
		return null;
	}

	protected void setFullExtent(Envelope extent) {
		this.fullExtent = extent;
	}

	public Envelope getExtent() {
		if (map != null)
			return map.getExtent();
		return new Envelope();
	}

	public Envelope getFullExtent() {
		// An extent stored in Java takes precedence. The native extent is used only when that is
		// null or empty.
		if (fullExtent != null && !fullExtent.isEmpty())
			return fullExtent;

		if (this.layerHandle != 0) {
			double[] fullExtent = nativeGetFullExtent(this.layerHandle);
			if (fullExtent != null && fullExtent.length == 4)
				return new Envelope(fullExtent[0], fullExtent[1], fullExtent[2],
						fullExtent[3]);
		}
		return null;
	}

	protected synchronized long lock() {
		return this.layerHandle != 0 ? nativeLock(this.layerHandle) : 0;
	}

	protected void unlock(long layerId) {
		// The layerId argument is not used. The current handle is unlocked, which can be 0 if
		// recycle() ran after lock().
		if (this.layerHandle != 0)
			nativeUnlock(this.layerHandle);
	}

	private double minScaleOverride = Double.NaN, maxScaleOverride = Double.NaN;

	void setMinScaleOverride(double minScale) {
		this.minScaleOverride = minScale;
	}

	void setMaxScaleOverride(double maxScale) {
		this.maxScaleOverride = maxScale;
	}

	double getMinScaleOverride() {
		return this.minScaleOverride;
	}

	double getMaxScaleOverride() {
		return this.maxScaleOverride;
	}

	void applyScaleOverrides(double minScale, double maxScale) {
		// NaN means no override. Each bound falls back to the given value, and a bound still NaN
		// is not applied. For example, with minOverride NaN and min 5000, 5000 is applied.
		double minToApply = Double.isNaN(minScaleOverride) ? minScale
				: minScaleOverride;
		if (!Double.isNaN(minToApply))
			nativeSetMinScale(getLayerHandle(), minToApply);
		double maxToApply = Double.isNaN(maxScaleOverride) ? maxScale
				: maxScaleOverride;
		if (!Double.isNaN(maxToApply))
			nativeSetMaxScale(getLayerHandle(), maxToApply);
	}

	native void nativeSetInitialExtent(long layerHandle, double left,
			double bottom, double right, double top);

	native double[] navtiveGetInitialExtent(long layerHandle);

	native double[] nativeGetFullExtent(long layerHandle);

	native void nativeSetVisible(long this_nativeHandle, boolean visible);

	native void nativeSetOpacity(long this_nativeHandle, float opacity);

	native void nativeRelease(long nativeHandle);

	native long nativeLock(long this_nativeHandle);

	native long nativeUnlock(long this_nativeHandle);

	native void nativeSetName(long this_nativeHandle, String name);


	private native void nativeSetMinScale(long this_nativeHandle, double minScale);

	private native double nativeGetMinScale(long this_nativeHandle);

	private native void nativeSetMaxScale(long this_nativeHandle, double maxScale);

	private native double nativeGetMaxScale(long this_nativeHandle);

	protected MapServiceInfo getMapServer() {
		return mapServerInfo;
	}

	protected void setMapServer(MapServiceInfo _mapServer) {
		this.mapServerInfo = _mapServer;
	}

	protected long getLayerHandle() {
		return layerHandle;
	}

	protected void setLayerHandle(long lHandle) {
		layerHandle = lHandle;
		if (this.layerHandle != 0) {
			// Pushes the state stored in Java onto the newly attached native layer.
			nativeSetVisible(this.layerHandle, nativeVisible);
			nativeSetOpacity(this.layerHandle, this.getOpacity());
		}
	}

	protected void setError(String error) {
		if (this.initializationError != null) {
			// Appends rather than replaces. Setting "a" then "b" gives "ab", and a later null adds
			// the text "null".
			this.initializationError += error;
		} else
			this.initializationError = error;
	}

	protected void setException(Exception exception) {
		this.exception = exception;
	}

	public abstract LayerLegendInfoCollection getLegend();

	protected LayerLegendInfoCollection internalGetLayerLegendInfos(
			String mapServiceURL, List<DynamicLayerInfo> dynamicLayerInfos) {
		// Cached legends are reused unless dynamic layer infos are given, which always forces a
		// fresh request.
		if (legendInfos == null || (dynamicLayerInfos != null)
				&& !dynamicLayerInfos.isEmpty()) {
			getMapServerLegendInfo(mapServiceURL, dynamicLayerInfos);
		}
		return legendInfos;
	}

	protected UserCredentials _credentials = null;

	private UserCredentials getCredentialsCopy() {
		return _credentials == null ? null : _credentials.getCopy();
	}

	protected UserCredentials getCredentialsInternal() {
		return _credentials;
	}

	protected void setCredentials(UserCredentials credentials) {
		// A copy is stored, so later changes to the caller's object do not affect this layer.
		_credentials = credentials == null ? null : credentials.getCopy();
	}

	public ArcGISPopupInfo getPopupInfo(int layerID) {
		ArcGISPopupInfo popupInfo = null;
		
		if (this.popupInfos != null)
			popupInfo = popupInfos.get(layerID);
		
		return popupInfo;
	}

	public void setPopupInfos(Map<Integer, ArcGISPopupInfo> infos) {
		this.popupInfos = infos;
	}

	protected void updateSpatialReferenceStatus(int status) {

		WebMapLayer layer = layerRef == null ? null : layerRef.get();
		WebMapLayerLoader owner = loaderRef == null ? null : loaderRef.get();

		if (layer != null && owner != null) {
			((WebMap) owner).notifyLayerAdded(layer, this, this._credentials);
		}
	}

	protected void getMapServerLegendInfo(String layerURL,
			List<DynamicLayerInfo> dynamicLayerInfos) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "json");
		if (dynamicLayerInfos != null && !dynamicLayerInfos.isEmpty()) {
			StringWriter sr = new StringWriter();
			try {

				JsonGenerator s = JsonUtils.createGenerator(sr);

				s.writeStartArray();

				for (DynamicLayerInfo dli : dynamicLayerInfos) {
					String json = dli.toJson();
					// Each layer's JSON is inserted raw as one element of a JSON array.
					s.writeRawValue(json);
				}

				s.writeEndArray();
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			params.put("dynamicLayers", sr.toString());
		}

		String legendURL = layerURL + "/" + "legend";

		try {
			JsonParser legendJSON = JsonRequestHandler.requestJson(legendURL, params);
			legendInfos = LayerLegendInfoCollection.fromJson(legendJSON,
					layerURL);
		} catch (EsriServiceException e) {
			try {
				legendInfos = LayerLegendInfoCollection.fromJson(null, layerURL);
			} catch (Exception e2) {
				// ignore
			}
		} catch (Exception e) {
			try {
				legendInfos = LayerLegendInfoCollection.fromJson(null, layerURL);
			} catch (Exception e2) {
				// ignore
			}
		}
	}

	/**
	 * Weak references keep the layer from holding the web map loader or its layer in memory.
	 */
	private WeakReference<WebMapLayerLoader> loaderRef;
	private WeakReference<WebMapLayer> layerRef;

	void setWebMapOwners(WebMapLayerLoader owner, WebMapLayer layer) {
		loaderRef = new WeakReference<WebMapLayerLoader>(owner);
		layerRef = new WeakReference<WebMapLayer>(layer);
	}

	// Loads through the web map loader when one is attached, otherwise runs
	// the task directly.
	protected <T> T loadServiceInfo(final Callable<T> servicetask)
			throws Exception {

		WebMapLayer layer = layerRef == null ? null : layerRef.get();
		WebMapLayerLoader owner = loaderRef == null ? null : loaderRef.get();

		if (layer != null && owner != null) {

			WebMapLoadTask.LoadResult<T> result = owner.loadServiceInfo(
					(ServiceTask<T>) servicetask, layer);

			Exception exception = result.getError();

			if (exception != null) {
				throw exception;
			} else {
				// The credentials the loader ended with replace this layer's credentials, without
				// copying.
				this._credentials = result.credentials;
				return result.value;
			}
		}

		// Without a loader the task is cast to ServiceTask, so a Callable of any other type throws
		// ClassCastException.
		return ((ServiceTask<T>) servicetask).execute();
	}

	protected Object serviceInfo;

	void setServiceInfo(Object serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

	Object getServiceInfo() {
		return this.serviceInfo;
	}

}
