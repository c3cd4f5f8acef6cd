/*
 * Sends byte arrays as UDP datagrams to one device from its own HandlerThread. start(dev) opens
 * the socket, starts the thread and builds a handler on its looper. send packs the bytes into a
 * Message that the handler turns into a datagram for the device's address and port. disconnect
 * drops the handler and quits the looper after the queued messages, and run then closes the
 * socket. Events are reported through IComIFEvents.
 */
package imes.hsr.minisegwayappev3;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPServerSocket extends HandlerThread implements IComIF {
	private DatagramSocket s = null;
	private Handler handler = null;
	private String dstAddr = null;
	/**
	 * start always passes the current value, so every connection uses this port.
	 */
	private int dstPort = 25000;
	private IComIFEvents e = null;
	private Device dev = null;
	
	public UDPServerSocket(IComIFEvents e, String name) {
		super(name);
		this.e = e;
	}
	
	public final Device getDstDevice() {
		return dev;
	}

	private void openSocket(final String dstAddr, final int dstPort) {
		this.dstAddr = dstAddr;
		this.dstPort = dstPort;
		try {
			// A DatagramSocket built with no arguments binds to a free local port, so onConnected
			// normally fires at once, before the thread starts. UDP has no handshake, so
			// "connected" only means the socket exists.
			s = new DatagramSocket();
		} catch (SocketException e1) {
			e1.printStackTrace();
		}
		
		if ((this.e != null) && (s != null) && (s.isBound())) {
			this.e.onConnected();
		}
	}
	
	public void prepareHandler() {
		// getLooper waits until the thread's looper is ready and needs the thread to have been
		// started, which is why start calls this after start().
		if (handler == null) {
			handler = new Handler(getLooper()) {
	
				@Override
				public void dispatchMessage(Message msg) {
					super.dispatchMessage(msg);
					
					// An unbound socket is reported as disconnected instead of sending.
					if ((e != null) && (s.isBound() == false)) {
						e.onDisconnected();
					}
					
					else {
						Bundle b = msg.getData();
						DatagramPacket p = null;
						
						try {
							// Only the first KeyDatLength bytes of the array are sent, and the
							// address is resolved from the stored string for each packet.
							p = new DatagramPacket(
											b.getByteArray("KeyDat"),
											b.getInt("KeyDatLength"),
											InetAddress.getByName(dstAddr),
											dstPort);
						} catch (UnknownHostException e1) {
							e1.printStackTrace();
						}
						try {
							s.send(p);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			};
		}
	}
	
	public void start(final Device dev) {
		this.dev = dev;
		
		// A null device does nothing: no socket, no thread, no handler.
		if (null != dev) {
			openSocket(dev.getAddress(), dstPort);
			start();
			prepareHandler();
		}
	}
	
	public void disconnect() {
		// Clearing handler turns later send calls into no-ops. quitSafely still sends what was
		// queued before, such as the zero packet that stops the robot.
		handler = null;
		quitSafely();
		interrupt();
		if (e != null) {
			e.onDisconnected();
		}
	}
	
	@Override
	public void run() {
		super.run();
		// The looper has ended after the last queued packet, so the socket can be closed.
		if (s != null) {
			s.close();
		}
	}
	
	@Override
	public void send(byte[] dat, int len) {
		Message m = Message.obtain();
		Bundle b = new Bundle();
		
		b.putByteArray("KeyDat", dat);
		b.putInt("KeyDatLength", len);
		m.setData(b);
		// A message is dropped before prepareHandler has run or after disconnect.
		if (handler != null) {
			handler.sendMessage(m);
		}
	}

	@Override
	public void registerComIFEvents(IComIFEvents e) {
		this.e = e;
	}
}
