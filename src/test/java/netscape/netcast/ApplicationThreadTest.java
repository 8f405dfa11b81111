/*
 * Runs TestApplication as the main class of a channel in a temporary folder and watches both
 * sides: the calls TestApplication records, and the channel's counters and reported errors. Each
 * test builds a channel with its own properties, starts an ApplicationThread with id 404, 405 or
 * 406, sends events by number and waits for the effects with await. TestApplication's static
 * switches are reset before each test, since they would otherwise carry over.
 */
package netscape.netcast;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetException;
import marimba.castanet.client.CastanetFile;
import marimba.castanet.client.CastanetWorkspace;
import marimba.castanet.util.Checksum;
import netscape.security.Target;

public class ApplicationThreadTest {
    /**
     * The smallest working properties: a main class and codebase .; tests add or drop lines to
     * reach each error.
     */
    static final String MAIN = "main=netscape.netcast.TestApplication\ncodebase=.\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    CastanetChannel channel;
    Vector<CastanetException> errors = new Vector<>();

    @BeforeClass
    public static void targets() {
        new Target("MarimbaAppContextTarget");
        new Target("MarimbaInternalTarget");
    }

    @Before
    public void reset() {
        TestApplication.calls.clear();
        // The switches are static, so without this reset one test's settings would leak into the
        // next.
        TestApplication.decline = TestApplication.loop = TestApplication.fail = false;
    }

    /**
     * Waits up to 100 × 50 ms, five seconds, then asserts, so a condition that never holds fails
     * instead of hanging.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    void channel(String properties) throws Exception {
        File dir = tmp.newFolder();
        Files.writeString(new File(dir, "properties").toPath(), properties);
        channel = new CastanetChannel("channel", dir, new CastanetWorkspace(tmp.getRoot()));
        channel.addObserver((source, event, arg) -> {
            // Event 106 carries a CastanetException, and errors keeps these in the order they were
            // reported.
            if (event == 106)
                errors.add((CastanetException) arg);
        });
    }

    ApplicationThread start(String properties, int id) throws Exception {
        channel(properties);
        return new ApplicationThread(channel, id, null);
    }

    /** Starts the channel, stops it, and gives code/message of each error it reported. */
    Vector<String> run(String properties, int id) throws Exception {
        start(properties, id);
        // 407 stops the channel; codes is read only once stops has been raised.
        channel.notify(407, null);
        await(() -> channel.stops > 0);
        return codes();
    }

    Vector<String> codes() {
        Vector<String> result = new Vector<>();
        for (CastanetException e : errors)
            result.add(e.code + "/" + e.message);
        return result;
    }

    @Test
    public void startsTheMainClassOfferingTheStartEventOnlyWith404() throws Exception {
        start(MAIN, 404);
        await(() -> channel.starts == 1);
        // Only id 404 offers the application event 3285290 before start.
        assertEquals(Arrays.asList("setContext", "event 3285290", "start"), TestApplication.calls);
        reset();
        start(MAIN, 405);
        await(() -> channel.starts == 1);
        assertEquals(Arrays.asList("setContext", "start"), TestApplication.calls);
    }

    @Test
    public void aDeclinedStartEventEndsTheChannelUnstarted() throws Exception {
        TestApplication.decline = true;
        // When the application declines that event, start is never called and no error is
        // reported.
        assertEquals(Arrays.asList(), run(MAIN, 404));
        assertEquals(Arrays.asList("setContext", "event 3285290"), TestApplication.calls);
        assertEquals(0, channel.starts);
    }

