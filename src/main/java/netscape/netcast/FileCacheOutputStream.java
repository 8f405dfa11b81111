/*
 * Each write goes to disk first and then wakes the readers of this file; close decides
 * completeness once and reports it to waiters and readers and, when complete, to the cache itself.
 */
package netscape.netcast;

import java.io.IOException;
import java.io.RandomAccessFile;

import marimba.io.RAFOutputStream;

/*
 * Writes a cache file and wakes its readers after each write. Closing it wakes its waiters and
 * readers: the file is complete when it reached its total on disk, and failed otherwise.
 */
final class FileCacheOutputStream extends RAFOutputStream {
    FileCacheFile f;

    FileCacheOutputStream(FileCacheFile f) throws IOException {
        super(new RandomAccessFile(f, "rw"));
        this.f = f;
    }

    public void write(int b) throws IOException {
        super.write(b);
        f.cache.notifyData(f);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);
        f.cache.notifyData(f);
    }

    public void close() throws IOException {
        // Closed first so that complete() sees the file's final length on disk.
        super.close();
        boolean complete = f.complete();
        f.cache.notifyClosed(f, complete);
        // Only a complete file is reported to the cache; a short close just fails its waiters and
        // ends its readers.
        if (complete)
            f.cache.notifyComplete(f.getChecksum());
    }
}
