package com.esri.core.internal.gps;

import com.esri.core.gps.GPSEventListener;
import com.esri.core.gps.GPSException;
import com.esri.core.gps.GPSStatus;
import com.esri.core.gps.IGPSWatcher;
import com.esri.runtime.ArcGISRuntime;

import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Abstract class representing basic attributes and management of all available
 * Watcher objects.
 * 
 */
public abstract class GPSWatcher implements IGPSWatcher {

	/**
	 * Load the underlying GPS native libraries.
	 */
	static {
		ArcGISRuntime.loadGpsDependencies();
	}
	
	/**
	 * The cached timeout value. A negative value means it has not been read
	 * from or set on the driver yet.
	 */
	private int timeout = -1;

	/**
	 * Status object to be in sync with the native code operations.
	 */
	private GPSStatus status = GPSStatus.NOT_CONNECTED;

	/**
	 * Synchronization locking object to guard GPS status.
	 */
	private Object statusLock = new Object();

	/**
	 * We use waitLock to manage loosely coupled locking between the thread
	 * calling start() and the thread updating the status.
	 */
	private Object waitLock = new Object();
	
	/**
	 * Flag denoting the calling thread of start() is waiting for the GPS status
	 * to be updated.
	 */
	private boolean awaitingStatus;

	/**
	 * List of listeners managed by this watcher.
	 */
	protected LinkedList<GPSEventListener> gpsEventListeners = new LinkedList<GPSEventListener>();

	/**
	 * Internal queue to hold asynchronous GPS data.
	 */
	private BlockingQueue<GpsMessage> eventQueue = new LinkedBlockingQueue<GpsMessage>();
	
	/**
	 * Responsible to deliver asynchronous events to the respective listener list
	 * (passed to Runnable). This dispatch task is responsible to consume the
	 * messages inside the event queue.
	 */
	private GpsEventDispatcher dispatcher;

	/**
	 * Thread responsible for dispatching events.
	 */
	private Thread dispatchThread;
	
	/**
	 * Maximum time in milliseconds that stop() waits for the dispatch thread
	 * to deliver the STOPPED status.
	 */
	private long stopWaitMillis = 60*1000;

	/**
	 * Synchronization object to lock/wait after posting stop event from the
	 * dispatch queue.
	 */
	private Object stopLock;

	/**
	 * 
	 * Native JNI calls.
	 * 
	 */
	protected native void createFileGPSDriver(String fileUrl, int baudrate,
			boolean repeat) throws GPSException;

	protected native String createCOMGPSDriver() throws GPSException;

	protected native void createCOMGPSDriver(String comPort, int baudrate,
			int databits, int stopbits, int parity) throws GPSException;

	protected static native String scanGpsPorts();

	protected native void startGps() throws GPSException;

	protected native void stopGps() throws GPSException;

	protected native void setTimeoutInterval(int value) throws GPSException;

	protected native int getTimeoutInterval();

	/**
	 * Empty constructor.
	 */
	protected GPSWatcher() {
		stopLock = new Object();
		dispatcher = new GpsEventDispatcher(gpsEventListeners, eventQueue, stopLock);
	}

	/**
	 * Constructor with a single GPSEventListener registered in the listener list
	 * upon instantiation.
	 * 
	 * @param gpsEventListener
	 *            The GPSEventListener to register.
	 */
	protected GPSWatcher(GPSEventListener gpsEventListener) {
		this();

		gpsEventListeners.add(gpsEventListener);
	}

	/**
	 * Delegate method to create the GPSWatcher driver.
	 */
	protected abstract void connect();

