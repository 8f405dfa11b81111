/*
 * Waiters and readers register here and are woken by their file's output stream through notifyData
 * and notifyClosed; every list change and every wakeup holds the cache's lock, so the writer never
 * walks a half-linked list. Matching uses equals, so every entry for the same file is woken, not
 * only the one passed in.
 */
package netscape.netcast;

import java.io.File;

import marimba.castanet.util.Checksum;

/**
 * A folder of cached files. The files that wait for a fetch to complete and the files that are
 * read while their data arrives are kept in two lists linked through FileCacheFile.next, so that
 * the stream writing a file can wake every waiter and reader of the same file.
 */
abstract class FileCache {
    File dir;
    FileCacheFile waiters;
    FileCacheFile readers;

    FileCache(File dir) {
        this.dir = dir;
    }

    synchronized void addWaiter(FileCacheFile f) {
        // Pushes onto the head; since next is a single field, a file can sit in only one of the
        // two lists at a time.
        f.next = waiters;
        waiters = f;
    }

    synchronized void removeWaiter(FileCacheFile f) {
        waiters = unlink(waiters, f);
    }

    synchronized void addReader(FileCacheFile f) {
        f.next = readers;
        readers = f;
    }

    synchronized void removeReader(FileCacheFile f) {
        readers = unlink(readers, f);
    }

    /**
     * Returns the new head: unlinking B from A→B→C leaves A→C and returns A, unlinking A returns
     * B, and an absent f leaves the list unchanged; f.next itself is not cleared.
     */
    static FileCacheFile unlink(FileCacheFile list, FileCacheFile f) {
        if (list == f)
            return f.next;
        for (FileCacheFile p = list; p != null; p = p.next) {
            if (p.next == f) {
                p.next = f.next;
                break;
            }
        }
        return list;
    }

    /*
     * Wakes the readers of f's file: more of it is on disk.
     */
    synchronized void notifyData(FileCacheFile f) {
        for (FileCacheFile r = readers; r != null; r = r.next)
            if (r.equals(f))
                r.notifyData();
    }

    /*
     * Wakes the waiters and readers of f's file once its writer closed it, complete or failed.
     */
    synchronized void notifyClosed(FileCacheFile f, boolean complete) {
        // The array holds both heads as they are at the call, so each list is walked once under
        // the lock.
        for (FileCacheFile list : new FileCacheFile[] {waiters, readers}) {
            for (FileCacheFile w = list; w != null; w = w.next) {
                if (!w.equals(f))
                    continue;
                if (complete)
                    w.notifyComplete();
                else
                    w.notifyError();
            }
        }
    }

    /**
     * Called by the output stream after a complete close, with the file's checksum.
     */
    abstract void notifyComplete(Checksum cs);
}
