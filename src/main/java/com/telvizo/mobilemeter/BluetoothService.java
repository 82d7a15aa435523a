package com.telvizo.mobilemeter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.IBluetooth;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

/**
 * This class takes care of the Bluetooth Connection for the Agilent Mobile
 * Multimeter App.
 */
public class BluetoothService {
	/** Bluetooth Service State Constants */
	/** No Connecting Attempting has taken place */
	public static final int STATE_IDLE = 0;
	/** A device is being connected to */
	public static final int STATE_CONNECTING = 1;
	/**
	 * Bluetooth Service is idle, but the state of last connection attempt was
	 * failed
	 */
	public static final int STATE_CONNECTING_FAILED = 2;
	/** Bluetooth Service is connected to a remote device */
	public static final int STATE_CONNECTED = 3;
	/**
	 * An established connection was lost, Bluetooth Service is idle, but a
	 * notification should be shown to the user.
	 */
	public static final int STATE_CONNECTION_LOST = 4;

	/** Debugging flag. */
	private static final boolean D = false;

	private static final String TAG = "BluetoothService";

	/* This is the universal ID which Bluetooth hardware modules should follow */
	private static final UUID MY_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805f9b34fb");

	private final BluetoothAdapter mBluetoothAdapter;
	private int mState;
	/** Thread handling an established connection */
	private ConnectedThread mConnectedThread;
	private ConnectingThread mConnectingThread;
	private setPinThread msetPinThread;
	/** Handler receiving the messages of this service */
	private final Handler mHandler;
	private int mMeterNumber;

	// keeps a String with the address of the last connected device.
	private String deviceAddress = "";

	public BluetoothService(Handler handler, int number) {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_IDLE;
		mHandler = handler;
		mMeterNumber = number;
	}

	/**
	 * Stores the state of the Bluetooth Connection to the current thread.
	 * 
	 * @param state
	 *            Message that will be sent to the UI Thread(mainHandler) to
	 *            describe the state of the connection.
	 */
	private synchronized void setState(int state) {
		mState = state;

		/* Send next state to the UI handler */
		mHandler.obtainMessage(BluetoothMeter.MESSAGE_STATE_CHANGE, mMeterNumber, state).sendToTarget();
	}

	/**
	 * This function returns the state of the Bluetooth Connection currently.
	 * This method is essential for the UI activity to know the exact state of
	 * the connection.
	 * 
	 * @return The current connection state.
	 */
	public synchronized int getState() {
		return mState;
	}

	/**
	 * @return the address of the last connected device. 
	 * returns an empty string if no device is present.
	 */
	public synchronized String getLastConnectedDeviceAddress() {
		return deviceAddress;
	}
	
	/**
	 * Return the name of the connected device.
	 * 
	 * @return A String representing the name of the connected device.
	 */
	public String getConnectedDeviceName() {
		String deviceName = null;
		// Returns null when connected but the thread is already gone, and "" when not connected.
		if (getState() == STATE_CONNECTED) {
			if (mConnectedThread != null)
				deviceName = mConnectedThread.mmSocket.getRemoteDevice()
						.getName();
		} else {

			deviceName = "";
		}
		return deviceName;
	}

	/**
	 * @return The address of the connected device
	 */
	public String getConnectedDeviceAddress() {
		String deviceAdress = null;
		if (getState() == STATE_CONNECTED) {
			if (mConnectedThread != null) {
				deviceAdress = mConnectedThread.mmSocket.getRemoteDevice()
						.getAddress();
			}
		} else {
			deviceAdress = "";
		}
		return deviceAdress;
	}

	/**
	 * This is called when the UI Activity wants to be idle. Threads are stopped
	 * till the thread re-connects to a device or Bluetooth is re activated.
	 */
	public synchronized void idle() {
		setState(STATE_IDLE);

		// Stop ConnectingThread
		if (mConnectingThread != null) {
			mConnectingThread.cancel();
			mConnectingThread = null;
		}

		// Stop ConnectedThread
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		// cancel setPin thread
		if (msetPinThread != null) {
			// The pin thread is only dropped here, not stopped; it keeps running until its sleeps
			// end.
			msetPinThread = null;
		}
	}

	/**
	 * For complete stoppage of all threads
	 */
	public synchronized void clearall() {
		// Stop ConnectingThread
		if (mConnectingThread != null) {
			mConnectingThread.cancel();
			mConnectingThread = null;
		}

		// Stop ConnectedThread
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		// cancel setPin thread
		if (msetPinThread != null) {
			msetPinThread = null;
		}
	}

