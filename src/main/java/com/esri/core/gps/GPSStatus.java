package com.esri.core.gps;

public enum GPSStatus {

    /**
     * Status of the GPS receiver is invalid.
     */
    INVALID(-1000),

    /**
     * Critical GPS failure.
     */
    CRITICAL_FAILURE(-4),

    /**
     * Indicates that the GPS receiver is not reporting its location correctly.
     */
    PARSE_FAILURE(-3),

    /**
     * Indicates that a communication problem occurred.
     */
    NOT_CONNECTED(-2),

    /**
     * Indicates that the GPS receiver timed out and is not reporting its
     * location.
     */
    TIMEOUT(-1),

    /**
     * Indicates that the GPS receiver is running.
     */
    RUNNING(0),

    /**
     * Indicates that the GPS receiver is stopped.
     */
    STOPPED(1);

    private int statusCode;

    private GPSStatus(int code) {
        statusCode = code;
    }

    /**
     * Gets the integer constant value of GPSStatus.
     * 
     * @return GPSStatus code
     */
    public int getStatusCode() {
        return this.statusCode;
    }

    /**
     * Translates a status code to the public facing enumerator.
     * 
     * @param code
     *            Status code
     * @return GPSStatus enumerator, or INVALID if the code is unknown
     */
    static public GPSStatus getFromCode(int code) {
        for (GPSStatus gpsStatus : GPSStatus.values()) {
            if (gpsStatus.getStatusCode() == code) {
                return gpsStatus;
            }
        }

        return GPSStatus.INVALID;
    }
}
