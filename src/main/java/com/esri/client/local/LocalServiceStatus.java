/*
 * Life-cycle states of a local service, from NONE through starting and stopping.
 */
package com.esri.client.local;

public enum LocalServiceStatus {
	NONE,
	STARTING,
	STARTED, 
	STARTFAILED,
	STOPPING,
	STOPPED
}
