package com.esri.core.internal.gps;

import com.esri.core.gps.GPSEventListener;
import com.esri.core.gps.GPSStatus;
import com.esri.core.gps.GeoPosition;
import com.esri.core.gps.Satellite;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

/**
 * A {@code Runnable} object designed to dispatch events to the internal
 * listener list. <br>
 * Events are queued instead of being fired immediately, so the source thread
 * (e.g. the native thread) is not blocked by the listeners, because the call
 * to the public interface is made asynchronously from a separate task.
 * 
 * <br><br>
 * <b><code>GPSWatcher</code></b> will station a separate thread to run this
 * Runnable. Dispatcher always wait for queued message.
 * 
 */
public final class GpsEventDispatcher implements Runnable {

	/**
	 * The internal listener list that is shared to this object, only for
	 * reference.
	 */
	private LinkedList<GPSEventListener> listeners;
	
	/**
	 * The internal queue that holds and feeds the Runnable with incoming GPS
	 * messages.
	 */
	private BlockingQueue<GpsMessage> queue;

	/**
	 * Lock notified after dispatching a STOPPED event.
	 */
	private Object lock;
	
	/**
	 * Parameterized constructor.
	 */
	public GpsEventDispatcher(LinkedList<GPSEventListener> listeners, BlockingQueue<GpsMessage> queue, Object lock) {
		
		this.listeners = listeners;
		this.queue = queue;
		this.lock = lock;
	}

	@Override
	public void run() {
				
		while(true) {
			try { 
				// take() blocks until a message arrives, and the loop never ends, so the thread
				// lives as long as the process.
				GpsMessage msg = this.queue.take();
				this.dispatch(msg);
			} catch(Exception e) {
				// Catching every exception here means one bad message or a throwing listener does
				// not end dispatching.
				e.printStackTrace();
			}
		}
	}
	
	private void dispatch(GpsMessage msg) {
		
		GPSStatus status;
		Map<Integer, Satellite> satellites;
		GeoPosition position;
		
		switch(msg.getType()) {
		
		case GpsMessage.TYPE_STATUS:
			status = GPSStatus.getFromCode(msg.getValue());
			// The listener list is shared with GPSWatcher and is not locked here, and
			// addListener() relies on the running-state check to avoid changes during iteration.
			for(GPSEventListener listener : this.listeners) {
				listener.onStatusChanged(status);
			}
			/*
			 * If the status is STOPPED, clear the queue and
			 * release the stop lock.
			 */
			if(status == GPSStatus.STOPPED) {
				synchronized (this.lock) {
					// After STOPPED, anything still queued, such as late positions or sentences,
					// is dropped before stop() is released.
					this.queue.clear();	
					this.lock.notify();
				}
			}
			break;
		case GpsMessage.TYPE_LOCATION:
			String satellitePayload = (String)msg.getPayload();
			String positionPayload = (String)msg.getExtraPayload();
			
			// Satellite and position data are each sent only when present, so one location message
			// can lead to zero, one or two callbacks.
			if(satellitePayload != null && !satellitePayload.trim().isEmpty()) {
				satellites = GpsParser.parseSatellites(satellitePayload);
				for(GPSEventListener listener : this.listeners) {
					listener.onSatellitesInViewChanged(satellites);
				}
			}
			if(positionPayload != null && !positionPayload.trim().isEmpty()) {
				// parsePosition() can return null, and that null is passed on to listeners
				// unchanged.
				position = GpsParser.parsePosition(positionPayload);
				for(GPSEventListener listener : this.listeners) {
					listener.onPositionChanged(position);
				}
			}
			break;
		case GpsMessage.TYPE_SENTENCE:
			for(GPSEventListener listener : this.listeners) {
				listener.onNMEASentenceReceived( (String) msg.getPayload());
			}
			break;	
		}
	}
}
