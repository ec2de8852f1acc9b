package com.esri.core.internal.gps;

/**
 * Container objects that hold incoming GPS data. Dispatch thread will decide
 * the type of information and dispatch it accordingly.
 * 
 */
public final class GpsMessage {

	/*
	 * The status event type. Value is {@value} .
	 */
	protected static final int TYPE_STATUS = 0;

	/*
	 * The location event type. Value is {@value} .
	 */
	protected static final int TYPE_LOCATION = 1;

	/**
	 * The NMEA sentence event type. Value is {@value} .
	 */
	protected static final int TYPE_SENTENCE = 2;
	
	/**
	 * Type of the event, either TYPE_LOCATION, TYPE_STATUS or TYPE_SENTENCE
	 */
	private int type;
	
	/**
	 * The value of the event, implemented for TYPE_STATUS and TYPE_LOCATION.
	 */
	private int value;
	
	/**
	 * The main payload packet of the event. Usually holds NMEA sentence and
	 * the satellite-in-view data.
	 */
	private Object payload;
	
	/**
	 * Extra data packet, used for holding position information for TYPE_LOCATION
	 * messages.
	 */
	private Object extraPayload;

	/*
	 * Prevent instantiation with a constructor.
	 */
	private GpsMessage(int type, int value, Object payload, Object extraPayload) {
		
		this.type = type;
		this.value = value;
		this.payload = payload;
		this.extraPayload = extraPayload;
	}
	
	/**
	 * Creates a new status event object.
	 */
	public static GpsMessage createStatus(int value) {
	
		// Status messages carry the status code in value and have no payload.
		return new GpsMessage(TYPE_STATUS, value, null, null);
	}
	
	/**
	 * Creates a new location event object.
	 */
	public static GpsMessage createLocation(int percentage,
			String satellites, String position) {
	
		// The percentage goes into value, the satellite string into payload and the position
		// string into extraPayload, and GpsEventDispatcher reads them back in that layout.
		return new GpsMessage(TYPE_LOCATION, percentage, satellites, position);
	}
	
	/**
	 * Creates a new NMEA sentence event object.
	 */
	public static GpsMessage createSentence(String sentence) {
		
		// -1000 is only a filler, because sentence messages keep their data in payload and value
		// is never read for them.
		return new GpsMessage(TYPE_SENTENCE, -1000, sentence, null);
	}

	/*
	 * Delegate getter methods.
	 */
	protected int getType() {
		return this.type;
	}

	/*
	 * Delegate getter methods.
	 */
	protected int getValue() {
		return this.value;
	}

	/*
	 * Delegate getter methods.
	 */
	protected Object getPayload() {
		return this.payload;
	}

	/*
	 * Delegate getter methods.
	 */
	protected Object getExtraPayload() {
		return this.extraPayload;
	}
}
