/*
 * Keeps one Bluetooth link to the OBD adapter and reports its progress to a Handler. connect()
 * drops any earlier threads and starts a ConnectThread, which opens the socket away from the
 * caller's thread. On success it calls back into connected(), which builds a ConnectedThread: that
 * thread reads replies and owns the streams that write() uses. The two thread fields and mState
 * are guarded by the service's monitor. Every callback from a thread first checks that the thread
 * is still the current one, so a thread left over from an earlier connect or a stop() only closes
 * its socket and reports nothing.
 */
package com.NorraDor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * The link to the ELM327 adapter: one RFCOMM socket over the serial-port profile, opened on its own
 * thread, and a reader thread that hands each reply (the text up to the adapter's '>' prompt, the
 * prompt left out) to the handler as Constants.MESSAGE_READ. Every state change goes to the
 * handler as MESSAGE_STATE_CHANGE with the new state in arg1.
 */
public class BluetoothOBDService {
	private static final String TAG = "BluetoothOBDService";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	/**
	 * Holds one of the Constants.BT_* states and changes only through setState, so each real
	 * change gives exactly one MESSAGE_STATE_CHANGE.
	 */
	private int mState;

	public BluetoothOBDService(Context context, Handler handler) {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		// The adapter is null when the system gives no BluetoothManager; it is only used to cancel
		// discovery, and that use is guarded.
		mAdapter = manager == null ? null : manager.getAdapter();
		mHandler = handler;
		mState = Constants.BT_DISCONNECTED;
	}

