// Stand-in for the tuner's output stream over a RandomAccessFile.
package marimba.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class RAFOutputStream extends OutputStream {
    protected RandomAccessFile raf;

    public RAFOutputStream(RandomAccessFile raf) {
        this.raf = raf;
    }

    public void write(int b) throws IOException {
        raf.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        raf.write(b, off, len);
    }

    public void close() throws IOException {
        raf.close();
    }
}
