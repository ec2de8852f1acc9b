package com.esri.core.gps;

import com.esri.core.internal.gps.GPSWatcher;

import java.io.File;

/**
 * GPS watcher that reads data from file (NMEA 0183 standard).
 */
public final class FileGPSWatcher extends GPSWatcher {
	private String filePath;  
	private int playbackRate;
	private boolean loopPlayback;
	
	/**
	 * Creates an instance of the FileGPSWatcher
	 * @param filePath Full path to the file that the data will be read from 
	 * @param playbackRate Rate of data playback  
	 * @param loopPlayback Enable Loop Back
	 */
	public FileGPSWatcher(String filePath, int playbackRate,
			boolean loopPlayback){
		this.filePath = filePath;
		this.playbackRate = playbackRate;
		this.loopPlayback = loopPlayback; 
		
		// Connecting runs in the constructor, so a missing file or a negative rate makes
		// construction throw.
		connect();
	}

	/**
	 * Creates an instance of the FileGPSWatcher
	 * @param filePath Full path to the file that the data will be read from 
	 * @param playbackRate Rate of data playback  
	 * @param loopPlayback Enable Loop Back
	 * @param listener Object that will be notified of events generated from this GPS watcher
	 */
	public FileGPSWatcher(String filePath, int playbackRate, boolean loopPlayback, GPSEventListener listener) {
		super(listener);
		this.filePath = filePath;
		this.playbackRate = playbackRate;
		this.loopPlayback = loopPlayback; 

		connect();
	}

	/**
	 * Gets the full path of the file that the data is read from
	 * @return Full path of the file
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * Gets playback rate of the GPS data
	 * @return Playback rate
	 */
	public int getPlaybackRate() {
		return playbackRate;
	}

	/** 
	 * Gets if the playback will restart after the data is exhausted.
	 * @return Restarts the file playback if it is set to true
	 */
	public boolean isLoopPlayback() {
		return loopPlayback;
	}
	
	@Override
	protected synchronized void connect() {
		// Any failure, including the checks above, ends as NOT_CONNECTED and an unchecked
		// exception that carries only the original message.
		try {
			if(!new File(filePath).exists()) {
				throw new GPSUncheckedException("File [" + filePath +"] does not exist.");
			}
			// Zero passes this check even though the message asks for more than 0.
			if(playbackRate<0) {
				throw new GPSUncheckedException("Specified playback rate [" + 
											playbackRate + "] " + "is invalid. It should be more than 0.");
			}
			createFileGPSDriver(filePath, playbackRate, loopPlayback);
			setStatus(GPSStatus.STOPPED);
		} catch(Exception e) {
			// connect failed
			setStatus(GPSStatus.NOT_CONNECTED);
			throw new GPSUncheckedException(e.getLocalizedMessage());
		}
	}
}
