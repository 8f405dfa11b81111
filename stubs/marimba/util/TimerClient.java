// Stand-in for the tuner's timer callback.
package marimba.util;

public interface TimerClient {
    /** Called at the time it was added for; returns the next time to be called, or -1 for no more. */
    long tick(long time, Object arg);
}
