// Stand-in for the EV3 robot, a device that can't be had here. At the address it is given it
// answers the app's search on TCP port 5555 and prints the speed and rotation of the app's UDP
// packets on port 25000, a line whenever a packet differs from the one before.
// Run: java stubs/Ev3.java ADDRESS

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Ev3 {
    public static void main(String[] args) throws Exception {
        InetAddress addr = InetAddress.getByName(args[0]);
        ServerSocket search = new ServerSocket(5555, 50, addr);
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    search.accept().close();
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        DatagramSocket udp = new DatagramSocket(25000, addr);
        System.out.println("EV3 stand-in at " + args[0] + ": TCP 5555, UDP 25000");
        byte[] buf = new byte[8];
        String last = null;
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            udp.receive(p);
            // ByteConvert's byte order: little-endian floats, speed in bytes 0..3, rotation in 4..7
            ByteBuffer b = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
            String line = "EV3 " + args[0] + ": speed " + b.getFloat(0) + " rotation " + b.getFloat(4);
            if (!line.equals(last))
                System.out.println(line);
            last = line;
        }
    }
}
