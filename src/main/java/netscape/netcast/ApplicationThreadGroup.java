/*
 * Gathers an application's threads together with their loader, so ThreadGroupStopper can later end
 * and destroy them as one.
 */
package netscape.netcast;

/*
 * The thread group a channel's application runs in, with the class loader of its classes.
 */
final class ApplicationThreadGroup extends ThreadGroup {
    ClassLoader loader;

    ApplicationThreadGroup(String name) {
        super(name);
    }
}
