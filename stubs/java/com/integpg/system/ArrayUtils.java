/*
 * Stand-in for the controller runtime's com.integpg.system.ArrayUtils: big-endian reads,
 * byte swapping and array comparison and copying.
 */
package com.integpg.system;

public class ArrayUtils {
    public static int getInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16)
                | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
    }

    public static short getShort(byte[] bytes, int offset) {
        return (short) (((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF));
    }

    public static short swapEndian(short value) {
        return Short.reverseBytes(value);
    }

    public static boolean arrayComp(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
        for (int i = 0; i < length; i++)
            if (a[aOffset + i] != b[bOffset + i])
                return false;
        return true;
    }

    public static void arraycopy(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
    }
}
