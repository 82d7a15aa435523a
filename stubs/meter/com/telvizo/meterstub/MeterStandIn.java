/*
 * Stand-in for a Bluetooth handheld multimeter (the device itself can't be had here). It is paired
 * through Robolectric's Bluetooth shadows and answers the app's SCPI queries over the RFCOMM
 * socket, one reply line per query, computed from its own state. CONF: commands change that state;
 * every command received is recorded. It can refuse connections, take its time to accept one, stop
 * answering, send text on its own, or drop the link.
 */
package com.telvizo.meterstub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class MeterStandIn {
	private static final Map<String, MeterStandIn> METERS = new ConcurrentHashMap<String, MeterStandIn>();
	/** Reply lines sent that the app has not read yet */
	private static final AtomicInteger UNREAD = new AtomicInteger();

	public final String address;
	public final String name;
	public final String model;
	public final String serial;
	public volatile int battery = 85;
	public volatile char rotaryPosition = '1';
	/** CONF? reply parts: "function range,resolution", or with separator "," the comma form */
	public volatile String function = "VOLT";
	public volatile String range = "5";
	public volatile String resolution = "0.0001";
	public volatile String separator = " ";
	public volatile double reading = 1.23456;
	public volatile boolean refuse;
	public volatile boolean silent;
	/** How long the meter takes to accept a connection */
	public volatile int connectMillis;
	public final List<String> received = new CopyOnWriteArrayList<String>();
	private volatile Link mLink;

	public MeterStandIn(String address, String name, String model, String serial) {
		this.address = address;
		this.name = name;
		this.model = model;
		this.serial = serial;
		METERS.put(address, this);
	}

	/** The meter as the adapter sees it, under its name */
	public BluetoothDevice device() {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
		return device;
	}

	/** Bonds the meter and adds it to the adapter's paired devices */
	public MeterStandIn pair() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = device();
		((ShadowBluetoothDevice) Shadow.extract(device)).setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(device);
		((ShadowBluetoothAdapter) Shadow.extract(adapter)).setBondedDevices(bonded);
		return this;
	}

	public boolean isConnected() {
		return mLink != null && !mLink.closed;
	}

	/** Breaks the open link, as when the meter goes out of range */
	public void drop() {
		if (mLink != null) {
			mLink.close();
		}
	}

	/** Sends text on its own, as with a triggered message; the app reads it in one piece */
	public void send(String text) {
		UNREAD.incrementAndGet();
		mLink.mLines.add(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Waits until the app has read every reply line sent, and a moment for it to be handed on */
	public static void awaitRead() throws InterruptedException {
		for (int i = 0; i < 2000 && UNREAD.get() > 0; i++) {
			Thread.sleep(1);
		}
		Thread.sleep(5);
	}

	static MeterStandIn find(String address) {
		return METERS.get(address);
	}

	Link connect() throws IOException {
		if (refuse) {
			throw new IOException("connection refused by " + name);
		}
		mLink = new Link();
		return mLink;
	}

	/** The reply line to one command, or null when the command has none */
	String reply(String command) {
		received.add(command);
		if (command.equalsIgnoreCase("*IDN?")) {
			return "Keysight Technologies," + model + "," + serial + ",V1.00";
		} else if (command.equalsIgnoreCase("SYST:BATT?")) {
			return battery + "%";
		} else if (command.equalsIgnoreCase("STAT?")) {
			return "0000000000000000" + rotaryPosition;
		} else if (command.equalsIgnoreCase("CONF?")) {
			return "\"" + function + separator + range
					+ (resolution.isEmpty() ? "" : "," + resolution) + "\"";
		} else if (command.equalsIgnoreCase("FETC?")) {
			return String.format(Locale.US, "%+.5E", reading);
		} else if (command.toUpperCase(Locale.US).startsWith("CONF:")) {
			String[] parts = command.substring(5).trim().split(" ", 2);
			function = parts[0];
			if (parts.length > 1) {
				String[] rangeParts = parts[1].split(",", 2);
				range = rangeParts[0];
				resolution = rangeParts.length > 1 ? rangeParts[1] : "";
			}
		}
		return null;
	}

	/** One connection: what the app writes is answered into what it reads */
	class Link {
		private final LinkedBlockingQueue<byte[]> mLines = new LinkedBlockingQueue<byte[]>();
		private final Handler mReplies = new Handler(Looper.getMainLooper());
		volatile boolean closed;

		final InputStream input = new InputStream() {
			private byte[] mPending = new byte[0];
			private int mPos;

			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				return read(one, 0, 1) < 0 ? -1 : one[0];
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				while (mPos >= mPending.length) {
					if (closed) {
						throw new IOException("link closed");
					}
					try {
						mPending = mLines.take();
						if (mPending.length > 0) {
							UNREAD.decrementAndGet();
						}
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
					mPos = 0;
				}
				int n = Math.min(len, mPending.length - mPos);
				System.arraycopy(mPending, mPos, b, off, n);
				mPos += n;
				return n;
			}
		};

		final OutputStream output = new OutputStream() {
			private final StringBuilder mLine = new StringBuilder();

			@Override
			public void write(int b) throws IOException {
				if (closed) {
					throw new IOException("link closed");
				}
				if (b != '\n') {
					mLine.append((char) b);
					return;
				}
				String answer = reply(mLine.toString().trim());
				mLine.setLength(0);
				if (answer != null && !silent) {
					final byte[] line = (answer + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
					// The reply comes once the app's write has returned, as from a real meter
					mReplies.post(new Runnable() {
						@Override
						public void run() {
							if (!closed) {
								UNREAD.incrementAndGet();
								mLines.add(line);
							}
						}
					});
				}
			}
		};

		void close() {
			closed = true;
			List<byte[]> unread = new ArrayList<byte[]>();
			mLines.drainTo(unread);
			for (byte[] line : unread) {
				UNREAD.addAndGet(line.length > 0 ? -1 : 0);
			}
			mLines.add(new byte[0]);
		}
	}
}
