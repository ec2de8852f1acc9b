/*
 * Mutable holder for one tracked satellite: its ID, elevation, azimuth, signal strength and
 * constellation. The no-argument constructor leaves the numbers at zero and the system null, so
 * callers fill it through the setters; the full constructor sets all five at once. No value is
 * range-checked.
 */
package com.esri.core.gps;

public final class Satellite {
    private int id;

    private int elevation;

    private int azimuth;

    private int signalStrength;

    /**
     * Null until set when built with the no-argument constructor.
     */
    private SatelliteSystem satelliteSystem;

    public Satellite() {
    }

    public Satellite(int id, int elevation, int azimuth, int signalStrength,
            SatelliteSystem satelliteSystem) {
        this.id = id;
        this.elevation = elevation;
        this.azimuth = azimuth;
        this.signalStrength = signalStrength;
        this.satelliteSystem = satelliteSystem;
    }

    public int getId() {
        return id;
    }

    public int getElevation() {
        return elevation;
    }

    public int getAzimuth() {
        return azimuth;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public SatelliteSystem getSatelliteSystem() {
        return satelliteSystem;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setElevation(int elevation) {
        this.elevation = elevation;
    }

    public void setAzimuth(int azimuth) {
        this.azimuth = azimuth;
    }

    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    public void setSatelliteSystem(SatelliteSystem satelliteSystem) {
        this.satelliteSystem = satelliteSystem;
    }
}
