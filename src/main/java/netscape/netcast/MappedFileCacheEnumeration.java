/*
 * Walks the map's entries in checksum order by slot, making one file object for each; the next
 * element is fetched ahead, so hasMoreElements only checks for null.
 */
package netscape.netcast;

import java.io.File;
import java.util.Enumeration;
import java.util.NoSuchElementException;

final class MappedFileCacheEnumeration implements Enumeration {
    MappedFileCache cache;
    File base;
    File dir;
    Object next;
    int slot;

    MappedFileCacheEnumeration(MappedFileCache cache) {
        this.cache = cache;
        this.dir = cache.dir;
        next = getNext();
    }

    /**
     * Files are built with total -1, the failed-fetch marker, so their length() reports -1 rather
     * than the size on disk.
     */
    Object getNext() {
        if (slot < cache.count)
            return new MappedFileCacheFile(cache, dir, cache.makeName(cache.getName(slot)), -1, cache.getChecksum(slot++));
        else
            return null;
    }

    public boolean hasMoreElements() {
        if (next == null)
            return false;
        else
            return true;
    }

    public Object nextElement() {
        Object obj = next;
        if (obj == null)
            throw new NoSuchElementException();
        next = getNext();
        return obj;
    }

}
