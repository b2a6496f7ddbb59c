/*
 * Formats bytes as uppercase hex, either as one run or as a sixteen-column dump.
 */
package com.lanlarex.common.utils;

public class HexUtils {

    public static String bytesToHex(byte[] bytes) {
        return bytesToHex(bytes, 0, bytes.length);
    }

    public static String bytesToHex(byte[] bytes, int off, int len) {
        StringBuilder sb = new StringBuilder();
        // Masking with 0xFF keeps a negative byte such as -1 as FF rather than a sign-extended
        // value.
        for (int i = off; i < off + len; i++)
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        return sb.toString();
    }

    /**
     * Sixteen bytes a line: the offset, the bytes in hex, then the printable ones as text.
     */
    public static String hexDump(byte[] bytes, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int line = off; line < off + len; line += 16) {
            int count = Math.min(16, off + len - line);
            sb.append(String.format("%04X  ", line - off));
            // Each missing byte on a short last line pads three spaces, so the text column lines
            // up.
            for (int i = 0; i < 16; i++)
                sb.append(i < count ? String.format("%02X ", bytes[line + i] & 0xFF) : "   ");
            sb.append(' ');
            for (int i = 0; i < count; i++) {
                char c = (char) (bytes[line + i] & 0xFF);
                sb.append(c >= 0x20 && c < 0x7F ? c : '.');
            }
            sb.append("\r\n");
        }
        return sb.toString();
    }
}
