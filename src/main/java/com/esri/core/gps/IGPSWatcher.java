package com.esri.core.gps;

/**
 * Interface which defines methods and properties that are used for GPS
 * operations.
 */

public interface IGPSWatcher {

    /**
     * Adds a listener that receives notifications of location changes in case
     * of real time GPS receivers and recorded data in case of file streaming.
     * 
     * @param listener
     *            Object that will be notified of events from this GPSWatcher
     */
	public void addListener(GPSEventListener listener) throws GPSException;

    /**
     * Gets the current status of the GPS receiver.
     * 
     * @return Status of the watcher
     */
	public GPSStatus getStatus();

    /**
     * Starts the GPSWatcher.
     * 
     * @throws GPSException
     */
    public void start() throws GPSException;

    /**
     * Stops GPSWatcher. All listeners will stop receiving
     * notifications of location changes.
     * 
     * @throws GPSException
     */
    public void stop() throws GPSException;

	/**
	 * Sets GPS receiver's timeout
	 * @param timeoutMilliseconds 
	 * @throws GPSException
	 */
	public void setTimeout(int timeoutMilliseconds) throws GPSException;

	/**
	 * Gets GPS receiver's timeout
	 * @return Timeout of the GPS receiver
	 */
	public int getTimeout();
}
