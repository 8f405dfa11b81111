// Stand-in for the tuner's environment (a host program): keeps each flushed base for the host to read.
package marimba.castanet.client;

import java.net.URL;
import java.util.Vector;

public class CastanetEnvironment {
    public final Vector flushed = new Vector(); // <URL>

    public void flush(URL base) {
        flushed.addElement(base);
    }
}
