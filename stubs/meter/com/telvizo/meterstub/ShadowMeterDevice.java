/*
 * Part of the meter stand-in: Robolectric's BluetoothDevice shadow, with the RFCOMM sockets that
 * BluetoothService asks for (insecure, and by channel) leading to the stand-in meter.
 */
package com.telvizo.meterstub;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowMeterDevice extends ShadowBluetoothDevice {
	@RealObject
	private BluetoothDevice mRealDevice;

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
		return socket();
	}

	@Implementation
	protected BluetoothSocket createRfcommSocket(int channel) {
		return socket();
	}

	private BluetoothSocket socket() {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		((ShadowMeterSocket) Shadow.extract(socket)).device = mRealDevice;
		return socket;
	}
}
