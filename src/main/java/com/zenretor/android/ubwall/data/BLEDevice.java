/*
 * Holds what is known about one Bluetooth Low Energy peripheral: the MAC address it was found
 * under, an optional name, identity details (IMSI, model number, firmware version) and the
 * platform BluetoothDevice handle. Only the address and name come from the constructors. Every
 * other field stays null, and the mode stays NORMAL, until its setter is called.
 */
package com.zenretor.android.ubwall.data;

import android.bluetooth.BluetoothDevice;

import com.zenretor.android.ubwall.data.providers.BLEProvider;

public class BLEDevice {
	private String name=null;
	private String imsi=null;
	private String modelNumber=null;
	private String firmwareVersion=null;
	private String macAddress=null;
	private BLEProvider.MODE mode=BLEProvider.MODE.NORMAL;
	private BluetoothDevice bluetoothDevice=null;
	
	public BLEDevice(String macAddress) {
		this.macAddress=macAddress;
	}

	public BLEDevice(String macAddress, String name) {
		this.macAddress=macAddress;
		this.name=name;
	}

	public String getImsi() {
		return imsi;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}
	
	public String getMacAddress() {
		return this.macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}
	
	public String getName() {
		return this.name;
	}
	
	/**
	 * Returns the handle stored by setBluetoothDevice, so it is null until that setter has run.
	 */
	public BluetoothDevice getDevice() {
		return this.bluetoothDevice;
	}
	
	public void setBluetoothDevice(BluetoothDevice device) {
		this.bluetoothDevice=device;
	}
	
	public void setMode(BLEProvider.MODE mode) {
		this.mode=mode;
	}
	
	public BLEProvider.MODE getMode() {
		return this.mode;
	}
}
