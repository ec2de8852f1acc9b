package com.esri.core.gps;

/**
 * A geographic coordinate: latitude and longitude in degrees, altitude, course in degrees and
 * speed.
 */
public class GeoCoordinate {

	private double latitude;

	private double longitude;

	private double altitude;

	private double course;

	private double speed;

	/**
	 * @return The latitude in degrees.
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * @param latitude The latitude in degrees.
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * @return The longitude in degrees.
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * @param longitude The longitude in degrees.
	 */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * @return The altitude.
	 */
	public double getAltitude() {
		return altitude;
	}

	/**
	 * @param altitude The altitude.
	 */
	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	/**
	 * @return The course in degrees.
	 */
	public double getCourse() {
		return course;
	}

	/**
	 * @param course The course in degrees.
	 */
	public void setCourse(double course) {
		this.course = course;
	}

	/**
	 * @return The speed.
	 */
	public double getSpeed() {
		return speed;
	}

	/**
	 * @param speed The speed.
	 */
	public void setSpeed(double speed) {
		this.speed = speed;
	}
}
