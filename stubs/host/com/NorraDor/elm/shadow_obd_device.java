/*
 * Host side of the ELM327 stand-in (a device): a Robolectric shadow of BluetoothDevice that hands
 * out a fresh socket for every RFCOMM socket the app opens and wires its streams to the adapter
 * stand-in (obd_rig), so the app's own Bluetooth code runs unchanged. Tests name it in
 * @Config(shadows = shadow_obd_device.class).
 */
package com.NorraDor.elm;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

@Implements(BluetoothDevice.class)
public class shadow_obd_device extends ShadowBluetoothDevice {
	@RealObject
	private BluetoothDevice device;

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return obd_rig.open_socket(device);
	}

	/**
	 * The UUID is ignored, and unlike Android the insecure call gives the same socket as the
	 * secure one.
	 */
	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return obd_rig.open_socket(device);
	}
}
