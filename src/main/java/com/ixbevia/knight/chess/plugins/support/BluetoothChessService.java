package com.ixbevia.knight.chess.plugins.support;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ixbevia.knight.chess.R;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * RFCOMM link between two devices for a Bluetooth game. Each written command is sent as one
 * length-prefixed frame, so the other side receives it whole. Frames, the peer's name and failures
 * go to the Handler with the codes BluetoothPlugin reads.
 */
public class BluetoothChessService {
	// Both peers must use the same service name and UUID.
	private static final String NAME = "BluetoothChessGame";
	private static final UUID APP_UUID = UUID.fromString("92f87c86-13f0-41ec-b4f2-c7d8832d0cef");

	// Handler codes and keys, as BluetoothPlugin's handler reads them
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	private final Context context;
	private final Handler handler;
	private AcceptThread acceptThread;
	private ConnectThread connectThread;
	private ConnectedThread connectedThread;

	public BluetoothChessService(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	/** Drops any link and listens for one incoming connection. */
	public synchronized void start() {
		stop();
		try {
			acceptThread = new AcceptThread();
		} catch (Exception e) {
			// Bluetooth off or not allowed: nothing to listen on
			return;
		}
		acceptThread.start();
	}

	/** Connects to the device; a running listener stays until a link is made. */
	public synchronized void connect(BluetoothDevice device) {
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
		connectThread = new ConnectThread(device);
		connectThread.start();
	}

	/** Sends one frame and returns once it is written; does nothing when not connected. */
	public void write(byte[] out) {
		ConnectedThread t;
		synchronized (this) {
			t = connectedThread;
		}
		if (t != null && t.write(out)) {
			handler.obtainMessage(MESSAGE_WRITE, out.length, -1, out).sendToTarget();
		}
	}

	public synchronized void stop() {
		if (acceptThread != null) {
			acceptThread.cancel();
			acceptThread = null;
		}
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
	}

	private void toast(int resId) {
		Message msg = handler.obtainMessage(MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString("toast", context.getString(resId));
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	private synchronized void connected(Thread source, BluetoothSocket socket, BluetoothDevice device) {
		// A thread cancelled meanwhile (stop, or the other way won) gives its socket up
		if (source != acceptThread && source != connectThread) {
			close(socket);
			return;
		}
		// keep the connect thread from closing the socket now in use
		if (source == connectThread) {
			connectThread = null;
		}
		stop();
		try {
			connectedThread = new ConnectedThread(socket);
		} catch (IOException e) {
			close(socket);
			toast(R.string.unable_to_connect);
			start();
			return;
		}
		connectedThread.start();
		Message msg = handler.obtainMessage(MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString("device_name", device.getName());
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	private synchronized void connectionFailed(ConnectThread source) {
		if (source != connectThread) {
			return; // cancelled on purpose
		}
		connectThread = null;
		toast(R.string.unable_to_connect);
		start();
	}

	private synchronized void connectionLost(ConnectedThread source) {
		if (source != connectedThread) {
			return; // cancelled on purpose
		}
		connectedThread = null;
		toast(R.string.connection_was_lost);
		start();
	}

	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {}
		}
	}

	private class AcceptThread extends Thread {
		private final BluetoothServerSocket serverSocket;

		AcceptThread() throws IOException {
			serverSocket = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord(NAME, APP_UUID);
		}

		public void run() {
			BluetoothSocket socket;
			try {
				socket = serverSocket.accept();
			} catch (IOException e) {
				return; // closed by cancel
			}
			connected(this, socket, socket.getRemoteDevice());
		}

		void cancel() {
			close(serverSocket);
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice device;
		private volatile BluetoothSocket socket;

		ConnectThread(BluetoothDevice device) {
			this.device = device;
		}

		public void run() {
			try {
				socket = device.createRfcommSocketToServiceRecord(APP_UUID);
				// discovery slows a connection down
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
				socket.connect();
			} catch (Exception e) {
				close(socket);
				connectionFailed(this);
				return;
			}
			connected(this, socket, device);
		}

		void cancel() {
			close(socket);
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket socket;
		private final DataInputStream in;
		private final DataOutputStream out;

		ConnectedThread(BluetoothSocket socket) throws IOException {
			this.socket = socket;
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
		}

		public void run() {
			try {
				while (true) {
					int length = in.readInt();
					byte[] buffer = new byte[length];
					in.readFully(buffer);
					handler.obtainMessage(MESSAGE_READ, length, -1, buffer).sendToTarget();
				}
			} catch (Exception e) {
				close(socket);
				connectionLost(this);
			}
		}

		synchronized boolean write(byte[] bytes) {
			try {
				out.writeInt(bytes.length);
				out.write(bytes);
				out.flush();
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		void cancel() {
			close(socket);
		}
	}
}
