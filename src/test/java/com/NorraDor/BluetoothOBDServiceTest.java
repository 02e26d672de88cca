/*
 * Tests BluetoothOBDService against a simulated car from obd_rig, with the Bluetooth device
 * shadowed. The service posts messages from its own threads. The handler copies each one into the
 * shared list on the main looper. Nothing reaches that list until the looper runs, so the helpers
 * idle it before searching. The tests cover connecting, echoed replies, an unanswered request,
 * stopping from another thread, and failed or dropped links.
 */
package com.NorraDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.NorraDor.elm.obd_rig;
import com.NorraDor.elm.shadow_obd_device;
import com.NorraDor.elm.sim_car;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = shadow_obd_device.class)
public class BluetoothOBDServiceTest {
	private sim_car car;
	private final List<Message> got = new ArrayList<Message>();
	private BluetoothOBDService link;

	@Before
	public void setUp() {
		// The car is kept so tests can flip its silent and adapter_off flags partway through.
		car = obd_rig.install();
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain(msg) copies the message because the looper recycles the original
				// after handleMessage returns, which would blank the entry in got.
				Message m = Message.obtain(msg);
				got.add(m);
			}
		};
		link = new BluetoothOBDService(RuntimeEnvironment.getApplication(), h);
	}

	/** idles the main looper until a message of that kind comes, or gives null after 3 s */
	private Message wait_for(int what, int arg1) throws InterruptedException {
		// Polls up to 300 times with 10 ms sleeps. Each pass goes through seen, which idles the
		// looper first so pending posts are delivered.
		for (int i = 0; i < 300; i++) {
			Message m = seen(what, arg1);
			if (m != null)
				return m;
			Thread.sleep(10);
		}
		return null;
	}

	private Message seen(int what, int arg1) {
		shadowOf(Looper.getMainLooper()).idle();
		for (Message m : got)
			if (m.what == what && (arg1 == -1 || m.arg1 == arg1))
				return m;
		return null;
	}

	private void connect() throws InterruptedException {
		link.connect(obd_rig.device());
		assertTrue(wait_for(Constants.MESSAGE_STATE_CHANGE, Constants.BT_CONNECTED) != null);
	}

	@Test
	public void connects_and_posts_the_reply_up_to_the_prompt() throws Exception {
		connect();
		assertEquals(Constants.BT_CONNECTED, link.getState());
		assertEquals(obd_rig.NAME, wait_for(Constants.MESSAGE_DEVICE_NAME, -1).getData().getString(Constants.DEVICE_NAME));

		link.write("AT Z\r".getBytes());
		// A single MESSAGE_READ carries the echoed command and the reply together as one String in
		// obj.
		assertEquals("AT Z\r\rELM327 v1.5\r\r", wait_for(Constants.MESSAGE_READ, -1).obj);
	}

	@Test
	public void no_reply_posts_nothing_and_the_next_reply_comes_alone() throws Exception {
		connect();
		car.silent = true;
		link.write("01 0C\r".getBytes());
		// An absence can only be checked after a fixed wait, here 300 ms.
		Thread.sleep(300);
		assertNull(seen(Constants.MESSAGE_READ, -1));

		car.silent = false;
		link.write("AT I\r".getBytes());
		// The reply starts with AT I, showing nothing from the unanswered 01 0C request was held
		// and prefixed to it.
		assertEquals("AT I\rELM327 v1.5\r\r", wait_for(Constants.MESSAGE_READ, -1).obj);
	}

	@Test
	public void stop_from_another_thread_ends_the_link_quietly() throws Exception {
		connect();
		Thread t = new Thread() {
			public void run() {
				// Stop is called twice to check that a repeated stop neither fails nor posts an
				// error.
				link.stop();
				link.stop();
			}
		};
		t.start();
		t.join();
		assertEquals(Constants.BT_DISCONNECTED, link.getState());
		assertTrue(wait_for(Constants.MESSAGE_STATE_CHANGE, Constants.BT_DISCONNECTED) != null);
		link.write("AT I\r".getBytes());
		Thread.sleep(200);
		// Writing after stop must not post a toast.
		assertNull(seen(Constants.MESSAGE_TOAST, -1));
	}

	@Test
	public void failed_connect_and_lost_link_are_told_and_disconnect() throws Exception {
		car.adapter_off = true;
		link.connect(obd_rig.device());
		assertEquals("Unable to connect device", wait_for(Constants.MESSAGE_TOAST, -1).getData().getString(Constants.TOAST));
		assertEquals(Constants.BT_DISCONNECTED, link.getState());

		// Clearing is needed because seen returns the earliest match, so the first toast would
		// otherwise satisfy the later wait.
		got.clear();
		car.adapter_off = false;
		connect();
		obd_rig.drop_link();
		assertEquals("Device connection was lost", wait_for(Constants.MESSAGE_TOAST, -1).getData().getString(Constants.TOAST));
		assertEquals(Constants.BT_DISCONNECTED, link.getState());
	}
}
