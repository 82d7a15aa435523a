/*
 * Part of the meter stand-in: the RFCOMM socket, connecting to the stand-in meter at the device's
 * address and carrying its streams.
 */
package com.telvizo.meterstub;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class ShadowMeterSocket {
	BluetoothDevice device;
	private MeterStandIn.Link mLink;
	private volatile boolean mClosed;

	@Implementation
	protected void connect() throws IOException {
		MeterStandIn meter = MeterStandIn.find(device.getAddress());
		if (meter == null) {
			throw new IOException("no meter at " + device.getAddress());
		}
		// Until the meter answers, closing the socket breaks off the connect
		for (int t = 0; t < meter.connectMillis; t++) {
			if (mClosed) {
				throw new IOException("socket closed");
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		mLink = meter.connect();
	}

	@Implementation
	protected InputStream getInputStream() throws IOException {
		return mLink.input;
	}

	@Implementation
	protected OutputStream getOutputStream() throws IOException {
		return mLink.output;
	}

	@Implementation
	protected BluetoothDevice getRemoteDevice() {
		return device;
	}

	@Implementation
	protected boolean isConnected() {
		return mLink != null && !mLink.closed;
	}

	@Implementation
	protected void close() throws IOException {
		mClosed = true;
		if (mLink != null) {
			mLink.close();
		}
	}
}
