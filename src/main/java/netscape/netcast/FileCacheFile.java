package netscape.netcast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import marimba.castanet.client.CastanetFile;
import marimba.castanet.util.Checksum;
import marimba.io.RAFInputStream;

/*
 * A file in the CASTANET cache. A total of -2 marks a file that is
 * already complete on disk, -1 marks a failed fetch.
 */
class FileCacheFile extends File implements CastanetFile {
    FileCache cache;            // Parent
    /**
     * Expected length in bytes when 0 or more; -2 means the file is already complete on disk, -1
     * means the fetch failed.
     */
    long total;                   // Total file length
    Checksum cs;                // Cache file checksum
    FileCacheFile next;         // Next FCF in linked list

    FileCacheFile(FileCache cache, File path, String name, long total) {
        super(path, name);

        this.cache = cache;
        this.total = total;
    }

    public RAFInputStream getInputStream() {
        try {
            // A complete file is read straight from disk; otherwise the stream reads this file as
            // its data arrives.
            if (total == -2) {
                return new RAFInputStream(new RandomAccessFile(this, "r"));
            } else {
                try {
                    return new FileCacheInputStream(this);
                } catch (IOException e) {
                    // The first open can fail because the subdirectory does not exist yet, so it
                    // is retried once after creating it.
                    File dir = new File(getParent());
                    if (!dir.exists() && dir.mkdirs())
                        return new FileCacheInputStream(this);
                }

                return null;
            }
        } catch (IOException e) {
            return null;
        }
    }

    /*
     * Return file's checksum.
     * The checksum is built from the file name the first time it is
     * requested and kept in memory afterwards.
     */
    public Checksum getChecksum() {
        if (cs != null)
            return cs;

        return cs = new Checksum(getName());
    }

    /*
     * Wait for this file to complete fetching.  If fetching completed
     * successfully, this method returns true, otherwise false.
     */
    public boolean waitFor() {
        if (complete())
            return true;

        try {
            // The file stays registered with the cache for the whole wait; the finally removes it
            // even after an interrupt.
            cache.addWaiter(this);
            synchronized (this) {
                while (total >= 0 && !complete())
                    wait();
            }
            return (total >= 0);
        } catch (InterruptedException e) {
            return false;
        } finally {
            cache.removeWaiter(this);
        }
    }

    /*
     * This method makes sure that data exists at the stream's current position.
     * It returns the number of bytes available at this position.
     * If there is no data at the given position, -1 is returned.
     */
    int waitForData(FileCacheInputStream in) throws IOException {
        try {
            cache.addReader(this);

            synchronized (this) {
                for (;;) {
                    if (total < 0)
                        return -1;
                    long cptr = in.getFilePointer();
                    if (cptr < 0)
                        return -1;
                    long plen = in.length();
                    if (plen < 0)
                        return -1;
                    // Returns the bytes already on disk past the read position, e.g. position 100
                    // with 250 bytes on disk gives 150.
                    if (cptr < plen)
                        return (int) (plen - cptr);

                    /*
                     * If we are at the end of file, return -1 such that
                     * future reads will return EOF.
                     */
                    if (plen >= total)
                        return -1;

                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return -1;
                    }
                }
            }
        } finally {
            cache.removeReader(this);
        }
    }

    boolean complete() {
        // The file is complete once the on-disk length reaches the expected total, e.g. total 5000
        // with 5000 bytes written.
        if ((total >= 0 && total == super.length()) || (total == -2))
            return true;

        return false;
    }

    synchronized void notifyComplete() {
        notify();
    }

    synchronized void notifyData() {
        notify();
    }

    synchronized void notifyError() {
        total = -1;
        notify();
    }

    public long length() {
        // While fetching, this reports the expected total, not the bytes written so far.
        if (total == -2)
            return super.length();

        return total;
    }
}
