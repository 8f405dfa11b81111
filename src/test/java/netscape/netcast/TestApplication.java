/*
 * Tests set the static flags and read calls, which every instance appends to in call order and
 * which nothing here clears; stop() records its thread's name so a test can tell which thread
 * stopped the application.
 */
package netscape.netcast;

import java.awt.Event;
import java.util.Vector;

import marimba.channel.Application;
import marimba.channel.ApplicationContext;

/**
 * A channel's application for the tests and the README's example channel: it records what it is
 * asked, and declines the first event, loops in start() or fails there as a test sets.
 */
public class TestApplication implements Application {
    static final Vector calls = new Vector(); // <String>
    static volatile boolean decline, loop, fail;

    public void setContext(ApplicationContext context) {
        calls.add("setContext");
    }

    public void start() {
        calls.add("start");
        if (fail)
            throw new IllegalStateException("fail");
        // Holds the calling thread here until a test clears loop.
        while (loop)
            Thread.onSpinWait();
    }

    public void stop() {
        calls.add("stop on " + Thread.currentThread().getName());
    }

    public boolean handleEvent(Event evt) {
        calls.add("event " + evt.id);
        return !decline;
    }
}
