/*
 * Pairs a GPS coordinate with its timestamp and renders both as text. The date pattern used for
 * that text is one static formatter shared by every instance, so replacing it through
 * setTimeFormat changes the output of all positions.
 */
package com.esri.core.gps;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GeoPosition {
	
	private GpsGeoCoordinate location;

	private Date time;

	private static String lineSeparator = System.getProperty("line.separator");
	
	/**
	 * Twelve-hour clock with an AM/PM marker and a time zone name after the seconds.
	 */
	private static DateFormat timeFormat = new SimpleDateFormat(
	"MM/dd/yyyy hh:mm:ss a z");
	/** Constructor */
	public GeoPosition(GpsGeoCoordinate location, Date time) {
		this.location = location;
		this.time = time;
	}
	
	public static DateFormat getTimeFormat() {
		return timeFormat;
	}

	public static void setTimeFormat(DateFormat timeFormat) {
		GeoPosition.timeFormat = timeFormat;
	}

	public GpsGeoCoordinate getLocation() {
		return location;
	}

	public void setLocation(GpsGeoCoordinate location) {
		this.location = location;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public Date getTime() {
		return time;
	}
	
	/**
	 * Either part is skipped when null, so a position with neither gives an empty string; the
	 * location block ends with the platform line separator before the time line.
	 */
	@Override
    public String toString() {
        StringBuilder strBldr = new StringBuilder();
        if(location != null) {
            strBldr.append(location.toString()).append(lineSeparator);
        }
        if(time != null) {
            strBldr.append("Time: " + timeFormat.format(time));
        }
        return strBldr.toString();
    }
}
