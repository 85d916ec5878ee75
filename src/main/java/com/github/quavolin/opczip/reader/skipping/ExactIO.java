package com.github.quavolin.opczip.reader.skipping;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shared I/O helpers that guarantee an <em>exact</em> number of bytes is read
 * or skipped from an {@link InputStream}.
 *
 * <p>Kept package-private — the skipping subsystem's internals are not part of
 * the public API.</p>
 */
class ExactIO {

    /**
     * Reads exactly {@code length} bytes from {@code in} into {@code buf[offset..]}.
     * Returns the number of bytes read, which is less than {@code length} only if
     * end-of-stream was reached.
     */
    static int readExactly(InputStream in, byte[] buf, int offset, int length) throws IOException {
        int total = 0;
        while (total < length) {
            int read = in.read(buf, offset + total, length - total);
            if (read < 0) {
                break; // EOF
            }
            total += read;
        }
        return total;
    }

    /**
     * Skips {@code count} bytes in {@code in}, calling {@link InputStream#skip(long)}
     * repeatedly until the requested amount has been skipped; throws
     * {@link EOFException} if the stream ends first.
     */
    static void skipExactly(InputStream in, long count) throws IOException {
        long remaining = count;
        while (remaining > 0) {
            long skipped = in.skip(remaining);
            if (skipped <= 0) {
                // skip may return 0 before the end too; one read tells the two apart.
                if (in.read() < 0) {
                    throw new EOFException("Stream ended with " + remaining + " bytes left to skip");
                }
                skipped = 1;
            }
            remaining -= skipped;
        }
    }
}
