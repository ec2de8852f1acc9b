package com.esri.client.local;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.value.LayerInfo2;
import com.esri.core.internal.value.MapServiceInfo;
import com.esri.core.internal.value.TableInfo;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.JsonGenerationException;

/**
 * Represents a map service with access to supporting information about the
 * service.
 */
public class LocalMapService extends LocalService {

	protected String _path = null;
	protected String _urlMapService;

	static final int DEFAULT_MAXIMUM_RECORDS = 1000;

	/**
	 * Creates a LocalMapService object with no path specified.
	 */
	public LocalMapService() {
		setStatus(LocalServiceStatus.NONE);
		_serviceType = "MapServer";
	}

	/**
	 * Creates a LocalMapService object, specifying its underlying file or HTTP
	 * URL.
	 * @param path the path to the file or the HTTP URL to which the map service
	 *            refers.
	 */
	public LocalMapService(String path) {
		setStatus(LocalServiceStatus.NONE);		
		try {
			setPath(path);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		_serviceType = "MapServer";
	}

	/**
	 * Gets the service URL.
	 * @return the service URL.
	 */
	public String getUrlMapService() {
		return this._urlMapService;
	}

	/**
	 * Gets the path to the file or the HTTP URL of the source map document.
	 * @return the path to the file or the HTTP URL to which the map service
	 *         refers.
	 */
	public String getPath() {
		return _path;
	}

	/**
	 * Sets the path to the file or the HTTP URL of the source map document.
	 * @param path the path to the file or the HTTP URL to which the map service
	 *            refers.
	 * @throws IOException If an I/O error occurs, including if the path cannot
	 *             be converted into a canonical form.
	 */
	public void setPath(String path) throws IOException {
		if (this._path != null) {
		}
		// An http: or https: prefix (any case) is stored verbatim; anything else is made
		// canonical, so a relative or dotted file path becomes one absolute form that findByPath
		// can match.
		if (this.isHttpUrl(path)) this._path = path;
		else this._path = new File(path).getCanonicalPath();
	}

	/**
	 * Sent to the server as the maxRecords parameter when the service is created; zero is
	 * accepted, negatives are rejected.
	 */
	int maxRecords = DEFAULT_MAXIMUM_RECORDS;

	public void setMaximumRecords(int records) {
		if (this.isActive()) {
			throw new RuntimeException("Maximum records must be set before service is started.");
		}
		if (records < 0) {
			throw new RuntimeException("Number of maximum records cannot be negative.");
		}
		this.maxRecords = records;
	}

	public int getMaximumRecords() {
		return this.maxRecords;
	}

	private boolean dynamicLayersEnabled = false;
	/**
	 * Starts empty; a non-empty set is serialized into the create request and then marked as
	 * submitted.
	 */
	private WorkspaceInfoSet dynamicWorkspaces = new WorkspaceInfoSet(this);

	public boolean getEnableDynamicLayers() {
		return this.dynamicLayersEnabled;
	}

	public void setEnableDynamicLayers(boolean enable) {
		if (this.isActive()) {
			throw new RuntimeException("Dynamic layers value must be set before service is started.");
		}
		this.dynamicLayersEnabled = enable;
	}

	public WorkspaceInfoSet getDynamicWorkspaces() {
		return this.dynamicWorkspaces;
	}

	public void setDynamicWorkspaces(WorkspaceInfoSet workspaceInfos) {
		if (this.isActive()) {
			throw new RuntimeException("DynamicWorkspaces property cannot be changed when the service is running.");
		}
		this.dynamicWorkspaces = workspaceInfos;
	}

	@Override
	public String getDescription() {

		return "LocalMapService path=" + this.getPath() + " (status=" + this.getStatus() + ") url=" + this.getUrl();
	}

	private ArrayList<LayerDetails> layers = new ArrayList<LayerDetails>();
	/**
	 * Read-only view over layers, so entries added by completeStart show up here without callers
	 * being able to edit the list.
	 */
	private List<LayerDetails> mapLayers = Collections.unmodifiableList(layers);

	/**
	 * Map service layers list.
	 * @return An unmodifiable list of the layers in the map service
	 */
	public List<LayerDetails> getMapLayers() {
		return this.mapLayers;
	}

	/**
	 * Returns the first registered map service whose path matches ignoring case, or null; a
	 * service with no path set would make compareToIgnoreCase throw.
	 */
	static LocalMapService findByPath(String path) {

		LocalMapService ret = null;
		for (LocalService s : LocalServer.getInstance().getServices()) {
			if (s instanceof LocalMapService) {
				// Compare paths case-insensitively
				if (path.compareToIgnoreCase(((LocalMapService)s).getPath()) == 0) {
					ret = (LocalMapService)s;
					break;
				}
			}
		}
		return ret;
	}

	//
	// Starting
	//

	/**
	 * Asynchronously starts the LocalMapService.
	 */
	@Override
	public void startAsync() {

		// When preStart fails the start-complete event still fires, so async callers are always
		// told the attempt ended.
		if (this.preStart()) {
			this.startAsyncInner();
		} else {
			this.fireLocalServiceStartCompleteEvent();
		}
	}

	@Override
	public LocalServiceStatus start() {

		if (this.preStart()) {
			this.startInner();
		}
		return this.getStatus();
	}

	/**
	 * Clears any earlier error, then checks the path and sets the base service name; returns false
	 * after failStart so the caller does not create the service.
	 */
	protected boolean preStart() {
		this.setError(null);
		String path = this.getPath();

		if (path == null) {
			this.failStart("Path property is not set, cannot create a service.");
			return false;
		}
		File f = new File(path);
		// Only file paths are checked for existence; URLs are passed on unchecked.
		if (!this.isHttpUrl(path) && !f.exists()) {
			String error = "The file " + path + " does not exist.";
			System.err.println(error);
			this.failStart(error);
			return false;
		}
		// A URL has no usable file name, so a random 32-character hex name (a UUID without dashes)
		// is used as the base name instead.
		if (this.isHttpUrl(path)) {
			String name = UUID.randomUUID().toString().replace("-", "");
			this.setBaseServiceName(name);
		} else {
			this.setBaseServiceName(f.getName());
		}
		return true;
	}

	@Override
	protected void completeStart() {
		super.completeStart();

		// Only the MapServer endpoint is used; without it the URL and layer list stay unset.
		Map e = getEndpoints();
		if (e != null) {
			// all we are really interested at a base MapService is its MapServer
			// endpoint
			String mapServerEndpoint = (String) e.get("MapServer");
			if (mapServerEndpoint != null) {

				this._urlMapService = LocalServer.getInstance().getServerAddress() + mapServerEndpoint;
				layers.clear();

				try {
					// Fetches the service description over HTTP; any failure is printed and leaves
					// the layer list as filled so far, so the start itself is not undone.
					MapServiceInfo mapService = MapServiceInfo.fromJson(JsonRequestHandler.requestJson(_urlMapService, (Map) null), _urlMapService);
					LayerInfo2[] layerInfos = mapService.getLayers();
					if (layerInfos != null) {
						for (LayerInfo2 layer : layerInfos) {
							layers.add(new LayerDetails(layer, _urlMapService, this));
						}
					}
					// Tables are appended after layers in the same list, so getMapLayers holds
					// both kinds.
					TableInfo[] tableInfos = mapService.getTables();
					if (tableInfos != null) {
						for (TableInfo table : tableInfos) {
							layers.add(new LayerDetails(table, _urlMapService, this));
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}

			}
		}
	}

	/**
	 * Case-insensitive prefix test; a null path throws.
	 */
	static boolean isHttpUrl(String path) {
		String lc = path.toLowerCase();
		if (lc.startsWith("http:")) return true;
		if (lc.startsWith("https:")) return true;
		return false;
	}

	@Override
	void startCreate(ServiceCreatedHandler cl) {
		Thread runner = new Thread(this.new CreateServiceTask(this.generateCreateServiceInfo(), cl));
		runner.start();
	}

	@Override
	LocalServiceStatus startCreateSync(ServiceCreatedHandler cl) {
		CreateServiceTask creator = this.new CreateServiceTask(this.generateCreateServiceInfo(), cl);
		creator.run();
		return this.getStatus();
	}

	@Override
	protected CreateServiceInfo generateCreateServiceInfo() {
		CreateServiceInfo info = new CreateServiceInfo();
		info.setParam("type", this._serviceType);
		info.setParam("name", this.getServiceName());
		info.setParam("maxRecords", new Integer(this.getMaximumRecords()).toString());

		// markSubmitted runs only if toJson succeeded, because an exception skips to the catch.
		if (!this.getDynamicWorkspaces().isEmpty()) {
			try {
				info.setParam("dynamicDataWorkspaces", this.getDynamicWorkspaces().toJson());
				this.getDynamicWorkspaces().lockWorkspaces();
			} catch (JsonGenerationException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The flag is sent with a null value; its presence alone turns the feature on.
		if (this.getEnableDynamicLayers()) info.setParam("enableDynamicLayers", null);

		try {
			// The absolute file path, or an http(s) URL as given, is URL-encoded so it can travel as
			// a request parameter; failure is reported through failStart, but the info is still returned.
			info.setParam("filePath", URLEncoder.encode(this.isHttpUrl(this.getPath()) ? this.getPath() : new File(this.getPath()).getAbsolutePath(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			this.failStart(e.getMessage());
		}
		return info;
	}
}
