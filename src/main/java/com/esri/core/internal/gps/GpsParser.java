package com.esri.core.internal.gps;

import com.esri.core.gps.BaudRate;
import com.esri.core.gps.FixStatus;
import com.esri.core.gps.GeoPosition;
import com.esri.core.gps.GpsGeoCoordinate;
import com.esri.core.gps.Parity;
import com.esri.core.gps.Satellite;
import com.esri.core.gps.SatelliteSystem;
import com.esri.core.gps.SerialPortInfo;
import com.esri.core.gps.StopBits;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A static utility class for GPS-relative parsing operations.
 *
 */
public final class GpsParser {

	/*
	 * Delimeter for subitems of data packets.
	 */
	private static final String LIST_SEPARATOR = ",";

	/*
	 * Delimeter for data packets.
	 */
	private static final String FIELD_SEPARATOR = ";";

	/**
	 * Utility method to instantiate a new {@code GeoPosition} object from a data
	 * string. The expected package length is 3 (at fixed order); otherwise null
	 * is returned.<br>
	 * <ul>
	 * <li>Package 0: Location, split by {@code LIST_SEPARATOR}</li>
	 * <li>Package 1: Timestamp in seconds, multiplied by 1000 to get
	 * milliseconds</li>
	 * <li>Package 2: Used satellites in fix, split by {@code LIST_SEPARATOR}
	 * </ul>
	 * 
	 * @param data
	 *            the data item to be parsed.
	 * @return a GeoPosition object or null if the package count doesn't match.
	 */
	public static GeoPosition parsePosition(String data) {

		// Splitting with a limit of -1 keeps trailing empty fields, so "a;b;" gives 3 packages
		// instead of 2.
		String[] packages = data.split(FIELD_SEPARATOR, -1);

		/* Return null if expected log data count doesn't match. */
		if (packages.length != 3) {
			return null;
		}

		String locationPack = packages[0];
		String timestampPack = packages[1];

		GpsGeoCoordinate coordinate = GpsParser.parseCoordinate(locationPack,
				packages[2]);

		Date date = null;
		try {
			long value = Long.parseLong(timestampPack);
			if(value> 0) {
				// The value is in seconds, so 1700000000 becomes 1700000000000 ms, and zero,
				// negative or unparsable values give a null date.
				date = new Date(value * 1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
			date = null;
		}

		return new GeoPosition(coordinate, date);
	}

	
	/**
	 * Utility method to instantiate a new {@code Satellite} object from a 
	 * serialized data string. The expected data count is 5. Parse errors
	 * will cause a null return.<br>
	 * <ul>
	 * <li>argument 0: Satellite ID, int value</li>
	 * <li>argument 1: SNR, int value</li>
	 * <li>argument 2: Elevation, int value</li>
	 * <li>argument 3: Azimuth, int value</li>
	 * <li>argument 4: SatelliteSystem, SatelliteSystem object</li>
	 * </ul>
	 * 
	 * @param data
	 *            satellite-in-view data line.
	 * @return a valid Satellite object or null on parse error.
	 */
	public static Satellite parseSatellite(String data) {

		if(data == null || data.trim().isEmpty()) {
			return null;
		}
		
		Satellite satellite = null;
		String[] tokens = data.split(LIST_SEPARATOR, -1);

		/* Return null if expected log data count doesn't match. */
		if (tokens.length != 5) {
			return null;
		}
		try {
			int id = Integer.parseInt(tokens[0]);
			int snr = Integer.parseInt(tokens[1]);
			int elevation = Integer.parseInt(tokens[2]);
			int azimuth = Integer.parseInt(tokens[3]);
			SatelliteSystem system = SatelliteSystem.getFromCode(tokens[4]);

			satellite = new Satellite(id, elevation, azimuth, snr, system);
		} catch (Exception e) {
			// parse error: satellite stays null
		}
		
		return satellite;
	}

	/**
	 * Utility method to instantiate a set of {@code Satellite} objects from a 
	 * serialized data string. Entries are separated by
	 * {@code FIELD_SEPARATOR}, each one is parsed by
	 * {@link #parseSatellite(String)}.
	 * 
	 * @param payload
	 *            the data string to be parsed.
	 * @return a map of satellites by id, or null for an empty payload.
	 */
	public static Map<Integer, Satellite> parseSatellites(String payload) {
		
		if(payload == null || payload.trim().isEmpty()) {
			return null;
		}
		
		Map<Integer, Satellite> satelliteList = new HashMap<Integer, Satellite>();
		// There is no -1 limit here, because trailing empty entries would only be skipped anyway.
		String[] tokens = payload.split(FIELD_SEPARATOR); 
		Satellite currentSatellite;
		
		for (String currentSatelliteInfo : tokens) {
			currentSatellite = parseSatellite(currentSatelliteInfo);
			if (currentSatellite == null) {
				continue;
			}
			// The map is keyed by id, so if an id repeats, the later entry replaces the earlier
			// one.
			satelliteList.put(currentSatellite.getId(), currentSatellite);
		}

		return satelliteList;
	}

	/**
	 * Utility method to instantiate a new {@code SerialPortInfo} object from a
	 * raw data string. The expected package length is 5: port, baud rate,
	 * parity, stop bits and byte size. <br>
	 * 
	 * @param data
	 *            the data string to be parsed.
	 * @return a SerialPortInfo object or null if the data is empty or the
	 *         package count doesn't match.
	 */
	public static SerialPortInfo parseSerialPortInfo(String data) {

		if(data == null || data.trim().isEmpty()) {
			return null;
		}
		
		String comPort, baudrateValue, parityValue, stopBitsValue, byteSizeValue;
		String[] tokens = data.split(LIST_SEPARATOR, -1);

		/* Return null if expected log data count doesn't match. */
		if (tokens.length != 5) {
			return null;
		}

		comPort = tokens[0];
		baudrateValue = tokens[1];
		parityValue = tokens[2];
		stopBitsValue = tokens[3];
		byteSizeValue = tokens[4];

		BaudRate baudrate = BaudRate.getFromCode(baudrateValue);
		Parity parity = Parity.getFromCode(parityValue);
		StopBits stopBits = StopBits.getFromCode(stopBitsValue);
		// A non-numeric byte size throws NumberFormatException out of this method, since it is not
		// caught.
		int byteSize = Integer.parseInt(byteSizeValue);
				
		return new SerialPortInfo(comPort, baudrate, parity, stopBits, byteSize);
	}

	/*
	 * Private helper method structured to parse the location package and the
	 * satellites used in fix.
	 */
	private static GpsGeoCoordinate parseCoordinate(String data, String satellitesInFix) {

		if(data == null || data.trim().isEmpty()) {
			return null;
		}
		
		GpsGeoCoordinate coordinate = null;

		try {
			coordinate = new GpsGeoCoordinate();

			String[] coordinateInfo = data.split(LIST_SEPARATOR, -1);

			/* Return null if expected log data count doesn't match. */
			int positionElementCount = 13;

			// Exactly 13 fields are required, for example
			// "1,lat,lon,alt,geoid,course,magcourse,speed,fix,count,pdop,hdop,vdop".
			if (coordinateInfo.length != positionElementCount) {
				return null;
			}

			/* Position change type. */
			coordinate.setPositionChangeType(Integer.parseInt(coordinateInfo[0]));

			/* Latitude with fallback value. */
			coordinate.setLatitude(coordinateInfo[1].isEmpty() ? Double.NaN : Double
					.parseDouble(coordinateInfo[1]));

			/* Longitude with fallback value. */
			coordinate.setLongitude(coordinateInfo[2].isEmpty() ? Double.NaN : Double
					.parseDouble(coordinateInfo[2]));

			/* Altitude with fallback value. */
			if (!coordinateInfo[3].isEmpty()) {
				coordinate.setAltitude(Double.parseDouble(coordinateInfo[3]));
			} else {
				coordinate.setAltitude(Double.NaN);
			}

			/* Altitude wrt Geoid with fallback value. */
			if (!coordinateInfo[4].isEmpty()) {
				coordinate.setGeoidHeight(Double.parseDouble(coordinateInfo[4]));
			} else {
				coordinate.setGeoidHeight(Double.NaN);
			}

			/* Course with fallback value. */
			coordinate.setCourse(coordinateInfo[5].isEmpty() ? Double.NaN : Double
					.parseDouble(coordinateInfo[5]));

			/* Course magnetic with fallback value. */
			coordinate.setCourseMagnetic(coordinateInfo[6].isEmpty() ? Double.NaN
					: Double.parseDouble(coordinateInfo[6]));

			/* Speed with fallback value. */
			coordinate.setSpeed(coordinateInfo[7].isEmpty() ? Double.NaN : Double
					.parseDouble(coordinateInfo[7]));

			coordinate.setFixStatus(FixStatus.getFromCode(coordinateInfo[8]));

			/* Satellites used in Fix with fallback value. */
			coordinate.setFixSatelliteCount(coordinateInfo[9].isEmpty() ? 0 :
				Integer.parseInt(coordinateInfo[9]));

			/* Position dilution of precision with fallback value. */
			coordinate.setPositionDilutionOfPrecision(coordinateInfo[10].isEmpty() ? 
					Double.NaN : Double.parseDouble(coordinateInfo[10]));

			/* Horizontal dilution of position with fallback value. */
			coordinate.setHorizontalDilutionOfPrecision(coordinateInfo[11].isEmpty() ? Double.NaN
					: Double.parseDouble(coordinateInfo[11]));

			/* Vertical dilution of position with fallback value. */
			coordinate.setVerticalDilutionOfPrecision(coordinateInfo[12].isEmpty() ? Double.NaN
					: Double.parseDouble(coordinateInfo[12]));
			
			// A coordinate with no used-satellite list is still returned, and the list is then
			// left unset.
			if(satellitesInFix == null || satellitesInFix.trim().isEmpty()) {
				return coordinate;
			}
			String[] intTokens = satellitesInFix.split(",");
			
			List<Integer> intList = new ArrayList<Integer>(intTokens.length);
			
			for(int i = 0; i < intTokens.length; i++) {
				intList.add(Integer.parseInt(intTokens[i]));
			}
			coordinate.setSatellitesUsedInFix(intList);
			
		} catch (Exception e) {
			// Any parse failure, including one bad satellite id, discards the whole coordinate
			// instead of returning part of it.
			coordinate = null;
		}

		return coordinate;
	}
}
