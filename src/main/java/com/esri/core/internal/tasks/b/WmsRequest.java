/*
 * Base for WMS requests that keeps the protocol version, the request name and optional extra
 * parameters. It turns them into the key-value map that subclasses such as GetMapRequest extend
 * with their own keys.
 */
package com.esri.core.internal.tasks.b;

import com.esri.core.internal.tasks.TaskInput;

import java.util.HashMap;
import java.util.Map;

/**
 * A WMS Service Request
 */
public abstract class WmsRequest extends TaskInput {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to 1.3.0 until setVersion is called; GetMapRequest compares it to pick CRS or SRS.
	 */
	protected String version = "1.3.0";

	protected String request;

	protected Map<String, String> extraParams;

	public WmsRequest(String requestName) {
		this.request = requestName;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	public void setExtraParams(Map<String, String> extraParams) {
		this.extraParams = extraParams;
	}

	public Map<String, String> getExtraParams() {
		return this.extraParams;
	}

	/**
	 * Overrides the method of the same name in TaskInput and prepares
	 * key-values from the contents of this object.
	 */
	@Override
	public Map<String, String> generateRequestParams() {
		// Extras go in first, so VERSION, SERVICE and REQUEST override extras with the same key;
		// the copy leaves the caller's map unchanged.
		Map<String, String> requestParams = extraParams != null ? new HashMap<String, String>(
				extraParams)
				: new HashMap<String, String>();
		if (version != null && version.length() > 0) {
			requestParams.put("VERSION", version);
		}
		requestParams.put("SERVICE", "WMS");
		requestParams.put("REQUEST", request);
		return requestParams;
	}
}
