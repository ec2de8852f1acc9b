package com.esri.client.local;

/**
 * The constant picks which parameters LocalGeoprocessingService sends when it creates the service.
 */
public enum GPServiceType {

	/**
	 * The {@link LocalGeoprocessingService} is created as a synchronous service supporting execute.
	 */
	EXECUTE,
	/**
	 * The {@link LocalGeoprocessingService} is created as an asynchronous service supporting submitJob.
	 */
	SUBMIT_JOB,
	/**
	 * The {@link LocalGeoprocessingService} is created as an asynchronous service supporting submitJob,
	 * with a map server for the results.
	 */
	SUBMIT_JOB_WITH_MAP_SERVER_RESULT
}
