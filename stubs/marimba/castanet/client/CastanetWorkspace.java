// Stand-in for the tuner's workspace (a host program): the folder its channels live in.
package marimba.castanet.client;

import java.io.File;

public class CastanetWorkspace extends CastanetObject {
    CastanetEnvironment environment = new CastanetEnvironment();

    public CastanetWorkspace(File dir) {
        super("workspace", dir, null);
        workspace = this;
    }
}
