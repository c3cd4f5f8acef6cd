package imes.hsr.minisegwayappev3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//Converts values into the byte layout of the packets sent to the robot
public class ByteConvert {
    /**
     * Writes the IEEE 754 bits of f into the first four bytes of b, little-endian (least
     * significant byte first), the byte order of the robot's ARM processor.
     */
    public static void float2Byte(float f, byte[] b) {
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).putFloat(f);
    }
}
