/*
 * Runs the BluetoothPicky activity under Robolectric with the rig's bonded device and checks the
 * result it returns. Tapping a paired device returns its address and name extras. Tapping a
 * scanned device returns its address under NON_PAIRED_ADDR. Back gives a cancelled result.
 */
package com.NorraDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.NorraDor.elm.obd_rig;
import com.NorraDor.elm.shadow_obd_device;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = shadow_obd_device.class)
public class BluetoothPickyTest {
	private BluetoothPicky picky;

	@Before
	public void setUp() {
		obd_rig.install();
		// setup drives the activity through create, start and resume, so the paired list is filled
		// before a test reads it.
		picky = Robolectric.buildActivity(BluetoothPicky.class).setup().get();
	}

	@Test
	public void returns_the_bonded_device_picked() {
		ListView paired = (ListView) picky.findViewById(R.id.paired_devices);
		// Each paired list item is the name and the address joined by a newline.
		assertEquals(obd_rig.NAME + "\n" + obd_rig.ADDRESS, paired.getAdapter().getItem(0));
		paired.performItemClick(null, 0, 0);

		assertTrue(picky.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picky).getResultCode());
		Intent data = shadowOf(picky).getResultIntent();
		assertEquals(obd_rig.ADDRESS, data.getStringExtra(BluetoothPicky.EXTRA_DEVICE_ADDRESS));
		assertEquals(obd_rig.NAME, data.getStringExtra(BluetoothPicky.EXTRA_DEVICE_NAME));
		// For a paired pick, NON_PAIRED_ADDR holds this fixed string rather than an address.
		assertEquals("-666", data.getStringExtra("NON_PAIRED_ADDR"));
	}

	@Test
	public void a_found_device_comes_back_as_not_paired() {
		picky.findViewById(R.id.button_scan).performClick();
		BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		// The broadcast stands in for discovery finding a device. Idling the main looper delivers
		// it, so the new devices list has an entry at position 0 to click.
		picky.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		((ListView) picky.findViewById(R.id.new_devices)).performItemClick(null, 0, 0);

		assertEquals(Activity.RESULT_OK, shadowOf(picky).getResultCode());
		assertEquals("00:11:22:33:44:55", shadowOf(picky).getResultIntent().getStringExtra("NON_PAIRED_ADDR"));
	}

	@Test
	public void back_cancels() {
		picky.onBackPressed();
		assertTrue(picky.isFinishing());
		// Only the result code is checked here, not a result intent.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picky).getResultCode());
	}
}
