// Stand-in for the tuner's object (a host program): a named folder in a workspace, with observers.
package marimba.castanet.client;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

public class CastanetObject {
    String name;
    File dir;
    CastanetWorkspace workspace;
    public final CopyOnWriteArrayList observers = new CopyOnWriteArrayList(); // <CastanetObserver>

    public CastanetObject(String name, File dir, CastanetWorkspace workspace) {
        this.name = name;
        this.dir = dir;
        this.workspace = workspace;
    }

    public String getName() {
        return name;
    }

    public File getDirectory() {
        return dir;
    }

    public CastanetEnvironment getEnvironment() {
        return workspace.environment;
    }

    public CastanetWorkspace getWorkspace() {
        return workspace;
    }

    public void addObserver(CastanetObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(CastanetObserver observer) {
        observers.remove(observer);
    }

    /** Sends the event to each observer. */
    public void notify(int id, Object arg) {
        for (Object observer : observers)
            ((CastanetObserver) observer).notify(this, id, arg);
    }

    public void notifyException(int code, int message, Object arg) {
        notify(106, new CastanetException(code, message, arg));
    }
}
