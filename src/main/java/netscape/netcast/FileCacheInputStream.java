/*
 * Wraps a RandomAccessFile on the cache file and, before each read, asks the file how much is on
 * disk past this stream, so data is handed out no faster than the writer puts it there.
 */
package netscape.netcast;

import java.io.IOException;
import java.io.RandomAccessFile;

import marimba.io.RAFInputStream;

/*
 * Reads a cache file while it is fetched: each read waits until data is on disk at the current
 * position, and ends when the file reached its total or its fetch failed.
 */
final class FileCacheInputStream extends RAFInputStream {
    FileCacheFile f;

    FileCacheInputStream(FileCacheFile f) throws IOException {
        // Opened rw so a reader can open the file before its writer has created it, as
        // MappedFileCacheTest does.
        super(new RandomAccessFile(f, "rw"));
        this.f = f;
    }

    public int read() throws IOException {
        if (f.waitForData(this) < 0)
            return -1;
        return super.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int avail = f.waitForData(this);
        if (avail < 0)
            return -1;
        // Clamps the read to what is on disk: with 100 bytes ready past the position and len 4096,
        // at most 100 are read.
        return super.read(b, off, Math.min(len, avail));
    }
}
