/*
 * Keeps a disk-backed index from 128-bit content checksums to numbered cache files, held in one
 * byte array of 20-byte entries sorted by checksum and followed by a 4-byte next-file counter.
 * Lookups, inserts and removals binary-search that array. Files get base-36 names, grouped 128 to
 * a subdirectory. Changes mark the map dirty and schedule a timed save through the master timer,
 * while sync and close write it at once. Methods that touch files first enable a browser privilege
 * target when a privilege manager exists.
 */
package netscape.netcast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import marimba.castanet.client.CastanetFile;
import marimba.castanet.util.Checksum;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;
import marimba.io.RAFOutputStream;
import marimba.util.Timer;
import marimba.util.TimerClient;

import netscape.security.PrivilegeManager;
import netscape.security.Target;

public final class MappedFileCache extends FileCache implements TimerClient {
    /**
     * A file's subdirectory is its number divided by this.
     */
    static final int FILES_PER_DIRECTORY = 128;
    /**
     * Delay in milliseconds between a change and its timed save.
     */
    static final int WRITE_DELAY = 3000;
    /**
     * Each map entry is 16 checksum bytes followed by a 4-byte file number.
     */
    static final int ENTRY_SIZE = 20;

    File mapFile;               // Database file
    FastInputStream in;
    FastOutputStream out;
    /**
     * Holds all entries and then, at offset len, the 4-byte nextFile trailer; in and out both wrap
     * this array and must be rebuilt whenever it is replaced.
     */
    byte[] data;
    /**
     * Bytes of entries in use, excluding the trailer.
     */
    int len;
    int count;
    /**
     * Next file number to hand out; numbers start at 1 and only grow, so removed numbers are not
     * reused.
     */
    int nextFile;
    /**
     * Subdirectory of the most recently issued number; delete leaves this directory and later ones
     * in place.
     */
    int currentDirectory;
    /**
     * Set by modify and cleared by a successful save.
     */
    boolean dirty;

    public MappedFileCache(File dir) {
        super(dir);

        mapFile = new File(dir, "cache.map");
        load();
    }

    // privileged
    synchronized void load() {
        {
            // Enables the named privilege for the file access that follows; with no privilege
            // manager or no such target, the work goes on without it.
            PrivilegeManager priv = PrivilegeManager.getPrivilegeManager();
            if (priv != null) {
                Target target = Target.findTarget("MarimbaAppContextTarget");
                if (target != null)
                    priv.enablePrivilege(target);
            }
        }
        // Stays -1 when the map file is absent or reading throws, which sends control to the
        // empty-map reset below.
        nextFile = -1;
        if (mapFile.exists()) {
            len = (int) mapFile.length();
            // The 1000 spare bytes let several inserts happen before insert has to grow the array.
            data = new byte[len + 1000];
            try {
                FileInputStream fin = new FileInputStream(mapFile);
                try {
                    fin.read(data, 0, len);
                } finally {
                    fin.close();
                }
                // Strips the trailer so len covers only entries; e.g. a 204-byte file holds 10
                // entries plus the counter.
                len -= 4;
                if ((len % ENTRY_SIZE) != 0)
                    System.out.println("Database length screw up!");
                count = len / ENTRY_SIZE;
                currentDirectory = count / FILES_PER_DIRECTORY;
                in = new FastInputStream(data);
                out = new FastOutputStream(data);
                in.seek(len);
                nextFile = in.readInt();
            } catch (IOException ignored) {
            }
        }
        if (nextFile == -1) {
            len = 0;
            count = 0;
            currentDirectory = 0;
            // Numbering starts at 1 for a fresh map.
            nextFile = 1;
            data = new byte[1000];
            in = new FastInputStream(data);
            out = new FastOutputStream(data);
        }
    }

