/*
 * Callbacks for status changes, new positions, received NMEA sentence text and the satellites in
 * view, keyed by integer.
 */
package com.esri.core.gps;

import java.util.Map;

public interface GPSEventListener {
  void onStatusChanged(GPSStatus status);

  void onPositionChanged(GeoPosition geoPosition);

  void onNMEASentenceReceived(String sentence);

  void onSatellitesInViewChanged(Map<Integer, Satellite> satellites);
}
