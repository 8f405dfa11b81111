// Stand-in for the tuner's observer interface.
package marimba.castanet.client;

public interface CastanetObserver {
    void notify(CastanetObject source, int id, Object arg);
}
