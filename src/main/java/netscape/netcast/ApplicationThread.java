/*
 * Runs a channel's application on its own thread inside its own thread group. The constructor
 * builds the class path from the channel's "codebase" and "classpath" properties, creates a
 * CastanetChannelInfo loader over it, queues the start event and starts the thread. The channel
 * reports events through notify, which queues most of them; id 408 instead calls kill at once on
 * the caller's thread. run takes events one at a time from a queue linked through Event.evt, which
 * sendEvent and getNextEvent share under this object's monitor. It loads, configures and starts
 * the application, passes it later events, and on every exit tears down the channel, loader and
 * thread group.
 */
package netscape.netcast;

import java.awt.Event;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetConstants;
import marimba.castanet.client.CastanetEnvironment;
import marimba.castanet.client.CastanetException;
import marimba.castanet.client.CastanetFile;
import marimba.castanet.client.CastanetObject;
import marimba.castanet.client.CastanetObserver;
import marimba.castanet.client.CastanetWorkspace;
import marimba.channel.Application;

import netscape.applet.CastanetChannelInfo;
import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;
import netscape.security.Target;

public final class ApplicationThread implements CastanetObserver, CastanetConstants, Runnable {
    /**
     * Used in run's cleanup to flush cached data under the channel's base URL.
     */
    CastanetEnvironment env;
    CastanetChannel channel;
    Application application;
    /**
     * Set in the constructor to the same object as info and as group.loader; kill and run's
     * cleanup close it through this field.
     */
    CastanetChannelInfo loader;
    ApplicationThreadGroup group;
    ApplicationContext context;
    CastanetChannelInfo info;
    Thread thread;
    /**
     * Head of a singly linked event queue chained through Event.evt; null means empty, and
     * getNextEvent blocks while it is null.
     */
    Event queue;

    public ApplicationThread(CastanetChannel ch, int id, Object param) {
        this.env = ch.getEnvironment();
        this.channel = ch;
        this.context = new ApplicationContext(ch);
        switch (id) {
            // Ids 404 and 405 both set up and start the thread; any other id is reported as a
            // 605/846 exception carrying the id, and no thread is created.
            case 404:
            case 405:
                // The start event is queued before this object is registered as an observer, so it
                // is always the first event run receives.
                this.sendEvent(ch, id, param);
                ch.addObserver(this);
                String transmitterDir = ch.getTransmitter().getDirectory().getPath();
                String channelDataDir = ch.getDataDirectory().getPath();
                String channelDir = ch.getWorkspace().getDirectory().getAbsolutePath();
                URL[] urls = null;
                String[] jars = null;
                this.group = new ApplicationThreadGroup(ch.getName()+"-Group");
                // Caps the priority of threads created in this group at 8.
                this.group.setMaxPriority(8);
                String channelCodebase = ch.getChannelProperty("codebase");
                Vector jarFileList = new Vector(); // <String>
                if (channelCodebase != null) {
                    // Entries containing a colon are not added to the list.
                    if (channelCodebase.indexOf(':') < 0) {
                        jarFileList.addElement(channelCodebase);
                    }
                }
                String channelClasspath = ch.getChannelProperty("classpath");
                if (channelClasspath != null) {
                    // Tokens split on ":" never contain a colon, and StringTokenizer skips empty
                    // tokens, so "lib.zip:classes" adds exactly "lib.zip" and "classes".
                    StringTokenizer st = new StringTokenizer(channelClasspath, ":");
                    while (st.hasMoreElements()) {
                        String classpathElement = st.nextToken();
                        if (classpathElement.indexOf(':') < 0) {
                            jarFileList.addElement(classpathElement);
                        }
                    }
                }
                // urls and jars are parallel arrays indexed like jarFileList; each entry fills at
                // most one of them, and an entry that fails leaves both slots null. With no
                // entries both arrays stay null.
                int numJars = jarFileList.size();
                if (numJars > 0) {
                    urls = new URL[numJars];
                    jars = new String[numJars];
                    for (int i = 0; i < numJars; ++i) {
                        String jarFile = ((String)jarFileList.elementAt(i)).trim();
                        // "." stands for the channel's base URL itself.
                        if (jarFile.equals(".")) {
                            urls[i] = ch.getBase();
                            continue;
                        }
                        // A .zip entry must resolve to a channel file that is also a java.io.File,
                        // whose absolute path goes into jars; a missing file is reported as
                        // 602/860 and a non-File one as 607/861.
                        if (jarFile.endsWith(".zip")) {
                            CastanetFile file = ch.getFile(jarFile);
                            if (file == null) {
                                ch.notifyException(602,860,file);
                                continue;
                            }
                            if (file instanceof File) {
                                jars[i] = ((File)file).getAbsolutePath();
                                continue;
                            }
                            ch.notifyException(607,861,file);
                            continue;
                        }
                        String name = jarFile;
                        try {
                            // The trailing slash makes URL resolution treat the entry as a
                            // directory: with base .../chan/, "classes" becomes "classes/" and
                            // resolves to .../chan/classes/ instead of a file named classes.
                            if (!name.endsWith("/")) {
                                name = name + "/";
                            }
                            URL url = new URL(ch.getBase(), name);
                            urls[i] = url;
                            continue;
                        }
                        catch (MalformedURLException err) {
                            ch.notifyException(602,860,name);
                        }
                    }
                }
                // If there is no privilege manager or the target is not found, setup continues
                // without enabling anything.
                PrivilegeManager pmgr = PrivilegeManager.getPrivilegeManager();
                if (pmgr != null) {
                    Target t = Target.findTarget("MarimbaInternalTarget");
                    if (t != null) {
                        pmgr.enablePrivilege(t);
                    }
                }
                this.info = new CastanetChannelInfo(numJars, transmitterDir, channelDataDir, channelDir, urls, jars, this.group, ch.getBase());
                // Storing the loader in the group as well lets code that only has the thread group
                // reach the same loader.
                this.loader = (CastanetChannelInfo)(this.group.loader = this.info);
                // The thread is created in the capped group and given the channel's name, so kill
                // and the group stopper can reach it through either.
                this.thread = new Thread(this.group, this, ch.getName()+"-Thread");
                this.thread.start();
                break;
            default: {
                ch.notify(106, new CastanetException(605, 846, new Integer(id)));
            }
        }
    }

/**
 * Wall-clock milliseconds captured when the instance is created.
 */
long tm = System.currentTimeMillis();
    /**
     * Appends the event at the tail by walking the chain, so events are delivered in arrival
     * order. notify is only needed when the queue was empty, because getNextEvent waits only in
     * that case.
     */
    synchronized void sendEvent(Object target, int id, Object arg) {
        Event evt = new Event(target, id, arg);
        if (this.queue == null) {
            this.queue = evt;
            this.notify();
            return;
        }
        // Append to the tail of the queue
        Event e = this.queue;
        while (e.evt != null) {
            e = e.evt;
        }
        e.evt = evt;
    }

