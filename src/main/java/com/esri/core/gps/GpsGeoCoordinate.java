/*
 * Extends the base coordinate with receiver fix details: which kinds of change a reading carries
 * as a bit set, fix status, satellite count and IDs, magnetic course, geoid height and three
 * dilution-of-precision values. Its toString lays these out one per line, drawing latitude,
 * longitude, altitude, course and speed from inherited getters. The fields are plain holders with
 * no checks on their values.
 */
package com.esri.core.gps;

import java.util.List;

public class GpsGeoCoordinate extends GeoCoordinate {

    /**
     * Bitwise OR of PositionChangeType codes; e.g. 3 means POSITION and ALTITUDE both changed,
     * while 0 means NO_CHANGE.
     */
    private int positionChangeType;

    private FixStatus fixStatus;

    private int fixSatelliteCount;

    /**
     * May be null, in which case toString leaves out the satellites line; the setter stores the
     * list reference as passed in.
     */
    private List<Integer> satellitesUsedInFix;

    private double courseMagnetic;

    private double geoidHeight;

    private double positionDilutionOfPrecision;

    private double horizontalDilutionOfPrecision;

    private double verticalDilutionOfPrecision;

    /**
     * Read once at class load so each output line ends with the host platform's separator.
     */
    private static String lineSeparator = System.getProperty("line.separator");

    @Override
    public String toString() {
        StringBuilder strBldr = new StringBuilder();
        // Decodes the bit set into names, e.g. 5 gives "POSITION,COURSE_OR_SPEED,".
        strBldr.append("Position change Types: ").append(
                PositionChangeType.toString(getPositionChangeType())).append(
                lineSeparator);
        strBldr.append("LatLong: ").append(getLatitude()).append(",").append(
                getLongitude()).append(lineSeparator);
        strBldr.append("Altitude: ").append(getAltitude()).append(lineSeparator);
        strBldr.append("Geoid Height: ").append(getGeoidHeight()).append(
                lineSeparator);
        strBldr.append("Course: ").append(getCourse()).append(lineSeparator);
        strBldr.append("Course Magnetic: ").append(getCourseMagnetic()).append(
                lineSeparator);
        strBldr.append("Speed: ").append(getSpeed()).append(lineSeparator);
        strBldr.append("Position DOP: ")
                .append(getPositionDilutionOfPrecision()).append(
                        lineSeparator);
        strBldr.append("Horizontal DOP: ").append(
                getHorizontalDilutionOfPrecision()).append(lineSeparator);
        strBldr.append("Vertical DOP: ").append(
                getVerticalDilutionOfPrecision()).append(lineSeparator);

        // A blank line separates the measurement block from the fix block.
        strBldr.append(lineSeparator);

        // A fixStatus that was never set is appended as the text "null".
        strBldr.append("FixStatus: ").append(getFixStatus()).append(
                lineSeparator);
        strBldr.append("FixSatelliteCount: ").append(getFixSatelliteCount())
                .append(lineSeparator);

        if (getSatellitesUsedInFix() != null) {
            strBldr.append("Satellites in Fix: ");
            // Each ID is followed by a comma, including the last, so [3, 17] prints "3,17,".
            for (Integer integer : getSatellitesUsedInFix()) {
                strBldr.append(integer+",");
            }
            strBldr.append(lineSeparator);
        }

        return strBldr.toString();
    }

    /**
     * Returns the raw bit set; pass it to PositionChangeType.hasPositionChanged or
     * getPositionChangeTypesFromCode to test single kinds.
     */
    public int getPositionChangeType() {
        return positionChangeType;
    }

    /**
     * Not checked against the known codes; bits outside them are masked off when the value is
     * decoded.
     */
    public void setPositionChangeType(int positionChangeType) {
        this.positionChangeType = positionChangeType;
    }

    public FixStatus getFixStatus() {
        return fixStatus;
    }

    public void setFixStatus(FixStatus fixStatus) {
        this.fixStatus = fixStatus;
    }

    public int getFixSatelliteCount() {
        return fixSatelliteCount;
    }

    public void setFixSatelliteCount(int fixSatelliteCount) {
        this.fixSatelliteCount = fixSatelliteCount;
    }

    public List<Integer> getSatellitesUsedInFix() {
        return satellitesUsedInFix;
    }

    public void setSatellitesUsedInFix(List<Integer> satellitesUsedInFix) {
        this.satellitesUsedInFix = satellitesUsedInFix;
    }

    public double getCourseMagnetic() {
        return courseMagnetic;
    }

    public void setCourseMagnetic(double courseMagnetic) {
        this.courseMagnetic = courseMagnetic;
    }

    public double getGeoidHeight() {
        return geoidHeight;
    }

    public void setGeoidHeight(double geoidHeight) {
        this.geoidHeight = geoidHeight;
    }

    public double getPositionDilutionOfPrecision() {
        return positionDilutionOfPrecision;
    }

    public void setPositionDilutionOfPrecision(double positionDilutionOfPrecision) {
        this.positionDilutionOfPrecision = positionDilutionOfPrecision;
    }

    public double getHorizontalDilutionOfPrecision() {
        return horizontalDilutionOfPrecision;
    }

    public void setHorizontalDilutionOfPrecision(
            double horizontalDilutionOfPrecision) {
        this.horizontalDilutionOfPrecision = horizontalDilutionOfPrecision;
    }

    public double getVerticalDilutionOfPrecision() {
        return verticalDilutionOfPrecision;
    }

    public void setVerticalDilutionOfPrecision(
            double verticalDilutionOfPrecision) {
        this.verticalDilutionOfPrecision = verticalDilutionOfPrecision;
    }
}
