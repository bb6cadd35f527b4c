package com.ixbevia.knight.chess.domain;

import android.bluetooth.BluetoothDevice;

/**
 * A row of a pick list: its text and drawable id, and for Bluetooth rows the device.
 */
public class DeviceItem {
	public final String text;
	public final int icon;
	private BluetoothDevice device;

	public DeviceItem(String text, int icon) {
		this.text = text;
		this.icon = icon;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}

	// ArrayAdapter shows a row by its toString.
	@Override
	public String toString() {
		return text;
	}

}