    /**
     * Blocks until an event exists, detaches the head and clears its link so the returned event no
     * longer references the rest of the queue. It never returns null.
     */
    synchronized Event getNextEvent() throws InterruptedException {
        while (this.queue == null) {
            this.wait();
        }
        Event evt = this.queue;
        this.queue = evt.evt;
        evt.evt = null;
        return evt;
    }

    /**
     * Stops the application from outside its own thread. All teardown calls sit inside one
     * catch-all so that a failure in one of them still lets the fields below be cleared.
     */
    void kill() {
        try {
            PrivilegeManager pmgr = PrivilegeManager.getPrivilegeManager();
            if (pmgr != null) {
                Target t = Target.findTarget("MarimbaInternalTarget");
                if (t != null) {
                    pmgr.enablePrivilege(t);
                }
            }
            Thread applicationThread = this.thread;
            if (applicationThread != null) {
                try {
                    // Stopping the thread raises ThreadDeath inside run, which run rethrows, so
                    // its finally block also runs.
                    applicationThread.stop();
                }
                catch (IllegalThreadStateException e) {
                    // Ignore
                }
            }
            CastanetChannelInfo cc = this.loader;
            if (cc != null) {
                cc.close();
            }
            CastanetChannel channel = this.channel;
            if (channel != null) {
                channel.stopped();
            }
        }
        catch (Throwable e) {
            // ignore
        }
        this.application = null;
        this.loader = null;
        this.thread = null;
        this.queue = null;
        this.context = null;
        // The group is handed to ThreadGroupStopper, and channel and group are cleared, only when
        // both are still set.
        CastanetObject channel = this.channel;
        ApplicationThreadGroup group = this.group;
        if (channel != null && group != null) {
            new ThreadGroupStopper(channel.getWorkspace(), group);
            this.channel = null;
            this.group = null;
        }
    }

