package com.esri.core.gps;

import com.esri.core.internal.gps.GPSWatcher;
import com.esri.core.internal.gps.GpsParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that can slave on a COM port that outputs data based on NMEA 0183
 * standard.
 */
public final class SerialPortGPSWatcher extends GPSWatcher {

    private SerialPortInfo portInfo = null;

    private boolean autoDetect = false;

    /**
     * Creates an instance of the SerialPortGPSWatcher that will slave on an
     * automatically detected COM port.
     */
    public SerialPortGPSWatcher() {
        autoDetect = true;
        connect();
    }

    /**
     * Creates an instance of the SerialPortGPSWatcher that will slave on an
     * automatically detected COM port.
     * 
     * @param listener
     *            Object that will be notified of events generated from this GPS
     *            watcher
     */
    public SerialPortGPSWatcher(GPSEventListener listener) {
        super(listener);
        autoDetect = true;
        connect();
    }

    /**
     * Creates an instance of SerialPortGPSWatcher that will slave on the
     * specified COM port.
     * 
     * @param portInfo
     *            It has member such as portName(Example: COM1), baudRate, dataBits, parity, and stopBits
     */
    public SerialPortGPSWatcher(SerialPortInfo portInfo) {
        autoDetect = (portInfo == null);
        this.portInfo = portInfo;

        connect();
    }

    /**
     * Creates an instance of SerialPortGPSWatcher that slaves on the specified
     * COM port.
     * 
     * @param portInfo
     *            It has member such as portName(Example: COM1), baudRate, dataBits, parity, and stopBits
     * @param listener
     *            Object that will be notified of events generated from this GPS
     *            watcher
     */
    public SerialPortGPSWatcher(SerialPortInfo portInfo, GPSEventListener listener) {
        super(listener);
        autoDetect = (portInfo == null);
        this.portInfo = portInfo;

        connect();
    }

    /**
     * Searches COM ports for an actively outputting GPS device.
     * 
     * @return List of COM ports and their settings that have been automatically
     *         detected and have a GPS device attached to them.
     */
    public static List<SerialPortInfo> findGPSPorts() {
        List<SerialPortInfo> result = new ArrayList<SerialPortInfo>();
        try {
            SerialPortInfo comPort = GpsParser
                    .parseSerialPortInfo(scanGpsPorts());
            if (comPort != null) {
                result.add(comPort);
            }
        } catch (Exception e) {
            // ignore any exception
        }
        return result;
    }

    /**
     * Gets the COM port and its settings that it slaves on. If we are in auto
     * detect mode this will be the property for the detected port
     * 
     * @return The port info.
     */
    public SerialPortInfo getPortInfo() {
        return portInfo;
    }

    @Override
    protected synchronized void connect() {
        try {
            // In auto detect mode, portInfo is replaced by whatever the driver reports.
            if (autoDetect) {
                // auto detect
                portInfo = GpsParser.parseSerialPortInfo(createCOMGPSDriver());
            } else {
                // The enums are passed as their numeric codes, for example BAUD_9600 is passed as
                // 9600.
                createCOMGPSDriver(portInfo.getPortName(),
                        portInfo.getBaudRate().getValue(), portInfo.getDataBits(),
                        portInfo.getStopBits().getCode(), portInfo.getParity()
                                .getCode());
            }
            // A watcher that connects starts out STOPPED; any failure leaves it NOT_CONNECTED and
            // throws an unchecked exception.
            setStatus(GPSStatus.STOPPED);
        } catch (Exception e) {
            // connect failed
            setStatus(GPSStatus.NOT_CONNECTED);
            throw new GPSUncheckedException(e.getLocalizedMessage());
        }

    }

}
