// The host's part, in short: what the browser does with the file cache, a channel and an embedded
// bean. Run as the README says.
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetFile;
import marimba.castanet.client.CastanetWorkspace;
import marimba.castanet.util.Checksum;
import netscape.applet.EmbeddedBeanTracker;
import netscape.applet.MozillaAppletContext;
import netscape.application.Rect;
import netscape.netcast.ApplicationThread;
import netscape.netcast.MappedFileCache;
import netscape.security.Target;
import netscape.util.Hashtable;

public class Host {
    public static void main(String[] args) throws Exception {
        // Picks the command by its first argument and the argument count: cache needs a folder and
        // an operation, channel exactly a folder and an id, bean a class, URL, width and height;
        // anything else prints the usage.
        if (args.length >= 3 && args[0].equals("cache"))
            cache(new MappedFileCache(new File(args[1])), args);
        else if (args.length == 3 && args[0].equals("channel"))
            channel(new File(args[1]), Integer.parseInt(args[2]));
        else if (args.length >= 5 && args[0].equals("bean"))
            bean(args);
        else
            System.out.println("usage: Host cache DIR store|read|delete NAME... | Host cache DIR list\n"
                    + "       Host channel DIR 404|405\n"
                    + "       Host bean CLASS DOCUMENT-URL WIDTH HEIGHT [a:NAME=VALUE | p:NAME=VALUE]...");
        // exit(0) ends the JVM whatever threads the commands left running.
        System.exit(0);
    }

    // Files are keyed by the checksum of their name.
    static CastanetFile store(MappedFileCache cache, File file) throws Exception {
        // The whole file is read into memory so its length is known to create before any byte is
        // written.
        byte[] data = Files.readAllBytes(file.toPath());
        Checksum cs = new Checksum(file.getName());
        // The try block closes the stream before get is called: the tests show a cache file is
        // complete, and found by get, only once its writer has written the announced length and
        // closed.
        try (OutputStream out = cache.create(cs, data.length)) {
            out.write(data);
        }
        return cache.get(cs);
    }

    static void cache(MappedFileCache cache, String[] args) throws Exception {
        for (int i = 3; i < args.length; i++) {
            // Only the last path element makes the key, so dir/a.txt and a.txt read, store and
            // delete the same entry.
            Checksum cs = new Checksum(new File(args[i]).getName());
            if (args[2].equals("store")) {
                System.out.println("stored " + args[i] + " as " + store(cache, new File(args[i])));
            } else if (args[2].equals("read")) {
                // get gives null for a name never stored, or whose file is gone from disk.
                CastanetFile f = cache.get(cs);
                if (f == null) {
                    System.out.println("no " + args[i]);
                    continue;
                }
                try (InputStream in = f.getInputStream()) {
                    in.transferTo(System.out);
                }
            } else if (args[2].equals("delete")) {
                // delete is false when the cache has no entry for the key, so a repeated delete
                // prints no.
                System.out.println((cache.delete(cs) ? "deleted " : "no ") + args[i]);
            }
        }
        // For list the loop above did nothing, as no branch matches it; an unknown operation
        // likewise does nothing.
        if (args[2].equals("list")) {
            // MappedFileCacheTest shows this count includes entries that are still pending.
            System.out.println(cache.estimateFileCount() + " files");
            for (Enumeration e = cache.enumerate(); e.hasMoreElements();)
                System.out.println(e.nextElement());
        }
        // close saves the cache's map, which is otherwise written only after a delay, before main
        // exits.
        cache.close();
    }

    static void channel(File dir, int id) throws Exception {
        // Creates the two named security targets before the application thread starts, as
        // ApplicationThreadTest does in its class setup.
        new Target("MarimbaAppContextTarget");
        new Target("MarimbaInternalTarget");
        // Made absolute so that getParentFile gives the workspace folder; for a relative dir such
        // as chan it would be null.
        dir = dir.getAbsoluteFile();
        CastanetChannel channel = new CastanetChannel(dir.getName(), dir, new CastanetWorkspace(dir.getParentFile()));
        MappedFileCache cache = new MappedFileCache(Files.createTempDirectory("cache").toFile());
        // Every plain file of the folder goes into a fresh temporary cache and is registered under
        // its name in channel.files, where the channel's classpath entries are looked up;
        // subfolders are skipped.
        for (File file : dir.listFiles())
            if (file.isFile())
                channel.files.put(file.getName(), store(cache, file));
        // Prints each event the channel reports, with its argument when there is one, such as the
        // CastanetException of an error.
        channel.addObserver((source, event, arg) -> System.out.println("event " + event + (arg != null ? " " + arg : "")));
        // Creating the thread starts the application; per ApplicationThreadTest, id 404 also
        // offers it event 3285290 before start, while 405 does not.
        new ApplicationThread(channel, id, null);
        channel.notify(3285287, null);
        // Event 407 stops the channel, which raises channel.stops.
        channel.notify(407, null);
        // Polls for the stop for at most 100 × 50 ms, five seconds.
        for (int i = 0; i < 100 && channel.stops == 0; i++)
            Thread.sleep(50);
        System.out.println("started " + channel.starts + ", updates " + channel.updates + ", stopped " + channel.stops);
    }

    static void bean(String[] args) throws Exception {
        Hashtable attributes = new Hashtable();
        Hashtable parameters = new Hashtable();
        for (int i = 5; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            (args[i].startsWith("p:") ? parameters : attributes).put(args[i].substring(2, eq), args[i].substring(eq + 1));
        }
        MozillaAppletContext context = new MozillaAppletContext();
        // The native window handle 1 is kept in the frame's pData.
        EmbeddedBeanTracker tracker = context.embedBean(1, args[1], new URL(args[2]), attributes, parameters,
                Integer.parseInt(args[3]), Integer.parseInt(args[4]));
        System.out.println("className " + tracker.className());
        System.out.println("documentURL " + tracker.documentURL());
        System.out.println("codebaseURL " + tracker.codebaseURL());
        for (netscape.util.Enumeration e = attributes.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            System.out.println("attribute " + name + " = " + tracker.attribute(name));
        }
        // The values enumeration is advanced once per key, so keys and values are taken to run in
        // the same order.
        netscape.util.Enumeration values = tracker.parameterValues();
        for (netscape.util.Enumeration e = tracker.parameterKeys(); e.hasMoreElements();)
            System.out.println("parameter " + e.nextElement() + " = " + values.nextElement());
        Rect r = tracker.bounds();
        System.out.println("bounds " + r.x + "," + r.y + " " + r.width + "x" + r.height);
        System.out.println("application " + tracker.application());
        System.out.println("owners " + tracker.systemDefaultBeanOwner() + " " + tracker.programDefaultBeanOwner());
        // rootView creates the frame's single light gray panel, so it must come before
        // getComponent(0) below.
        tracker.rootView();
        System.out.println("root view in " + tracker.frame().getComponent(0) + " " + tracker.frame().getComponent(0).getBackground());
        context.removeBean(tracker);
        // After removal the frame is disposed and, per EmbeddedBeanTrackerTest, its title reads
        // null.
        System.out.println("removed; frame title " + tracker.frame().getTitle());
    }
}
