// Stand-in for the tuner's channel (a host program): a folder holding a "properties" file and the
// channel's files, which the host files in `files`. started(), stopped() and notifiedUpdate() are
// counted for the host to read.
package marimba.castanet.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;

public class CastanetChannel extends CastanetObject {
    Properties properties = new Properties();
    URL base;
    CastanetObject transmitter;
    public final Hashtable files = new Hashtable(); // <String, CastanetFile>
    public volatile int starts, stops, updates;

    public CastanetChannel(String name, File dir, CastanetWorkspace workspace) throws IOException {
        super(name, dir, workspace);
        File props = new File(dir, "properties");
        if (props.exists()) {
            try (InputStream in = new FileInputStream(props)) {
                properties.load(in);
            }
        }
        base = dir.getAbsoluteFile().toURI().toURL();
        transmitter = new CastanetObject("transmitter", dir.getAbsoluteFile().getParentFile(), workspace);
    }

    public String getChannelProperty(String key) {
        return properties.getProperty(key);
    }

    public URL getBase() {
        return base;
    }

    public File getDataDirectory() {
        return new File(dir, "data");
    }

    public CastanetObject getTransmitter() {
        return transmitter;
    }

    public CastanetFile getFile(String path) {
        return (CastanetFile) files.get(path);
    }

    public void started() {
        starts++;
    }

    public void stopped() {
        stops++;
    }

    public void notifiedUpdate() {
        updates++;
    }
}
