/*
 * Checks MappedFileCache on a temporary folder: numbered file names, get and delete, reading a
 * file while another thread writes it, enumeration under concurrent lookups, and saving the map.
 * Threads hand over through awaitWaiting, which holds the test until the other side is blocked, so
 * each write lands on a waiting reader or waiter and the wakeups themselves get tested; the
 * timeouts turn a missed wakeup into a failure instead of a hang.
 */
package netscape.netcast;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import marimba.castanet.client.CastanetFile;
import marimba.castanet.util.Checksum;

public class MappedFileCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Byte i is i cast to byte, so the content repeats every 256 bytes and a wrong offset
        // shows up in the comparison.
        for (int i = 0; i < n; i++)
            b[i] = (byte) i;
        return b;
    }

    static void store(MappedFileCache cache, Checksum cs, int n) throws Exception {
        try (OutputStream out = cache.create(cs, n)) {
            out.write(bytes(n));
        }
    }

    static void awaitWaiting(Thread t) throws InterruptedException {
        // State WAITING means the thread is blocked without a timeout, here inside waitFor or a
        // read.
        while (t.getState() != Thread.State.WAITING)
            Thread.sleep(5);
    }

    static Thread start(FutureTask<?> task) {
        Thread t = new Thread(task);
        t.start();
        return t;
    }

    @Test(timeout = 10000)
    public void storeCompletesTheNumberedFileAndWakesItsWaiter() throws Exception {
        MappedFileCache cache = new MappedFileCache(tmp.getRoot());
        Checksum cs = new Checksum("a");
        OutputStream out = cache.create(cs, 100);
        // A pending file can be taken before any data is written, and its waitFor blocks until the
        // writer closes.
        CastanetFile pending = cache.getPending(cs, 100);
        FutureTask<Boolean> waiter = new FutureTask<>(pending::waitFor);
        awaitWaiting(start(waiter));
        out.write(bytes(100));
        out.close();
        assertTrue(waiter.get());
        // The first file gets number 1 and is stored as 1 in directory 0.
        assertEquals(new File(tmp.getRoot(), "0" + File.separator + "1"), cache.get(cs));
        assertEquals(100, cache.get(cs).length());
        assertEquals(1, cache.estimateFileCount());
    }

    @Test
    public void getGivesOnlyAStoredFileThatIsOnDisk() throws Exception {
        MappedFileCache cache = new MappedFileCache(tmp.getRoot());
        Checksum cs = new Checksum("a");
        store(cache, cs, 300);
        CastanetFile f = cache.get(cs);
        assertEquals(300, f.length());
        try (InputStream in = f.getInputStream()) {
            assertArrayEquals(bytes(300), in.readAllBytes());
        }
        assertNull(cache.get(new Checksum("unknown")));
        // makeName(1) is the path of file number 1 relative to the root; once that file is gone
        // from disk, get answers null.
        assertTrue(new File(tmp.getRoot(), cache.makeName(1)).delete());
        assertNull(cache.get(cs));
    }

    @Test(timeout = 10000)
    public void aPendingFileIsReadAsItArrives() throws Exception {
        MappedFileCache cache = new MappedFileCache(tmp.getRoot());
        Checksum cs = new Checksum("a");
        // The reader opens before create is called, so it waits for the file to appear and fill.
        CastanetFile f = cache.getPending(cs, 200);
        InputStream in = f.getInputStream();
        OutputStream out = cache.create(cs, 200);
        Thread reader = Thread.currentThread();
        FutureTask<Void> writer = new FutureTask<>(() -> {
            // Each part is written only once the reader waits for it.
            for (int i = 0; i < 2; i++) {
                awaitWaiting(reader);
                out.write(bytes(200), i * 100, 100);
            }
            out.close();
            return null;
        });
        start(writer);
        // readAllBytes returns only after the close, reading the two halves as they arrive.
        assertArrayEquals(bytes(200), in.readAllBytes());
        writer.get();
        assertTrue(f.waitFor());
        // A new pending file for a checksum that is already complete reports success at once.
        assertTrue(cache.getPending(cs, 200).waitFor());
    }

    @Test(timeout = 10000)
    public void aWriterClosingShortEndsItsReaderAndFailsItsWaiter() throws Exception {
        MappedFileCache cache = new MappedFileCache(tmp.getRoot());
        Checksum cs = new Checksum("a");
        CastanetFile reading = cache.getPending(cs, 200);
        CastanetFile waiting = cache.getPending(cs, 200);
        OutputStream out = cache.create(cs, 200);
        FutureTask<byte[]> reader = new FutureTask<>(() -> reading.getInputStream().readAllBytes());
        FutureTask<Boolean> waiter = new FutureTask<>(waiting::waitFor);
        Thread r = start(reader);
        Thread w = start(waiter);
        // Only 50 of the announced 200 bytes are written before the close.
        out.write(bytes(50));
        awaitWaiting(r);
        awaitWaiting(w);
        out.close();
        // The short close ends the reader with the 50 bytes that were written and makes waitFor
        // false.
        assertEquals(50, reader.get().length);
        assertFalse(waiter.get());
    }

    @Test
    public void deleteRemovesTheFileItsEntryAndAnEmptiedOlderDirectory() throws Exception {
        MappedFileCache cache = new MappedFileCache(tmp.getRoot());
        Checksum a = new Checksum("a");
        Checksum b = new Checksum("b");
        store(cache, a, 10);
        store(cache, b, 10);
        File fa = (File) cache.get(a);
        // Numbers up to 128 are handed out, so directory 0 is an older one.
        for (int i = 0; i < 126; i++)
            cache.getPending(new Checksum("p" + i), 1);
        // Deleting b's file directly makes get answer null for b; the directory stays, since a's
        // file is still in it.
        assertTrue(cache.get(b).delete());
        assertNull(cache.get(b));
        assertTrue(fa.getParentFile().exists());
        // delete removes a's file and, since directory 0 is then empty and older, the directory
        // too; a second delete finds no entry.
        assertTrue(cache.delete(a));
        assertFalse(fa.exists());
        assertFalse(fa.getParentFile().exists());
        assertFalse(cache.delete(a));
        // The 126 pending entries are counted even though none of them has data.
        assertEquals(126, cache.estimateFileCount());
    }

    @Test
    public void enumerateListsEachEntry() throws Exception {
        MappedFileCache cache = new MappedFileCache(tmp.getRoot());
        Map<Long, File> stored = new HashMap<>();
        for (String name : new String[] {"a", "b", "c"}) {
            Checksum cs = new Checksum(name);
            store(cache, cs, 10);
            // Files are keyed by checksum1 so each enumerated entry can be matched to what was
            // stored.
            stored.put(cs.getChecksum1(), (File) cache.get(cs));
        }
        assertEquals(new HashSet<>(stored.values()), listed(cache, stored));
        assertEquals(3, cache.estimateFileCount());
        // Lookups on another thread don't mix up the entries an enumeration reads.
        Checksum a = new Checksum("a");
        CountDownLatch looking = new CountDownLatch(1);
        // Keeps calling get on another thread; the latch makes sure lookups are running before
        // enumeration starts.
        Thread lookups = new Thread(() -> {
            for (; !Thread.interrupted(); looking.countDown())
                cache.get(a);
        });
        lookups.start();
        looking.await();
        try {
            // Enumerates repeatedly for one second while the lookups run, and each pass checks
            // every entry.
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end;)
                listed(cache, stored);
        } finally {
            lookups.interrupt();
        }
    }

    /** Lists the cache, checking that each file is the one stored for its checksum. */
    static Set<File> listed(MappedFileCache cache, Map<Long, File> stored) {
        Set<File> listed = new HashSet<>();
        for (Enumeration e = cache.enumerate(); e.hasMoreElements();) {
            CastanetFile f = (CastanetFile) e.nextElement();
            listed.add((File) f);
            assertEquals(stored.get(f.getChecksum().getChecksum1()), f);
        }
        return listed;
    }

    @Test
    public void theMapIsSavedAfterAChangeOnSyncAndOnCloseAndReloaded() throws Exception {
        File map = new File(tmp.getRoot(), "cache.map");
        MappedFileCache cache = new MappedFileCache(tmp.getRoot());
        store(cache, new Checksum("a"), 10);
        // The map is not written at once after a change.
        assertFalse(map.exists());
        for (int i = 0; i < 100 && !map.exists(); i++)
            Thread.sleep(MappedFileCache.WRITE_DELAY / 20);
        assertEquals(24, map.length());

        store(cache, new Checksum("b"), 10);
        // sync writes the map at once, so a second cache on the same folder sees both entries and
        // their data.
        cache.sync();
        MappedFileCache again = new MappedFileCache(tmp.getRoot());
        assertEquals(2, again.estimateFileCount());
        assertArrayEquals(bytes(10), again.get(new Checksum("b")).getInputStream().readAllBytes());

        store(again, new Checksum("c"), 10);
        // Numbering continues after a reload, so c gets number 3.
        assertEquals(new File(tmp.getRoot(), again.makeName(3)), again.get(new Checksum("c")));
        // close writes the map as well, so a third instance sees three entries.
        again.close();
        assertEquals(3, new MappedFileCache(tmp.getRoot()).estimateFileCount());
    }
}
