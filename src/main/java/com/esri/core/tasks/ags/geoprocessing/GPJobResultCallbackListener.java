/*
 * Receives a finished job's resource with its output parameters, or the Throwable that stopped the
 * job.
 */
package com.esri.core.tasks.ags.geoprocessing;

public interface GPJobResultCallbackListener {
	public void onCallback(GPJobResource result, GPParameter[] parameters);
	public void onError(Throwable e);
}
