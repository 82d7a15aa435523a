/*
 * Part of the meter stand-in: Robolectric's BluetoothDevice shadow, with the RFCOMM sockets that
 * BluetoothService asks for (insecure, and by channel) leading to the stand-in meter, made only
 * while Bluetooth is on.
 */
package com.telvizo.meterstub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowMeterDevice extends ShadowBluetoothDevice {
	@RealObject
	private BluetoothDevice mRealDevice;

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return socket();
	}

	@Implementation
	protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
		return socket();
	}

	/** As on a device, no socket is made while Bluetooth is off */
	private BluetoothSocket socket() throws IOException {
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			throw new IOException("Bluetooth is off");
		}
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		((ShadowMeterSocket) Shadow.extract(socket)).device = mRealDevice;
		return socket;
	}
}
