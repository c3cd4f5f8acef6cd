/*
 * Checks one address by opening a TCP connection to port 5555 with a one-second timeout. It then
 * passes a Device, or null if nothing answered, with its id to the listener.
 */
package imes.hsr.minisegwayappev3;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class WifiDeviceSearch extends Thread {
	IDeviceRoboter e;
	InetAddress addr;
	int id;
	final int tcpSearchPort = 5555;
	
	WifiDeviceSearch(InetAddress addr, int id, IDeviceRoboter e)
	{
		this.addr=addr;
		this.id=id;
		this.e=e;
	}
	
    public void run(){
    	super.run();
    	Device d = new Device();
		boolean isReachable = false;
		
		SocketAddress sockAddr = new InetSocketAddress(addr, tcpSearchPort);
		Socket socket=new Socket();
		try {
			// The connection is closed at once, since only reachability matters; a timeout or
			// refusal leaves isReachable false.
			socket.connect(sockAddr, 1000);
			isReachable = socket.isConnected();
			socket.close();
		} catch (IOException e) {
			// socket won't open
		}

		if (isReachable) {
			d.setAddress(addr.getHostAddress());
			// getHostName may do a reverse lookup and falls back to the address text.
			d.setName(addr.getHostName());
		}
		else {
			d = null;
		}
		
    	if(e!=null)
			{
				// A null device tells the listener that nothing answered for this id, so every
				// probe gets a report.
				e.onNewDeviceFound(id,d);
			}
    }
}