	/**
	 * @inheritDoc
	 */
	@Override
	public synchronized void start() throws GPSException {

		// Cleared before anything else so that a value left set by an earlier start() cannot make
		// this call wait when no start was issued here.
		this.awaitingStatus = false;
		synchronized (this.statusLock) {
			if (this.status == GPSStatus.NOT_CONNECTED) {
				// The first start() opens the driver, then queues STOPPED so that listeners see a
				// status before any native callback arrives.
				this.connect();
				this.status = GPSStatus.STOPPED;
				try {
					this.eventQueue.put(GpsMessage.createStatus(GPSStatus.STOPPED.getStatusCode()));
				} catch (InterruptedException e) {
					GPSException e1 = new GPSException(e.getLocalizedMessage());
					e1.setStackTrace(e.getStackTrace());
					throw e1;
				}
			}
			// RUNNING, TIMEOUT and PARSE_FAILURE all count as already started, so a second start()
			// returns without waiting.
			if (this.status != GPSStatus.RUNNING
					&& this.status != GPSStatus.TIMEOUT
					&& this.status != GPSStatus.PARSE_FAILURE) {
				
				// Only one dispatch thread is ever created, and it is reused across stop/start
				// cycles because run() never returns.
				if (this.dispatchThread == null) {
					this.dispatchThread = new Thread(this.dispatcher);
					this.dispatchThread.setDaemon(true);
					this.dispatchThread.start();
				}
				this.startGps();
				// Set while statusLock is held, so a setStatus() callback made during startGps()
				// blocks until this flag is visible.
				this.awaitingStatus = true;
			}
		}
		// The wait happens outside statusLock, because setStatus() needs that lock to send the
		// notify.
		try {
			if (this.awaitingStatus) {
				synchronized (this.waitLock) {
					// setStatus() clears awaitingStatus under waitLock before notifying, so a
					// notify sent before this wait begins is not missed.
					while (this.awaitingStatus) {
						this.waitLock.wait();
					}
				}
			}
		} catch (InterruptedException e) {
			GPSException e1 = new GPSException(e.getLocalizedMessage());
			e1.setStackTrace(e.getStackTrace());
			throw e1;
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public synchronized void stop() throws GPSException {

		boolean stopped = false;
		synchronized (this.statusLock) {
			if (this.status == GPSStatus.RUNNING
					|| this.status == GPSStatus.TIMEOUT
					|| this.status == GPSStatus.PARSE_FAILURE) {
				// The status is set to STOPPED only after stopGps() returns, so a throw from the
				// driver leaves the previous status in place.
				this.stopGps();
				this.status = GPSStatus.STOPPED;
				stopped = true;
			}
		}
		if (stopped) {
			try {
				/*
				 * Block the current thread, wait stopWaitMillis value. The
				 * dispatcher will unblock the current waiting thread when it
				 * dispatches the STOPPED status.
				 */
				synchronized (this.stopLock) {
					// Queued while stopLock is held, so the dispatcher's notify cannot come
					// before the wait begins.
					this.eventQueue.put(GpsMessage.createStatus(GPSStatus.STOPPED.getStatusCode()));
					// statusLock is not held during this wait, so native setStatus() callbacks
					// and listeners calling getStatus() do not block on it.
					this.stopLock.wait(this.stopWaitMillis);
				}
			} catch (InterruptedException e) {
				GPSException e1 = new GPSException(e.getLocalizedMessage());
				e1.setStackTrace(e.getStackTrace());
				throw e1;
			}
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void addListener(GPSEventListener gpsEventListener)
			throws GPSException {

		// Listeners can only be added while no other thread is iterating the list, which is why
		// this is refused in the three running states.
		synchronized (this.statusLock) {
			if (this.status == GPSStatus.RUNNING
					|| this.status == GPSStatus.TIMEOUT
					|| this.status == GPSStatus.PARSE_FAILURE) {
				throw new GPSException(
						"Cannot add a listener while the watcher is running.");
			} else {
				gpsEventListeners.add(gpsEventListener);
			}

		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void setTimeout(int value) throws GPSException {

		// Zero and negative values are rejected, which also keeps a negative timeout free to mean
		// "not read yet".
		if (value < 1) {
			throw new GPSException("Timeout should be more than 0.");
		}
		synchronized (this.statusLock) {
			if (this.status == GPSStatus.NOT_CONNECTED) {
				this.connect();
				this.status = GPSStatus.STOPPED;
			}
			
			// The cache is written only after the driver accepts the value, so a throw leaves the
			// old timeout in place.
			this.setTimeoutInterval(value);
			this.timeout = value;
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public int getTimeout() {

		synchronized (this.statusLock) {
			// The driver is read only once, and later calls return the cached value.
			if (this.timeout < 0) {
				if (this.status == GPSStatus.NOT_CONNECTED) {
					this.connect();
					this.status = GPSStatus.STOPPED;
				}
				this.timeout = this.getTimeoutInterval();
			}
		}
		return this.timeout;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public GPSStatus getStatus() {

		synchronized (this.statusLock) {
			return this.status;
		}
	}

	/**
	 * Internal method to update the GPS status.
	 */
	protected void setStatus(GPSStatus gpsStatus) {
		synchronized (this.statusLock) {
			this.status = gpsStatus;
			
			// Only a start() that has set awaitingStatus is woken, and one notify releases at most
			// one waiting thread.
			if(this.awaitingStatus) {
				synchronized(this.waitLock) {
					this.awaitingStatus = false;
					this.waitLock.notify();
				}
			}
		}
	}

	/**
	 * Asynchronous callback methods, invoked from native code.
	 */
	protected void updateStatus(int value) {
		try {
			// The status field is updated before the event is queued, so getStatus() can run ahead
			// of what listeners have received.
			this.setStatus(GPSStatus.getFromCode(value));
			this.eventQueue.put(GpsMessage.createStatus(value));
		} catch (InterruptedException e) {
			// An interrupt while queuing is only printed, so that event is dropped and the native
			// caller does not see an exception.
			e.printStackTrace();
		}
	}

	/**
	 * Asynchronous callback methods, invoked from native code.
	 */
	protected void updateLocation(int percentage, String satellitePayload,
			String positionPayload) {
		try {
			this.eventQueue.put(GpsMessage.createLocation(percentage, satellitePayload, positionPayload));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asynchronous callback methods, invoked from native code.
	 */
	protected void updateSentence(String value) {
		try {
			this.eventQueue.put(GpsMessage.createSentence(value));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
