package com.github.quavolin.opczip.reader.skipping;

import java.util.Arrays;

/**
 * A byte-sequence signature (magic bytes) that peeks at the leading bytes of a stream
 * to detect whether a compression or archive format is present.
 */
class Signature {

    final byte[] bytes;

    Signature(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Returns {@code true} if the given {@code header} array begins with this
     * signature's bytes.
     */
    public boolean matchesStartOf(byte[] header) {
        return Arrays.equals(Arrays.copyOf(header, bytes.length), bytes);
    }

    public int length() {
        return bytes.length;
    }

    @Override
    public String toString() {
        return toString(bytes, bytes.length);
    }

    public static String toString(byte[] bytes, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            char b = (char) bytes[i];
            if (Character.isISOControl(b)) {
                sb.append('\\').append(String.format("", (short) b));
            } else {
                sb.append(b);
            }
        }
        return sb.toString();
    }

    public byte at(int idx) {
        return bytes[idx];
    }
}