    /**
     * Id 407 and the listed 3285xxx ids are queued for the application thread, 408 tears down at
     * once without queuing, and every other id is ignored.
     */
    public void notify(CastanetObject source, int id, Object arg) {
        switch (id) {
            case 407: {
                this.sendEvent(source, id, arg);
                return;
            }

            case 408: {
                this.kill();
                return;
            }

            case 3285287:
            case 3285288:
            case 3285289:
            case 3285291:
            case 3285292: {
                this.sendEvent(source, id, arg);
                return;
            }
        }
    }

    /**
     * If there is no privilege manager, t stays null, so the null check on t also guards the
     * enablePrivilege call.
     */
    public void callChannelStarted(CastanetChannel channel) {
        PrivilegeManager pmgr = PrivilegeManager.getPrivilegeManager();
        Target t = null;
        if (pmgr != null) {
            t = Target.findTarget("MarimbaAppContextTarget");
        }
        if (t != null) {
            pmgr.enablePrivilege(t);
        }
        channel.started();
    }

    private void callChannelStopped(CastanetChannel channel) {
        PrivilegeManager pmgr = PrivilegeManager.getPrivilegeManager();
        Target t = null;
        if (pmgr != null) {
            t = Target.findTarget("MarimbaAppContextTarget");
        }
        if (t != null) {
            pmgr.enablePrivilege(t);
            try {
                // ForbiddenTargetException is swallowed, so channel.stopped() is reached whether
                // or not the privilege check passes.
                pmgr.checkPrivilegeEnabled(t);
            }
            catch (ForbiddenTargetException e) {
                // ignore
            }
        }
        channel.stopped();
    }

    private void callNotifiedUpdate(CastanetChannel channel) {
        PrivilegeManager pmgr = PrivilegeManager.getPrivilegeManager();
        Target t = null;
        if (pmgr != null) {
            t = Target.findTarget("MarimbaInternalTarget");
        }
        if (t != null) {
            pmgr.enablePrivilege(t);
        }
        channel.notifiedUpdate();
    }

    /**
     * Reads the class name from the channel's "main" property, trims it and loads it through this
     * object's loader, so it resolves against the urls and jars built in the constructor. A
     * missing property is reported as 602/862 and returns null, which run treats as the end of the
     * thread.
     */
    Class loadChannelMainClass(CastanetChannel channel) throws ClassNotFoundException {
        PrivilegeManager pmgr = PrivilegeManager.getPrivilegeManager();
        Target t = null;
        if (pmgr != null) {
            t = Target.findTarget("MarimbaAppContextTarget");
        }
        if (t != null) {
            pmgr.enablePrivilege(t);
        }
        String className = channel.getChannelProperty("main");
        if (className == null) {
            channel.notifyException(602,862,null);
            return null;
        }
        className = className.trim();
        return this.loader.loadClass(className);
    }

