package com.esri.client.local;

/**
 * The normal order is NOT_INITIALIZED, INITIALIZING, then INITIALIZED or INITIALIZE_FAILED, and
 * SHUTTING_DOWN back to NOT_INITIALIZED.
 */
public enum LocalServerStatus {

  /**
   * Not initialized. Use LocalServer.initialize() or LocalServer.initializeAsync() to initialize the LocalServer instance.
   */
	NOT_INITIALIZED,

	/**
   * LocalServer initialization in progress.
   */
	INITIALIZING,

	/**
   * LocalServer is running.
   */
	INITIALIZED,

	/**
   * LocalServer failed to initialize. Check LocalServer.getInitializationError() for more information.
   */
	INITIALIZE_FAILED,

	/**
   * LocalServer shutdown in progress.
   */
	SHUTTING_DOWN
}
