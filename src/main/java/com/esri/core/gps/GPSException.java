/*
 * Checked exception carrying only a message, declared by the watcher interface's operations.
 */
package com.esri.core.gps;

public class GPSException extends Exception {
    private static final long serialVersionUID = 1L;

    public GPSException(String message) {
        super(message);
    }
}