    /**
     * Event loop for the application thread. The first event is always the start event queued by
     * the constructor. Since getNextEvent never returns null, the loop ends only through a return
     * or an exception, and both reach the finally block.
     */
    public void run() {
        try {
            Event ev = this.getNextEvent();
            while (true) {
                if (ev == null) break;
                switch (ev.id) {
                    case 404:
                    case 405: {
                        // Each load or instantiation failure prints its trace, reports its own 602
                        // code and returns, ending the thread.
                        Class clz = null;
                        try {
                            clz = this.loadChannelMainClass(this.channel);
                            if (clz == null) {
                                return;
                            }
                            this.application = (Application)clz.newInstance();
                        }
                        catch (NoSuchMethodError e) {
                            // Execution aborted
                            e.printStackTrace();
                            this.channel.notifyException(602,863,e);
                            return;
                        }
                        catch (NoClassDefFoundError e) {
                            // Execution aborted
                            e.printStackTrace();
                            this.channel.notifyException(602,864,e);
                            return;
                        }
                        catch (ClassNotFoundException e) {
                            // Execution aborted
                            e.printStackTrace();
                            this.channel.notifyException(602,864,e);
                            return;
                        }
                        catch (InstantiationException e) {
                            // Execution aborted
                            e.printStackTrace();
                            this.channel.notifyException(602,865,e);
                            return;
                        }
                        catch (IllegalAccessException e) {
                            // Execution aborted
                            e.printStackTrace();
                            this.channel.notifyException(602,866,e);
                            return;
                        }
                        catch (ClassCastException e) {
                            // Execution aborted
                            e.printStackTrace();
                            this.channel.notifyException(602,867,e);
                            return;
                        }
                        catch (ThreadDeath d) {
                            throw d;
                        }
                        catch (Throwable e) {
                            e.printStackTrace();
                            this.channel.notifyException(602,845,e);
                            return;
                        }
                        try {
                            // The context is set before any event is delivered and before start,
                            // so the application can use it from its first call.
                            this.application.setContext(this.context);
                        }
                        catch (ThreadDeath d) {
                            throw d;
                        }
                        catch (Throwable e) {
                            e.printStackTrace();
                            this.channel.notifyException(602,868,e);
                            return;
                        }
                        // For 404 the start event is retargeted at the application and renumbered
                        // 3285290 before delivery; if handleEvent returns false the thread ends
                        // without calling start. For 405 the application is started directly.
                        switch (ev.id) {
                            case 404: {
                                try {
                                    ev.target = this.application;
                                    ev.id = 3285290;
                                    // The application declined; end the thread
                                    if (!this.application.handleEvent(ev)) return;
                                }
                                catch (ThreadDeath d) {
                                    throw d;
                                }
                                catch (Throwable e) {
                                    e.printStackTrace();
                                    this.channel.notifyException(602,869,e);
                                    return;
                                }
                                break;
                            }
                            case 405: {
                                break;
                            }
                        }
                        try {
                            this.application.start();
                        }
                        catch (ThreadDeath d) {
                            throw d;
                        }
                        catch (Throwable e) {
                            e.printStackTrace();
                            this.channel.notifyException(602,870,e);
                            return;
                        }
                        // Tells the channel it has started only after application.start returns
                        // normally.
                        this.callChannelStarted(this.channel);
                        break;
                    }
                    // 407 stops the application if one exists and then always returns, ending the
                    // thread even when stop throws.
                    case 407: {
                        if (this.application != null) {
                            try {
                                this.application.stop();
                            }
                            catch (ThreadDeath d) {
                                throw d;
                            }
                            catch (Throwable e) {
                                e.printStackTrace();
                                this.channel.notifyException(602,872,e);
                            }
                        }
                        return;
                    }
                    case 3285289: {
                        // Clears the context's param before this event goes through the shared
                        // delivery below.
                        this.context.param = null;
                        // falls through
                    }
                    case 3285288:
                    case 3285291:
                    case 3285292: {
                        if (this.application != null) {
                            try {
                                ev.target = this.application;
                                // The return value is ignored here; a thrown error is reported as
                                // 602/871 and the loop goes on to the next event.
                                this.application.handleEvent(ev);
                                break;
                            }
                            catch (ThreadDeath d) {
                                throw d;
                            }
                            catch (Throwable e) {
                                e.printStackTrace();
                                this.channel.notifyException(602,871,e);
                                break;
                            }
                        }
                        break;
                    }
                    case 3285287: {
                        if (this.application != null) {
                            try {
                                ev.target = this.application;
                                this.application.handleEvent(ev);
                                // notifiedUpdate runs only if handleEvent returns without
                                // throwing.
                                this.callNotifiedUpdate(this.channel);
                            }
                            catch (ThreadDeath d) {
                                throw d;
                            }
                            catch (Throwable e) {
                                e.printStackTrace();
                                this.channel.notifyException(602,871,e);
                            }
                        }
                    }
                }
                ev = this.getNextEvent();
            }
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        finally {
            // The channel is read into a local before the fields are cleared, so the workspace
            // below is still available. Flushing, stopping and removing the observer are skipped
            // when kill has already cleared the channel.
            CastanetChannel channel = this.channel;
            if (channel != null) {
                this.env.flush(channel.getBase());
                this.callChannelStopped(channel);
                channel.removeObserver(this);
            }
            CastanetChannelInfo cc = this.loader;
            if (cc != null) {
                cc.close();
            }
            ApplicationThreadGroup group = this.group;
            CastanetWorkspace workspace = (channel != null) ? channel.getWorkspace() : null;
            this.application = null;
            this.loader = null;
            this.channel = null;
            this.thread = null;
            this.group = null;
            this.queue = null;
            this.context = null;
            // The group is handed to ThreadGroupStopper only after all fields are cleared; the
            // workspace passed is null when no channel was left.
            if (group != null) {
                new ThreadGroupStopper(workspace, group);
            }
        }
    }
}
