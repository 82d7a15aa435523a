/*
 * Compile stand-in, not shipped: the older platform's hidden IBluetooth interface with the
 * setPin(String, byte[]) member that BluetoothService calls. Newer platforms dropped that member,
 * so javac reads this file in place of android-all's interface and writes no class for it; at run
 * time the platform's own IBluetooth stays in charge.
 */
package android.bluetooth;

public interface IBluetooth {
	boolean setPin(String address, byte[] pinCode);
}
