/*
 * A device picker started for a result. onCreate fills the first list from the bonded devices. The
 * scan button starts discovery, and the receiver adds each unbonded device it finds once to the
 * second list, or shows a "none found" row when the scan ends with none. Each list of row texts
 * has a parallel list of devices, so a tapped position maps straight to its device and goes
 * through pick(). The receiver is registered in onCreate and unregistered in onDestroy, where any
 * running scan is also cancelled.
 */
package com.NorraDor;

import java.util.ArrayList;
import java.util.Set;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

/**
 * Lists the bonded devices and those a scan finds, and returns the one picked: its address, its
 * name and "NON_PAIRED_ADDR", which is "-666" for a bonded device and the address otherwise (the
 * callers then offer the Bluetooth settings to pair it). Back, or no pick, gives RESULT_CANCELED.
 */
public class BluetoothPicky extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	public static final String EXTRA_DEVICE_NAME = "device_name";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> paired_adapter;
	private ArrayAdapter<String> new_adapter;
	// the devices behind the rows; a list without devices shows one row of text
	private ArrayList<BluetoothDevice> paired_devs = new ArrayList<BluetoothDevice>();
	private ArrayList<BluetoothDevice> new_devs = new ArrayList<BluetoothDevice>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bt_picky);
		// The result is set before any user action, so leaving with Back returns RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		Button scanButton = (Button) findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				do_discovery();
				// The button is hidden after one press; do_discovery itself restarts a scan that
				// is already running.
				v.setVisibility(View.GONE);
			}
		});

		paired_adapter = new ArrayAdapter<String>(this, R.layout.bt_device_row);
		new_adapter = new ArrayAdapter<String>(this, R.layout.bt_device_row);

		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(paired_adapter);
		pairedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				// When there are no bonded devices, row 0 is the "none paired" text and
				// paired_devs is empty, so the check ignores the tap (0 < 0 is false).
				if (position < paired_devs.size())
					pick(paired_devs.get(position), true);
			}
		});
		ListView newListView = (ListView) findViewById(R.id.new_devices);
		newListView.setAdapter(new_adapter);
		newListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				if (position < new_devs.size())
					pick(new_devs.get(position), false);
			}
		});

		// Only found devices and the end of discovery are handled; this registration must be
		// matched by the unregisterReceiver in onDestroy.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// A missing adapter is treated like an empty bonded set and shows the placeholder row.
		Set<BluetoothDevice> pairedDevices = mBtAdapter == null ? null : mBtAdapter.getBondedDevices();
		if (pairedDevices != null && pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				paired_devs.add(device);
				paired_adapter.add(device.getName() + "\n" + device.getAddress());
			}
		} else {
			paired_adapter.add(getResources().getString(R.string.bt_none_paired));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBtAdapter != null)
			mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private void do_discovery() {
		setTitle(R.string.bt_scanning);
		findViewById(R.id.bt_scan_progress).setVisibility(View.VISIBLE);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		// A scan that is already running is cancelled so that startDiscovery begins a fresh one.
		if (mBtAdapter.isDiscovering())
			mBtAdapter.cancelDiscovery();
		mBtAdapter.startDiscovery();
	}

	private void pick(BluetoothDevice device, boolean bonded) {
		// The scan is stopped before returning, because a running scan slows the connection that
		// the caller will make.
		mBtAdapter.cancelDiscovery();
		Intent intent = new Intent();
		intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
		intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
		intent.putExtra("NON_PAIRED_ADDR", bonded ? "-666" : device.getAddress());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// bonded devices are listed already
				if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED && !new_devs.contains(device)) {
					new_devs.add(device);
					new_adapter.add(device.getName() + "\n" + device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setTitle(R.string.bt_select_device);
				findViewById(R.id.bt_scan_progress).setVisibility(View.GONE);
				// This text row has no device in new_devs, so the click guard ignores it.
				if (new_devs.size() == 0)
					new_adapter.add(getResources().getString(R.string.bt_none_found));
			}
		}
	};
}
