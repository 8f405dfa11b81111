// Stand-in for the tuner's shared timer, handing on to java.util.Timer: one pending call a client.
package marimba.util;

import java.util.Date;
import java.util.Hashtable;
import java.util.TimerTask;

public class Timer {
    public static final Timer master = new Timer();

    java.util.Timer timer = new java.util.Timer("Timer", true);
    Hashtable tasks = new Hashtable(); // <TimerClient, TimerTask>

    /** Calls client.tick at the given time; replaces the client's earlier call, if any is pending. */
    public synchronized void add(final TimerClient client, long time, final Object arg) {
        TimerTask task = new TimerTask() {
            public void run() {
                tasks.remove(client, this);
                long next = client.tick(scheduledExecutionTime(), arg);
                if (next >= 0)
                    add(client, next, arg);
            }
        };
        TimerTask old = (TimerTask) tasks.put(client, task);
        if (old != null)
            old.cancel();
        timer.schedule(task, new Date(time));
    }
}