	private synchronized void setState(int state) {
		// Repeats are dropped: a stop() while already disconnected sends no message.
		if (state == mState)
			return;
		mState = state;
		mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/** Drops any link there is and connects to the device on a new thread. */
	public synchronized void connect(BluetoothDevice device) {
		// Clearing the old threads first means a ConnectThread that is still opening later finds
		// mConnectThread != itself, so it closes its socket and stays silent.
		cancel_threads();
		mConnectThread = new ConnectThread(device);
		setState(Constants.BT_CONNECTING);
		mConnectThread.start();
	}

	/** The socket is open: set up its streams and start reading. */
	private synchronized void connected(ConnectThread from, BluetoothSocket socket, BluetoothDevice device) {
		// stopped, or replaced by a newer connect, while the socket was opening
		if (mConnectThread != from) {
			close_quietly(socket);
			return;
		}
		mConnectThread = null;
		// If the streams then fail, tell_failure moves on to BT_DISCONNECTED, so the handler sees
		// CONNECTING_DONE followed by DISCONNECTED.
		setState(Constants.BT_CONNECTING_DONE);
		try {
			mConnectedThread = new ConnectedThread(socket);
		} catch (IOException e) {
			Log.e(TAG, "streams not available", e);
			close_quietly(socket);
			tell_failure("Unable to connect device");
			return;
		}
		mConnectedThread.start();

		Message msg = mHandler.obtainMessage(Constants.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(Constants.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		// CONNECTED is set last, so write(), which checks the state, only gets through once the
		// reader has started and the device name has been sent.
		setState(Constants.BT_CONNECTED);
	}

	/** Ends the link and both threads. Any thread may call it at any time, and it never throws. */
	public synchronized void stop() {
		// cancel_threads only closes sockets and logs their errors; the catch covers anything
		// else, because callers rely on stop() never throwing.
		try {
			cancel_threads();
			setState(Constants.BT_DISCONNECTED);
		} catch (Exception e) {
			Log.e(TAG, "stop", e);
		}
	}

	/** Sends the bytes as given; commands already end in '\r'. Nothing is sent without a link. */
	public void write(byte[] out) {
		ConnectedThread r;
		// The thread is looked up under the lock but written to outside it, so a blocking write
		// does not hold up connect(), stop() or the reader's connection_lost.
		synchronized (this) {
			if (mState != Constants.BT_CONNECTED)
				return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	/**
	 * This method is not synchronized itself and is only called from synchronized methods. Closing
	 * a socket makes a blocked connect() or read() fail; that thread's callback then finds it is
	 * no longer current and returns.
	 */
	private void cancel_threads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/**
	 * Every failure path ends in BT_DISCONNECTED after the toast text has been queued.
	 */
	private synchronized void tell_failure(String text) {
		Message msg = mHandler.obtainMessage(Constants.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(Constants.TOAST, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(Constants.BT_DISCONNECTED);
	}

	private synchronized void connection_failed(ConnectThread from) {
		// a stop() closed the socket: nobody waits for this connect any more
		if (mConnectThread != from)
			return;
		mConnectThread = null;
		tell_failure("Unable to connect device");
	}

	private synchronized void connection_lost(ConnectedThread from) {
		// A reader that ends after stop() or a new connect() reports nothing, because its field
		// has already been cleared or replaced.
		if (mConnectedThread != from)
			return;
		mConnectedThread = null;
		tell_failure("Device connection was lost");
	}

	private static void close_quietly(BluetoothSocket socket) {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			Log.e(TAG, "close", e);
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		/**
		 * The field is volatile because cancel() reads it from another thread while run() assigns
		 * it. It stays null until the socket exists, and close_quietly accepts null.
		 */
		private volatile BluetoothSocket mmSocket;

		public ConnectThread(BluetoothDevice device) {
			super("ConnectThread");
			mmDevice = device;
		}

		public void run() {
			try {
				// An ongoing device scan slows a connection down, so it is stopped first.
				if (mAdapter != null)
					mAdapter.cancelDiscovery();
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				// a cancel() that came before the socket existed
				synchronized (BluetoothOBDService.this) {
					if (mConnectThread != this) {
						close_quietly(mmSocket);
						return;
					}
				}
				// This blocks until the link is up or until cancel() closes the socket, which
				// throws and takes the failure path below.
				mmSocket.connect();
			} catch (Exception e) {
				Log.e(TAG, "connect failed", e);
				close_quietly(mmSocket);
				connection_failed(this);
				return;
			}
			// This is outside the try, so a failure inside connected() is not reported as a failed
			// connect; connected() does its own check for a stale thread.
			connected(this, mmSocket, mmDevice);
		}

		public void cancel() {
			close_quietly(mmSocket);
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		public ConnectedThread(BluetoothSocket socket) throws IOException {
			super("ConnectedThread");
			mmSocket = socket;
			mmInStream = socket.getInputStream();
			mmOutStream = socket.getOutputStream();
		}

		public void run() {
			// The reply builder lives across reads, so a reply split over packets is joined. For
			// example, reads of "41 0D 20\r" and then "\r>" give one MESSAGE_READ "41 0D 20\r\r".
			byte[] buffer = new byte[1024];
			StringBuilder reply = new StringBuilder();
			while (true) {
				int bytes;
				try {
					bytes = mmInStream.read(buffer);
				} catch (IOException e) {
					bytes = -1;
				}
				// End of stream and an IOException (for example after cancel() closes the socket)
				// both end the reader through connection_lost.
				if (bytes < 0) {
					connection_lost(this);
					return;
				}
				for (int i = 0; i < bytes; i++) {
					// Each byte is taken as a Latin-1 char, and NUL bytes are skipped.
					char c = (char) (buffer[i] & 0xFF);
					if (c == 0)
						continue;
					if (c == '>') {
						mHandler.obtainMessage(Constants.MESSAGE_READ, -1, -1, reply.toString()).sendToTarget();
						reply.setLength(0);
					} else {
						reply.append(c);
					}
				}
			}
		}

		public void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				mmOutStream.flush();
				// After a successful flush, the same array is echoed to the handler as
				// MESSAGE_WRITE.
				mHandler.obtainMessage(Constants.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
				// connection_lost reports the loss and clears the field. cancel() then closes the
				// socket, so the reader's own connection_lost finds it is no longer current.
				connection_lost(this);
				cancel();
			}
		}

		public void cancel() {
			close_quietly(mmSocket);
		}
	}
}
