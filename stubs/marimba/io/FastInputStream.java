// Stand-in for the tuner's in-memory input stream: reads a given array in place.
package marimba.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class FastInputStream extends InputStream {
    byte[] buf;
    int pos;

    public FastInputStream(byte[] buf) {
        this.buf = buf;
    }

    public void seek(int pos) throws IOException {
        if (pos < 0 || pos > buf.length)
            throw new EOFException("seek " + pos);
        this.pos = pos;
    }

    public int read() {
        return (pos < buf.length) ? (buf[pos++] & 0xFF) : -1;
    }

    /** Big-endian. */
    public int readInt() throws IOException {
        if (pos + 4 > buf.length)
            throw new EOFException();
        int v = 0;
        for (int i = 0; i < 4; i++)
            v = (v << 8) | (buf[pos++] & 0xFF);
        return v;
    }
}
