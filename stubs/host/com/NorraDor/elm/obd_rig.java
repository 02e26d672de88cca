/*
 * Host side of the ELM327 stand-in (a device): sets up Robolectric's Bluetooth for a test, with the
 * adapter on, one bonded device (the ELM327, NAME at ADDRESS) and a fresh car behind it, and opens
 * the sockets that shadow_obd_device hands to the app.
 */
package com.NorraDor.elm;

import java.io.IOException;
import java.util.Collections;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

public class obd_rig {
	public static final String NAME = "OBDII";
	public static final String ADDRESS = "00:1D:A5:00:0B:D2";

	private static sim_car car;
	private static elm327 elm;

	/** Bluetooth on, the adapter bonded, a new car (see sim_car for how it starts); returns the car. */
	public static sim_car install() {
		if (elm != null)
			elm.shut();
		car = new sim_car();
		elm = new elm327(car);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter sa = Shadow.extract(adapter);
		sa.setEnabled(true);
		sa.setBondedDevices(Collections.singleton(device()));
		return car;
	}

	/** the bonded adapter, the same object the app gets from getRemoteDevice(ADDRESS) */
	public static BluetoothDevice device() {
		BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		ShadowBluetoothDevice sd = Shadow.extract(dev);
		sd.setName(NAME);
		sd.setBondState(BluetoothDevice.BOND_BONDED);
		return dev;
	}

	public static sim_car car() {
		return car;
	}

	/** The link drops as if the adapter lost power; the car keeps its state, a new connect works. */
	public static void drop_link() {
		elm.shut();
		elm = new elm327(car);
	}

	static BluetoothSocket open_socket(BluetoothDevice device) throws IOException {
		BluetoothSocket socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
				ClassParameter.from(BluetoothDevice.class, device));
		if (car == null || car.adapter_off) {
			// a closed socket fails its connect
			ShadowBluetoothSocket s = Shadow.extract(socket);
			s.setConnectException(new IOException("read failed, socket might closed or timeout, read ret: -1"));
			socket.close();
			return socket;
		}
		elm.serve(socket);
		return socket;
	}
}