	/**
	 * This is called when the UI Activity targets to connect a Bluetooth
	 * Module. Task is to initiate a connectingThread that intends to form a
	 * connection to the remote device. Previous threads are closed before
	 * connection attempt takes place.
	 * 
	 * @param device
	 *            BluetoothDevice -- The remote device that is currently
	 *            selected by the user.
	 */
	public synchronized void connecting(BluetoothDevice device) {
		// These branches are empty and have no effect.
		if (mState == STATE_IDLE) {
		} else if (mState == STATE_CONNECTING) {
		} else if (mState == STATE_CONNECTED) {
		}

		// Cancel the thread trying to establish a Socket
		if (mState == STATE_CONNECTING) {
			if (mConnectingThread != null) {
				mConnectingThread.cancel();
				mConnectingThread = null;
			}
		}

		// Stop ConnectedThread : If for error when connected, we are trying to
		// connect to a new device.
		if (mState == STATE_CONNECTED) {
			if (mConnectedThread != null) {
				mConnectedThread.cancel();
				mConnectedThread = null;
			}
		}

		// Start a connecting thread
		mConnectingThread = new ConnectingThread(device);
		mConnectingThread.start();
		setState(STATE_CONNECTING);
	}

	/**
	 * This is called when the connection to the remote associated with the
	 * device is connected.
	 * 
	 * @param mmSocket
	 *            The socket associated with the connecting thread
	 * @param device
	 *            The remote device that is connected
	 */
	public synchronized void connected(BluetoothSocket mmSocket,
			BluetoothDevice device) {
		// Stop connectingThread
		if (mConnectingThread != null) {
			mConnectingThread.cancel();
			mConnectingThread = null;
		}

		// Stop connectedThread
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		// Stop setPinThread
		if (msetPinThread != null) {
			msetPinThread = null;
		}

		// Start the thread to manage the connection and perform transmissions
		mConnectedThread = new ConnectedThread(mmSocket);
		mConnectedThread.start();

		// Send the connected device name and address
		Message msg = mHandler.obtainMessage(BluetoothMeter.MESSAGE_DEVICE_CONNECTED, mMeterNumber, -1);
		Bundle bundle = new Bundle();
		bundle.putString(BluetoothMeter.KEY_DEVICE_NAME, device.getName());
		bundle.putString(BluetoothMeter.KEY_DEVICE_MAC_ADDRESS, device.getAddress());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		// The name and address message is sent before the state change message, so the handler
		// already knows the device when it sees CONNECTED.
		setState(STATE_CONNECTED);

		//fill the address of the currently connected device.
		deviceAddress = getConnectedDeviceAddress();
	}

