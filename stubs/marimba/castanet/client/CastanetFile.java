// Stand-in for the tuner's file interface: a file that the tuner fetches into its cache.
package marimba.castanet.client;

import java.io.InputStream;

import marimba.castanet.util.Checksum;

public interface CastanetFile {
    InputStream getInputStream();

    Checksum getChecksum();

    boolean waitFor();

    long length();

    boolean delete();
}
