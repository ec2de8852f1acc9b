/*
 * Receives the status of a submitted job each time it is fetched, with the job's messages.
 */
package com.esri.core.tasks.ags.geoprocessing;

public interface GPJobStatusCallback {
	/**
	 * Called with the job as last fetched and its messages.
	 */
	public void statusUpdated(GPJobResource jobResource, GPMessage[] messages);
}
