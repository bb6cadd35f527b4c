package com.ixbevia.knight.chess;

import static org.robolectric.Shadows.shadowOf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.function.BooleanSupplier;

import android.bluetooth.BluetoothSocket;

import com.ixbevia.knight.chess.common.ChessCommand;
import com.ixbevia.knight.chess.utils.Utils;

/** The other phone of a Bluetooth game, on the far ends of the app's shadow socket. */
public abstract class BluetoothPeerBase extends ChessAppTestBase {
	private DataInputStream fromApp;
	private DataOutputStream toApp;

	protected void peerOn(BluetoothSocket appSocket) {
		fromApp = new DataInputStream(shadowOf(appSocket).getOutputStreamSink());
		toApp = new DataOutputStream(shadowOf(appSocket).getInputStreamFeeder());
	}

	// One length-prefixed frame the app wrote to the peer.
	protected ChessCommand peerReads() throws Exception {
		waitFor(() -> {
			try {
				return fromApp.available() >= 4;
			} catch (Exception e) {
				return false;
			}
		});
		byte[] frame = new byte[fromApp.readInt()];
		fromApp.readFully(frame);
		return (ChessCommand)Utils.bytesToObject(frame);
	}

	// Sends one frame and runs the app until it has shown its effect.
	protected void peerSends(Object cmd, BooleanSupplier handled) throws Exception {
		byte[] bytes = Utils.objectToBytes(cmd);
		toApp.writeInt(bytes.length);
		toApp.write(bytes);
		toApp.flush();
		waitFor(handled);
	}
}
