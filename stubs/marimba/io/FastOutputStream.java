// Stand-in for the tuner's in-memory output stream: writes into a given array in place.
package marimba.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

public class FastOutputStream extends OutputStream {
    byte[] buf;
    int pos;

    public FastOutputStream(byte[] buf) {
        this.buf = buf;
    }

    public void seek(int pos) throws IOException {
        if (pos < 0 || pos > buf.length)
            throw new EOFException("seek " + pos);
        this.pos = pos;
    }

    public void write(int b) throws IOException {
        if (pos >= buf.length)
            throw new EOFException();
        buf[pos++] = (byte) b;
    }

    /** Big-endian. */
    public void writeInt(int v) throws IOException {
        for (int s = 24; s >= 0; s -= 8)
            write(v >> s);
    }
}