	/**
	 * This method is used for send data to the remote device through
	 * connectedThread
	 * 
	 * @param byteMsg
	 *            The bytes to send
	 */
	public void write(byte[] byteMsg) {
		// Synchronize a copy of the ConnectedThread
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			if (mConnectedThread != null) {
				mConnectedThread.write(byteMsg);
			}
		}
	}

	/**
	 * Called when the connection failed.
	 */
	private void connectingFailed() {
		// Send failure information to the Activity
		Message msg = mHandler.obtainMessage(BluetoothMeter.MESSAGE_TOAST, mMeterNumber, -1);
		Bundle bundle = new Bundle();
		bundle.putString(BluetoothMeter.KEY_TOAST, "Unable to connect device");
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		// Stop all threads and report the failure
		idle();
		setState(STATE_CONNECTING_FAILED);
	}

	/**
	 * This method is called to indicate that the connection was lost and notify
	 * the UI Activity.
	 */
	private void connectionLost() {
		// Send failure information to the Activity
		Message msg = mHandler.obtainMessage(BluetoothMeter.MESSAGE_TOAST, mMeterNumber, -1);
		Bundle bundle = new Bundle();
		bundle.putString(BluetoothMeter.KEY_TOAST, "Device connection was lost");
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		// back to idle
		setState(STATE_IDLE);
	}

	/**
	 * Returns an IBluetooth object that allows access to bluetooth hidden
	 * methods.
	 * 
	 * @return the IBluetooth interface, or null if it could not be obtained
	 */
	private IBluetooth getIBluetooth() {
		IBluetooth ibt = null;
		try {
			Class<?> serviceManager = Class.forName("android.os.ServiceManager");
			Method getService = serviceManager.getDeclaredMethod("getService", String.class);
			IBinder binder = (IBinder) getService.invoke(null, "bluetooth");

			Class<?> iBluetooth = Class.forName("android.bluetooth.IBluetooth");
			Class<?>[] nested = iBluetooth.getDeclaredClasses();
			// Takes the first nested class of IBluetooth, which is expected to be its Stub. Any
			// reflection failure is logged and null is returned.
			Class<?> stub = nested[0];
			Method asInterface = stub.getDeclaredMethod("asInterface", IBinder.class);
			asInterface.setAccessible(true);
			ibt = (IBluetooth) asInterface.invoke(null, binder);
		} catch (Exception e) {
			Log.e(TAG, "Error!!! " + e.getMessage());
		}
		return ibt;
	}

	/**
	 * This thread is created to facilitate sending and receiving of data
	 * between the mobile device & the remote bluetooth device (Bluetooth IO
	 * stream thread)
	 * 
	 */
	private class ConnectedThread extends Thread {

		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		int pointer = 0;

		public ConnectedThread(BluetoothSocket socket) {
			Log.d(TAG + " " + mMeterNumber, "create ConnectedThread object");

			// Get the Bluetooth input and output streams
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG + " " + mMeterNumber, "temp sockets not created", e);
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		/* Reads incoming data and delivers each complete line to the handler */
		@Override
		public void run() {

			byte[] buffer = new byte[1024];
			byte[] temp = new byte[1024];
			int bytes;

			try {
				int bytesCount = 0;
				// Lines end with byte 10 (newline). Each byte is checked, so a read that holds the
				// end of one line and the start of the next delivers the first and keeps the rest.
				while (true) {
					// Reading input stream in bytes.
					bytes = mmInStream.read(temp);

					// data storage for the input stream.
					for (int i = 0; i < bytes; i++) {
						// A line longer than 1024 bytes wraps to the start of the buffer, and
						// its count restarts.
						if (pointer >= buffer.length) {
							// Line does not fit in the buffer: drop it
							pointer = 0;
							bytesCount = 0;
						}
						buffer[pointer] = temp[i];
						pointer++;
						bytesCount++;

						// A complete line is received. Deliver it to the Main Thread
						if (buffer[pointer - 1] == 10) {
							// The handler gets its own copy of the line, since later reads
							// overwrite the buffer. bytesCount gives how many bytes are
							// valid, including the newline.
							mHandler.obtainMessage(BluetoothMeter.MESSAGE_RECEIVED, mMeterNumber, bytesCount,
									Arrays.copyOf(buffer, bytesCount)).sendToTarget();
							pointer = 0; // reset the pointer
							bytesCount = 0;
						}
					}
				}
			} catch (Exception e) {
				// When a read fails, or anything else fails while reading, the state goes to
				// IDLE. A thread that cancel() has replaced or dropped reports nothing.
				synchronized (BluetoothService.this) {
					if (mConnectedThread == this) connectionLost();
				}
			}
		}

		// / Write to the Output Stream /////

		/**
		 * Outgoing message to the remote device through the output stream (OS)
		 * of the socket, terminated by a newline.
		 */
		public void write(byte[] buffer) {
			// Each outgoing message is followed by a newline (byte 10), to match the line framing
			// used on reads.
			byte[] temp = { 10 };
			try {
				mmOutStream.write(buffer);
				mmOutStream.write(temp);
				mHandler.obtainMessage(BluetoothMeter.MESSAGE_SENT, mMeterNumber, -1, buffer)
						.sendToTarget();
			} catch (IOException e) {
			}
		}

		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Background thread that establishes connection with the remote device.
	 * (For clients)
	 */
	private class ConnectingThread extends Thread {

		private BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		/**
		 * Creates an RFCOMM socket on channel 1 through reflection.
		 * 
		 * @param device
		 *            The remote device
		 * @return the socket, or null if it could not be created
		 */
		public BluetoothSocket reflectionConnect(BluetoothDevice device) {
			BluetoothSocket tmp = null;
			Method m = null;
			try {
				m = device.getClass().getMethod("createRfcommSocket",
						new Class[] { int.class });
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			if (m != null)
				try {
					// Channel 1 is used directly, which skips the service record lookup.
					tmp = (BluetoothSocket) m.invoke(device, 1);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			return tmp;
		}

		/**
		 * ConnectingThread constructor. Also extracts the remote device from
		 * which the connection needs to be established in this thread.
		 * 
		 * @param device
		 *            The remote device to connect to
		 */
		@SuppressLint("NewApi")
		public ConnectingThread(BluetoothDevice device) {
			Log.d(TAG + " " + mMeterNumber, "create ConnectingThread object");
			mmDevice = device;
			BluetoothSocket tmp = null;

			// Check for the version to select which socket generation method to
			// use.

			try {
				// Insecure RFCOMM is only available from API 10, so older versions use the secure
				// call.
				if (Build.VERSION.SDK_INT < 10) // For version SDK 9
				{
					tmp = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);
				} else // For version SDK 10 and above
				{

					tmp = mmDevice
							.createInsecureRfcommSocketToServiceRecord(MY_UUID);
				}
			} catch (IOException e) {
				Log.e(TAG, "listen() failed", e);
			}
			mmSocket = tmp;
		}

		/** Running Thread */
		@Override
		@SuppressLint("NewApi")
		public void run() {
			Log.d(TAG + " " + mMeterNumber, "connectingThread running");
			setName("ConnectingThread");

			// Stop discovering devices - to improve speed
			mBluetoothAdapter.cancelDiscovery();

			// Block till a socket is connected or failure occurs
			Boolean retry = true; // Flag is used for trying a reflective connect if an exception is thrown
			Boolean retry_attempted = false; // record that an non-reflective connection attempt has been tried.

			while (retry) // ON: first normal attempt/ OFF: second retry reflective connect
			{
				retry = false;
				try {
					// Set pairing PIN if device is not bonded with the remote device.
					if (mmDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
						msetPinThread = new setPinThread(mmDevice);
						msetPinThread.start();
					}

					// try a connection
					if (mmSocket == null) throw new IOException("socket not created");
					mmSocket.connect();

				} catch (IOException e) {
					Log.d(TAG + " " + mMeterNumber,
							"Failed to connect with mmSocket", e);
					// A thread cancelled by idle(), clearall() or connecting() neither retries
					// nor reports.
					synchronized (BluetoothService.this) {
						if (mConnectingThread != this) return;
					}
					try {
						if (mmSocket != null) mmSocket.close();
					} catch (IOException e2) {
						Log.d(TAG + " " + mMeterNumber,
								"Failed to close mmSocket during connection failure",
								e2);

					}
					// Retry once with a socket created through reflection
					if (!retry_attempted) {
						retry_attempted = true;
						retry = true; // RUN LOOKS A SECOND TIME
						mmSocket = reflectionConnect(mmDevice);
					}
					// Reflective connection failed as well
					else {
						// After the reflective attempt fails, the failure is reported and the
						// thread ends without calling connected.
						connectingFailed();
						return;
					}
				} catch (NegativeArraySizeException ex) {
					ex.printStackTrace();
				}
			}
			// CONNECTED! then run the connectedThread
			synchronized (BluetoothService.this) {
				mConnectingThread = null;
			}
			connected(mmSocket, mmDevice); // Start the connected thread
		}

		public void cancel() {
			Log.d(TAG + " " + mMeterNumber, "cancel() in connectingThread");
			try {
				if (mmSocket != null) mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG + " " + mMeterNumber,
						"Failed to close mmSocket during cancelling connection",
						e);
			}
		}

	}

	/**
	 * Thread that tries to set the default pairing pin for the remote device.
	 */
	private class setPinThread extends Thread {
		private final BluetoothDevice mmDevice;

		public setPinThread(BluetoothDevice device) {
			Log.d(TAG + " " + mMeterNumber, "create ConnectingThread object");
			mmDevice = device;
		}

		@Override
		public void run() {
			IBluetooth ib = getIBluetooth(); // get the hidden method

			// The pin is tried twice, 800 ms apart each time. The toast is only shown if the
			// second try finds the method missing.
			byte[] ar = { '1', '2', '3', '4' }; // Set as the default Bluetooth device pin - 1234
			try {
				// Wait before setting the pin
				sleep(800);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// Can cause a NoSuchMethodError exception on devices that do not support the method call.
			try {
				// ib is null when reflection failed. The NullPointerException that follows is
				// caught by the generic catch.
				ib.setPin(mmDevice.getAddress(), ar);
			} catch (NoSuchMethodError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				sleep(800);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				ib.setPin(mmDevice.getAddress(), ar);
			} catch (NoSuchMethodError e) {
				Message msg = mHandler.obtainMessage(BluetoothMeter.MESSAGE_TOAST, mMeterNumber, -1);
				Bundle bundle = new Bundle();
				bundle.putString(BluetoothMeter.KEY_TOAST,
						"Auto pairing not supported on your device, please manually enter the pairing pin. Default pin is 1234.");
				msg.setData(bundle);
				mHandler.sendMessage(msg);
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
