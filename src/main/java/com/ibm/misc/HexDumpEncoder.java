package com.ibm.misc;

/**
 * Turns bytes into a readable hex dump: one line for each sixteen bytes, with the
 * offset, the bytes in hex and their printable characters.
 */
public class HexDumpEncoder {

    private static final int BYTES_PER_LINE = 16;

    public String encodeBuffer(byte[] data) {
        StringBuilder dump = new StringBuilder();
        for (int offset = 0; offset < data.length; offset += BYTES_PER_LINE) {
            int end = Math.min(offset + BYTES_PER_LINE, data.length);
            dump.append(String.format("%04X:", offset));
            // Runs over a full line of sixteen even on the last line, padding each missing byte
            // with three spaces so the characters stay in one column. For example, 20 bytes give a
            // second line "0010:" with 4 bytes and 12 pads.
            for (int i = offset; i < offset + BYTES_PER_LINE; i++) {
                dump.append(i < end ? String.format(" %02X", data[i] & 0xFF) : "   ");
            }
            dump.append("  ");
            for (int i = offset; i < end; i++) {
                char c = (char) (data[i] & 0xFF);
                dump.append(c >= 0x20 && c < 0x7F ? c : '.');
            }
            // No separator follows the last line, and empty input gives an empty string.
            if (end < data.length) {
                dump.append(System.lineSeparator());
            }
        }
        return dump.toString();
    }
}