    @Test
    public void theClassPathJoinsTheBaseFoldersAndZipFilesFromTheCache() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("c.txt"));
        }
        MappedFileCache cache = new MappedFileCache(tmp.newFolder());
        Checksum cs = new Checksum("res.zip");
        try (OutputStream out = cache.create(cs, zip.size())) {
            zip.writeTo(out);
        }
        // lib is a folder in the channel, res.zip a cache file, missing.zip is absent from
        // channel.files and other.zip is a proxy whose every method returns null.
        channel(MAIN + "classpath=lib:res.zip:missing.zip:other.zip\n");
        new File(channel.getDirectory(), "lib").mkdir();
        Files.writeString(new File(channel.getDirectory(), "lib/b.txt").toPath(), "b");
        channel.files.put("res.zip", cache.get(cs));
        channel.files.put("other.zip", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {CastanetFile.class}, (proxy, method, args) -> null));
        ApplicationThread thread = new ApplicationThread(channel, 405, null);
        await(() -> channel.starts == 1);
        // The loader's path is the channel's base, then lib/, then the cached res.zip; the two
        // entries without a usable file are left out, and each reports one error.
        assertEquals(Arrays.asList(channel.getBase(), new URL(channel.getBase(), "lib/"),
                ((File) cache.get(cs)).toURI().toURL()), Arrays.asList(thread.info.getURLs()));
        // b.txt comes from the folder and c.txt from the zip in the cache.
        assertNotNull(thread.info.getResource("b.txt"));
        assertNotNull(thread.info.getResource("c.txt"));
        assertEquals(Arrays.asList("602/860", "607/861"), codes());
    }

    @Test
    public void eventsReachTheApplicationAndAnUpdateIsReported() throws Exception {
        ApplicationThread thread = start(MAIN, 405);
        await(() -> channel.starts == 1);
        // param is set here only to see it cleared after the events.
        thread.context.param = "param";
        for (int id : new int[] {3285287, 3285288, 3285289, 3285291, 3285292})
            channel.notify(id, null);
        await(() -> TestApplication.calls.contains("event 3285292"));
        assertEquals(Arrays.asList("setContext", "start", "event 3285287", "event 3285288", "event 3285289",
                "event 3285291", "event 3285292"), TestApplication.calls);
        // Of the five events, exactly one counts as an update.
        assertEquals(1, channel.updates);
        assertNull(thread.context.param);
    }

    @Test
    public void stopRunsOnTheApplicationThreadAndCleansUp() throws Exception {
        ApplicationThread thread = start(MAIN, 405);
        await(() -> channel.starts == 1);
        ApplicationThreadGroup group = thread.group;
        assertNotNull(thread.info.getResource("properties"));
        channel.notify(407, null);
        await(() -> channel.stops == 1);
        // stop ran on the application's own thread, which is named after the channel.
        assertEquals("stop on channel-Thread", TestApplication.calls.lastElement());
        // Stopping also flushes the base, drops the thread as an observer, closes its loader and
        // lets the stopper destroy the group.
        assertEquals(Arrays.asList(channel.getBase()), channel.getEnvironment().flushed);
        assertFalse(channel.observers.contains(thread));
        assertNull(thread.info.getResource("properties"));
        await(group::isDestroyed);
    }

    @Test
    public void killStopsALoopingApplicationFromTheCallersThread() throws Exception {
        // With loop set, start never returns, so the channel never counts a start.
        TestApplication.loop = true;
        ApplicationThread thread = start(MAIN, 405);
        await(() -> TestApplication.calls.contains("start"));
        Thread applicationThread = thread.thread;
        ApplicationThreadGroup group = thread.group;
        channel.notify(408, null);
        // Event 408 acts on the caller's thread: stops is raised before notify returns, and the
        // looping thread is gone within five seconds.
        assertTrue(channel.stops > 0);
        applicationThread.join(5000);
        assertFalse(applicationThread.isAlive());
        await(group::isDestroyed);
        assertEquals(0, channel.starts);
        assertNull(thread.info.getResource("properties"));
    }

    @Test
    public void failuresAreReportedToTheChannel() throws Exception {
        // Id 406 makes no thread and reports error 605/846 with the id as its argument.
        assertNull(start(MAIN, 406).thread);
        assertEquals(Arrays.asList("605/846"), codes());
        assertEquals(406, errors.get(0).arg);
        String[][] cases = {
            {"codebase=.\n", "602/862"},
            {"main=NoSuchClass\ncodebase=.\n", "602/864"},
            {"main=java.lang.String\n", "602/867"},
        };
        // Each property set yields exactly one error, with the code given beside it.
        for (String[] c : cases) {
            errors.clear();
            assertEquals(c[0], Arrays.asList(c[1]), run(c[0], 405));
        }
        TestApplication.fail = true;
        errors.clear();
        // With fail set, the run reports 602/870 alone.
        assertEquals(Arrays.asList("602/870"), run(MAIN, 405));
    }
}
