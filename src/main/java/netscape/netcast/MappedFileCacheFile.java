/*
 * Cache file that carries its map checksum and, once its disk file is deleted, removes its entry
 * from the owning MappedFileCache's map.
 */
package netscape.netcast;

import java.io.File;

import marimba.castanet.util.Checksum;

final class MappedFileCacheFile extends FileCacheFile {
    MappedFileCacheFile(FileCache cache, File path, String name, long total, Checksum cs) {
        super(cache, path, name, total);
        this.cs = cs;
    }

    public boolean delete() {
        if (super.delete()) {
            ((MappedFileCache) cache).deleted(this);
            return true;
        }
        return false;
    }
}
