/*
 * Holds the settings for opening a serial port: name, speed, parity, stop bits and data-bit count.
 * The constructor checks all five together and each setter checks only its own value, with any
 * invalid input raising GPSUncheckedException. SerialPortGPSWatcher turns the enum values into
 * integer codes for the driver.
 */
package com.esri.core.gps;

public class SerialPortInfo {
	private String portName;
	private BaudRate baudRate; 
	private Parity parity; 
	private StopBits stopBits; 
	private int dataBits;
	
	public SerialPortInfo(String portName, BaudRate baudRate, Parity parity, 
			StopBits stopBits, int dataBits) {
		this.portName = portName;
		this.baudRate = baudRate; 
		this.parity = parity; 
		this.stopBits = stopBits; 
		this.dataBits = dataBits;
		
		// Runs after every field is assigned, so each validator sees the value that was passed in.
		validate(this);
	}

	/*
	 * Getters
	 */
	public String getPortName() {
		return portName;
	}
	public BaudRate getBaudRate() {
		return baudRate;
	}
	public Parity getParity() {
		return parity;
	}
	public int getDataBits() {
		return dataBits;
	}
	public StopBits getStopBits() {
		return stopBits;
	}
	
	/*
	 * Setters
	 */
	public void setPortName(String portName) {
		// Each setter stores the value and then validates it, throwing GPSUncheckedException when
		// it is out of range or null.
		this.portName = portName;
		validatePortName(this.portName);
	}
	public void setBaudRate(BaudRate baudRate) {
		this.baudRate = baudRate;
		validateBaudRate(this.baudRate);
	}
	public void setParity(Parity parity) {
		this.parity = parity;
		validateParity(this.parity);
	}
	public void setStopBits(StopBits stopBits) {
		this.stopBits = stopBits;
		validateStopBits(this.stopBits);
	}
	public void setDataBits(int dataBits) {
		this.dataBits = dataBits;
		validateDataBits(this.dataBits);
	}
	
	/*
	 * Validate method
	 */
	static private void validate(final SerialPortInfo portInfo){
		if (portInfo == null){
			throw new GPSUncheckedException("Port info cannot be null.");
		}
		
		// The order decides which message is reported when several values are bad: port name
		// first, data bits last.
		validatePortName(portInfo.getPortName());
		validateBaudRate(portInfo.getBaudRate());
		validateParity(portInfo.getParity());
		validateStopBits(portInfo.getStopBits());
		validateDataBits(portInfo.getDataBits());
	}
	
	/*
	 * Validators
	 */
	static private void validatePortName(final String portName){
		// Whitespace-only names such as "  " fail as well as null.
		if (portName == null || portName.trim().isEmpty()) {
			throw new GPSUncheckedException("Port name cannot be empty.");
		}
		
		// Names such as COM1 pass; one with a leading backslash is refused.
		if (portName.startsWith("\\")) {
			throw new GPSUncheckedException("Port name cannot start with \\"); 
		}
	}
	
	static private void validateBaudRate(final BaudRate baudRate){
		if (baudRate == null){
			throw new GPSUncheckedException("Baud rate cannot be null.");
		}
	}
	
	static private void validateParity(final Parity parity){
		if (parity == null){
			throw new GPSUncheckedException("Parity cannot be null.");
		}
	}
	
	static private void validateStopBits(final StopBits stopBits){
		if (stopBits == null){
			throw new GPSUncheckedException("Stop bits cannot be null.");
		}
	}
	
	/**
	 * Accepts 5 through 8 inclusive, so 8 passes while 4 or 9 throw.
	 */
	static private void validateDataBits(final int dataBits){
		if (dataBits < 5 || dataBits > 8){
			throw new GPSUncheckedException("Data bits cannot be less than 5 or greather than 8.");
		}
	}
}
