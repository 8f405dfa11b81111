/*
 * Constructing a stopper starts its thread at once, so the caller needs no further call, and the
 * group is touched only from that thread afterwards.
 */
package netscape.netcast;

import marimba.castanet.client.CastanetWorkspace;

/*
 * Ends what is left of an application's thread group. From a daemon thread of its own, outside
 * the group, it gives the group's threads GRACE ms to end, stops those left, and destroys the
 * group once it is empty.
 */
final class ThreadGroupStopper implements Runnable {
    static final int GRACE = 1000;
    static final int POLL = 50;

    ApplicationThreadGroup group;

    ThreadGroupStopper(CastanetWorkspace workspace, ApplicationThreadGroup group) {
        this.group = group;
        // Placed in the group's parent, so the stopper neither counts in activeCount nor is hit by
        // group.stop.
        Thread thread = new Thread(group.getParent(), this, group.getName() + "-Stopper");
        thread.setDaemon(true);
        thread.start();
    }

    public void run() {
        try {
            // With POLL 50 and GRACE 1000 the loop checks at 0, 50, ... ms; at exactly 1000 it
            // stops the group once, then keeps polling until no thread is left.
            for (int waited = 0; group.activeCount() > 0; waited += POLL) {
                if (waited == GRACE)
                    group.stop();
                Thread.sleep(POLL);
            }
            group.destroy();
        } catch (InterruptedException | IllegalThreadStateException e) {
            // Another stopper destroyed the group first.
        }
    }
}