    // privileged
    synchronized boolean save() {
        if (dirty) {
            {
                PrivilegeManager priv = PrivilegeManager.getPrivilegeManager();
                if (priv != null) {
                    Target target = Target.findTarget("MarimbaAppContextTarget");
                    if (target != null)
                        priv.enablePrivilege(target);
                }
            }
            try {
                // The counter is written after the last entry, and the whole map is rewritten in
                // one pass.
                out.seek(len);
                out.writeInt(nextFile);
                FileOutputStream fout = new FileOutputStream(mapFile);
                try {
                    fout.write(data, 0, len + 4);
                    // If an IOException comes before this line, save returns false with dirty
                    // still set, so the next save tries again.
                    dirty = false;
                } finally {
                    fout.close();
                }
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    void modify() {
        dirty = true;
        // Each change schedules its own save; save writes only while dirty, so a tick that finds
        // the map already saved writes nothing.
        Timer.master.add(this, System.currentTimeMillis() + WRITE_DELAY, null);
    }

    public long tick(long t, Object  obj) {
        // Timer callback that performs the delayed save and reports a failure on the console.
        if (!save())
            System.out.println("[Couldn't save cache map!]");
        return -1;
    }

    synchronized Checksum getChecksum(int index) {
        try {
            // Entry index times 20 gives its start; the Checksum is read from the following 16
            // bytes.
            in.seek(index * ENTRY_SIZE);
            return new Checksum(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    synchronized int getName(int index) {
        try {
            // The file number follows the 16 checksum bytes; -1 on a read failure.
            in.seek(index * ENTRY_SIZE + 16);
            return in.readInt();
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Compares the key with entry index byte by byte, most significant byte of c1 first and then
     * c2, as unsigned values; e.g. a key top byte 0x80 against a stored 0x7F gives +1 even though
     * c1 is negative as a long.
     */
    int compare(long c1, long c2, int index) {
        long diff;
        index *= ENTRY_SIZE;
        byte[] buf = data;
        for (int s = 56; s >= 0; s -= 8) {
            diff = ((c1 >> s) & 0xFF) - (buf[index++] & 0xFF);
            if (diff < 0)
                return -1;
            if (diff > 0)
                return +1;
        }
        for (int s = 56; s >= 0; s -= 8) {
            diff = ((c2 >> s) & 0xFF) - (buf[index++] & 0xFF);
            if (diff < 0)
                return -1;
            if (diff > 0)
                return +1;
        }
        return 0;
    }

    /**
     * Binary search over [0, count); returns the stored file number, or -1 when the checksum is
     * absent or the map is empty.
     */
    int lookup(Checksum cs) {
        int low = 0;
        int high = count;
        long c1 = cs.getChecksum1();
        long c2 = cs.getChecksum2();
        while (low < high) {
            int mid = (low + high) / 2;
            switch (compare(c1, c2, mid)) {
            case -1:
                high = mid;
                break;
            case +1:
                low = mid + 1;
                break;
            case 0:
                return getName(mid);
            }
        }
        return -1;
    }

    String makeName(int n) {
        // Directory is n / 128 in base 36, followed by n itself in base 36; e.g. n = 300 gives
        // directory 2 and name 8c.
        return Integer.toString(n / FILES_PER_DIRECTORY, 36) + File.separatorChar + Integer.toString(n, 36);
    }

    int nextFile() {
        // Moves currentDirectory to the directory of the number being issued, before the
        // post-increment.
        currentDirectory = nextFile / FILES_PER_DIRECTORY;
        return nextFile++;
    }

    void insert(Checksum cs) {
        insert(cs, nextFile());
    }

    // privileged
    void insert(Checksum cs, int n) {
        {
            PrivilegeManager priv = PrivilegeManager.getPrivilegeManager();
            if (priv != null) {
                Target target = Target.findTarget("MarimbaAppContextTarget");
                if (target != null)
                    priv.enablePrivilege(target);
            }
        }
        // Same search as lookup, but it ends with index at the first entry greater than cs, where
        // the new entry goes.
        int index = 0;
        int high = count;
        long c1 = cs.getChecksum1();
        long c2 = cs.getChecksum2();
        while (index < high) {
            int mid = (index + high) / 2;
            switch (compare(c1, c2, mid)) {
            case -1:
                high = mid;
                break;
            case +1:
                index = mid + 1;
                break;
            case 0:
                System.out.println("Cache error: already in cache");
                break;
            }
        }
        // Grows by half when one more entry would not leave 4 bytes for the trailer; e.g. 1000
        // bytes become 1500.
        if ((len + ENTRY_SIZE) >= (data.length - 4)) {
            byte[] newdata = new byte[(data.length * 3) / 2];
            System.arraycopy(data, 0, newdata, 0, data.length);
            data = newdata;
            in = new FastInputStream(data);
            out = new FastOutputStream(data);
        }
        int offset = index * ENTRY_SIZE;
        // Shifts the entries from the insertion point to the end up one slot so the array stays
        // sorted.
        if (index < count)
            System.arraycopy(data, offset, data, offset + ENTRY_SIZE, len - offset);
        try {
            out.seek(offset);
            cs.writeChecksum(out);
            out.writeInt(n);
            // insert does not mark the map dirty; the entry reaches disk at a later save, such as
            // the one notifyComplete schedules.
            count += 1;
            len += ENTRY_SIZE;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    int remove(Checksum cs) {
        int low = 0;
        int high = count;
        long c1 = cs.getChecksum1();
        long c2 = cs.getChecksum2();
        while (low < high) {
            int mid = (low + high) / 2;
            switch (compare(c1, c2, mid)) {
            case -1:
                high = mid;
                break;
            case +1:
                low = mid + 1;
                break;
            case 0:
                int fileName = getName(mid);
                count -= 1;
                len -= ENTRY_SIZE;
                // After the decrement, count - mid is the number of entries that followed mid;
                // e.g. count 5 and mid 1 leave count 4 and move entries 2..4 down to 1..3.
                System.arraycopy(data, ((mid + 1) * ENTRY_SIZE), data, (mid * ENTRY_SIZE), ((count - mid) * ENTRY_SIZE));
                modify();
                return fileName;
            }
        }
        return -1;
    }

    // privileged
    public synchronized CastanetFile get(Checksum cs) {
        {
            PrivilegeManager priv = PrivilegeManager.getPrivilegeManager();
            if (priv != null) {
                Target target = Target.findTarget("MarimbaAppContextTarget");
                if (target != null)
                    priv.enablePrivilege(target);
            }
        }
        int name = lookup(cs);
        if (name != -1) {
            // Total -2 marks a file already complete on disk; a map entry whose file was never
            // written yields null.
            MappedFileCacheFile f = new MappedFileCacheFile(this, dir, makeName(name), -2, cs);
            if (f.exists())
                return f;
        }
        return null;
    }

    // privileged
    public synchronized CastanetFile getPending(Checksum cs, long total) {
        {
            PrivilegeManager priv = PrivilegeManager.getPrivilegeManager();
            if (priv != null) {
                Target target = Target.findTarget("MarimbaAppContextTarget");
                if (target != null)
                    priv.enablePrivilege(target);
            }
        }
        int name = lookup(cs);
        // An unknown checksum gets a number and map entry at once, so a later lookup finds the
        // pending file's name.
        if (name == -1) {
            name = nextFile();
            insert(cs, name);
        }
        return new MappedFileCacheFile(this, dir, makeName(name), total, cs);
    }

    // privileged
    public synchronized boolean delete(Checksum cs) {
        {
            PrivilegeManager priv = PrivilegeManager.getPrivilegeManager();
            if (priv != null) {
                Target target = Target.findTarget("MarimbaAppContextTarget");
                if (target != null)
                    priv.enablePrivilege(target);
            }
        }
        int name = lookup(cs);
        if (name != -1) {
            File file = new File(dir, makeName(name));
            // The map entry is dropped only once the disk file is gone.
            if (file.delete()) {
                remove(cs);
                // Tries to remove the subdirectory when it is older than the current one;
                // File.delete fails on a non-empty directory, so only an emptied one is removed.
                if ((name / FILES_PER_DIRECTORY) < currentDirectory) {
                    File subdir = new File(file.getParent());
                    subdir.delete();
                }
                return true;
            }
        }
        return false;
    }

    void deleted(MappedFileCacheFile f) {
        // Called after a MappedFileCacheFile has deleted its own disk file.
        remove(f.getChecksum());
    }

    // privileged
    public synchronized RAFOutputStream create(Checksum cs, long total) {
        {
            PrivilegeManager priv = PrivilegeManager.getPrivilegeManager();
            if (priv != null) {
                Target target = Target.findTarget("MarimbaAppContextTarget");
                if (target != null)
                    priv.enablePrivilege(target);
            }
        }
        int name = lookup(cs);
        boolean insert = (name == -1);
        // The number is taken before the stream opens; if opening fails, the number is used up but
        // no entry is added.
        if (insert)
            name = nextFile();
        MappedFileCacheFile f = new MappedFileCacheFile(this, dir, makeName(name), total, cs);
        FileCacheOutputStream out;
        try {
            out = new FileCacheOutputStream(f);
        } catch (IOException e) {
            // A first failure is treated as a missing subdirectory, which is created before one
            // retry; when the directory already exists, the retry still happens.
            File dir = new File(f.getParent());
            if (!dir.exists() && !dir.mkdirs())
                return null;
            try {
                out = new FileCacheOutputStream(f);
            } catch (IOException e2) {
                return null;
            }
        }
        // The entry is added only after the stream opens, so a failed create leaves the map
        // unchanged.
        if (insert)
            insert(cs, name);
        return out;
    }

    public Enumeration enumerate() {
        return new MappedFileCacheEnumeration(this);
    }

    public int estimateFileCount() {
        // Returns the exact number of entries in the map.
        return count;
    }

    public synchronized void close() {
        // Writes now instead of waiting for the timer.
        if (dirty && !save())
            System.out.println("Couldn't close cache!");
    }

    public synchronized void notifyComplete(Checksum cs) {
        // Marks the map dirty, so entries inserted while the file was pending are saved.
        modify();
    }

    public void sync() {
        // Saves at once and ignores a failure.
        save();
    }
}
